/*
 * Implements a console command that lists a station's version history. doPerform rejects any
 * object type other than "station" and loads the station by the given station ID. It then asks
 * version control for that station's restore points using the record's own ID. printVersions
 * writes them as a Version, User, Notes table.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.VersionControl;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.util.List;

public class VersionSearch extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.since = 76;
        result.shouldLog = false;
        result.command = "tsvnhistory";
        result.summaryInfo = "Search for and list out version history on an object";
        result.isLongRunning = false;
        result.visibility = CommandVisibility.needsupport;
        result.printResultOnCompletion = CompletionPrintOperation.printnothing;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "objecttype,objectid");
        out.printHelpParameter("objecttype", ParamRequiredStatus.always, "Currently only accepts 'station'");
        out.printHelpParameter("objectid", ParamRequiredStatus.always, "The object ID. Eg a station ID");
        out.printExample(getCommand() + " station,001425", "List out versions for station 001425", null);
    }


    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {

        // The comparison is exact and case-sensitive, so "Station" is rejected.
        if(!command.getParam(0).equals("station")){
            super.throwException("Object type not recognized", command.getParam(0));
        }
        
        String stationID = command.getParam(1);
        TrafficMonitoringStation station = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
        // Restore points are looked up by the loaded record's getId, not by the station ID the
        // user typed (such as 001425 in the help example).
        List<VersionControl.VersionInfo> versions = super.getService().getVersionControl().getStationRestorePoints(station.getId());
        printVersions(versions, consoleOut);
        
        return null;
    }

    /**
     * Rows follow list order. An empty list still prints the header and closes the table.
     */
    private void printVersions(List<VersionControl.VersionInfo> versions, MonitorDisplay consoleOut) {
        consoleOut.printHeaderRow(new String[]{"Version", "User","Notes"});
        for(VersionControl.VersionInfo vsn : versions){
            consoleOut.printBodyRow(new Object[]{vsn.getID(),vsn.userName,vsn.notes});
        }
        consoleOut.printCloseTable();
    }

}
