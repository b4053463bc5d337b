/*
 * Computes the directional traffic split for one day, for a single station or for every station in
 * a group, and prints a table row for each station with the split and its qa_maxdirsplit
 * threshold. doPerform parses the positional parameters into NPSQCLaneSplitParams, finds the time
 * filter group, and calls doOneSite for each station. doOneSite builds the station's balancing
 * rule definitions, runs the hourly balancing rule over the day, and applies ComputeVolSplit to
 * the result. The header row is printed before any station and the table is closed after the last
 * one.
 */
package gov.fendabex.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.balancing.PsTrafficBalancingRules;
import com.wellalin.traffic.balancing.PsTrafficBalancingRulesImpl;
import com.wellalin.traffic.balancing.TrafficBalancingRuleDefinition;
import com.wellalin.traffic.balancing.TrafficBalancingRuleDefinitionStorageImpl;
import com.wellalin.traffic.balancing.TrafficBalancingRule_ByHour;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.operators.ComputeVolSplit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NPSQCLaneSplit extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "computesplit";
        result.summaryInfo = "Computes the Directional Split using the Balancing rules";
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "object_type,object_name,date,tfgroup");
        out.printHelpParameter("object_type", ParamRequiredStatus.always, "Option to operate on a single station or all stations in a group", "", OperateOn.values());
        out.printHelpParameter("object_name",ParamRequiredStatus.always, "Name of the Station ID or Station Group depending on the options selected in object_type");
        out.printHelpParameter("date", ParamRequiredStatus.always, "The day to compute the directional split (yyyy-MM-dd)");
        out.printHelpParameter("tfgroup", ParamRequiredStatus.always, "Used to exclude data at the station level");

        out.printExample(getCommand(), "station,n0403n,2020-01-01,Volume", "Computes the directional split for station n0403n on Jan 1, 2020.  The Volume Time Filter will be used to exclude data from the calculations", "");
    }

    /**
     * The fields stay unset until set has parsed the command, so set must run before any field is
     * read.
     */
    static class NPSQCLaneSplitParams {
        OperateOn op;
        String objectid;
        String tfgroup;
        long day;

        private void set(PAUCommandStructure command) throws Exception {

            int param = 0;
            String opOn = command.getParam(param++);
            // valueOf accepts only the exact constant names "station" and "stationgroup"; any
            // other text throws IllegalArgumentException.
            this.op = OperateOn.valueOf(opOn);
            this.objectid = command.getParam(param++);
            String dateStr = command.getParam(param++);
            SimpleDateFormat sdfDate = TimeUtils.simpleDateFormat("yyyy-MM-dd");
            // The day is kept as the millisecond time of midnight on that date in the formatter's
            // time zone, so "2020-01-01" gives the start of Jan 1, 2020; a malformed date throws
            // ParseException.
            this.day = sdfDate.parse(dateStr).getTime();
            this.tfgroup = command.getParam(param++);
        }
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        NPSQCLaneSplitParams params = new NPSQCLaneSplitParams();
        params.set(command);

        consoleOut.printHeaderRow(new Object[]{"Station ID", "Dir Split", "Dir threshold"});

        // The time filter group is found by its description, and the same group is used for every
        // station in this run.
        TimeFilterGroup tfg = getService().getPs().getPsTimeFilters().getGroupByDescription(params.tfgroup);

        switch (params.op){
            case station:{
                // The station record is used only for its threshold; the split is computed from
                // the ID as given.
                TrafficMonitoringStation tms = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, params.objectid, false);
                double dirSplit = doOneSite(params.objectid, params.day, getService(), tfg, meter);
                // Double.parseDouble throws NullPointerException when the property is missing and
                // NumberFormatException when it is not numeric, which ends the run before the
                // table is closed.
                double dirSplitThreshold = Double.parseDouble(tms.getProperty("qa_maxdirsplit"));
                consoleOut.printBodyRow(new Object[]{params.objectid, dirSplit, dirSplitThreshold});
                break;
            }
            case stationgroup: {
                SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(params.objectid);
                StationList siteList = new StationList();
                // All stations in the group are computed and printed in the order the station
                // search returns them.
                getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), true, false, -1, siteList);
                for(TrafficMonitoringStation tms : siteList){
                    double dirSplit = doOneSite(tms.getClientID(), params.day, getService(), tfg, meter);
                    double dirSplitThreshold = Double.parseDouble(tms.getProperty("qa_maxdirsplit"));
                    consoleOut.printBodyRow(new Object[]{tms.getClientID(), dirSplit, dirSplitThreshold});
                }

                break;
            }
        }
        consoleOut.printCloseTable();

        return "ok";
    }

    private double doOneSite(String stationID, long dateFrom, WimnetServiceImpl service, TimeFilterGroup tfg, WimnetProgressMeter meter) throws Exception {

        //the computation covers one day starting at dateFrom
        GregorianCalendar gc = TimeUtils.newCalendar(dateFrom);
        // The end is one calendar day later, not a fixed 24 hours, so a day with a daylight saving
        // change spans 23 or 25 hours.
        gc.add(Calendar.DATE, 1);

        PsTrafficBalancingRules ps = new PsTrafficBalancingRulesImpl(service);
        // Each stored rule for the station is turned into a definition with create(); a station
        // with no rules gives an empty list.
        List<TrafficBalancingRuleDefinitionStorageImpl> rules = ps.getRule(stationID);
        ArrayList<TrafficBalancingRuleDefinition> definitionsByLocID = new ArrayList<TrafficBalancingRuleDefinition>();
        for(TrafficBalancingRuleDefinitionStorageImpl impl : rules){
            definitionsByLocID.add(impl.create());
        }

        TrafficBalancingRule_ByHour rulebh = new TrafficBalancingRule_ByHour(null, definitionsByLocID, service);
        // The hourly rule covers the span from dateFrom to the start of the next day and keeps its
        // output internally, so getRawTrafficDataResult must be read after this call.
        rulebh.selectAndComputeData(stationID, dateFrom, gc.getTimeInMillis(), tfg, meter);
        RawTrafficData rtd = rulebh.getRawTrafficDataResult();
        ComputeVolSplit operator = new ComputeVolSplit();

        // With no data result the operator never runs, and the value returned is whatever a
        // ComputeVolSplit that has not operated reports.
        if(rtd != null){
            operator.operate(rtd);
        }
        return operator.getResult();
    }

    /**
     * The constant names are also the accepted object_type values, and OperateOn.values() goes to
     * printHelpParameter so the help can list each option with its description.
     */
    private enum OperateOn implements NameDescriptionInterface {

        station("station", "Operate on a single station"),
        stationgroup("stationgroup", "Operate on all stations in the group");

        private final String id;
        private final String desc;
        OperateOn(String id, String desc){
            this.id = id;
            this.desc = desc;
        }
        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDescription() {
            return desc;
        }
    }

}
