/*
 * Reads a single-sheet spreadsheet of 15-minute turning-movement counts into a four-way
 * intersection data set. decodeHeader builds a header whose loadFromSheet ignores the sheet and
 * fills in a current date and a fixed site code, and the interval is always 15. doProduceTM pairs
 * that header with a new AurizonTMF, and readTab adds counts from row 4 downward, five columns per
 * approach in north, east, south, west order. canInterpret accepts data only when the header
 * checks pass and the first data row starts with a time.
 */
package com.wellalin.traffic.codecs.aurizondatatech;

import com.caldelin.wim.countingcars.PCTasExcelTTrafficFileHeader;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import solvedex.traffic.formats.ChannelDirEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class AurizonExcelTMCReportDecoder extends ExcelTrafficFileDecoder {

    public  AurizonTMF load(File rawFile) throws Exception {
        Spreadsheet ss = Spreadsheet.create(rawFile, true);
        // The cast holds because doProduceTM here always returns an AurizonTMF.
        return (AurizonTMF) doProduceTM(ss);
    }

    @Override
    public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception {
        WorkSheet ws = spreadSheet.getSheet(0);
        AurizonTMFHeader result = new AurizonTMFHeader();
        // The sheet, column 2, row 1 and the flags go to the overridden loadFromSheet, which does
        // not read them.
        result.loadFromSheet(ws, 2, 1, true, false);
        result.Interval = 15;
        return result;
    }

    @Override
    public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception {
        // Decodes the header again instead of reusing one; it carries no sheet data, only the
        // current date and site code.
        AurizonTMFHeader header = (AurizonTMFHeader) decodeHeader(spreadSheet);
        return header.toMetaData();
    }

    @Override
    public String[] getTabularMetaDataHeader() {
        // A blank header is enough here because the column names do not depend on any file.
        AurizonTMFHeader header = new AurizonTMFHeader();
        return  header.getTabularMetaDataHeader();
    }

    @Override
    public TurningMovementData doProduceTM(Spreadsheet spreadSheet) throws Exception {
        AurizonTMFHeader header = (AurizonTMFHeader) decodeHeader(spreadSheet);
        AurizonTMF result = new AurizonTMF(header);
        readTab(spreadSheet, result);
        return result;
    }

    private void readTab(Spreadsheet spreadSheet, AurizonTMF result) {
        WorkSheet sheet = spreadSheet.getSheet(0);
        if (sheet == null) return;

        // data rows start at row 4; each approach has 5 columns: u-turn, left, through, right, pedestrians
        int row = 4;
        String timeStr = sheet.asString(0, row);
        ArrayList<ChannelDirEnum> columnOrdering = new ArrayList();
        columnOrdering.add(ChannelDirEnum.n);
        columnOrdering.add(ChannelDirEnum.e);
        columnOrdering.add(ChannelDirEnum.s);
        columnOrdering.add(ChannelDirEnum.w);

        // Stops at the first row whose first column is empty, so a blank row ends the data even if
        // more rows follow.
        while (timeStr.length() > 0) {
            int legCount = 0;
            for (ChannelDirEnum leg : columnOrdering) {
                // Column offsets per leg: east is legCount 1, so its u-turn to pedestrian counts
                // sit in columns 6 to 10.
                int countUTurn = sheet.asInteger( (legCount*5 + 1), row);
                int countLeft = sheet.asInteger( (legCount*5 + 2), row);
                int countThru = sheet.asInteger( (legCount*5 + 3), row);
                int countRight = sheet.asInteger( (legCount*5 + 4), row);
                int countPed = sheet.asInteger( (legCount*5 + 5), row);

                // Time is "HH:MM": "07:45" gives hour 7 and minute 45, with the minute taken from
                // index 3 to the end.
                int hour = Integer.parseInt(timeStr.substring(0,2));
                int minute = Integer.parseInt(timeStr.substring(3));

                result.addTurningMovementCount(leg.getCode(), TurningMovementData.TurningMovementDir.uturn, hour, minute, 0, countUTurn);
                result.addTurningMovementCount(leg.getCode(), TurningMovementData.TurningMovementDir.left, hour, minute, 0, countLeft);
                result.addTurningMovementCount(leg.getCode(), TurningMovementData.TurningMovementDir.through, hour, minute, 0, countThru);
                result.addTurningMovementCount(leg.getCode(), TurningMovementData.TurningMovementDir.right, hour, minute, 0, countRight);

                // Pedestrians go in as one crossing count per leg, with null as the second
                // argument, matching the combined crossing type that AurizonTMF sets up.
                result.addCrossingCount(leg, null, hour, minute, 0, countPed);

                legCount++;
            }
            row++;
            timeStr = sheet.asString(0, row);
        }
    }

    public boolean canInterpret(byte[] data) {
        try {
            Spreadsheet ss = Spreadsheet.create(data);
            SpreadsheetHeader header = decodeHeader(ss);
            // The header override always sets a current date and the site code "UNKNOWN", so the
            // first data row must also hold a time in the "HH:MM" form that readTab expects.
            return header.getStationID().length() > 0 && header.getDate() > 0
                    && ss.getSheet(0).asString(0, 4).matches("\\d{2}:\\d+");

        } catch(Exception ex) {
            // Any failure while opening or checking the data means it is not this format.
            return false;
        }
    }

    /**
     * The constructor registers a four-way intersection with combined crossing data, so readTab
     * can add counts on all four legs.
     */
    public static class AurizonTMF extends TurningMovementData {
        public final AurizonTMFHeader header;

        public AurizonTMF(AurizonTMFHeader h) {
            super(0, 1, h.Interval);
            header = h;
            super.add4WayIntersection(true, TypeOfCrossingDataEnum.combined);
        }
    }

    public static class AurizonTMFHeader extends PCTasExcelTTrafficFileHeader {

        @Override
        public void loadFromSheet(WorkSheet sheet, int col, int startRow,
                                  boolean checkForFilename, boolean includeInterval) throws Exception {
            // Ignores the sheet and every argument; the date is the moment of decoding and the
            // site code is always "UNKNOWN".
            this.date = new Date();
            this.SiteCode = "UNKNOWN";
        }

    }
}
