/*
 * Maps one split CSV row, by fixed column position, onto a new NHVR_ExcelRec and fills its WIM,
 * SITE, VEHICLE and AXLE parts in turn. The index i only moves forward, and each assignment uses
 * exactly one field, so the order of the lines is the column layout; adding or removing a line
 * shifts every later column. Numeric, flag and timestamp columns go through the shared
 * ParseExcelField converters, text columns through Nullifier.nullify, and the two id columns
 * through Long.parseLong directly.
 */
package com.wellalin.traffic.codecs.nhvr;

import com.ixnovia.apputils.Nullifier;

import java.util.List;
import java.util.function.Function;

public class ToNHVR_ExcelRec implements Function<List<String>, NHVRWIMDBDecoder.NHVR_ExcelRec>
{
    /**
     * Every row converted by this object uses this same ParseExcelField instance.
     */
    public final ParseExcelField parse = new ParseExcelField();

    @Override
    public NHVRWIMDBDecoder.NHVR_ExcelRec apply(List<String> fields)
    {
        NHVRWIMDBDecoder.NHVR_ExcelRec rec = new NHVRWIMDBDecoder.NHVR_ExcelRec();
        int i = 0;
                            // Long.parseLong is called directly, so unlike the asLong converter an
                            // empty WIM_ID column throws NumberFormatException instead of giving
                            // 0.
                            rec.WIM.WIM_ID         = Long.parseLong(fields.get(i++));
                            // Timestamp columns become longs through asDateTime, and any value
                            // shorter than 10 characters becomes 0.
                            rec.WIM.TIME_STAMP     = parse.asDateTime.applyAsLong(fields.get(i++));
                            // The sub-second part comes in its own column and is stored as a
                            // separate int, not added into TIME_STAMP.
                            rec.WIM.TIME_STAMP_USECS = parse.asInt.applyAsInt(fields.get(i++));
                            rec.WIM.CLASSIFICATION = Nullifier.nullify(fields.get(i++));
                            rec.WIM.SPEED          = parse.asInt.applyAsInt(fields.get(i++));
                            rec.WIM.LENGTH         = parse.asInt.applyAsInt(fields.get(i++));
                            rec.WIM.NUM_AXLES      = parse.asInt.applyAsInt(fields.get(i++));
                            rec.WIM.NUM_AXLEGROUPS = parse.asInt.applyAsInt(fields.get(i++));
                            rec.WIM.GROSS_MASS     = parse.asInt.applyAsInt(fields.get(i++));
                            // Each flag column is true only when its text starts with an
                            // upper-case Y.
                            rec.WIM.OVER_HEIGHT    = parse.asBoolean.test(fields.get(i++));
                            rec.WIM.OUT_OF_BALANCE = parse.asBoolean.test(fields.get(i++));
                            rec.WIM.ERROR          = parse.asBoolean.test(fields.get(i++));
                            rec.WIM.OVER_LENGTH    = parse.asBoolean.test(fields.get(i++));
                            rec.WIM.OVER_HANG      = parse.asBoolean.test(fields.get(i++));
        rec.SITE.SITE_NAME         = Nullifier.nullify(fields.get(i++));
                            rec.WIM.UPDATED        = parse.asDateTime.applyAsLong(fields.get(i++));
                            rec.WIM.UPDATED_BY     = Nullifier.nullify(fields.get(i++));
                            rec.WIM.UPDATED_COMMENT  = Nullifier.nullify(fields.get(i++));
                            rec.WIM.UPDATED_STATUS = Nullifier.nullify(fields.get(i++));
                            // WIM_REF is also parsed with Long.parseLong, so it must be a
                            // non-empty integer.
                            rec.WIM.WIM_REF        = Long.parseLong(fields.get(i++));
                            rec.WIM.PAT_CLASS        = parse.asInt.applyAsInt(fields.get(i++));
                            rec.WIM.LANE           = parse.asInt.applyAsInt(fields.get(i++));
        rec.SITE.SITE_NAME         = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.VSM_STATE      = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.CODE           = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.ENTER_DATE   = parse.asDateTime.applyAsLong(fields.get(i++));
        // Like the WIM timestamp, the entry date's sub-second part is kept in a separate int
        // column.
        rec.VEHICLE.ENTER_DATE_USECS    = parse.asInt.applyAsInt(fields.get(i++));
        rec.VEHICLE.STC_LOOP_TIME   = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.WIM_LOOP_TIME   = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.DRL_LOOP_TIME   = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.VGS_LOOP_TIME   = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.DRV_QUERY_TIME   = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.TBS_QUERY_TIME   = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.STC_QUERY_TIME   = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.VGS_DECISION   = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.PLATE            = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.REGO_STATE     = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.LOCAL_TIME    = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.SYSTEM_MODE    = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.PLATE_TYPE    = Nullifier.nullify(fields.get(i++));

        rec.VEHICLE.WIM_OVER_LENGTH = parse.asBoolean.test(fields.get(i++));
        rec.VEHICLE.WIM_OVER_HANG   = parse.asBoolean.test(fields.get(i++));
        rec.VEHICLE.COMMS_UP        = parse.asBoolean.test(fields.get(i++));
        rec.VEHICLE.ENTRY_SITE      = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.FIRS            = parse.asBoolean.test(fields.get(i++));
        rec.VEHICLE.VSM             = parse.asBoolean.test(fields.get(i++));

        rec.VEHICLE.DRV_MI_DEFECT   = parse.asBoolean.test(fields.get(i++));
        rec.VEHICLE.DRV_MA_DEFECT   = parse.asBoolean.test(fields.get(i++));
        rec.VEHICLE.SCHEMES         = Nullifier.nullify(fields.get(i++));
        rec.VEHICLE.UPDATED         = parse.asDateTime.applyAsLong(fields.get(i++));
        rec.VEHICLE.UPDATED_BY      = Nullifier.nullify(fields.get(i++));

        // WIMDATE is kept as text instead of being parsed like the other date columns.
        rec.AXLE.WIMDATE         = Nullifier.nullify(fields.get(i++));
        rec.AXLE.GROUP_AXLES          = parse.asInt.applyAsInt(fields.get(i++));
        rec.AXLE.GROUP_SPACING          = parse.asInt.applyAsInt(fields.get(i++));
        rec.AXLE.GROUP_MASS          = parse.asInt.applyAsInt(fields.get(i++));
        rec.AXLE.GROUP_STATUS         = Nullifier.nullify(fields.get(i++));
        rec.AXLE.AXLE_NUM             = parse.asInt.applyAsInt(fields.get(i++));
        // The dual-tyre column uses the same leading-Y rule as the other flags.
        rec.AXLE.AXLE_DUAL_TYRE       = parse.asBoolean.test(fields.get(i++));
        rec.AXLE.AXLE_SPACING         = parse.asInt.applyAsInt(fields.get(i++));
        rec.AXLE.AXLE_MASS            = parse.asInt.applyAsInt(fields.get(i++));

        // At this point i is 60, so the row needs at least 60 fields or a get throws
        // IndexOutOfBoundsException, and any extra trailing fields are ignored.
        return rec;
    }
}
