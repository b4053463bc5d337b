/*
 * Finds the traffic segments on an LRS route that overlap a distance range and prints, for each
 * query, the segment with the largest fraction of its length inside that range. doPerform chooses
 * a FindSegmentsOperation from the first parameter. Each operation builds one or more LRSDFOQuery
 * objects, from command parameters or from CSV lines. It then fills each query's result with
 * getSegmentFractionCoveredList, which keeps segments passing isInside whose computeFractionInside
 * value exceeds the query's MIN_OVERLAP. Finally printTable prints one row per query from getBest.
 * Distances are parsed by DistanceInput into km, and a trailing "m" means miles.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SegmentFinder extends WellalinSystemCommand {


    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "segmentfinder";
        result.summaryInfo = "Find traffic segments based on various characteristics";
        result.visibility = CommandVisibility.experimental;
        result.printResultOnCompletion = CompletionPrintOperation.printnothing;
        result.since = 92;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        // Prints the combined syntax of every operation first, then asks each operation constant
        // for its own parameter help.
        out.printHelpMultipleCommandSyntax(FindSegmentsOperation.values(),true);
        for (FindSegmentsOperation op : FindSegmentsOperation.values()) {
            op.printHelpUsage(this.getCommand(), user, out);

        }
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // The first parameter must match an enum constant name exactly, case included; otherwise
        // valueOf throws and the command fails before any lookup.
        FindSegmentsOperation op = FindSegmentsOperation.valueOf(command.getParam(0));
        op.exec(command, env, consoleOut, meter);
        // Nothing is returned because the command is set to print nothing on completion; all
        // output comes from the table printed by the operation.
        return null;
    }

    /**
     * One candidate match: the segment and the fraction of that segment's length lying inside the
     * query range, with a link back to the query.
     */
    static class SegmentFractionCovered {
        LRSDFOQuery qry;
        SectionAnnualStats segment;
        double fractionInside;

        int getPct() {
            // Truncates rather than rounds, so a fraction of 0.678 prints as 67.
            return (int) (fractionInside * 100);
        }
    }
    /**
     * One lookup request: a route ID, a start and end distance, an optional tag, and the
     * candidates kept for it.
     */
    static class LRSDFOQuery {
        String lrsID;
        DistanceInput startdfo;
        DistanceInput enddfo;
        /**
         * A candidate is kept only if its fraction is strictly greater than this threshold; file
         * queries use 0.05, while single bylrsdfo queries lower it to 0.01.
         */
        double MIN_OVERLAP=.05;
        String tagID; //user defined ID, only echoed in the printed results
        List<SegmentFractionCovered> result;

        /**
         * A segment containing the start point or the end point is a candidate, as is a segment
         * lying wholly between the two.
         */
        public boolean isInside(SectionAnnualStats segment) {
            return segment.isInside(this.startdfo.km) || segment.isInside(this.enddfo.km)
                    || (segment.getKm_Start() >= this.startdfo.km && segment.getKm_End() <= this.enddfo.km);
        }

        public SegmentFractionCovered getBest() {
            // An empty result yields null, which printTable handles by leaving the segment columns
            // blank.
            if (result.size() == 0) return null;
            if (result.size() == 1) return result.get(0);
            double bestFraction = result.get(0).fractionInside;
            SegmentFractionCovered best = result.get(0);
            for (int i=1; i<result.size(); i++) {
                // Strict comparison means that on a tie the earliest candidate in segment order
                // wins.
                if (result.get(i).fractionInside > bestFraction) {
                    bestFraction = result.get(i).fractionInside;
                    best = result.get(i);
                }
            }
            return best;
        }
    }

    static class DistanceInput {
        public final double km;

        /**
         * Uses 1.609344 km per mile, so 10 km reports as about 6.2137 mi.
         */
        public double mi() {
            return km / 1.609344;
        }
        /**
         * "5m" or "5 M" becomes 8.04672 km, and "5" stays 5 km. Null becomes 0 km, and non-numeric
         * text throws NumberFormatException from parseDouble.
         */
        public DistanceInput(String value) {
            if (value != null) {
                value = value.trim();
                if (value.endsWith("m") || value.endsWith("M")) {
                    String miles = value.substring(0, value.length()-1).trim();
                    this.km = Double.parseDouble(miles) * 1.609344;
                }
                else {
                    this.km = Double.parseDouble(value.trim());
                }
            }
            else {
                this.km = 0;
            }
        }
    }

    enum FindSegmentsOperation implements NameDescriptionInterface{
        /**
         * Reads the route ID and both distances from parameters 1 to 3, then prints a one-row
         * table.
         */
        bylrsdfo("By LRS ID and distance from start of the LRS") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, this.name()+",lrsid,startdfo,enddfo");
                out.printHelpConstant(this);
                out.printHelpParameter("lrsid", ParamRequiredStatus.always, "The LRS ID");
                out.printHelpParameter("startdfo", ParamRequiredStatus.always, "The distance from start of LRS in Km. To set as miles, append 'm'");
                out.printHelpParameter("enddfo", ParamRequiredStatus.always, "The distance from end of LRS in Km. To set as miles, append 'm'");
            }

            @Override
            public void exec(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
                LRSDFOQuery qry = new LRSDFOQuery();
                qry.lrsID = command.getParam(1);
                qry.startdfo = new DistanceInput(command.getParam(2));
                qry.enddfo = new DistanceInput(command.getParam(3));
                qry.MIN_OVERLAP=.01;    //a low threshold also returns segments that only partially cover the range
                qry.result = getSegmentFractionCoveredList(qry, env);
                List<LRSDFOQuery> results = new ArrayList<>();
                results.add(qry);
                // Output is always metric here, since no unit parameter is read.
                printTable(results, true, consoleOut);
            }
        },
        bylrsdfofile("By file containing LRS ID and distance from start of the LRS") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                // Reads the CSV path and an optional unit flag, runs one query per line, and
                // prints all results as one table.
                out.printCommandSyntax(command, name()+",csvfilename,output_metric_uscustomary");
                out.printHelpConstant(this);
                out.printHelpParameter("csvfilename", ParamRequiredStatus.always, "The LRS DFO file. This must be a CSV with each line having the format: lrsid,startdfo,enddfo");
                out.printHelpParameterAsBoolean("output_metric_uscustomary", ParamRequiredStatus.notrequired, "Output metric or US customary units", "Output as metric (default)", "Output as US customary");
            }

            @Override
            public void exec(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
                // The file name is resolved through the server directory offset and made absolute
                // before loading.
                File csvFile = TrafficServerDirectoryOffset.createAsOffset(command.getParam(1)).getAbsoluteFile();
                // Defaults to true, which printTable treats as metric.
                boolean output_metric_uscustomary = command.getParamAsBoolean(2, true);

                List<String> commands = CopyUtils.loadStrings(csvFile);
                WimnetProgressMeter.MeterCounter counter = meter.createCounter(10);
                // Progress is counted per line, so the target is the line count.
                counter.setProgressTarget(commands.size());
                counter.getMeter().setAddProgressUpdatesToHistory(false);
                ArrayList<LRSDFOQuery> entireFileOfResults = new ArrayList<>();

                for (String cmd :commands) {
                    // Each line needs at least three comma-separated fields; a fourth, if present,
                    // becomes the tag echoed untrimmed in the output.
                    String fields[] = StringTool.split(cmd, ',');
                    LRSDFOQuery qry = new LRSDFOQuery();
                    qry.lrsID = fields[0].trim();
                    qry.startdfo = new DistanceInput(fields[1]);
                    qry.enddfo = new DistanceInput(fields[2]);
                    qry.tagID = (fields.length > 3 ? fields[3] : null);

                    qry.result = getSegmentFractionCoveredList(qry, env);
                    entireFileOfResults.add(qry);
                    counter.add();
                }

                printTable(entireFileOfResults, output_metric_uscustomary, consoleOut);
            }
        };


        protected List<SegmentFractionCovered> getSegmentFractionCoveredList(LRSDFOQuery qry, ScriptExecutionEnvironment env) throws Exception {
            // Loads the current segments whose LRS ID matches the query; every candidate is drawn
            // from this list only.
            List<SectionAnnualStats> segments = env.getService().getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.lrsid, qry.lrsID, false);
            //find segments that overlap the supplied range.
            ArrayList<SegmentFractionCovered> result = new ArrayList<>();
            for (SectionAnnualStats segment : segments) {
                if (qry.isInside(segment)) {
                    SegmentFractionCovered f = new SegmentFractionCovered();
                    f.qry = qry;
                    f.segment = segment;
                    //find the % overlap
                    f.fractionInside = computeFractionInside(qry.startdfo.km, qry.enddfo.km, segment.getKm_Start(), segment.getKm_End());
                    // Small overlaps at or below the threshold are dropped, so a query may end
                    // with an empty result.
                    if (f.fractionInside > qry.MIN_OVERLAP) {
                        result.add(f);
                    }
                }
            }
            return result;
        }

        protected void printTable(List<LRSDFOQuery> queriesAndResults, boolean metricOrUSCustomary, MonitorDisplay consoleOut) {
            // Four decimal places, so 12.5 prints as 12.5000.
            DecimalFormat df3 = new DecimalFormat("0.0000");
            consoleOut.printHeaderRow(new Object[]{"LRS ID", "LRS DFO Start", "LRS DFO End", "Client ID", "Segment Key", "Dir", "Segment DFO Start", "Segment DFO End", "On System", "% Covered","Tag"});
            for (LRSDFOQuery qry : queriesAndResults) {
                // Eleven cells match the header. Cells for the segment and tag stay null when
                // there is no best match or no tag.
                Object[] row = new Object[11];
                // IDs are wrapped in double quotes so they print as quoted text.
                row[0] = "\""+qry.lrsID+"\"";
                if (metricOrUSCustomary) {
                    row[1] = df3.format(qry.startdfo.km);
                    row[2] = df3.format(qry.enddfo.km);
                }
                else {
                    row[1] = df3.format(qry.startdfo.mi());
                    row[2] = df3.format(qry.enddfo.mi());
                }

                // Only the single best candidate is printed, even when several segments overlap
                // the range.
                SegmentFractionCovered f = qry.getBest();
                if (f != null) {
                    row[3] = "\"" + f.segment.getClientSegmentID() + "\"";
                    row[4] = f.segment.getSegmentID();
                    row[5] = f.segment.s_dir;

                    if (metricOrUSCustomary) {
                        row[6] = df3.format(f.segment.getKm_Start());
                        row[7] = df3.format(f.segment.getKm_End());

                    }
                    else {
                        // US customary output uses the segment's own milepoint values instead of
                        // converting its km values.
                        row[6] = df3.format(f.segment.getMilepoint_start());
                        row[7] = df3.format(f.segment.getMilepoint_end());
                    }
                    row[8] = f.segment.s_onsys;
                    row[9] = f.getPct();
                }
                if (qry.tagID != null) {
                    row[10] = "\""+qry.tagID+"\"";
                }

                consoleOut.printBodyRow(row);
            }
            // The table is closed once, after every query has its row.
            consoleOut.printCloseTable();
        }

        /**
         * Returns the fraction of the inside span (the segment) that lies within the outside span
         * (the query range). With range 2–6, segment 1–3 gives (3−2)/2 = 0.5, segment 1–10 gives
         * 4/9 ≈ 0.444, segment 3–5 gives 1, and segment 5–8 gives (6−5)/3 ≈ 0.333.
         */
        protected double computeFractionInside(double outside_startKm, double outside_endKm, double inside_startKm, double inside_endKm) {
            double inside_lengthKm = inside_endKm - inside_startKm;
            double outside_lengthKm = outside_endKm - outside_startKm;

            // The case where the segment is entirely outside the start and end measured distances
            if (inside_endKm < outside_startKm) return 0.0;

            //The case where the segment starts before the distance measured and ends inside the distance
            if (inside_startKm < outside_startKm && inside_endKm >= outside_startKm && inside_endKm < outside_endKm) {
                //part of this segment is inside. Return the amount of it this is
                return (inside_endKm - outside_startKm) / (inside_lengthKm);
            }

            //The case where the segment extends past both the start and end measured distances
            if (inside_startKm < outside_startKm && inside_endKm >= outside_endKm) return outside_lengthKm / inside_lengthKm;

            //The case where the segment ends before the distance ends and starts after the distance starts
            if (inside_startKm >= outside_startKm && inside_endKm < outside_endKm) return 1;

            //The case where the segment starts after the distance starts but ends after the distance ends. Return the amount of the segment in the range
            if (inside_startKm >= outside_startKm && inside_startKm < outside_endKm && inside_endKm >= outside_endKm) return (outside_endKm - inside_startKm) / inside_lengthKm;

            //The case where the segment is definitely outside the distance range
            if (inside_startKm >= outside_endKm) {
                return 0.0;
            }

            // Any combination not matched above counts as no overlap.
            return 0.0;
        }

        FindSegmentsOperation(String d) {
            this.desc = d;
        }

        private String desc;

        @Override
        public final String getId() {
            // The id is the constant's name, which is the text doPerform matches against the first
            // parameter.
            return this.name();
        }

        @Override
        public String getDescription() {
            return this.desc;
        }

        /**
         * Each constant supplies its own help text and execution; the shared helpers above do the
         * lookup, scoring and printing.
         */
        public abstract void printHelpUsage(String command, User user, MonitorDisplay out);
        public abstract void exec(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception;

    }
}
