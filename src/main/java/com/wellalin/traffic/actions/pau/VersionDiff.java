/*
 * Implements a console command that compares station records and prints the differences as tables.
 * The first parameter picks a mode. In stationhistory mode, one station is diffed against a
 * numbered entry in its version history. In stationgroupfile mode, a station group and a station
 * file are loaded, stations are paired by client ID (falling back to the TMG ID), and the chosen
 * fields are diffed for each pair. StationFieldSetType turns the fifth parameter into the field
 * list and decides between a one-row-per-station table and a block of rows per station.
 * GroupCompareResult collects pairings, unmatched IDs and per-field counts, which feed the closing
 * summary.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.VersionControl;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VersionDiff extends WellalinSystemCommand {

    /**
     * Registers the command name and its flags. Logging is off and nothing is printed on
     * completion, so the output comes only from the tables the command writes itself; doPerform
     * returns null.
     */
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.since = 76;
        result.shouldLog = false;
        result.command = "tsvnstationdiff";
        result.summaryInfo = "List differences between records";
        result.isLongRunning = false;
        result.visibility = CommandVisibility.ispublic;
        result.printResultOnCompletion = CompletionPrintOperation.printnothing;
    }

    /**
     * Help shows one syntax per CompareTypeEnum constant. The stationgroupfile examples show two
     * field-set forms: a pipe-separated field list, which StationFieldSetType resolves to
     * userdefined, and the name tmgscard, which resolves to six fixed TMG fields.
     */
    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printHelpMultipleCommandSyntax(CompareTypeEnum.values(), false);
        out.printCommandSyntax(getCommand(), CompareTypeEnum.stationgroupfile.getId() +",groupdesc,filename,fileformat,fieldstocompare");
        out.printHelpConstant(CompareTypeEnum.stationgroupfile);
        out.printHelpParameter("groupdesc", ParamRequiredStatus.always, CompareTypeEnum.stationgroupfile.leftSideParam);
        out.printHelpParameter("filename", ParamRequiredStatus.always, CompareTypeEnum.stationgroupfile.rightSideParam);
        out.printHelpParameter("fileformat", ParamRequiredStatus.depends, "The format of the file");
        out.printHelpParameter("fieldstocompare", ParamRequiredStatus.notrequired, "What type of fields to compare. This defaults to '" + 
                StationFieldSetType.sysdef.getId() + "'", 
                "Select from this list, or enter your station properties separated by pipe symbols '|'",
                StationFieldSetType.getHelpFields());
        out.printExample(getCommand(), CompareTypeEnum.stationgroupfile.getId() + ",PATR,tsdl://test/GA S-Card_May2014.txt,tmgscard,route|description|RFC|coordinate|monitype|dsc|LRSId|LRSDFO",
                "List differences in 8 user requested fields between the 'PATR' station group and stations in a TMG Station Card file", null);
        
        out.printExample(getCommand(), CompareTypeEnum.stationgroupfile.getId() + ",PATR,tsdl://test/GA S-Card_May2014.txt,tmgscard," + StationFieldSetType.tmgscard.name(),
                "List differences in TMG station card fields between the 'PATR' station group and a TMG Station Card file", null);

        out.printCommandSyntax(getCommand(), CompareTypeEnum.stationhistory.getId() + ",stationid,versionid");
        out.printHelpConstant(CompareTypeEnum.stationhistory);
        out.printHelpParameter("stationid", ParamRequiredStatus.always, CompareTypeEnum.stationhistory.leftSideParam);
        out.printHelpParameter("versionid", ParamRequiredStatus.always, CompareTypeEnum.stationhistory.rightSideParam);
    }

    /**
     * Parameters are positional: type, left side, right side, file format and field set. The last
     * two are optional and become null when absent. CompareTypeEnum.valueOf needs the exact
     * constant name, so an unknown or differently cased type throws IllegalArgumentException
     * before any work is done.
     */
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {

        VersionDiffParams params = new VersionDiffParams();
        params.compareType = CompareTypeEnum.valueOf(command.getParam(0));
        params.leftSide = command.getParam(1);
        params.rightSide = command.getParam(2);
        params.param1 = command.getParam(3, null);
        params.param2 = command.getParam(4, null);
        
        switch (params.compareType){
            case stationhistory:
                doOneStation(params, env.getUser(), consoleOut);
                break;
            case stationgroupfile:
                doStationGroupFile(params, env.getUser(), consoleOut, meter);
                break;
        }
        return null;
    }

    /**
     * Compares the station's current record with the version whose number is given as the right
     * side. rightSideAsLong throws NumberFormatException for a non-numeric value such as "v3". An
     * empty result is reported as a warning rather than an empty table.
     */
    private void doOneStation(VersionDiffParams params, User user, MonitorDisplay consoleOut) throws Exception {
        TrafficMonitoringStation station = super.getService().getPs()
                .getPsSite().getStation(
                PsSiteSingleStationSearchKey.BY_STATIONID, params.leftSide, true);
        List<VersionControl.FieldCompareResult> fields = super.getService().getVersionControl().diff(station, params.rightSideAsLong());
        if (fields.size() == 0) {
            consoleOut.printWarning("No differences found: " + params.leftSide);
            return;
        }
        listFieldsInRows(fields, consoleOut, "Current", "Previous", user);
    }

    /**
     * Runs the group-versus-file comparison in a fixed order. It resolves the file, loads the
     * group's stations (left), and reads the file with the reader chosen by the format parameter
     * (right). It then prints per-station results, finds right stations that were never paired,
     * and finally prints the summary and both unmatched lists.
     */
    private void doStationGroupFile(VersionDiffParams params, User user, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        File file = TrafficServerDirectoryOffset.createAsOffset(params.rightSide).getAbsoluteFile();
        if (!file.exists()) {
            super.throwException("File not found", params.rightSide);
        }

        meter.action("Loading stations", params.leftSide);
        // The group is looked up by its description, but its stations are fetched by the group's
        // name.
        SiteGroup sg = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(params.leftSide);
        StationList leftStations = new StationList();
        super.getService().getPs().getPsSite().getStations(
                PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), true, false, -1, leftStations);

        meter.action("Loading stations", file.getName());
        // param1, the file format parameter, selects the reader that parses the file into a
        // StationList.
        SiteReader sfr = super.getService().getStationFormatQuery().getReaderObject(params.param1);
        StationList rightStations = sfr.read(file, null);

        meter.action("Comparing stations", leftStations.size() + " vs " + rightStations.size());
        VersionDiff.GroupCompareResult result;
        // Only the onefield set uses the one-row table; userdefined, sysdef, tmgscard and
        // referencing all use the block layout. Both branches build the result from the same field
        // list, so the summary covers every resolved field.
        if (params.param2AsStationFieldSetType() == VersionDiff.StationFieldSetType.onefield) {
            result = new VersionDiff.GroupCompareResult(params.param2AsStationFields());
            printAsOneStationPerRow(params.leftSide, leftStations, file.getName(), rightStations, result, user, consoleOut);
        } else {
            result = new VersionDiff.GroupCompareResult(params.param2AsStationFields());
            printAsOneStationperBlockOfRows(params.leftSide, leftStations, file.getName(), rightStations, result, user, consoleOut);
        }

        // This must follow the print step, because matchedStations is filled there. It holds the
        // right-side stations, so a file station paired through a TMG ID or its padded form still
        // counts as matched here.
        for (TrafficMonitoringStation right : rightStations) {
            if (!result.matchedStations.hasSite(right.getClientID())) {
                result.rightStationsNotInLeft.add(right.getClientID());
            }
        }

        consoleOut.printTitle("Summary");
        consoleOut.printHeaderRow(new Object[]{"Field", "Interpretation", "Differences"});
        // The summary shows only the difference count (index 1) for each field. In the block
        // layout that is the number of paired stations differing in that field; fields with no
        // differences show 0.
        for (StationFieldEnum field : result.allStationFields) {
            Integer[] values = result.counts.get(field);
            consoleOut.printBodyRow(new Object[]{field, LanguageLabel.getMessage(field, user), values[1]});
        }
        consoleOut.printCloseTable();

        // leftStationsNotInRight was filled during printing, with the group stations that
        // getStation could not pair.
        if (result.leftStationsNotInRight.size() > 0) {
            consoleOut.printTitle(result.leftStationsNotInRight.size() + " stations in " + params.leftSide + " not found in " + file.getName());
            for (String stationID : result.leftStationsNotInRight) {
                consoleOut.println(stationID);
            }
        }

        if (result.rightStationsNotInLeft.size() > 0) {
            consoleOut.printTitle(result.rightStationsNotInLeft.size() + " stations in " + file.getName() + " not found in " + params.leftSide);
            for (String stationID : result.rightStationsNotInLeft) {
                consoleOut.println(stationID);
            }
        }
    }

    /**
     * Prints one table per paired station listing its differing fields, and counts each of those
     * fields once for that station. Paired stations with no differences get a warning line and add
     * nothing to the counts. Unpaired group stations are recorded for the closing list.
     */
    private void printAsOneStationperBlockOfRows(String leftSideName, StationList leftStations, String rightSideName, StationList rightStations, VersionDiff.GroupCompareResult result, User user, MonitorDisplay consoleOut) throws Exception {
        for (TrafficMonitoringStation left : leftStations) {
            TrafficMonitoringStation right = getStation(left, rightStations);
            if (right != null) {
                result.matchedStations.add(right);
                // diff receives the resolved field list, so only those fields are compared.
                List<VersionControl.FieldCompareResult> fields = super.getService().getVersionControl().diff(left, right, result.allStationFields);
                if (fields.size() == 0) {
                    consoleOut.printWarning("No differences found with " + left.getClientID());
                    continue;
                }

                consoleOut.printWarning(fields.size() + " differences with " + left.getClientID());
                listFieldsInRows(fields, consoleOut, leftSideName, rightSideName, user);
                for (VersionControl.FieldCompareResult fcr : fields) {
                    result.add(fcr.field, false);
                }
            } else {
                result.leftStationsNotInRight.add(left.getClientID());
            }
        }
    }

    
    /**
     * Prints a single four-column table with one row per paired station, for the first resolved
     * field only; with a param2 such as "route:RFC", only route is compared. Each row shows both
     * values and the status, and the station counts as same only when the status is same.
     */
    private void printAsOneStationPerRow(String leftSideName, StationList leftStations, String rightSideName, StationList rightStations, VersionDiff.GroupCompareResult result, User user, MonitorDisplay consoleOut) throws Exception {
        consoleOut.printHeaderRow(new String[]{"Station ID", leftSideName, rightSideName, "Comparison"});
        for (TrafficMonitoringStation left : leftStations) {
            TrafficMonitoringStation right = getStation(left, rightStations);
            if (right != null) {
                result.matchedStations.add(right);
                VersionControl.FieldCompareResult diff = super.getService().getVersionControl().compare(left, right, result.allStationFields[0]);
                consoleOut.printBodyRow(new Object[]{left.getClientID(), diff.left, diff.right, diff.status});
                result.add(result.allStationFields[0], diff.status == VersionControl.CompareResultStatusEnum.same);
            } else {
                result.leftStationsNotInRight.add(left.getClientID());
            }
        }
        consoleOut.printCloseTable();
    }

    /**
     * Pairs a group station with a file station. It tries the client ID first, then the group
     * station's TMGID, then that TMGID left-padded with zeros. It returns null when all lookups
     * fail, or when the first fails and the station has no TMGID.
     */
    private TrafficMonitoringStation getStation(TrafficMonitoringStation left, StationList rightStations) {
        TrafficMonitoringStation result = rightStations.getSiteFromClientId(left.getClientID());

        if (result == null) {
            String id = (String) StationFieldEnum.TMGID.getValue(left);
            if (id != null) {
                result = rightStations.getSiteFromClientId(id);
                if (result == null) {
                    // Retry with the TMG ID left-padded with zeros to six characters
                    StringBuilder sb = new StringBuilder(6);
                    // For TMGID "1425" the loop runs twice, giving "001425". An ID of six or more
                    // characters gets no zeros and is looked up again as is.
                    for (int i = id.length(); i < 6; i++) {
                        sb.append('0');
                    }
                    sb.append(id);
                    result = rightStations.getSiteFromClientId(sb.toString());
                }
            }
        }
        return result;
    }

    /**
     * Shared by both modes. Each field result becomes one row showing the raw field, its localized
     * label, and the two values under the caller's column titles.
     */
    private void listFieldsInRows(List<VersionControl.FieldCompareResult> fields, MonitorDisplay consoleOut, String leftCol, String rightCol, User user) {
        consoleOut.printHeaderRow(new String[]{"Field", "Interpretation", leftCol, rightCol});
        for (VersionControl.FieldCompareResult diff : fields) {
            consoleOut.printBodyRow(new Object[]{diff.field, LanguageLabel.getMessage(diff.field, user), diff.left, diff.right});
        }
        consoleOut.printCloseTable();
    }

    /**
     * Accumulates the outcome of one group comparison across the print methods and
     * doStationGroupFile; a new instance is built for each run.
     */
    class GroupCompareResult {

        public final StationFieldEnum[] allStationFields;
        public final List<String> leftStationsNotInRight = new ArrayList<String>();
        public final List<String> rightStationsNotInLeft = new ArrayList<String>();
        public final StationList matchedStations = new StationList();
        /**
         * Each field maps to a two-slot array: index 0 counts matches and index 1 counts
         * differences.
         */
        public final HashMap<StationFieldEnum, Integer[]> counts = new HashMap<StationFieldEnum, Integer[]>();

        /**
         * Every field in the list gets a zeroed counter, so the summary loop can read each field's
         * array directly.
         */
        public GroupCompareResult(StationFieldEnum[] fields) {
            allStationFields = fields;
            for (StationFieldEnum field : fields) {
                counts.put(field, new Integer[]{0, 0});
            }
        }

        /**
         * true increments the match slot and false the difference slot. The field must be one
         * passed to the constructor, since only those have a counter.
         */
        private void add(StationFieldEnum field, boolean sameOrDifferent) {
            Integer[] c = counts.get(field);
            // The block-of-rows path calls this only with false; the one-field path calls it once
            // per matched station for the compared field.
            c[(sameOrDifferent ? 0 : 1)]++;
        }
    }

    /**
     * Holds the five positional command parameters as given. The conversion methods parse on each
     * call rather than caching the result.
     */
    public class VersionDiffParams {

        public CompareTypeEnum compareType;
        public String leftSide;
        public String rightSide;
        public String param1;
        public String param2;

        public long rightSideAsLong() {
            return Long.parseLong(rightSide);
        }

        /**
         * Resolves param2 to the first StationFieldSetType that claims it. param2AsStationFields
         * calls this again and then asks that type for its fields.
         */
        public StationFieldSetType param2AsStationFieldSetType() {
            return StationFieldSetType.getFromParam2(param2);
        }

        public StationFieldEnum[] param2AsStationFields() {
            return param2AsStationFieldSetType().getFields(param2);
        }
    }

    /**
     * Each constant recognizes one form of the field-set parameter and turns it into fields. For
     * example, "route|RFC" is userdefined and yields route and RFC, while "route:RFC" is onefield.
     * Null or "sysdef" gives every StationFieldEnum value, and "tmgscard" and "referencing" each
     * give a fixed list of six fields.
     */
    public enum StationFieldSetType implements NameDescriptionInterface {

        userdefined("Multiple user defined fields", false) {
            @Override
            public boolean isMine(String param2) {
                if(param2 == null){
                    return false;
                }
                // The separator must come after at least one character; "|route" does not qualify
                // and falls through to later constants.
                return param2.indexOf('|') > 0;
            }
            @Override
            public StationFieldEnum[] getFields(String param2) {
                String[] sfs = StringTool.split(param2, '|');
                StationFieldEnum [] result = new StationFieldEnum[sfs.length];
                for (int i = 0; i < sfs.length; i++){
                    // valueOf needs the exact constant name, so a misspelled or wrongly cased
                    // field throws IllegalArgumentException.
                    result[i] = StationFieldEnum.valueOf(sfs[i]);
                }
                return result;
            }
        },
        onefield("Single user defined field", false) {
            @Override
            public boolean isMine(String param2) {
                if(param2 == null){
                    return false;
                }
                return param2.indexOf(':') > 0;
            }
            @Override
            public StationFieldEnum[] getFields(String param2) {
                String[] sfs = StringTool.split(param2, ':');
                StationFieldEnum [] result = new StationFieldEnum[sfs.length];
                for (int i = 0; i < sfs.length; i++){
                    result[i] = StationFieldEnum.valueOf(sfs[i]);
                }
                return result;
            }
        },
        sysdef("Use defaults") {
            @Override
            public boolean isMine(String param2) {
                // Null is accepted here, so a command with no fifth parameter compares every
                // field.
                return param2 == null || param2.equalsIgnoreCase(name());
            }

            @Override
            public StationFieldEnum[] getFields(String param2) {
                return StationFieldEnum.values();
            }
        },
        tmgscard("Compare key TMG Fields") {
            @Override
            public boolean isMine(String param2) {
                // param2 is not null when this runs, because sysdef, declared earlier, claims null
                // first. Moving this constant above sysdef would call equalsIgnoreCase on null.
                return param2.equalsIgnoreCase(name());
            }

            @Override
            public StationFieldEnum[] getFields(String param2) {
                return new StationFieldEnum[]{StationFieldEnum.LRSId,StationFieldEnum.coordinate,
                    StationFieldEnum.TMGID,StationFieldEnum.route,StationFieldEnum.routealt1,StationFieldEnum.LTPP};
            }
        },
        referencing("Standard referencing properties") {
            @Override
            public boolean isMine(String param2) {
                return param2.equalsIgnoreCase(name());
            }

            @Override
            public StationFieldEnum[] getFields(String param2) {
                return new StationFieldEnum[]{StationFieldEnum.LRSId,StationFieldEnum.coordinate,
                    StationFieldEnum.RFC,StationFieldEnum.route,StationFieldEnum.routealt1,StationFieldEnum.routealt2};
            }
        };
        private boolean showInHelp;
        private String description;

        abstract public boolean isMine(String param2);

        abstract public StationFieldEnum[] getFields(String param2);
        
        /**
         * Constants built with one argument get showInHelp true; userdefined and onefield pass
         * false.
         */
        StationFieldSetType(String description) {
            this(description, true);
        }

        StationFieldSetType(String description, boolean showInHelp) {
            this.description = description;
            this.showInHelp = showInHelp;
        }

        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getDescription() {
            return description;
        }

        /**
         * Checks constants in declaration order and returns the first that claims the value.
         * Anything unclaimed, such as a single field name like "route", becomes onefield, whose
         * split on ':' yields just that field.
         */
        public static StationFieldSetType getFromParam2(String param2){
            for(StationFieldSetType st: StationFieldSetType.values()){
                if(st.isMine(param2)){
                    return st;
                }
            }
            return onefield;
        }
        
        /**
         * Return all the types except the first two (the user defined ones).
         */
        public static StationFieldSetType[] getHelpFields(){
            // Skips the first two constants by position, so userdefined and onefield must stay
            // first in declaration order. With five constants, the result has three: sysdef,
            // tmgscard and referencing.
            StationFieldSetType [] result = new StationFieldSetType[StationFieldSetType.values().length - 2];
            for (int i = 0; i < result.length; i++){
                result[i] = StationFieldSetType.values()[i + 2];
            }
            return result;
        }
    }

    /**
     * Names the two comparison modes and what the left and right parameters mean in each; these
     * are used for help text and dispatch.
     */
    public enum CompareTypeEnum implements NameDescriptionInterface {

        stationhistory("Compare one station record with a record from its version history",
        "Station ID", "Version ID (number)"),
        stationgroupfile("Compare a station group with a station file",
        "Station Group", "File name");
        public final String purpose;
        public final String leftSideParam;
        public final String rightSideParam;

        CompareTypeEnum(String purpose, String leftIs, String rightIs) {
            this.purpose = purpose;
            leftSideParam = leftIs;
            rightSideParam = rightIs;
        }

        @Override
        public String getId() {
            return name();
        }

        /**
         * For example, stationhistory yields "Compare one station record with a record from its
         * version history. Left side: Station ID. Right side: Version ID (number)".
         */
        @Override
        public String getDescription() {
            StringBuilder desc = new StringBuilder(this.purpose);
            desc.append(". Left side: ");
            desc.append(this.leftSideParam);
            desc.append(". Right side: ");
            desc.append(this.rightSideParam);
            return desc.toString();
        }
    }
}
