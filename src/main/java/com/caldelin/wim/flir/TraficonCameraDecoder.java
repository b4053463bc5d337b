/*
 * Turns Traficon camera CSV exports into hourly class and volume tallies. doProduce runs loadCSV,
 * which takes the delimiter from the header line, turns each later row into a TraficonCSVRec
 * through decode and groups the rows in a TraficonDataFile. The file's hourly tallies then go to
 * goForward, bound by channel only. Station ID and lane layout come from the enclosing directory's
 * name through TraficonDataFilename, which getStationId, createStation and
 * TraficonDirectoryIdentifier all use.
 */
package com.caldelin.wim.flir;

import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;
import com.wellalin.traffic.processor.WholeDirectoryIdentifier;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class TraficonCameraDecoder extends TrafficFileDecoder {
    public TraficonCameraDecoder() {
        // Declares class and volume data without weights, read as text, with no tabular metadata
        // extraction.
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().dataTypes.hasWeight = false;
        super.getInfo().key = "flir_tfc_csv";
        super.getInfo().description = "Traficon Data Tool";
        super.getInfo().setVendor(EquipmentVendor.FLIR);
        super.getInfo().device = "FLIR/Traficon Video";
        super.getInfo().setFormatAsText(true);
        super.getInfo().canExtractTabularMetaData = false;
        super.getInfo().setChannel(1, 2);
    }

    @Override
    public void doProduce(String rawFile) throws Exception {
        // The whole file is parsed and grouped in memory before any tally is forwarded.
        TraficonDataFile file = loadCSV(new File(rawFile));
        super.goForward(file.toTallies(), TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
    }

    @Override
    public String getStationId(File f) {
        TraficonDataFilename fileName = new TraficonDataFilename();
        fileName.set(f);
        return fileName.stationID;
    }

    @Override
    public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception {
        return new TraficonDirectoryIdentifier(this);
    }

    @Override
    public TrafficMonitoringStation createStation(File f) throws Exception {
        TraficonDataFilename fileName = new TraficonDataFilename();
        fileName.set(f);
        // One position per lane token from the directory name. A token that parses as an integer
        // becomes that lane number on a main lane; any other token becomes the position's
        // description and an off-ramp. For example, tokens 1 and b give position 0 as lane 1
        // mainlane and position 1 described b as rampoff.
        TrafficMonitoringStation station = new TrafficMonitoringStation(fileName.lanes.length);
        station.setClientID(fileName.stationID);
        for (int i = 0; i < fileName.lanes.length; i++) {
            try {
                station.getPosition(i).setLane(Integer.parseInt(fileName.lanes[i]));
                station.getPosition(i).setMainFrontRamp(LanePurpose.mainlane);
            } catch (Exception ex) {
                station.getPosition(i).setDescription(fileName.lanes[i]);
                station.getPosition(i).setMainFrontRamp(LanePurpose.rampoff);
            }
        }
        return station;
    }

    public static class TraficonDirectoryIdentifier extends WholeDirectoryIdentifier {
        public TraficonDirectoryIdentifier(TraficonCameraDecoder dec) {
            super(dec, true);
        }

        @Override
        public String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException {
            TraficonDataFilename df = new TraficonDataFilename();
            df.set(readyFile.getAddress());
            return df.stationID;
        }

        @Override
        public String getStartsWith() {
            return "Data_";
        }

        @Override
        public String getReadyExtension() {
            return "csv";
        }
    }

    public TraficonDataFile loadCSV(File f) throws Exception {
        TraficonDataFile result = new TraficonDataFile();
        result.fileName.set(f);
        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            // The first line is read only to choose the delimiter; it never becomes a data row.
            decodeHeader(br.readLine(), result.header);
            while (br.ready()) {
                TraficonCSVRec rec = decode(br.readLine(), result.header);
                // Rows too short for decode come back null and are dropped; a bad value in any
                // column other than concentration throws and aborts the whole file.
                if (rec != null) result.addCSV(rec);
            }
        } finally {
            br.close();
        }
        // Grouping runs once all rows are in, since it rebuilds integratedRecs from the full row
        // list.
        result.computeIntegratedDataRecsFromCSV();
        return result;
    }

    private TraficonCSVRec decode(String line, TraficonDataFile.TrafficonCSVHeader header) throws Exception {
        // Columns are fixed by position: time, lane, headway, concentration, occupancy,
        // confidence, class, vehicles, gap, speed; rows with fewer than ten fields yield null and
        // fields beyond the tenth are ignored.
        String[] fields = StringTool.split(line, header.DELIM);
        if (fields.length < 10) return null;
        int i = 0;
        TraficonCSVRec result = new TraficonCSVRec();
        result.Time = header.sdf.parse(fields[i++].trim()).getTime();
        result.Lane = Integer.parseInt(fields[i++].trim());
        result.HeadWay = Integer.parseInt(fields[i++].trim());
        // fields[i++] is evaluated before parsing, so the index still advances when concentration
        // is not a number, and the field then stays 0.
        try {
            result.Concentration = Integer.parseInt(fields[i++].trim());
        } catch (Exception e) {
        }
        // Concentrations above 10000 are treated as invalid and stored as 0.
        if (result.Concentration > 10000) result.Concentration = 0;
        result.Occupancy = Integer.parseInt(fields[i++].trim());
        result.Confidence = Integer.parseInt(fields[i++].trim());
        result.VehClass = Integer.parseInt(fields[i++].trim());
        result.vehicles = Integer.parseInt(fields[i++].trim());
        result.Gap = Integer.parseInt(fields[i++].trim());
        result.Speed = Integer.parseInt(fields[i++].trim());
        return result;
    }

    private void decodeHeader(String headerLine, TraficonDataFile.TrafficonCSVHeader header) {
        // Semicolon wins if both characters appear; with neither, DELIM keeps the char default of
        // zero.
        if (headerLine.indexOf(';') > -1) {
            header.DELIM = ';';
        } else if (headerLine.indexOf(',') > -1) {
            header.DELIM = ',';
        }
    }
}
