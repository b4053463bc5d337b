/*
 * Takes a single raw traffic count as a command and loads it into a survey project's raw count
 * data source. The command form parses its parameters into an ADT_Record. It then appends the
 * record to this command's item in the script environment's transaction cache instead of loading
 * it at once, and the records are loaded when the environment calls close on that item. Loading
 * looks up the station, rejects stations not marked short term, builds a tally structure and
 * passes its hourly tallies to the project's data source. The list overload loads records
 * directly, without the cache.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.OneValueTrafficFileDecoder;
import com.wellalin.traffic.processor.RawCountDataSource;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to submit a single raw count (eg 24 hour ADT) into a survey project
 */

public class AddADT extends WellalinSystemCommand {
    
    /**
     * Collects the records this command receives within one script transaction, with the user of
     * the environment that created it, so close can load them together.
     */
    private static class AddADTCommandTxnCacheItem implements ScriptExecutionEnvironment.CommandTxnCacheItem {

        private ArrayList<OneValueTrafficFileDecoder.ADT_Record> recs = new ArrayList<OneValueTrafficFileDecoder.ADT_Record>();
        private AddADT command;
        private User user;
        
        public AddADTCommandTxnCacheItem(AddADT cmd, User usr) {
            command = cmd;
            user = usr;
        }
        
        /**
         * Each record is loaded on its own, and a failure goes to the handler instead of being
         * thrown, so later records are still attempted.
         */
        public void close(final ScriptExecutionEnvironment.CommandTxnErrorHandler handle) throws Exception {
            for (OneValueTrafficFileDecoder.ADT_Record countRec : recs) {                
                try {                    
                    command.doPerform(countRec, user);
                }
                catch (Exception ex) {
                    handle.handleError(this, ex);
                }
            }            
        }
            
        public void addADTRec(OneValueTrafficFileDecoder.ADT_Record rec) {
            recs.add(rec);
        }
        
        @Override
        public WellalinSystemCommand getCommand() {
            return command;
        }
        
    }
    
    @Override
    public void initInfo(WellalinSystemCommandInfo result) {

        result.command = "addrawcount";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Submit a raw count (eg 24 hr ADT) into a survey project";
        result.printResultOnCompletion = CompletionPrintOperation.printok;

    }

    @Override
    protected String doPerform(
        final PAUCommandStructure command, 
        final ScriptExecutionEnvironment env, 
        final MonitorDisplay consoleOut, 
        final WimnetProgressMeter meter) throws Exception {                
                    
        AddADTCommandTxnCacheItem txn = (AddADTCommandTxnCacheItem) env.getCommandTxnCacheItem(this);
        // The first call in a transaction creates and registers the item; later calls reuse it, so
        // all its records share one user and one close.
        if (txn == null) {
            txn = new AddADTCommandTxnCacheItem(this, env.getUser());
            env.addToCommandTxnCache(txn);
        }
        final OneValueTrafficFileDecoder.ADT_Record countRec = getADTRecord(command);
        txn.addADTRec(countRec);
        // Only means the record was queued; load errors surface later through close's error
        // handler.
        return "ok";
    }
    
    private File doPerform(final OneValueTrafficFileDecoder.ADT_Record countRec, final User user) throws Exception {

        final OneValueTrafficFileDecoder.TallyStructure rec = makeTallyStructure(countRec);
        // The data source is chosen by the record's project ID, using the user captured in the
        // cache item.
        final RawCountDataSource rcds = getService().getDataloader().getRawCountDataSourceFromSurveyProjectId(countRec.projectId, user);
        File rawFile = rcds.loadData(rec.stationID, rec.getHourlyTallyRecords());        
        return rawFile; 
    }
    
    public void doPerform(final List<OneValueTrafficFileDecoder.ADT_Record> records, final User user) throws Exception {
        
        // Unlike close, an exception here ends the loop; records loaded before it stay loaded.
        for (OneValueTrafficFileDecoder.ADT_Record countRec : records) {
            doPerform(countRec, user);
        }
    }

    /**
     * Parameters are positional: project, station and start time, then numeric values with
     * defaults.
     */
    private OneValueTrafficFileDecoder.ADT_Record getADTRecord(final PAUCommandStructure command) throws Exception {

        final OneValueTrafficFileDecoder.ADT_Record result = new OneValueTrafficFileDecoder.ADT_Record();
        int paramId = 0;
        result.projectId = command.getParam(paramId++);
        result.stationID = command.getParam(paramId++);
        // The null default makes a missing start time fail at the first substring call below.
        final String startTime = command.getParam(paramId++, null);
        
        // Fixed character positions: "2012/10/01 07" gives year 2012 and day 1; the separators at
        // positions 4 and 7 are not checked.
        result.startDate.year = Integer.parseInt(startTime.substring(0, 4));
        // The month is kept with January as 0, so "2012/10/01" stores 9.
        result.startDate.month = Integer.parseInt(startTime.substring(5, 7)) - 1;
        result.startDate.day = Integer.parseInt(startTime.substring(8, 10));
        // The hour is everything from position 11, so "2012/10/01 07" gives 7, while "2012/10/01"
        // is too short, substring throws and the record's own hour is kept.
        try {
            result.startDate.hour = Integer.parseInt(startTime.substring(11));
        }
        catch (Exception ex) {
            
        }
        // When absent: 24 hours, NE volume 0, comment code 0, and -1 for SW volume and both truck
        // counts, which the help treats as a bidirectional NE count.
        result.numHours = command.getParam(paramId++, 24);
        result.volume_dirNE = command.getParam(paramId++, 0);
        result.volume_dirSW = command.getParam(paramId++, -1);
        result.trucks_dirNE = command.getParam(paramId++, -1);
        result.trucks_dirSW = command.getParam(paramId++, -1);
        result.commentCode = command.getParam(paramId++, 0);

        return result;
    }
    
    private OneValueTrafficFileDecoder.TallyStructure makeTallyStructure(final OneValueTrafficFileDecoder.ADT_Record rec) throws Exception {
        
        // Looks the station up by station or logger ID; throwException is called for a non short
        // term station before any data source is fetched.
        final TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, rec.stationID, false);
        if (!station.isShortTermMonitoring()) {
            throwException("Station is not a short term station", rec.stationID);
        }
        return new OneValueTrafficFileDecoder.TallyStructure(station.getClientID(), rec);
    }

    @Override
    public void printHelpUsage(final User user, final MonitorDisplay out) {        
        
        out.printCommandSyntax(
            getCommand(), 
            "projectID,startdate,numhours,volume_dirNE,volume_dirSW,pcttrucks_dirNE,pcttrucks_dirSW,commentcode");
        out.printHelpParameter("projectID", ParamRequiredStatus.always, "The survey project id");
        out.printHelpParameter("stationID", ParamRequiredStatus.always, "The station identifier where the count was taken");
        out.printHelpParameter("startdate", ParamRequiredStatus.always, "Date and time of the count, formatted as yyyy/MM/dd HH. The 'HH' component is optional. This represents the start time in 24 hour format. For example 5 PM = 17");
        out.printHelpParameter("numhours", ParamRequiredStatus.always, "The number of hours recorded. This is normally set to 24, but may be more.");
        out.printHelpParameter("volume_dirNE", ParamRequiredStatus.always, "The traffic count in either the North or East direction");
        out.printHelpParameter("volume_dirSW", ParamRequiredStatus.notrequired, "The traffic count in the opposite direction. If this is not entered the value presented in the North/East count is assumed to be bidirectional");
        out.printHelpParameter("trucks_dirNE", ParamRequiredStatus.notrequired, "The number of trucks counted in either the North or East direction");
        out.printHelpParameter("trucks_dirSW", ParamRequiredStatus.notrequired, "The number of trucks counted in the opposite direction. If this is not entered the North/East count is assumed to be bidirectional");        
        // Example traced: project vol_2012, station 051253, start 2012/10/01 hour 7, 24 hours, NE
        // volume 417; SW volume defaults to -1, so the count is bidirectional.
        out.printExample(
                getCommand()+" vol_2012,051253,2012/10/01 07,24,417", 
                "Enters a bidirectional count of 417 made at station '051253' on October 1 2012 starting 7 AM", 
                null);
    }

}
