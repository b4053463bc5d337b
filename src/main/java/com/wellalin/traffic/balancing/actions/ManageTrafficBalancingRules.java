/*
 * Implements the "balancingrule" system command, which adds, deletes, lists, checks and runs
 * traffic balancing rules through the service's balancing manager. Parameter 0 names a subcommand,
 * which doPerform maps to a TBRCommand constant; the remaining comma-separated parameters are read
 * by that constant's execute method. Each constant also prints its own help, and the outer
 * printHelpUsage lists only the constants whose visible() is true. One non-lenient yyyy-MM-dd
 * formatter, held by the command object, is handed to every execute call for parsing date
 * parameters and printing dates. The run subcommands reload the count-balancing data source
 * statistics for each calendar year they touch.
 */
package com.wellalin.traffic.balancing.actions;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.balancing.TrafficBalancingRuleDefinitionStorageImpl;
import com.wellalin.traffic.balancing.TrafficBalancingRuleManager;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.udvclass.VB2JavaSyntax;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * The command object owns the date formatter and turns a parsed command into one TBRCommand call;
 * the service's balancing manager is fetched again on each perform.
 */
public class ManageTrafficBalancingRules extends WellalinSystemCommand {

    /**
     * Shared by every subcommand through doPerform, so any change to its pattern changes both how
     * start and end dates are parsed and how listed missing days are printed.
     */
    private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd");

    /**
     * Strict parsing makes parse throw a ParseException for an impossible date such as
     * "2014-02-30" instead of rolling it over to March 2.
     */
    public ManageTrafficBalancingRules() {
        sdf.setLenient(false);
    }

    /**
     * Each constant is one subcommand: its name is the keyword typed as parameter 0, its
     * constructor argument is the help description, and its body supplies the help text and the
     * action.
     */
    public enum TBRCommand implements NameDescriptionInterface {

        /**
         * Parameters are leftside at index 1, the equation at index 2 and an optional comment at
         * index 3, following the subcommand keyword at index 0.
         */
        addraw( "Add a new rule based on raw data. This rule creates SOLVEDEX raw files") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId() + ",leftside,rightside_equation,comment");
                out.printHelpConstant(this);
                out.printHelpParameter("leftside", ParamRequiredStatus.always, "Left side: Defines which location's value is being set by this rule");
                out.printHelpParameter("rightside_equation", ParamRequiredStatus.always, "Right side: an equation representing how to compute the value");
                out.printHelpParameter("comment", ParamRequiredStatus.notrequired, "Comment about this rule");
                out.printExample(command, getId() + ",[7477],[3245] + [5362] - [636],US 183 north off ramp at Braker Ln", "Add the volumes in locations 3245 and 5362 and subtract the volume in location 636.",
                        "Then use this result as the volume at location 7477");
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                // The definition is filled field by field here and handed whole to the manager,
                // which stores it under the user's name.
                TrafficBalancingRuleDefinitionStorageImpl def = new TrafficBalancingRuleDefinitionStorageImpl();
                def.leftSideRule = command.getParam(1);
                def.rightSideOriginalScript = command.getParam(2);
                def.comment = command.getParam(3, null);
                // True marks the rule as hourly; list prints it as "Hourly" and listinvalid checks
                // its location IDs, while rules with false are skipped there.
                def.hourlyOrAnnual = true;
                
                // Storage and any validation of the equation happen inside the manager; the
                // confirmation line below prints only if this call returns without throwing.
                manager.addRawDataRule(user.getName(), def);
                out.println("Add raw rule");
            }
        },

        /**
         * Same three parameters as addraw, but the sides name stations with a direction instead of
         * numeric locations.
         */
        addpub( "Add a new rule based on AADT data. This rule creates annual station statistics") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId() + ",leftside,rightside_equation,comment");
                out.printHelpConstant(this);
                out.printHelpParameter("leftside", ParamRequiredStatus.always, "Left side: Defines which station's value is being set by this rule");
                out.printHelpParameter("rightside_equation", ParamRequiredStatus.always, "Right side: an equation representing how to compute the value");
                out.printHelpParameter("comment", ParamRequiredStatus.notrequired, "Comment about this rule");
                out.printExample(command, getId() + ",[99-0001M N],[99-0001 N] - [99-3173] + [99-3174],Between ramps at Bravo Blvd interchange", "Compute the North bound direction of station '99-0001M' by adding '99-0001' (North) to '99-3174' and subtracting '99-3173'.", null);
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                // The comment defaults to null when parameter 3 is absent; the other two strings
                // go to the manager unchanged.
                manager.addAnnualDataRule(user.getName(), command.getParam(1), command.getParam(2),command.getParam(3, null));
                out.println("Add annual rule");
            }

            // Hidden from the help listing only; doPerform looks constants up with valueOf, so
            // "addpub" can still be run by name.
            @Override
            public boolean visible() {
                return false;
            }
        },

        /**
         * Takes a single station ID at index 1; removing that station's rules is left entirely to
         * the manager.
         */
        delete( "Delete rules for one station") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId() + ",stationid");
                out.printHelpConstant(this);
                out.printHelpParameter("stationid", ParamRequiredStatus.always, "The station's rule to delete");
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                // The message prints after any return from deleteRule; whether a rule existed for
                // that ID is not checked here.
                manager.deleteRule(command.getParam(1));
                out.println("Deleted rule");
            }
        },

        /**
         * Prints one table row per rule, so a station with several rules appears on several rows.
         */
        list( "List all balancing rules assigned to stations") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId());
                out.printHelpConstant(this);
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                List<String> stationIDs = new ArrayList<>();
                // The map is keyed by station ID, and each value holds every rule set for that
                // station.
                Map<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rules = manager.getRules();
                stationIDs.addAll(rules.keySet());
                // Sorting a copy of the keys gives stable alphabetical output regardless of the
                // map's own iteration order.
                Collections.sort(stationIDs);


                out.printHeaderRow("Station ID", "Type", "Set (Left)", "Rule (Right)", "Comment", "Class");
                for (String stationID : stationIDs) {
                    List<TrafficBalancingRuleDefinitionStorageImpl> rulesForStation = rules.get(stationID);
                    // Each row takes Type from hourlyOrAnnual: true prints "Hourly" (as addraw
                    // sets it) and false prints "Annual".
                    for (TrafficBalancingRuleDefinitionStorageImpl firstRule : rulesForStation) {
                        out.printBodyRow(stationID, firstRule.hourlyOrAnnual ? "Hourly" : "Annual", firstRule.leftSideRule, firstRule.rightSideOriginalScript, firstRule.comment, firstRule.className);
                    }
                }
                out.printCloseTable();
            }
        },

        /**
         * Checks every hourly rule's left and right side location IDs against the site's logging
         * positions and reports each one that the lookup rejects.
         */
        listinvalid("Lists the rules that reference lanes that no longer exist.") {
            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                // Stays false only if no lookup failed, which decides whether the closing "No
                // errors found." line prints.
                boolean hasEquationErrors = false;
                Map<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rules = manager.getRules();
                for (String station : rules.keySet()) {
                    List<TrafficBalancingRuleDefinitionStorageImpl> stationRules = rules.get(station);
                    for (TrafficBalancingRuleDefinitionStorageImpl rule : stationRules) {
                        // Only hourly rules name locations; an annual rule names stations, such as
                        // "[99-0001M N]", so it has no lanes to check.
                        if (!rule.hourlyOrAnnual) {
                            continue;
                        }
                        String right = rule.rightSideOriginalScript;
                        // The contents of each bracket of the right side are its locations; for
                        // "([3245] + [5362]) * 0.5 - [636]" this gives "3245", "5362" and "636",
                        // so constants, factors and parentheses between the brackets are passed over.
                        String strRightParts[] = VB2JavaSyntax.getBracketContents('[', ']', right).toArray(new String[0]);
                        // The left side must be a bracketed integer such as "[7477]": the first
                        // and last characters are dropped and the rest parsed as a location ID.
                        String left = rule.leftSideRule.substring(1, rule.leftSideRule.length() - 1);
                        // Parsing sits outside the try below, so a left side that is not a
                        // bracketed integer ends the whole command with a NumberFormatException
                        // instead of a report line.
                        int leftLocID = Integer.parseInt(left);
                        // Any exception from the lookup counts as a missing location; its return
                        // value is not used.
                        try {
                            WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(leftLocID);
                        } catch (Exception e) {
                            hasEquationErrors = true;
                            out.println("Balanced Station " + station + " has a missing locid " + leftLocID + " from left side of equation.");
                        }
                        // A rule with three bracketed locations triggers three lookups here, each
                        // reported on its own line when it fails.
                        for (int idx=0; idx< strRightParts.length;++idx)
                            {
                            String brackedID=strRightParts[idx].trim();
                            // The location ID is the first word in the bracket, as the rule's
                            // compiled class takes it, e.g. 1001 of "[1001 Any lane]".
                            int locId = Integer.parseInt(brackedID.split(" ")[0]);
                            try {
                                WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(locId);
                            } catch (Exception e) {
                                hasEquationErrors = true;
                                out.println("Balanced Station " + station + " has a missing locid " + locId + " from right side of equation.");
                            }
                        }
                    }
                }
                // Runs only after all stations were checked, so "No errors found." never follows
                // an error line.
                if (!hasEquationErrors) {
                    out.println("No errors found.");
                }
            }

            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId());
                out.printHelpConstant(this);
            }
        },

        /**
         * Parameters are station ID at 1, start date at 2, end date at 3 and the time filter group
         * description at 4.
         */
        exec( "Execute the rule at one station for a given time period") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId() + ",stationid,startdate,enddate,timefilter");
                out.printHelpConstant(this);
                out.printHelpParameter("stationid", ParamRequiredStatus.always, "The station ID");
                out.printHelpParameter("startdate", ParamRequiredStatus.always, "The startdate to execute: yyyy-MM-dd");
                out.printHelpParameter("enddate", ParamRequiredStatus.always, "The enddate to execute: yyyy-MM-dd. If not present, this defaults to the day following startdate");
                out.printHelpParameter("timefilter", ParamRequiredStatus.always, "Volume Time Filter used in QC.");
                out.printExample(command, getId() + ",stn123,2014-01-01,2014-02-01", "Execute the rule assigned to stn123 for January 2014", null);
                out.printExample(command, getId() + ",stn123,2014-01-01", "Execute the rule assigned to stn123 for January 1st 2014", null);
                out.printExample(command, getId() + ",stn123,2014-01-01,2014-02-01,volume", "Execute the rule assigned to stn123 for January 2014. The Time Filter volume will be used to filter data", null);
                out.printExample(command, getId() + ",stn123,2014-01-01, ,volume", "Execute the rule assigned to stn123 for January 1st 2014. The Time Filter volume will be used to filter data", null);
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                // Throws ParseException on a malformed or impossible start date before anything
                // runs.
                Date from = sdf.parse(command.getParam(2));
                String toValue=command.getParam(3);
                Date to=null;
                        // With no end date given, the end is the nextMSec of a
                        // YesterdayTodayTomorrow built at the start time, which the help text
                        // describes as the day following startdate.
                        if(toValue == null)
                            {
                            TimeUtils.PreviousCurrentNext today= new TimeUtils.YesterdayTodayTomorrow(from.getTime());
                            to=new Date(today.nextMSec);
                        }
                        else
                            {
                            to = sdf.parse(toValue);
                        }

                // The station is looked up by station or logger ID, and its client ID, not the
                // typed ID, is what the manager receives.
                TrafficMonitoringStation tms = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, command.getParam(1), false);
                String filterGroupName = command.getParam(4); 
                // The filter group is found by its description text as typed in parameter 4.
                TimeFilterGroup tfg = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroupByDescription(filterGroupName);
                // A false result is reported as "Failed to find rule"; the statistics reload below
                // runs either way.
                boolean didExec = manager.executeRule(tms.getClientID(), from.getTime(), to.getTime(), tfg, meter, user);
                if (didExec) {
                    out.println("Executed rule");
                } else {
                    out.printError("Failed to find rule");
                }
                // For a start of 2014-12-15 and an end of 2016-01-01, the loop reloads 2014, 2015
                // and 2016; if the end falls in an earlier year than the start, no year is
                // reloaded.
                GregorianCalendar gcFrom = TimeUtils.newCalendar(from.getTime());
                int toYear = TimeUtils.getYear(to.getTime());
                while (gcFrom.get(Calendar.YEAR) <= toYear) {
                    /* Reload the balancing data source statistics for each year in the range */
                    DataSource balanceDataSource = WimnetWebHelper.getWimnetService().getDataloader().getCountBalancingDataSource(user.getName(), gcFrom.get(Calendar.YEAR));
                    balanceDataSource.reloadStatsSummary();
                    gcFrom.add(Calendar.YEAR, 1);
                }
            }
        },

        /**
         * Runs every station's rules over one date range; parameters are start date at 1, end date
         * at 2 and filter description at 3.
         */
        execall( "Execute the rules for all stations for a given time period") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId() + ",startdate,enddate,timefilter");
                out.printHelpConstant(this);
                out.printHelpParameter("startdate", ParamRequiredStatus.always, "The startdate to execute: yyyy-MM-dd");
                out.printHelpParameter("enddate", ParamRequiredStatus.notrequired, "The enddate to execute: yyyy-MM-dd. If not present, this defaults to the day following startdate");
                out.printHelpParameter("timefilter", ParamRequiredStatus.notrequired, "Volume Time Filter used in QC.");
                out.printExample(command, getId() + ",2014-01-01,2014-02-01", "Execute the rules for all stations in January 2014", null);
                out.printExample(command, getId() + ",2014-01-01,2014-02-01", "Execute the rules for all stations in January 2014.", null);
                out.printExample(command, getId() + ",2016-07-08", "Execute the rules for all stations for one day on July 8 2016", null);
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                // Start and end are parsed once before the loop and reused for every station.
                Date from = sdf.parse(command.getParam(1));
                String toValue=command.getParam(2);
                Date to=null;
                        if(toValue == null)
                            {
                            TimeUtils.PreviousCurrentNext today= new TimeUtils.YesterdayTodayTomorrow(from.getTime());
                            to=new Date(today.nextMSec);
                        }
                        else
                            {
                            to = sdf.parse(toValue);
                        }

                // The key set of this map is the list of stations to run, so progress and the
                // final count are in stations, not rules.
                Map<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rules = manager.getRules();
                int count = 0;
                // Progress is reported against the station count, with updates kept out of the
                // meter history.
                meter.setAddProgressUpdatesToHistory(false);
                meter.setProgressTarget(rules.size());
                for (Map.Entry<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rule : rules.entrySet()) {
                    // Reports the number of stations finished before this one, so the first
                    // station shows 0 of the target.
                    meter.progress(count);
                    // Each station gets its own progress meter for the manager's work, separate
                    // from the overall meter.
                    WimnetProgressMeter m= WimnetWebHelper.getWimnetService().newProgressMeter(this, user);
                    try {
                        TrafficMonitoringStation tms = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, rule.getKey(), false);
                        String filterGroupName = command.getParam(3); 
                        TimeFilterGroup tfg = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroupByDescription(filterGroupName);
                        manager.executeRule(tms.getClientID(), from.getTime(), to.getTime(), tfg, m, user);
                   } catch (Exception e) {
                        e.printStackTrace(out.getPW());
                    }
                    finally
                        {
                        // Completing in finally closes the per-station meter whether the station
                        // ran or threw.
                        m.completed();
                        }
                    // Printed for every station, whether its rule ran, was not found or threw, so
                    // count equals the number of stations visited.
                    out.println(count + ": executed rule " + rule.getKey());
                    count++;
                }
                out.println("Completed " + count + " rules");

            }
        },
        
        /**
         * Parameters are station ID at 1, start date at 2, end date at 3 and filter description at
         * 4; dates come from the manager and nothing is executed here.
         */
        listmissing("Lists the missing days at one station for a given time period.") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                 out.printCommandSyntax(command, getId() + ",stationid,startdate,enddate,timefilter");
                out.printHelpConstant(this);
                out.printHelpParameter("stationid", ParamRequiredStatus.always, "The station ID");
                out.printHelpParameter("startdate", ParamRequiredStatus.always, "The startdate to execute: yyyy-MM-dd");
                out.printHelpParameter("enddate", ParamRequiredStatus.always, "The enddate to execute: yyyy-MM-dd. If not present, this defaults to the day following startdate");
               out.printHelpParameter("timefilter", ParamRequiredStatus.always, "Volume Time Filter used in QC.");
               out.printExample(command, getId() + ",stn123,2014-01-01,2014-02-01", "Lists dates for stn123 for January 2014 that don't have data but the parents station does", null);
               out.printExample(command, getId() + ",stn123,2014-01-01,2014-02-01,volume", "Lists dates for stn123 for January 2014 that don't have data but the parents station does. The Time Filter volume will be used to filter data", null);
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                String stationID=command.getParam(1);
                Date from = sdf.parse(command.getParam(2));
                String toValue=command.getParam(3);
                Date to=null;
                        if(toValue == null)
                            {
                            TimeUtils.PreviousCurrentNext today= new TimeUtils.YesterdayTodayTomorrow(from.getTime());
                            to=new Date(today.nextMSec);
                        }
                        else
                            {
                            to = sdf.parse(toValue);
                        }

                // The station lookup and filter lookup sit outside the try, so an exception from
                // either ends the command instead of being printed.
                TrafficMonitoringStation tms = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationID, true);
               String filterGroupName = command.getParam(4); 
                TimeFilterGroup tfg = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroupByDescription(filterGroupName);
                try
                    {
                // The manager returns the days as millisecond times, each formatted below with the
                // shared yyyy-MM-dd formatter.
                ArrayList<Long> misingDays = manager.executeRuleGetMissingDays(tms, from.getTime(), to.getTime(), tfg, meter, user);
                    // A null result prints nothing at all, not even the table header.
                    if (misingDays != null)
                        {
                        out.printHeaderRow("Station ID","Date");
                        for (long date : misingDays)
                            {
                              // The typed station ID is printed, not the station's client ID.
                              out.printBodyRow(stationID, sdf.format(TimeUtils.newCalendar(date).getTime()));
                            }
                        }
                    }
                catch (Exception e)
                    {
                    e.printStackTrace(out.getPW());
                    }
                    
             }
            
        },
                
        /**
         * Same listing as listmissing but over every station with rules; parameters are start date
         * at 1, end date at 2 and filter description at 3.
         */
        listallmissing("Lists the missing days at all stations for a given time period.") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                 out.printCommandSyntax(command, getId() + ",startdate,enddate,timefilter");
                out.printHelpConstant(this);
                out.printHelpParameter("startdate", ParamRequiredStatus.always, "The startdate to execute: yyyy-MM-dd");
                out.printHelpParameter("enddate", ParamRequiredStatus.always, "The enddate to execute: yyyy-MM-dd. If not present, this defaults to the day following startdate");
               out.printHelpParameter("timefilter", ParamRequiredStatus.always, "Volume Time Filter used in QC.");
               out.printExample(command, getId() + ",2014-01-01,2014-02-01", "Lists dates for all stations for January 2014 that don't have data but the parents station does", null);
               out.printExample(command, getId() + ",2014-01-01,2014-02-01,volume", "Lists dates for all stations for January 2014 that don't have data but the parents station does. The Time Filter volume will be used to filter data", null);
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
  
                Date from = sdf.parse(command.getParam(1));
                String toValue=command.getParam(2);
                Date to=null;
                        if(toValue == null)
                            {
                            TimeUtils.PreviousCurrentNext today= new TimeUtils.YesterdayTodayTomorrow(from.getTime());
                            to=new Date(today.nextMSec);
                        }
                        else
                            {
                            to = sdf.parse(toValue);
                        }

                Map<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rules = manager.getRules();
                int count = 0;
                meter.setAddProgressUpdatesToHistory(false);
                meter.setProgressTarget(rules.size());
                // The header is printed once before the loop so all stations' rows share one
                // table.
                out.printHeaderRow("Station ID","Date");
                // Lookups for each station sit inside the try, so a station that cannot be found
                // or read is printed as a stack trace and the loop continues.
                for (Map.Entry<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rule : rules.entrySet()) {
                    meter.progress(count);
                    WimnetProgressMeter m= WimnetWebHelper.getWimnetService().newProgressMeter(this, user);
                    manager.canExecute();
                    try {
                        TrafficMonitoringStation tms = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, rule.getKey(), true);
                        String filterGroupName = command.getParam(3); 
                        TimeFilterGroup tfg = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroupByDescription(filterGroupName);
                        // Rows are printed with the map key as station ID; a null result adds no
                        // rows for that station.
                        ArrayList<Long> misingDays = manager.executeRuleGetMissingDays(tms, from.getTime(), to.getTime(), tfg, meter, user);
                       if (misingDays != null)
                        {
                        for (long date : misingDays)
                            {                      
                              out.printBodyRow(rule.getKey(), sdf.format(TimeUtils.newCalendar(date).getTime()));
                            }
                        }
                   } catch (Exception e) {
                        e.printStackTrace(out.getPW());
                    }
                    finally
                        {
                        m.completed();
                        }
                }
            }
            
        },
        
        /**
         * Like exec, but the manager receives the station object and runs the rule through
         * executeRuleMissingDays, which this command's description limits to days missing data.
         */
        execmissing( "Execute the rule at one station for a given time period for days that are missing and need to be balanced") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId() + ",stationid,startdate,enddate,timefilter");
                out.printHelpConstant(this);
                out.printHelpParameter("stationid", ParamRequiredStatus.always, "The station ID");
                out.printHelpParameter("startdate", ParamRequiredStatus.always, "The startdate to execute: yyyy-MM-dd");
                out.printHelpParameter("enddate", ParamRequiredStatus.always, "The enddate to execute: yyyy-MM-dd. If not present, this defaults to the day following startdate");
                out.printHelpParameter("timefilter", ParamRequiredStatus.always, "Volume Time Filter used in QC.");
                out.printExample(command, getId() + ",stn123,2014-01-01,2014-02-01", "Execute the rule assigned to stn123 for January 2014", null);
                out.printExample(command, getId() + ",stn123,2014-01-01", "Execute the rule assigned to stn123 for January 1st 2014", null);
                out.printExample(command, getId() + ",stn123,2014-01-01,2014-02-01,volume", "Execute the rule assigned to stn123 for January 2014. The Time Filter volume will be used to filter data", null);
                out.printExample(command, getId() + ",stn123,2014-01-01, ,volume", "Execute the rule assigned to stn123 for January 1st 2014. The Time Filter volume will be used to filter data", null);
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                Date from = sdf.parse(command.getParam(2));
                String toValue=command.getParam(3);
                Date to=null;
                        if(toValue == null)
                            {
                            TimeUtils.PreviousCurrentNext today= new TimeUtils.YesterdayTodayTomorrow(from.getTime());
                            to=new Date(today.nextMSec);
                        }
                        else
                            {
                            to = sdf.parse(toValue);
                        }

                TrafficMonitoringStation tms = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, command.getParam(1), true);
               String filterGroupName = command.getParam(4); 
                TimeFilterGroup tfg = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroupByDescription(filterGroupName);
                // A false result prints "Failed to find rule"; the yearly reload below still runs.
                boolean didExec = manager.executeRuleMissingDays(tms, from.getTime(), to.getTime(), tfg, meter, user);
                if (didExec) {
                    out.println("Executed rule");
                } else {
                    out.printError("Failed to find rule");
                }
                // Same year walk as exec: every calendar year from the start year through the end
                // year has its balancing statistics reloaded.
                GregorianCalendar gcFrom = TimeUtils.newCalendar(from.getTime());
                int toYear = TimeUtils.getYear(to.getTime());
                while (gcFrom.get(Calendar.YEAR) <= toYear) {
                    /* Reload the balancing data source statistics for each year in the range */
                    DataSource balanceDataSource = WimnetWebHelper.getWimnetService().getDataloader().getCountBalancingDataSource(user.getName(), gcFrom.get(Calendar.YEAR));
                    balanceDataSource.reloadStatsSummary();
                    gcFrom.add(Calendar.YEAR, 1);
                }
             }
        },
                
        /**
         * Runs executeRuleMissingDays for every station with rules; parameters are start date at
         * 1, end date at 2 and filter description at 3.
         */
        execallmissing( "Excute the rules at all stations for a given time period for days that are missing and need to be balanced") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printCommandSyntax(command, getId() + ",stationid,startdate,enddate,timefilter");
                out.printHelpConstant(this);
                out.printHelpParameter("startdate", ParamRequiredStatus.always, "The startdate to execute: yyyy-MM-dd");
                out.printHelpParameter("enddate", ParamRequiredStatus.always, "The enddate to execute: yyyy-MM-dd. If not present, this defaults to the day following startdate");
                out.printHelpParameter("timefilter", ParamRequiredStatus.always, "Volume Time Filter used in QC.");
                out.printExample(command, getId() + ",2014-01-01,2014-02-01", "Execute the rules for all station in January 2014", null);
                out.printExample(command, getId() + ",2014-01-01", "Execute the rules for all station for January 1st 2014", null);
                out.printExample(command, getId() + ",2014-01-01,2014-02-01,volume", "Execute the rules assigned all stations for January 2014. The Time Filter volume will be used to filter data", null);
                out.printExample(command, getId() + ",2014-01-01, ,volume", "Execute the rules assigned all station for January 1st 2014. The Time Filter volume will be used to filter data", null);
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                // Start and end are parsed once and shared by all stations; a bad date stops the
                // command before any station runs.
                Date from = sdf.parse(command.getParam(1));
                String toValue=command.getParam(2);
                Date to=null;
                        if(toValue == null)
                            {
                            TimeUtils.PreviousCurrentNext today= new TimeUtils.YesterdayTodayTomorrow(from.getTime());
                            to=new Date(today.nextMSec);
                        }
                        else
                            {
                            to = sdf.parse(toValue);
                        }

                // Station IDs come from the rule map's keys, and the overall meter's target is
                // their count.
                Map<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rules = manager.getRules();
                int count = 0;
                meter.setAddProgressUpdatesToHistory(false);
                meter.setProgressTarget(rules.size());
                for (Map.Entry<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rule : rules.entrySet()) {
                    meter.progress(count);
                    WimnetProgressMeter m= WimnetWebHelper.getWimnetService().newProgressMeter(this, user);
                    try {
                        // An unknown station throws inside the try, so it is reported and the
                        // remaining stations still run.
                        TrafficMonitoringStation tms = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, rule.getKey(), true);
                        String filterGroupName = command.getParam(3); 
                        TimeFilterGroup tfg = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroupByDescription(filterGroupName);
                        // The manager's return value is not read here, so the line printed below
                        // does not tell whether a rule ran.
                        manager.executeRuleMissingDays(tms, from.getTime(), to.getTime(), tfg, meter, user);
                   } catch (Exception e) {
                        e.printStackTrace(out.getPW());
                    }
                    finally
                        {
                        m.completed();
                        }
                    // Printed after each station whether it succeeded or threw, then count
                    // advances for the final total.
                    out.println(count + ": executed rule " + rule.getKey());
                    count++;
                }
                out.println("Completed " + count + " rules");

            }
        },
       
                
        /**
         * Hidden from help; it reads no parameters even though its syntax line shows start and end
         * dates.
         */
        recompile( "Recompile all rules") {
            @Override
            public void printHelpUsage(String command, User user, MonitorDisplay out) {
                out.printWarning("Only use this if rules have become corrupted");
                out.printCommandSyntax(command, getId() + ",startdate,enddate");
            }

            @Override
            public void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
                // The manager returns how many rules it recompiled, which is echoed back as the
                // result.
                int countRules = manager.recompileRules();
                out.println("Recompiled " + countRules + " rules");

            }

            @Override
            public boolean visible() {
                return false;
            }
        }

        ;

        /**
         * Called with the outer command name so the syntax lines show the full command as typed.
         */
        public abstract void printHelpUsage(String command, User user, MonitorDisplay out);

        /**
         * Receives the whole parsed command, so each subcommand reads its own parameters by index,
         * with index 0 holding the subcommand keyword.
         */
        public abstract void execute(User user, PAUCommandStructure command, TrafficBalancingRuleManager manager, SimpleDateFormat sdf, MonitorDisplay out, WimnetProgressMeter meter) throws Exception;

        /**
         * Constants that override this to return false are left out of help but stay callable by
         * name.
         */
        public boolean visible() {
            return true;
        }

        /**
         * The help description passed to each constant's constructor, returned by getDescription.
         */
        private String desc;

        TBRCommand(String description) {
            this.desc = description;
        }

        /**
         * The enum constant's name is the keyword users type, so renaming a constant changes the
         * command syntax.
         */
        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getDescription() {
            return desc;
        }

        /**
         * Returns the visible constants in declaration order, for example all but addpub and
         * recompile with the current overrides.
         */
        public static TBRCommand[] getValues() {
            ArrayList<TBRCommand> list = new ArrayList<>();
            for (TBRCommand command : values()) {
                if (command.visible()) {
                    list.add(command);
                }
            }
            TBRCommand[] result = new TBRCommand[list.size()];
            list.toArray(result);
            return result;
        }

    }

    /**
     * Prints one combined syntax line for the visible subcommands, then each visible subcommand's
     * full help in declaration order.
     */
    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printHelpMultipleCommandSyntax(TBRCommand.getValues(), true);
        for (TBRCommand tbr : TBRCommand.values()) {
            if (tbr.visible()) {
                tbr.printHelpUsage(getCommand(), user, out);
            }
        }
    }

    /**
     * Registers the command's keyword, marks it as long running and sets its visibility and
     * summary text.
     */
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        // This keyword is what getCommand returns and what every subcommand's help and examples
        // are prefixed with.
        result.command = "balancingrule";
        result.since = 83;
        // The run subcommands may loop over every station and several years of statistics, so the
        // command is flagged as long running.
        result.isLongRunning=true;
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Manages rules of addition and subtraction to compute traffic volumes at stations that dont have a counter";
    }

    /**
     * Dispatches one call: parameter 0 picks the subcommand and everything else is handled by its
     * execute method.
     */
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
        // valueOf is case sensitive and throws IllegalArgumentException for a keyword that matches
        // no constant, such as "List" or "exec2".
        TBRCommand tbr = TBRCommand.valueOf(command.getParam(0));
        // The balancing manager is fetched from the service on each call, and the user comes from
        // the script environment.
        tbr.execute(env.getUser(), command, super.getService().getBalancingManager(), sdf, out, meter);
        // Results are written directly to the display, so nothing is returned to the caller.
        return null;
    }

}
