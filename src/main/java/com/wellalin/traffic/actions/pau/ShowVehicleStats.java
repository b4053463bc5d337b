/*
 * Implements a monitor command that prints a table of per-class vehicle statistics for each
 * logging position of one station: axle count, speed, mass, length and wheelbase as minimum,
 * average and maximum, plus under and over limit counts. The first parameter picks a
 * ShowVehicleStatsOp constant, whose exec object turns the remaining parameters into one or more
 * time periods. Every period goes through doOneStationPeriod, which builds a
 * VehicleQuickStatsFilterImpl from optional time filters, speed limits and a mass limit
 * calculator, queries quick stats per location and prints one body row per returned entry.
 * doPerform prints the header row before the exec runs and closes the table after it, so all
 * periods land in one table.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SpeedLimiter;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicle_VehicleQuickStats;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
* showvehiclestats
* Show quick summary statistics about a set of vehicles at one station
**/
    public class ShowVehicleStats extends WellalinSystemCommand {
        /**
         * Sets the command name, summary and flags; returnValue stays null and nothing is printed
         * on completion because doPerform writes its own table and returns null.
         */
        @Override
        public void initInfo(WellalinSystemCommandInfo result) {
            result.command="showvehiclestats";
            result.summaryInfo="Show quick summary statistics about a set of vehicles at one station";
            result.isLongRunning=true;
            result.shouldLog=false;
            result.returnValue=null;
            result.since=59;
            result.printResultOnCompletion=CompletionPrintOperation.printnothing;
        }
        @Override
        public void printHelpUsage(User user, MonitorDisplay out)
        {
            // Prints one combined syntax block for all operations, then each operation prints its
            // own parameters and examples.
            out.printHelpMultipleCommandSyntax(ShowVehicleStatsOp.values(),true);
            for(ShowVehicleStatsOp op:ShowVehicleStatsOp.values())
                op.printHelpUsage(this,user,out);
        }
        @Override
        protected String doPerform(PAUCommandStructure command,ScriptExecutionEnvironment env,MonitorDisplay out,WimnetProgressMeter meter) throws Exception {
            // valueOf needs the exact, case-sensitive constant name, so an unknown operation
            // throws IllegalArgumentException before anything is printed.
            ShowVehicleStatsOp operation=ShowVehicleStatsOp.valueOf(command.getParam(0));
            // The formatter follows the user's unit settings and is passed down, so speeds, masses
            // and distances in every row use the same units.
            UnitFormatter uf=UnitFormatter.create(env.getUser());
            String stationid=command.getParam(1);
            // Parameter 1 is the station ID, searched BY_STATIONID; every operation shares this
            // slot, so operation parameters start at index 2.
            TrafficMonitoringStation station=super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,stationid,true);
            // print table header
            boolean printHeader=true;
            // The print_header environment variable defaults to "true"; Boolean.parseBoolean
            // treats anything other than a case-insensitive "true" as false, which suppresses both
            // the header row and printCloseTable below.
            String printHeaderStr=env.getVariable("print_header",Boolean.toString(printHeader));
            try { printHeader=Boolean.parseBoolean(printHeaderStr); } catch(Exception ex) { }            
            if (printHeader) 
            {
                // These 27 headings must match, in count and order, the body row built in
                // doOneStationPeriod; adding a column means changing both.
                out.printHeaderRow(new String[]{
                    "Station ID","Loc ID","Dir","Lane","Date From","Date To","Class","Count",//8
                    "Min Axle","Avg Axle","Max Axle","Min Spd","Avg Spd","Max Spd","Min Weight","Avg Weight","Max Weight",//9 columns
                    "Min Len","Avg Len","Max Len","Min WBase","Avg WBase","Max WBase",//6 columns
                    "Under Speed Limit","Over Speed Limit","Under GVM Limit","Over GVM Limit",//4 columns
                });                
            }
            // do execution
            operation.createExec().execStation(station,command,uf,getService(),out);
            // finish table
            if (printHeader)
                out.printCloseTable();
            // All output has already gone to out, so no result string is returned.
            return null;
        }
        /**
         * Each constant is one operation name accepted as parameter 0; it supplies its own help
         * text and a factory for the exec object that reads the rest of the parameters and runs
         * the periods.
         */
        enum ShowVehicleStatsOp implements NameDescriptionInterface
        {
            daterange("Report on date range") {
                @Override
                public void printHelpUsage(ShowVehicleStats parent,User user,MonitorDisplay out)
                {
                    // The parameter order shown must match the indexes read in
                    // ShowVehicleStatsOp_daterange: 2 and 3 for dates, 4 and 5 for filters, 6 for
                    // enforcement.
                    out.printCommandSyntax(parent.getCommand(),this.name()+",stationid,from_date,to_date,tfclass,tfwim");
                    out.printHelpConstant(this);
                    out.printHelpParameter("stationid",ParamRequiredStatus.always,"Station identifier");
                    out.printHelpParameter("from_date",ParamRequiredStatus.always,"From date (yyyy/MM/dd)");
                    out.printHelpParameter("to_date",ParamRequiredStatus.always,"To date (yyyy/MM/dd)");
                    out.printHelpParameter("tfclass",ParamRequiredStatus.notrequired,"Description of a CLASS time filter");
                    out.printHelpParameter("tfwim",ParamRequiredStatus.notrequired,"Description of a WIM time filter");
                    out.printHelpParameter("enforcement_params",ParamRequiredStatus.notrequired,"Whether to compute the number of gross mass overload or speeding vehicles. This causes the report to run more slowly. Default is true.");
                    out.printExample(parent.getCommand(),name()+",003,2017/07/01,2017/08/01",
                        "Prints per-vehicle summary statistics for July 2017 at station 003",null);
                }                
                // Each call returns a new exec object for the current command run.
                public ShowVehicleStatsOpExec createExec() {return new ShowVehicleStatsOp_daterange();}
            },
            month("Report one month") {
                @Override
                public void printHelpUsage(ShowVehicleStats parent,User user,MonitorDisplay out)
                {
                    // Month is 1 to 12 here; ShowVehicleStatsOp_month subtracts one for the
                    // zero-based Calendar month.
                    out.printCommandSyntax(parent.getCommand(),this.name()+",stationid,year,month,tfclass,tfwim,enforcement_params");
                    out.printHelpConstant(this);
                    out.printHelpParameter("stationid",ParamRequiredStatus.always,"Station identifier");
                    out.printHelpParameter("year",ParamRequiredStatus.always,"Year of data");
                    out.printHelpParameter("month",ParamRequiredStatus.always,"Month of data");
                    out.printHelpParameter("tfclass",ParamRequiredStatus.notrequired,"Description of a CLASS time filter");
                    out.printHelpParameter("tfwim",ParamRequiredStatus.notrequired,"Description of a WIM time filter");
                    out.printHelpParameter("enforcement_params",ParamRequiredStatus.notrequired,"Whether to compute the number of gross mass overload or speeding vehicles. This causes the report to run more slowly. Default is false.");
                }                
                public ShowVehicleStatsOpExec createExec() {return new ShowVehicleStatsOp_month();}
            },            
            year("Report one year") {
                @Override
                public void printHelpUsage(ShowVehicleStats parent,User user,MonitorDisplay out)
                {
                    // Runs twelve one-month periods, so the table gets a block of rows per month
                    // rather than one yearly total.
                    out.printCommandSyntax(parent.getCommand(),this.name()+",stationid,year,tfclass,tfwim,enforcement_params");
                    out.printHelpConstant(this);
                    out.printHelpParameter("stationid",ParamRequiredStatus.always,"Station identifier");
                    out.printHelpParameter("year",ParamRequiredStatus.always,"Year of data");
                    out.printHelpParameter("tfclass",ParamRequiredStatus.notrequired,"Description of a CLASS time filter");
                    out.printHelpParameter("tfwim",ParamRequiredStatus.notrequired,"Description of a WIM time filter");
                    out.printHelpParameter("enforcement_params",ParamRequiredStatus.notrequired,"Whether to compute the number of gross mass overload or speeding vehicles. This causes the report to run more slowly. Default is false.");
                }                
                public ShowVehicleStatsOpExec createExec() {return new ShowVehicleStatsOp_year();}
            },            
            weekno("Report on a week number. Week 1 starts on the first Monday of the year") {
                @Override
                public void printHelpUsage(ShowVehicleStats parent,User user,MonitorDisplay out)
                {
                    // Week numbers are resolved by ShowVehicleStatsOp_weekno.getWeek1, which
                    // starts week 1 on the first Monday on or after 1 January.
                    out.printCommandSyntax(parent.getCommand(),this.name()+",stationid,year,week_number,tfclass,tfwim,enforcement_params");
                    out.printHelpConstant(this);
                    out.printHelpParameter("stationid",ParamRequiredStatus.always,"Station identifier");
                    out.printHelpParameter("year",ParamRequiredStatus.notrequired,"Year of data. Defaults to current year");
                    out.printHelpParameter("week_number",ParamRequiredStatus.always,"Week number (value from 1 to 52)");
                    out.printHelpParameter("tfclass",ParamRequiredStatus.notrequired,"Description of a CLASS time filter");
                    out.printHelpParameter("tfwim",ParamRequiredStatus.notrequired,"Description of a WIM time filter");
                    out.printHelpParameter("enforcement_params",ParamRequiredStatus.notrequired,"Whether to compute the number of gross mass overload or speeding vehicles. This causes the report to run more slowly. Default is true.");
                    // In the example the CLASS filter field is left blank and the WIM filter is
                    // given by its group description.
                    out.printExample(parent.getCommand(),name()+",WAL,2017,36, ,All WIM",
                        "Report station 'WAL' on 2017 week number 36","Use the 'All WIM' time filter for WIM data");
                }                
                public ShowVehicleStatsOpExec createExec() {return new ShowVehicleStatsOp_weekno();}
            },
            last10("Last 10 years") {
                @Override
                public void printHelpUsage(ShowVehicleStats parent,User user,MonitorDisplay out)
                {
                    // The number of years comes from parameter 2, defaulting to 10, and the span
                    // always ends with the previous calendar year.
                    out.printCommandSyntax(parent.getCommand(),this.name()+",stationid,number_of_years,tfclass,tfwim,enforcement_params");
                    out.printHelpConstant(this);
                    out.printHelpParameter("stationid",ParamRequiredStatus.always,"Station identifier");
                    out.printHelpParameter("number_of_years",ParamRequiredStatus.always,"Number of years. Defaults to 10");
                    out.printHelpParameter("tfclass",ParamRequiredStatus.notrequired,"Description of a CLASS time filter");
                    out.printHelpParameter("tfwim",ParamRequiredStatus.notrequired,"Description of a WIM time filter");
                    out.printHelpParameter("enforcement_params",ParamRequiredStatus.notrequired,"Whether to compute the number of gross mass overload or speeding vehicles. This causes the report to run more slowly. Default is false.");
                }                
                public ShowVehicleStatsOpExec createExec() {return new ShowVehicleStatsOp_last10();}
            },
            weeklyhistory("Show all weekly history starting from Week 1 in a given year") {
                @Override
                public void printHelpUsage(ShowVehicleStats parent,User user,MonitorDisplay out)
                {
                    // Runs one-week periods from week 1 of the given year up to the current week;
                    // the exec refuses spans longer than 520 weeks.
                    out.printCommandSyntax(parent.getCommand(),this.name()+",stationid,year,tfclass,tfwim,enforcement_params");
                    out.printHelpConstant(this);
                    out.printHelpParameter("stationid",ParamRequiredStatus.always,"Station identifier");
                    out.printHelpParameter("year",ParamRequiredStatus.notrequired,"Year to start data. Defaults to current year");
                    out.printHelpParameter("tfclass",ParamRequiredStatus.notrequired,"Description of a CLASS time filter");
                    out.printHelpParameter("tfwim",ParamRequiredStatus.notrequired,"Description of a WIM time filter");
                    out.printHelpParameter("enforcement_params",ParamRequiredStatus.notrequired,"Whether to compute the number of gross mass overload or speeding vehicles. This causes the report to run more slowly. Default is false.");
                    out.printExample(parent.getCommand(),name()+",ESE,2015",
                        "Report station 'ESE' all weeks starting from the first week of 2015",null);
                }                
                public ShowVehicleStatsOpExec createExec() {return new ShowVehicleStatsOp_weeklyhistory();}
            },
            ;
            private String description;
            ShowVehicleStatsOp(String d) {description=d;}
            /**
             * getId returns the constant name, which is the exact text expected as parameter 0.
             */
            @Override
            public String getId() {return name();}
            @Override
            public String getDescription() {return description;}
            /**
             * Every constant must override both abstract methods, so adding an operation needs
             * help text and an exec class.
             */
            public abstract void printHelpUsage(ShowVehicleStats parent,User user,MonitorDisplay out);
            public abstract ShowVehicleStatsOpExec createExec();
        }
        /**
         * Filter handed to the quick stats query; it decides which vehicles count and how speeding
         * and gross mass overload are judged. doOneStationPeriod sets its fields directly and
         * changes tfWIM and speedLimit per location, so one instance serves all locations of a
         * period.
         */
        static class VehicleQuickStatsFilterImpl implements PsVehicle.VehicleQuickStatsFilter
        {
            /**
             * A null time filter means no time restriction; it stays null when no filter was named
             * or its lookup failed.
             */
            protected TimeFilter tfWIM=null;
            protected TimeFilter tfClass=null;
            private SpeedLimiter speedLimit=null;
            private EnforcementFilter massLimit=null;
            @Override
            public boolean getNeedsAxles() {return massLimit!=null;}
            @Override
            public boolean shouldInclude(Vehicle veh) {
                    // A vehicle is included only if its time passes every filter that is set; with
                    // both null every vehicle is included.
                    if(tfClass!=null && !tfClass.doFilter(veh.getTime())) return false;
                    if(tfWIM!=null && !tfWIM.doFilter(veh.getTime())) return false;                    
                    return true;
            }
            public boolean isActive()
            {
                // Any one set field makes the filter worth passing; otherwise the query receives
                // null instead of a filter that would accept everything and judge nothing.
                if (tfClass!=null) return true;
                if (tfWIM!=null) return true;
                if (speedLimit!=null) return true;
                if (massLimit!=null) return true;
                return false;
            }
            @Override
            public boolean isSpeeding(Vehicle vehicle)
            {
                if (speedLimit==null) return false;
                // Strictly greater, so a vehicle exactly at the limit is not speeding; the limit
                // is asked for each vehicle, so it can differ between vehicles.
                return vehicle.getSpeed()>speedLimit.getLimit(vehicle);
            }
            @Override
            public boolean isGVMOverweight(Vehicle vehicle) throws Exception
            {
                if (massLimit==null) return false;
                // A positive legal mass already on the vehicle wins; zero or negative falls back
                // to the calculator. For example legal mass 0, calculator 42500 and mass 43000
                // makes the vehicle overweight, while mass 42500 does not.
                double legalMass=vehicle.getLegalMass();
                if (legalMass<=0) legalMass=massLimit.getLegalGVM(vehicle);
                return vehicle.getMass()>legalMass;
            }
        }
        /**
         * Base for the per-operation execs: subclasses turn command parameters into time periods
         * and call doOneStationPeriod once per period, each call adding rows to the same table.
         */
        static abstract class ShowVehicleStatsOpExec
        {
            @Override
            public String toString() {return this.getClass().getName();}
            public abstract void execStation(TrafficMonitoringStation station,PAUCommandStructure command,UnitFormatter uf,WimnetServiceImpl service,MonitorDisplay out)
                    throws Exception;
            /**
             * Runs one period: loads limit checkers if enforcement is wanted, resolves time
             * filters, then for each logging position queries quick stats and prints one row per
             * entry. fromDate and toDate are epoch milliseconds passed unchanged to the query and
             * shown as yyyy-MM-dd in each row.
             */
            protected void doOneStationPeriod(User user,TrafficMonitoringStation station,long fromDate,long toDate,
                                              String tfClass,String tfWIM,boolean useEnforceSpeedAndWeight,
                                              WimnetServiceImpl service,UnitFormatter uf,MonitorDisplay out) throws Exception
            {
                // A new filter per period, so filters and limits resolved for an earlier period
                // never carry into this one.
                VehicleQuickStatsFilterImpl filter=new VehicleQuickStatsFilterImpl();
                if (useEnforceSpeedAndWeight)
                {
                    // The calculator class name comes from program options and is created by
                    // reflection, so it needs a public no-argument constructor and must implement
                    // EnforcementFilter.
                    String massLimitClassname=service.getConfiguration().getProgramOptions().getDefaultLegalCalculatorClass();
                    // Any failure to find, create, cast or init the class leaves massLimit null,
                    // so the report still runs but no vehicle counts as over the gross mass limit.
                    try {
                        filter.massLimit=(EnforcementFilter) Class.forName(massLimitClassname).newInstance();
                        filter.massLimit.init(station);
                    } catch(Exception ex) { filter.massLimit=null; }
                }
                // query logic
                WimnetProgressMeter meter=service.newProgressMeter(this,user);
                // Millisecond timestamps in the progress message show the exact bounds of the
                // period.
                SimpleDateFormat sdfDateTime=TimeUtils.simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                meter.action("Performing "+station.getClientID(),
                    sdfDateTime.format(fromDate)+" to "+sdfDateTime.format(toDate));
                // The finally block completes the meter even when a query or a print throws.
                try {
                    try { 
                        // The CLASS filter is looked up once per period at station level, keyed by
                        // the station's numeric id and limited to the period; any failure,
                        // including an unknown description, leaves tfClass null and the period
                        // unfiltered by class.
                        if(tfClass!=null) 
                        {
                            TimeFilterGroup tfClassGroup=service.getPs().getPsTimeFilters().getGroupByDescription(tfClass);
                            filter.tfClass=service.getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(tfClassGroup.getName(),Integer.toString(station.getId()),fromDate,toDate,TimeFilterGroupLevel.STATION); 
                        }
                    } catch(Exception ex) { }
                    TimeFilterGroup tfWIMGroup=null;
                    // Only the WIM group is found here; the filter itself depends on the location
                    // and is fetched inside the loop. If the lookup throws, the group stays null
                    // and no WIM filter is applied.
                    try { tfWIMGroup=service.getPs().getPsTimeFilters().getGroupByDescription(tfWIM); } 
                    catch(Exception ex) { }
                    // query
                    DecimalFormat df2=new DecimalFormat("0.00");
                    // Dates in the rows show only the day, unlike the progress message.
                    SimpleDateFormat sdf=TimeUtils.simpleDateFormat("yyyy-MM-dd");
                    // Each logging position gets its own query and block of rows; a station with
                    // no positions prints nothing for the period.
                    for(LoggingPosition loc:station.getLoggingPositions()) 
                    {
                        try {
                            // Reset first so a failed lookup at this location cannot reuse the
                            // previous location's WIM filter.
                            filter.tfWIM=null;
                            // Resolved at LOCATION level using the location's id, whereas the
                            // CLASS filter uses the station's id at STATION level.
                            if(tfWIMGroup!=null) filter.tfWIM=service.getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(tfWIMGroup.getName(),Integer.toString(loc.getId()),fromDate,toDate,TimeFilterGroupLevel.LOCATION);
                        }
                        catch(Exception ex) {}
                        if (useEnforceSpeedAndWeight)
                        {
                            try {
                                // Same reset pattern: if getSpeedLimit throws, speeding is not
                                // judged here rather than using the previous location's limit.
                                // With enforcement off, speedLimit stays null from construction.
                                filter.speedLimit=null;
                                filter.speedLimit=loc.getSpeedLimit();
                            } catch(Exception ex) {}
                        }
                        // isActive decides whether the filter is passed at all, and the meter lets
                        // the query report its own progress. In each returned entry the arrays
                        // hold minimum, average and maximum at indexes 0, 1 and 2, as the header
                        // shows; axle minimum and maximum are cast to int while the average keeps
                        // two decimals, and speeding and gvmover hold under and over counts.
                        List<PsVehicle_VehicleQuickStats> stats=service.getPs().getPsVehicle().getVehicleQuickStats(loc.getId(),fromDate,toDate,(filter.isActive() ? filter : null),meter);
                        // print block section
                        for(PsVehicle_VehicleQuickStats stat:stats) out.printBodyRow(new Object[]{
                            station.getClientID(),loc.getId(),loc.getDirection(),loc.getLaneAsInt(),
                            sdf.format(fromDate),sdf.format(toDate),stat.vehClass,stat.count,
                            (int)stat.naxles[0],df2.format(stat.naxles[1]),(int)stat.naxles[2],
                                uf.formatSpeed(stat.speed[0]),uf.formatSpeed(stat.speed[1]),uf.formatSpeed(stat.speed[2]),
                                uf.formatMass(stat.gvm[0]),uf.formatMass(stat.gvm[1]),uf.formatMass(stat.gvm[2]),
                                uf.formatDistance(stat.length[0],2),uf.formatDistance(stat.length[1],2),uf.formatDistance(stat.length[2],2), 
                                uf.formatDistance(stat.wbase[0],2),uf.formatDistance(stat.wbase[1],2),uf.formatDistance(stat.wbase[2],2), 
                                stat.speeding[0],stat.speeding[1],
                                stat.gvmover[0],stat.gvmover[1]
                        });
                    }                 
                }
                finally { meter.completed(); }               
            }
        }
        /**
         * Reads from_date and to_date as yyyy/MM/dd from parameters 2 and 3 and runs one period
         * from the start of the first day to the start of the second.
         */
        static class ShowVehicleStatsOp_daterange extends ShowVehicleStatsOpExec
        {
            @Override
            public void execStation(TrafficMonitoringStation station,PAUCommandStructure command,UnitFormatter uf,WimnetServiceImpl service,MonitorDisplay out)
                    throws Exception
            {
                SimpleDateFormat sdf=TimeUtils.simpleDateFormat("yyyy/MM/dd");
                // SimpleDateFormat.parse throws ParseException for text it cannot read, which ends
                // the command.
                Date fromDate=sdf.parse(command.getParam(2));
                Date toDate=sdf.parse(command.getParam(3));
                String tfClass=command.getParam(4,null);
                String tfWIM=command.getParam(5,null);
                // Parameter 6 defaults to true when absent, as in weekno, while month, year,
                // last10 and weeklyhistory default to false.
                boolean enforceSpeedAndWeight=command.getParamAsBoolean(6, true);
                doOneStationPeriod(command.getEnv().getUser(),station,fromDate.getTime(),toDate.getTime(),tfClass,tfWIM,
                                    enforceSpeedAndWeight,
                                    service,uf,out);
            }
        }
        static class ShowVehicleStatsOp_month extends ShowVehicleStatsOpExec
        {
            @Override
            public void execStation(TrafficMonitoringStation station,PAUCommandStructure command,UnitFormatter uf,WimnetServiceImpl service,MonitorDisplay out)
                    throws Exception
            {
                int year=command.getParamAsInt(2);
                int month=command.getParamAsInt(3);
                // Month is 1-based on the command line and zero-based in Calendar. For year 2017
                // and month 12, gc1 is 1 December 2017 and gc2, after adding one month, rolls over
                // to 1 January 2018.
                GregorianCalendar gc1=TimeUtils.newCalendar(year,month-1,1);
                // A second calendar is built rather than sharing gc1, so adding a month to gc2
                // leaves gc1 at the period start.
                GregorianCalendar gc2=TimeUtils.newCalendar(year,month-1,1);
                gc2.add(Calendar.MONTH,1);
                String tfClass=command.getParam(4,null);
                String tfWIM=command.getParam(5,null);
                boolean enforceSpeedAndWeight=command.getParamAsBoolean(6, false);
                doOneStationPeriod(command.getEnv().getUser(),station,gc1.getTimeInMillis(),gc2.getTimeInMillis(),tfClass,tfWIM,enforceSpeedAndWeight,
                        service,uf,out);
            }
        }
        static class ShowVehicleStatsOp_year extends ShowVehicleStatsOpExec
        {
            @Override
            public void execStation(TrafficMonitoringStation station,PAUCommandStructure command,UnitFormatter uf,WimnetServiceImpl service,MonitorDisplay out)
                    throws Exception
            {
                int year=command.getParamAsInt(2);
                GregorianCalendar gc1=TimeUtils.newCalendar(year,0,1);
                // gc1 is 1 January and gc2 1 February of the year, so each pass covers one
                // calendar month; both advance together, so the last pass runs from 1 December to
                // 1 January of the next year.
                GregorianCalendar gc2=TimeUtils.newCalendar(year,1,1);
                String tfClass=command.getParam(3,null);
                String tfWIM=command.getParam(4,null);
                boolean enforceSpeedAndWeight=command.getParamAsBoolean(5, false);
                // do 12 months
                WimnetProgressMeter meter=service.newProgressMeter(this,command.getEnv().getUser());
                meter.setAddProgressUpdatesToHistory(false);
                try {
                    // The target of 12 matches the loop; progress is reported before each month
                    // with values 0 to 11, and each doOneStationPeriod call opens its own inner
                    // meter as well.
                    meter.setProgressTarget(12);
                    for(int month=0;month<12;month++) 
                    {
                        meter.progress(month);
                        doOneStationPeriod(command.getEnv().getUser(),station,gc1.getTimeInMillis(),gc2.getTimeInMillis(),tfClass,tfWIM,enforceSpeedAndWeight,
                                service,uf,out);
                        gc1.add(Calendar.MONTH,1);
                        gc2.add(Calendar.MONTH,1);
                    }
                }
                finally { meter.completed(); }
            }
        }
        static class ShowVehicleStatsOp_last10 extends ShowVehicleStatsOpExec
        {
            @Override
            public void execStation(TrafficMonitoringStation station,PAUCommandStructure command,UnitFormatter uf,WimnetServiceImpl service,MonitorDisplay out)
                    throws Exception
            {
                // The base is the previous year. For example, with number_of_years 10 and the
                // current year 2018, year is 2017 and startYear is 2008.
                int year=TimeUtils.currentYear()-1;
                // Parameter 2 is read with a default of 10 when absent.
                int numberOfYears=command.getParam(2,10);
                String tfClass=command.getParam(3,null);
                String tfWIM=command.getParam(4,null);
                boolean enforceSpeedAndWeight=command.getParamAsBoolean(5, false);
                // Subtracting numberOfYears and adding one makes the span end with the base year
                // inclusive.
                int startYear=year-numberOfYears+1;
                GregorianCalendar gc1=TimeUtils.newCalendar(startYear,0,1);
                // gc2 starts one month after gc1; both move a month per pass, so the periods are
                // consecutive calendar months from January of startYear to December of the base
                // year.
                GregorianCalendar gc2=TimeUtils.newCalendar(startYear,1,1);
                // do each month of each year
                WimnetProgressMeter meter=service.newProgressMeter(this,command.getEnv().getUser());
                try {
                    int numberProcessed=0;
                    // There are 12*numberOfYears passes in total, and numberProcessed counts them
                    // from 0 for the meter. The outer loop variable only counts years; the dates
                    // come from gc1 and gc2. With numberOfYears zero or negative no period runs.
                    meter.setProgressTarget(12*numberOfYears);
                    for(year=startYear;year<startYear+numberOfYears;year++)
                        for(int month=0;month<12;month++) 
                        {
                            meter.progress(numberProcessed++);
                            doOneStationPeriod(command.getEnv().getUser(),station,gc1.getTimeInMillis(),gc2.getTimeInMillis(),tfClass,tfWIM,enforceSpeedAndWeight,
                                    service,uf,out);
                            gc1.add(Calendar.MONTH,1);
                            gc2.add(Calendar.MONTH,1);
                        }
                }
                finally { meter.completed(); }
            }
        }        
        static class  ShowVehicleStatsOp_weekno extends ShowVehicleStatsOpExec
        {
            @Override
            public void execStation(TrafficMonitoringStation station,PAUCommandStructure command,UnitFormatter uf,WimnetServiceImpl service,MonitorDisplay out)
                    throws Exception
            {
                // Year defaults to the current year when parameter 2 is absent; week_number in
                // parameter 3 has no default.
                int year=command.getParam(2,TimeUtils.currentYear());
                int week_number=command.getParamAsInt(3);
                String tfClass=command.getParam(4,null);
                String tfWIM=command.getParam(5,null);
                boolean enforceSpeedAndWeight=command.getParamAsBoolean(6, true);
                // find week start (monday)
                GregorianCalendar gc1=getWeek1(year,week_number);
                // gc2 is a separate calendar at the same instant, moved seven days, so the period
                // runs from Monday to the following Monday.
                GregorianCalendar gc2=TimeUtils.newCalendar(gc1.getTimeInMillis());
                gc2.add(Calendar.DAY_OF_MONTH, 7);
                doOneStationPeriod(command.getEnv().getUser(),station,gc1.getTimeInMillis(),gc2.getTimeInMillis(),tfClass,tfWIM,enforceSpeedAndWeight,
                        service,uf,out);
            }
            /**
            * Get the start date (Monday) of a week number in a particular year. 
            **/
            static GregorianCalendar getWeek1(int year,int week_number)
            {
                // result is built by TimeUtils.newCalendar, so setWeekDate uses that calendar's
                // first day of week and minimal days in first week to decide where week 1 falls.
                GregorianCalendar result=TimeUtils.newCalendar(year, 0, 1);  
                result.setWeekDate(year, 1, Calendar.MONDAY);  
                // setWeekDate can land week 1 on a Monday in the last days of the previous year.
                // Moving every week forward 7 days then keeps week 1 starting on the first Monday
                // on or after 1 January, as the weekno help text states.
                boolean shiftWeek=result.get(Calendar.YEAR)<year;
                // The shift is decided from week 1 and then applied to the requested week. For
                // example, if week 1 would begin on Monday 29 December of the previous year,
                // shiftWeek is true and week 1 becomes Monday 5 January, week 2 Monday 12 January.
                result.setWeekDate(year, week_number, Calendar.MONDAY);
                if (shiftWeek) result.add(Calendar.DAY_OF_MONTH, 7);
                return result;
            }
        }              
        /**
        * All weeks starting from week 1 in year
        **/
        static class ShowVehicleStatsOp_weeklyhistory extends ShowVehicleStatsOpExec
        {
            @Override
            public void execStation(TrafficMonitoringStation station,PAUCommandStructure command,UnitFormatter uf,WimnetServiceImpl service,MonitorDisplay out)
                    throws Exception
            {
                // Unlike weekno, the default year here is the previous year.
                int year=TimeUtils.currentYear()-1;
                year=command.getParam(2,year);
                String tfClass=command.getParam(3,null);
                String tfWIM=command.getParam(4,null);
                boolean enforceSpeedAndWeight=command.getParamAsBoolean(5, false);
                long now=TimeUtils.now(true);
                // find week start date
                GregorianCalendar gc1=ShowVehicleStatsOp_weekno.getWeek1(year, 1);
                GregorianCalendar gc2=TimeUtils.newCalendar(gc1.getTimeInMillis());
                gc2.add(Calendar.DAY_OF_MONTH, 7);
                // calc estimate of number of weeks
                final int MAX_WEEKS=520;
                // The estimate is the number of whole weeks from the start of week 1 to now,
                // truncated: 1100 days gives 1100/7 = 157.1, so 157. The loop below also runs the
                // partly elapsed current week, so it can run one more period than this target.
                int numberOfWeeks=(int) ((now-gc1.getTimeInMillis())/(7.0*TimeUtils.MSEC_IN_DAY));
                // The check runs before any weekly query. A start after now gives a negative
                // estimate and the loop below never runs.
                if (numberOfWeeks>MAX_WEEKS) throw new Exception("You selected too many weeks: "+numberOfWeeks+" > "+MAX_WEEKS);
                // do all weeks
                WimnetProgressMeter meter=service.newProgressMeter(this,command.getEnv().getUser());
                meter.setAddProgressUpdatesToHistory(false);
                try {
                    int weekno=0;
                    meter.setProgressTarget(numberOfWeeks);
                    // A week runs when its Monday start is before now, so the current unfinished
                    // week is included with toDate in the future.
                    while(gc1.getTimeInMillis()<now) 
                    {
                        meter.progress(weekno);                        
                        weekno++;
                        doOneStationPeriod(command.getEnv().getUser(),station,gc1.getTimeInMillis(),gc2.getTimeInMillis(),tfClass,tfWIM,enforceSpeedAndWeight,
                                service,uf,out);
                        // Both calendars move seven days together, so each toDate equals the next
                        // fromDate and the weeks stay adjacent.
                        gc1.add(Calendar.DAY_OF_MONTH, 7);
                        gc2.add(Calendar.DAY_OF_MONTH, 7);
                    }
                }
                finally { meter.completed(); }
            }
        }      
    }
