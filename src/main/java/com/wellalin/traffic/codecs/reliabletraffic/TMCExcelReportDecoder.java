/*
 * Reads a turning-movement count workbook in two stages. The header comes from the first sheet and
 * supplies the date, station fields and the four approach names, with a fixed 15-minute interval.
 * Then each vehicle-class sheet named by ClassSystem is scanned row by row until column 0 is
 * empty. Each row gives a time label and four groups of left, through, right and pedestrian
 * counts, which are added to an RTTMF built from that header. canInterpret runs the same header
 * decode on raw bytes to decide whether the file fits. decodeHeader rereads the first sheet on
 * every call.
 */
package com.wellalin.traffic.codecs.reliabletraffic;

import com.caldelin.wim.countingcars.PCTasExcelTTrafficFileHeader;
import com.wellalin.traffic.codecs.qualitycounts.QualityCountsReportDecoder;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import solvedex.traffic.formats.ChannelDirEnum;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class TMCExcelReportDecoder extends ExcelTrafficFileDecoder {

    /**
     * Opens the workbook from the file and casts doProduceTM's result, which this class always
     * builds as an RTTMF.
     */
    public RTTMF load(File rawFile) throws Exception {
        Spreadsheet ss = Spreadsheet.create(rawFile, true);
        return (RTTMF) doProduceTM(ss);
    }

    /**
     * Turning-movement data that keeps its decoded header; it is sized with one class slot per
     * ClassSystem constant, while readTab only writes slots 0 to 2.
     */
    public static class RTTMF extends TurningMovementData {
        public final RTTMFHeader header;

        public RTTMF(RTTMFHeader h) {
            // The header's Interval must already be set here, which decodeRTTMFHeader does by
            // fixing it at 15.
            super(h.getDate(), ClassSystem.values().length, h.Interval);
            this.header = h;
            // Sets up a four-way intersection with combined crossing data before any counts are
            // added to it.
            super.add4WayIntersection(false, TypeOfCrossingDataEnum.combined);
        }
    }

    @Override
    public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception {
        return decodeRTTMFHeader(spreadSheet);
    }

    private RTTMFHeader decodeRTTMFHeader(Spreadsheet spreadSheet) throws Exception {
        WorkSheet ws = spreadSheet.getSheet(0);
        RTTMFHeader result = new RTTMFHeader();
        // The inherited loader fills the header from the first sheet, and the text it gathers in
        // SB is kept in comment2.
        result.loadFromSheet(ws, 2, 1, true, false);
        result.comment2 = result.SB.toString();
        // The approach names sit in the header's last row at columns B, F, J and N, four columns
        // apart; line breaks inside those cells become spaces.
        result.setDir(ChannelDirEnum.n, ws.asString('B', result.getLastRowInHeader()).replace('\n', ' '));
        result.setDir(ChannelDirEnum.s, ws.asString('F', result.getLastRowInHeader()).replace('\n', ' '));
        result.setDir(ChannelDirEnum.e, ws.asString('J', result.getLastRowInHeader()).replace('\n', ' '));
        result.setDir(ChannelDirEnum.w, ws.asString('N', result.getLastRowInHeader()).replace('\n', ' '));
        // The interval is always 15 minutes, whatever the sheet holds.
        result.Interval = 15;

        return result;
    }

    @Override
    public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception {
        RTTMFHeader header = (RTTMFHeader) decodeHeader(spreadSheet);
        return header.toMetaData();
    }

    public static class RTTMFHeader extends PCTasExcelTTrafficFileHeader {
        public String comment2;
    }

    @Override
    public String[] getTabularMetaDataHeader() {
        // Only the column names are needed here, so a new empty header is used instead of reading
        // a workbook.
        RTTMFHeader header = new RTTMFHeader();
        return header.getTabularMetaDataHeader();
    }

    @Override
    public TurningMovementData doProduceTM(Spreadsheet spreadSheet) throws Exception {
        RTTMFHeader header = (RTTMFHeader) decodeHeader(spreadSheet);
        RTTMF result = new RTTMF(header);

        // Sheets that are absent are skipped inside readTab, so a workbook needs only the class
        // sheets it actually has.
        for (ClassSystem c : ClassSystem.values()) {
            readTab(spreadSheet, c, result);
        }

        return result;
    }

    private void readTab(Spreadsheet spreadSheet, ClassSystem vehClass, RTTMF result) {
        WorkSheet ws = spreadSheet.getSheet(vehClass.sheetName());
        if (ws == null) return;

        // Data rows start two rows below the header's last row.
        int row = result.header.getLastRowInHeader() + 2;
        String s = ws.asString(0, row);

        // On the class sheets the legs run left to right in south, north, west, east order.
        ArrayList<ChannelDirEnum> columnOrdering = new ArrayList<>();
        columnOrdering.add(ChannelDirEnum.s);
        columnOrdering.add(ChannelDirEnum.n);
        columnOrdering.add(ChannelDirEnum.w);
        columnOrdering.add(ChannelDirEnum.e);

        // Reading stops at the first row whose column 0 text is empty.
        while (s.length() > 0)
        {
            int legCount = 0;

            for (ChannelDirEnum leg : columnOrdering)
            {
                // Leg index k uses columns 4k+1 to 4k+4 for left, through, right and pedestrians;
                // for example west (k = 2) reads columns 9 to 12.
                int countLeft = ws.asInteger(legCount * 4 + 1, row);
                int countThru = ws.asInteger(legCount * 4 + 2, row);
                int countRight = ws.asInteger(legCount * 4 + 3, row);
                int countPed = ws.asInteger(legCount * 4 + 4, row);

                // The year, month and day come from the header date, the row's time label sets the
                // hour and minute, and reCompute applies the change before hour and minute are
                // read.
                TimeUtils.DateTimeElements dateTime = new TimeUtils.DateTimeElements();
                dateTime.setYMDH(TimeUtils.newCalendar(result.header.getDate()));
                QualityCountsReportDecoder.setTime(s, dateTime);
                dateTime.reCompute();

                // The class slot is getID() - 1, so Cars and Passenger_Vehicles go to 0, Trucks
                // and Heavy_Vehicles to 1, and Buses to 2.
                result.addTurningMovementCount(leg.getCode(), TurningMovementData.TurningMovementDir.left,
                        dateTime.hour, dateTime.minute, vehClass.getID() - 1, countLeft);
                result.addTurningMovementCount(leg.getCode(), TurningMovementData.TurningMovementDir.through,
                        dateTime.hour, dateTime.minute, vehClass.getID() - 1, countThru);
                result.addTurningMovementCount(leg.getCode(), TurningMovementData.TurningMovementDir.right,
                        dateTime.hour, dateTime.minute, vehClass.getID() - 1, countRight);
                // Pedestrian counts are stored as a crossing count on the approach leg rather than
                // as a turn.
                result.addCrossingCount(leg, null,
                        dateTime.hour, dateTime.minute, vehClass.getID() - 1, countPed);

                legCount++;
            }

            // next line
            row++;
            s = ws.asString(0, row);
        }
    }

    /**
     * Any exception during the header decode, such as a workbook that won't open, makes the answer
     * false.
     */
    public boolean canInterpret(byte[] data) {
        try {
            Spreadsheet ss = Spreadsheet.create(data);
            RTTMFHeader header = decodeRTTMFHeader(ss);

            // A file is accepted only with a positive header date and then either a non-empty
            // station ID or the exact label "Site Code:".
            if (header.getDate() <= 0) return false;
            if (header.getStationID().length() > 0) return true;
            return header.SiteCodeLabel.equals("Site Code:");
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Lists the class sheets in reading order along with their class IDs; each of IDs 1 and 2 is
     * shared by two constants, so either sheet name lands in the same class slot.
     */
    public enum ClassSystem {
        Passenger_Vehicles(1) {
            @Override
            public String sheetName() {
                return "Passenger Vehicles";
            }
        },
        Cars(1),
        Trucks(2),
        Heavy_Vehicles(2) {
            @Override
            public String sheetName() {
                return "Heavy Vehicles";
            }
        },
        Buses(3);

        private int classID;

        ClassSystem(int id) { this.classID = id; }

        public int getID() {
            return classID;
        }

        /**
         * By default the sheet name is the constant's name, such as "Cars"; constants whose names
         * contain underscores override it with the spaced sheet title.
         */
        public String sheetName() {
            return name();
        }
    }
}
