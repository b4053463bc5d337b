package com.wellalin.traffic.codecs.nhvr;

import java.util.List;
import java.util.function.Function;

/**
 * Reads a fixed-width layout. The header comment below lists the columns in order, and the axle
 * block at the end always has the full slot count for every group.
 */
public class ToNHVR_StuartBryantExcelRec implements Function<List<String>, NHVRWIMDBDecoder.NHVR_ExcelRec>
{
    public final ParseExcelField parse = new ParseExcelField();
    /**
     * Axle slots in each of the 7 groups. Every slot is a spacing/mass pair, so the block holds 2
     * + 2×slots fields per group: 48 slots and 110 fields in all.
     */
    private final int[] axles_per_group = new int[]{8,8,8,8,7,5,4};

    @Override
    public NHVRWIMDBDecoder.NHVR_ExcelRec apply(List<String> fields)
    {
        NHVRWIMDBDecoder.NHVR_ExcelRec result = new NHVRWIMDBDecoder.NHVR_ExcelRec();
        // Site Code,Description,Vehicle Plate,Vehicle Plate State,Heavy Vehicle Type,Latitude,Longitude,Direction,Disclosure Date,Hour (24),WIM Event Sec,Session Number,Speed,Length,Gross,Number of Axles,Axle Group Count,Axle Group Pattern,AG1 Axle Count,AG1 Group Spacing,AG1 Axle 1 Spacing,AG1 Axle 1 Mass,AG1 Axle 2 Spacing,AG1 Axle 2 Mass,AG1 Axle 3 Spacing,AG1 Axle 3 Mass,AG1 Axle 4 Spacing,AG1 Axle 4 Mass,AG1 Axle 5 Spacing,AG1 Axle 5 Mass,AG1 Axle 6 Spacing,AG1 Axle 6 Mass,AG1 Axle 7 Spacing,AG1 Axle 7 Mass,AG1 Axle 8 Spacing,AG1 Axle 8 Mass
        int i = 0;
        result.SITE.SITE_CODE  = fields.get(i++);
        result.SITE.DESCRIPTION = fields.get(i++);
        result.VEHICLE.PLATE = fields.get(i++);
        result.VEHICLE.REGO_STATE = fields.get(i++);
        result.WIM.NHVR_VEHICLE_TYPE = fields.get(i++);
        final String lat = fields.get(i++);
        final String lng = fields.get(i++);
        try {
            result.SITE.STATION_LATITUDE = parse.asDegrees.applyAsDouble(lat);
            result.SITE.STATION_LONGITUDE = parse.asDegrees.applyAsDouble(lng);
        } catch (Exception ee) {
            // unparsable coordinates are left unset
        }
        result.SITE.DIRECTION = fields.get(i++);

        final String date = fields.get(i++);
        // The hour comes as its own column and is passed to asDateTime2 together with the date and
        // the "mm:ss.fraction" text.
        final int    hr   = parse.asInt.applyAsInt(fields.get(i++));
        final String min_sec = fields.get(i++);

        result.WIM.TIME_STAMP = parse.asDateTime2.applyAsLong(date,hr,min_sec);

        // WIM_ID is filled from the session number column, read as an int.
        result.WIM.WIM_ID = parse.asInt.applyAsInt(fields.get(i++));
        result.WIM.SPEED  = parse.asInt.applyAsInt(fields.get(i++));

        result.WIM.LENGTH = parse.asInt.applyAsInt(fields.get(i++));
        result.WIM.GROSS_MASS = parse.asInt.applyAsInt(fields.get(i++));
        result.WIM.NUM_AXLES = parse.asInt.applyAsInt(fields.get(i++));
        result.WIM.NUM_AXLEGROUPS = parse.asInt.applyAsInt(fields.get(i++));

        result.VEHICLE.AXLE_GROUP_PATTERN = fields.get(i++);
        for(int ag=0; ag<axles_per_group.length; ag++)
        {
            final int AXLE_COUNT_G = parse.asInt.applyAsInt(fields.get(i++)); // Axle Count,
            // The value is still read so that i stays aligned with the next column.
            parse.asInt.applyAsInt(fields.get(i++)); // group spacing, not stored
            for(int a=0; a<axles_per_group[ag]; a++)
            {
                final int DISTANCE_FROM_AXLEGA = parse.asInt.applyAsInt(fields.get(i++)); // spacing
                final int ACTUAL_WEIGHT_AXLEGA = parse.asInt.applyAsInt(fields.get(i++)); // weight
                // All slots are read whatever the group's axle count, but only the first
                // AXLE_COUNT_G are kept. For example, a count of 3 in an 8-slot group reads 16
                // fields and adds 3 axles.
                if(a<AXLE_COUNT_G)
                {
                    result.WIM.addAxle(DISTANCE_FROM_AXLEGA,ACTUAL_WEIGHT_AXLEGA);
                }
            }
        }

        return result;
    }
}
