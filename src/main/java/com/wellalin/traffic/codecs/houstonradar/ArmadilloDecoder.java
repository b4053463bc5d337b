/*
 * Decodes Armadillo Tracker text files into vehicles. load reads the lines: when the first line is
 * exactly HEADER_V2, every later line is parsed as comma-separated V2; otherwise every line, the
 * first included, is parsed in the space-delimited V1 layout. doProduce then passes the records to
 * setLocIDs, which counts them per compass direction, looks up the station's first logging
 * position for each direction in use and stamps its id on matching records before converting them
 * to Vehicles for treatAndForward. VehicleDirectionConverter is the contract setLocIDs needs, so
 * it can serve any record type that yields a compass, takes a location id and converts itself.
 */
package com.wellalin.traffic.codecs.houstonradar;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class ArmadilloDecoder extends TrafficFileDecoder {

    public static final String HEADER_V2 = "Date&Time,Speed,Class,Direction";

    public ArmadilloDecoder() {
        this.getInfo().dataTypes.setWIMStandardProperties(false);
        this.getInfo().dataTypes.hasWeight = false;
        this.getInfo().key = "hr_arm";
        this.getInfo().description = "Armadillo Tracker";
        this.getInfo().setVendor(EquipmentVendor.HoustonRadar);
        this.getInfo().device = "Armadillo Tracker";
        this.getInfo().setFormatAsText(true);
        this.getInfo().setChannel(1, 2);
    }



    @Override
    public void doProduce(String rawFile) throws Exception {
        List<Vehicle> vehicles = null;

        // Errors from parsing and from the location lookup both go to throwCannotGetLocation for
        // the raw file.
        try {
            ArmadilloFile f = load(rawFile);
            vehicles = setLocIDs(f.vehs, getSite());
        } catch (Exception err) {
            TrafficFileDecoder.throwCannotGetLocation(new File(rawFile), err);
        }

        treatAndForward(vehicles);
    }


    /**
     * The array is indexed by Compass.code(), with nine slots; slot 0 also collects records whose
     * direction text does not parse as a compass.
     */
    public static int[] countInDirection(List<? extends VehicleDirectionConverter> vehs) {
        int[] countInDirection = new int[9];
        for (VehicleDirectionConverter rec : vehs) {
            Compass c = rec.toCompass();
            if (c != null)
                countInDirection[c.code()]++;
            else
                countInDirection[0]++;
        }
        return countInDirection;
    }

    public static List<Vehicle> setLocIDs(List<? extends VehicleDirectionConverter> vehs, TrafficMonitoringStation station) throws Exception {
        int[] countInDirection = countInDirection(vehs);
        int[] locids = new int[9];
        // Only directions with at least one record are looked up, so the station needs logging
        // positions only for directions that occur. Each direction takes the id of its first
        // position, index 0.
        for (int dir = 1; dir < 9; dir++)
            if (countInDirection[dir] > 0)
                locids[dir] = station.getLoggingPositions().getDirectionTo(Compass.fromCode(dir)).getPosition(0).getId();

        ArrayList<Vehicle> result = new ArrayList<Vehicle>();

        for (VehicleDirectionConverter rec : vehs) {
            Compass c = rec.toCompass();
            // A record with no compass keeps the location id it already holds, which is 0 for a
            // fresh ArmadilloRecord.
            if(c != null) {
                rec.setLocId(locids[c.code()]);
            }
            result.add(rec.toVehicle());
        }

        return result;
    }

    public ArmadilloFile load(String rawFile) throws Exception {

        ArmadilloFile result = new ArmadilloFile();
        result.rawFile = new File(rawFile);

        LineNumberReader reader = new LineNumberReader(new FileReader(rawFile));
        try {
            String firstLine = null;
            // The first line read decides the format for the whole file.
            while (reader.ready()) {
                String line = reader.readLine();
                if (firstLine == null) {
                    firstLine = line;
                    if (firstLine.equals(HEADER_V2)) {
                        // V1_or_V2 true means V1; it is switched to V2 here, and the header itself
                        // is not parsed as a record.
                        result.V1_or_V2 = false;
                        // If the file holds only the V2 header, line is null here and there are
                        // no records to parse.
                        line = reader.readLine();
                        if (line == null)
                            break;
                    }
                }

                ArmadilloFile.ArmadilloRecord rec = null;
                // Without a V2 header, the first line falls through to here and is parsed as a V1
                // record.
                if (result.V1_or_V2)
                    rec = parseV1(line);
                else
                    rec = parseV2(line);

                // addVeh also updates the file's channel count and per-channel direction text.
                result.addVeh(rec);
            }
        } finally {
            reader.close();
        }

        return result;
    }

    /**
     * V1 layout: date, space, time, space, AM/PM text ending in a colon, then, two characters
     * after that colon, either the speed or a tab. A tab moves the start of the speed four
     * characters on and marks channel 2. Speed, class and direction follow, separated by spaces,
     * with the direction running to the end of the line.
     */
    public ArmadilloFile.ArmadilloRecord parseV1(String line){
        ArmadilloFile.ArmadilloRecord result = new ArmadilloFile.ArmadilloRecord();

        int pos1 = line.indexOf(' ');
        String date = line.substring(0, pos1);
        int[] dates = StringTool.splitInt(date, "/");

        int pos2 = line.indexOf(' ', pos1 + 1);
        String time = line.substring(pos1 + 1, pos2);
        int[] times = StringTool.splitInt(time, ":");

        result.dateTime.day = dates[0];
        // The month is made zero-based here; the hour is filled in below from the 12-hour value.
        result.dateTime.month = dates[1] - 1;
        result.dateTime.year = dates[2];
        result.dateTime.minute = times[1];
        result.dateTime.second = times[2];

        pos1 = line.indexOf(':', pos2);
        result.AM_PM = TimeUtils.AM_PM.fromString(line.substring(pos2 + 1, pos1));
        // setHour turns the 12-hour value and the AM/PM marker into the hour of dateTime, so
        // reCompute runs only after every field is set.
        result.AM_PM.setHour(times[0], result.dateTime);
        result.dateTime.reCompute();

        pos2 = pos1 + 1;
        pos1 = pos2 + 1;
        char C;
        result.channelID = 1;// Default
        C = line.charAt(pos1);
        if (C == '\t') {
            pos1 += 4;
            result.channelID = 2;
        }
        pos2 = line.indexOf(' ', pos1);

        result.speedKPH = Double.parseDouble(line.substring(pos1, pos2));

        pos1 = pos2 + 1;
        pos2 = line.indexOf(' ', pos1);

        String vehClass = line.substring(pos1, pos2);
        // Class text that matches no enum name or label becomes ERROR rather than throwing.
        result.vehClass = ArmadilloVehicleClassifier.ArmadilloClasses.fromString(vehClass);

        result.direction = line.substring(pos2 + 1);

        return result;
    }

//
// Date & Time    d/M/yyyy hh:mm:ss AM|PM
// Speed
// Class
// Direction  a value starting with "Inc" is channel 1, anything else channel 2
//

    private ArmadilloFile.ArmadilloRecord parseV2(String line){
        // fields[0] holds the date, the time and the AM/PM marker separated by spaces; the month
        // and hour are handled as in parseV1.
        String fields[] = StringTool.split(line, ',');

        String[] date_time_ampm = StringTool.split(fields[0], ' ');

        int[] dates = StringTool.splitInt(date_time_ampm[0], "/");
        int[] times = StringTool.splitInt(date_time_ampm[1], ":");

        ArmadilloFile.ArmadilloRecord result = new ArmadilloFile.ArmadilloRecord();

        result.dateTime.day = dates[0];
        result.dateTime.month = dates[1] - 1;
        result.dateTime.year = dates[2];
        result.dateTime.minute = times[1];
        result.dateTime.second = times[2];
        result.AM_PM = TimeUtils.AM_PM.fromString(date_time_ampm[2]);
        result.AM_PM.setHour(times[0], result.dateTime);
        result.dateTime.reCompute();

        result.speedKPH = Double.parseDouble(fields[1]);
        result.vehClass = ArmadilloVehicleClassifier.ArmadilloClasses.fromString(fields[2]);
        result.direction = fields[3];
        if(fields[3].startsWith("Inc"))
            result.channelID = 1;
        else
            result.channelID = 2;

        return result;
    }


    /**
     * Lets setLocIDs assign location ids to any record type, independent of the file format.
     */
    public static interface VehicleDirectionConverter {

        Compass toCompass();

        void setLocId(int locid);

        Vehicle toVehicle() throws Exception;

    }



}
