/*
 * Converts TMG station cards and station-difference results into HTML tables, plus CSV-like text
 * and PAU command lines. convertStationCardToHTML reads a station file with one formatter,
 * optionally clones the records into the other format, groups and sorts them, and renders them
 * through an output formatter's table. The diff methods iterate TMG_StationDifferenceFinder
 * results by station and lane, emitting only lanes or fields that differ. The public label and
 * field-7 settings must be set before a conversion or diff call to take effect.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.PAURawDataWriter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TMGHTMLFormatter {

    /**
     * Passed as the second setParameters value to the output formatter, after the html option id.
     */
    public boolean field7_use2013Or2001 = true;
    public String leftLabel = "Left";
    public String rightLabel = "Right";
    
    public void convertStationCardToHTML(File stationCard, File htmlFile, boolean input2001Or2013, boolean output2001Or2013) throws Exception {

        // true selects the base TMGSiteFormatter and false the TMG2013MotorizedSiteFormatter, for
        // input here and for output at the matching line below.
        TMGSiteFormatter fmtIn = (input2001Or2013) ? new TMGSiteFormatter() : new TMG2013MotorizedSiteFormatter();
        List<StationRecord> stations = fmtIn.readStationRecords(stationCard);
        
        Collections.sort(stations, new TMGSiteFormatter.StationIDComparator());

        // Records are cloned into the output format only when the two flags differ; when they
        // match, the read records are used as they are.
        if (input2001Or2013 != output2001Or2013) {
            List<StationRecord> clonedList = new ArrayList<StationRecord>();
            for (StationRecord sr: stations) {
                clonedList.add(sr.clone(output2001Or2013));
            }
            stations = clonedList;
        }
        
        // Grouping into arrays uses the input formatter even when the records were cloned for the
        // output format. The arrays are then sorted by their own comparator.
        List<StationRecord[]> stationRecordArrays = fmtIn.toStationsRecs(stations);
        Collections.sort(stationRecordArrays, new TMGSiteFormatter.StationArrayIDComparator());

        TMGSiteFormatter fmtOut = (output2001Or2013) ? new TMGSiteFormatter() : new TMG2013MotorizedSiteFormatter();
        // Parameters must be set before any addToHTML call, since they configure how each group is
        // added to the table.
        fmtOut.setParameters(new String[] { TMGSiteFormatter.FormatOptions.html.getId(), Boolean.toString(this.field7_use2013Or2001) });
        for (StationRecord[] r: stationRecordArrays) {
            fmtOut.addToHTML(r);
        }
        
        // The output file is opened only after the table is complete, so a failure while reading
        // or building leaves any existing HTML file untouched.
        PrintWriter out = new PrintWriter(htmlFile);
        try {
            HTMLRenderer.render(out, fmtOut.table.getResult());
        } finally {
            out.close();
        }

    }

    /**
     * The table is built before the file is opened. The style block written first defines the
     * classes that printDiffsAsHTML assigns to rows and cells.
     */
    public void printDiffAsHTML(TMG_StationDifferenceFinder decoder, File output) throws Exception {

        HTMLTable table = printDiffsAsHTML(decoder);

        PrintWriter pw = new PrintWriter(output);

        try {
            pw.println("<style>");
            pw.println(".tbdiff {");
            pw.println("  border-collapse: collapse;");
            pw.println("}");
            pw.println(".tbdiff th {");
            pw.println("  font-family: verdana;");
            pw.println("  font-size: 11px;");
            pw.println("  border-bottom: 1px solid silver;");
            pw.println("  padding: 0px;");
            pw.println("  margin: 0px;");
            pw.println("  vertical-align: bottom;");
            pw.println("  padding: 2px 2px 2px 2px;");
            pw.println("}");
            pw.println(".tbdiff td {");
            pw.println("  font-family: verdana;");
            pw.println("  font-size: 10px;");
            pw.println("  white-space: nowrap;");
            pw.println("  border-right: 1px solid silver;");
            pw.println("  padding: 1px;");
            pw.println("  margin: 0px;");
            pw.println("}");
            pw.println(".rwstationid td {");
            pw.println("  background-color: #CACACA;");
            pw.println("  font-weight: bold;");
            pw.println("  border-top: 2px solid gray;");
            pw.println("  border-bottom: 1px solid black;");
            pw.println("  text-align: left;");
            pw.println("}");
            pw.println(".fieldDiff td {");
            pw.println("  text-align: right;");
            pw.println("}");
            pw.println(".rwdiffbottom td {");
            pw.println("  border-bottom: 1px solid silver;");
            pw.println("  text-align: right;");
            pw.println("}");
            pw.println(".rwcombined td {");
            pw.println("  text-align: right;");
            pw.println("}");
            pw.println(".rwcombined_td {");
            pw.println("  background-color: #E0FFE0;");
            pw.println("}");
            pw.println(".rwcombined_tx {");
            pw.println("  background-color: #FFE0E0;");
            pw.println("}");
            // These two rules apply to rows whose style class is a diff type name, set from
            // diffType.name() in the table builder, when that name matches.
            pw.println(".notInLeft td {");
            pw.println("  background-color: #FFA0A0;");
            pw.println("  text-align: right;");
            pw.println("}");
            pw.println(".notInRight td {");
            pw.println("  background-color: #FFC0C0;");
            pw.println("  text-align: right;");
            pw.println("}");
            pw.println("</style>");
            HTMLRenderer.render(pw, table);
        } finally {
            pw.close();
        }

    }

    /**
     * A fieldDiff lane prints a header line with its field count, followed by one indented
     * "field,left,right," line per field. For example, a lane with two fields produces three
     * lines. Any other lane prints only its station code and diff type.
     */
    private void printDiffsAsCSV(Iterable<TMG_StationDifferenceFinder.TMG_StationDifferenceByStation> diffs, PrintWriter out) {
        for (TMG_StationDifferenceFinder.TMG_StationDifferenceByStation diffByStation: diffs) {
            for (TMG_StationDifferenceFinder.TMG_StationDifference diff: diffByStation.alllanes) {
                if (diff.diffType == TMG_StationDifferenceFinder.TMG_StationDifferenceType.fieldDiff) {
                    out.println(diff.stationCode + " " + diff.diffType + " " + diff.fields.size());
                    for (TMG_StationDifferenceFinder.TMG_FieldDifference fd: diff.fields) {
                        out.println("  " + fd.field + "," + fd.leftValue + "," + fd.rightValue + ",");
                    }
                } else {
                    out.println(diff.stationCode + " " + diff.diffType);
                }
            }
        }
    }

    /**
     * One body row per PAU line, with columns for the TMG ID, the traffic-server ID and the
     * set-station-property text.
     */
    private HTMLTable printDiffsAsPAU(Iterable<TMG_StationDifferenceFinder.TMG_StationDifferenceByStation> diffs) {
        HTMLTable table = new HTMLTable(0, 0, 0, 3);
        table.setStyleClass("tbdiff");

        List<PAULine> lines = this.convertDiffToPAU(diffs);
        for (PAULine diffByStation: lines) {
            HTMLTableRow stationRow = table.addBodyRow();
            stationRow.getCell(0).setValue(diffByStation.tmgStationID);
            stationRow.getCell(1).setValue(diffByStation.trafficServerStationID);
            stationRow.getCell(2).setValue(diffByStation.setStationProp);
        }

        return table;
    }

    /**
     * Builds one PAU line per station that has at least one field value differing. For each
     * differing field, the TMG station's value is copied into a scratch TrafficMonitoringStation
     * keyed by the traffic-server ID. The writer then renders that station as a
     * set-station-property command.
     */
    public List<PAULine> convertDiffToPAU(Iterable<TMG_StationDifferenceFinder.TMG_StationDifferenceByStation> diffs) {
        PAURawDataWriter pauWriter = new PAURawDataWriter();
        ArrayList<PAULine> result = new ArrayList<PAULine>();
        for (TMG_StationDifferenceFinder.TMG_StationDifferenceByStation diffByStation: diffs) {
            List<TMG_StationDifferenceFinder.TMG_StationDifference> fdLanes = diffByStation.fieldDiffLanes();
            if (fdLanes.size() > 0) {
                int countDiffs = 0;
                // The station is sized by the count of all lanes, not just the differing ones.
                TrafficMonitoringStation station = new TrafficMonitoringStation(diffByStation.alllanes.size());
                station.setClientID(diffByStation.trafficServerStationID);
                for (TMG_StationDifferenceFinder.TMG_StationDifference diff: fdLanes) {
                    if (diff.diffType == TMG_StationDifferenceFinder.TMG_StationDifferenceType.fieldDiff) {
                        for (TMG_StationDifferenceFinder.TMG_FieldDifference fd: diff.fields) {
                            if (fd.hasDifference()) {
                                fd.field.set2001Value(diff.tmgStation, station);
                                countDiffs++;
                            }
                        }
                    }
                }
                // A station whose fieldDiff lanes contain no field with hasDifference() true
                // produces no line.
                if (countDiffs > 0) {
                    PAULine line = new PAULine();
                    line.tmgStationID = diffByStation.tmgStationID;
                    line.trafficServerStationID = diffByStation.trafficServerStationID;
                    line.setStationProp = pauWriter.toSetStationProp(station);
                    result.add(line);
                }
            }
        }
        return result;
    }

    /**
     * Non-static inner class, so instances belong to a formatter; toString returns only the
     * command text.
     */
    public class PAULine {
        public String tmgStationID;
        public String trafficServerStationID;
        public String setStationProp;
        @Override
        public String toString() {
            return setStationProp;
        }
    }

    /**
     * Columns 0 to 2 hold direction, lane and left/right label, and each enum field takes column 3
     * plus its ordinal, so ordinal 0 lands in column 3. Header row 0 holds field names, with
     * underscores turned to spaces. Header rows 1 and 2 hold the 2001 and 2013 field IDs, left
     * blank when an ID is zero or less.
     */
    private HTMLTable printDiffsAsHTML(Iterable<TMG_StationDifferenceFinder.TMG_StationDifferenceByStation> diffs) {
        HTMLTable table = new HTMLTable(3, 0, 1, 3 + StationRecordFieldEnum.values().length);
        table.setStyleClass("tbdiff");

        // Add header rows
        table.getHeaderRow(1).getCell(2).setValue("2001");
        table.getHeaderRow(2).getCell(2).setValue("2013");
        int col = 3;
        for (StationRecordFieldEnum f : StationRecordFieldEnum.values()) {
            table.getHeaderRow(0).getCell(col).setValue(f.name().replace('_', ' '));
            if (f.fieldID2001 > 0) {
                table.getHeaderRow(1).getCell(col).setValue(f.fieldID2001);
            }
            if (f.fieldID2013 > 0) {
                table.getHeaderRow(2).getCell(col).setValue(f.fieldID2013);
            }
            col++;
        }


        // Per-field counts of differing lanes, indexed by ordinal, shown in the footer.
        int[] counts = new int[StationRecordFieldEnum.values().length];

        // Add rows for stations with field differences.
        for (TMG_StationDifferenceFinder.TMG_StationDifferenceByStation diffByStation: diffs) {
            List<TMG_StationDifferenceFinder.TMG_StationDifference> fdLanes = diffByStation.fieldDiffLanes();
            if (fdLanes.size() > 0) {
                HTMLTableRow stationRow = table.addBodyRow();
                // A bold station row heads each station's field-diff lanes, with the
                // traffic-server ID as its tooltip.
                stationRow.setColSpan(diffByStation.tmgStationID);
                stationRow.getCell(0).setTitle(diffByStation.trafficServerStationID);
                stationRow.setStyleClass("rwstationid");

                for (TMG_StationDifferenceFinder.TMG_StationDifference diff: fdLanes) {
                    if (diff.diffType == TMG_StationDifferenceFinder.TMG_StationDifferenceType.fieldDiff) {
                        // Each field-diff lane adds three rows: left values, right values and a
                        // combined row.
                        HTMLTableRow rowLeft = table.addBodyRow();
                        HTMLTableRow rowRight = table.addBodyRow();
                        HTMLTableRow rowCombined = table.addBodyRow();
                        rowLeft.setStyleClass("rwdifftop fieldDiff");
                        rowRight.setStyleClass("fieldDiff");
                        rowCombined.setStyleClass("rwcombined rwdiffbottom");
                        rowLeft.getCell(0).setValue(diff.dir);
                        rowLeft.getCell(1).setValue(diff.lane);
                        rowLeft.getCell(2).setValue(leftLabel);
                        rowRight.getCell(2).setValue(rightLabel);

                        for (TMG_StationDifferenceFinder.TMG_FieldDifference fd: diff.fields) {
                            rowLeft.getCell(3 + fd.field.ordinal()).setValue(fd.leftValue);
                            rowRight.getCell(3 + fd.field.ordinal()).setValue(fd.rightValue);
                            // The combined row is filled only for ordinals 5 and up. Matching
                            // fields show the combined value on green, while differing fields get
                            // an empty red cell.
                            if (fd.field.ordinal() >= 5) {
                                if (!fd.hasDifference()) {
                                    rowCombined.getCell(3 + fd.field.ordinal()).setValue(fd.combinedValue);
                                    rowCombined.getCell(3 + fd.field.ordinal()).setStyleClass("rwcombined_td");
                                } else {
                                    rowCombined.getCell(3 + fd.field.ordinal()).setStyleClass("rwcombined_tx");
                                }
                            }
                            if (fd.hasDifference()) {
                                counts[fd.field.ordinal()]++;
                            }
                        }
                    }
                }
            }
        }

        // Add rows for lanes that are not field differences.
        for (TMG_StationDifferenceFinder.TMG_StationDifferenceByStation diffByStation: diffs) {
            for (TMG_StationDifferenceFinder.TMG_StationDifference diff: diffByStation.alllanes) {
                if (diff.diffType != TMG_StationDifferenceFinder.TMG_StationDifferenceType.fieldDiff) {
                    HTMLTableRow row = table.addBodyRow();
                    row.setStyleClass(diff.diffType.name());
                    // The TMG station ID spans the direction, lane and label columns, and the diff
                    // type goes in column 2.
                    row.setColSpan(0, 2, diff.getTMGStationID());
                    row.getCell(0).setTitle(diff.trafficServerStationID);
                    row.getCell(2).setValue(diff.diffType);
                }
            }
        }

        // The footer cell for each field sits in the same column as that field's values.
        for (int i = 0; i < counts.length; ++i) {
            table.getFooterRow(0).getCell(3 + i).setValue(counts[i]);
        }

        return table;
    }
}
