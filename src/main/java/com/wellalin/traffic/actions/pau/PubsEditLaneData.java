/*
 * Implements the pubseditlane command, which moves one station's lane-level published records from
 * one lane to another. Only the 'changelocid' operation is recognised. For it, the code loads the
 * station by id and turns both lane numbers into position ids through that station. It then asks
 * the publications service to move records from the old position id to the new one, optionally
 * limited to one year.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class PubsEditLaneData extends WellalinSystemCommand {
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "pubseditlane";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Edits lane-level published data for a station";
        result.returnValue = null;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        String operation = command.getParam(0);
        // Any other operation text does nothing, and the command returns null.
        if (operation.equals("changelocid")) {
            // The year is the fifth parameter, with -1 as its fallback when missing; the help text
            // describes leaving it out as covering all years.
            changePubLocId(env.getUser(), command.getParam(1), command.getParamAsInt(2), command.getParamAsInt(3), command.getParam(4, -1));
        }
        return null;
    }

    private void changePubLocId (User user, String stationId, int oldLaneId, int newLaneId, int year) throws Exception {
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true);
        // Published records are updated by position id, not lane number, so both lanes are mapped
        // through the station's channel lookup before the update.
        int oldLocId = station.getPositionIdFromChannel(oldLaneId);
        int newLocId = station.getPositionIdFromChannel(newLaneId);
        getService().getPs().getPsPublications().updateLocId(user, oldLocId, newLocId, year);

    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "operation,stationid,oldlane,newlane");
        out.printHelpParameter("operation", "Operation to perform. In this version the only supported option is 'changelocid'");
        out.printHelpParameter("stationid", "Station identifier of the records to edit");
        out.printHelpParameter("oldlane", "Old lane id");
        out.printHelpParameter("newlane", "New lane id");
        out.printHelpParameter("year", ParamRequiredStatus.notrequired, "Limit the change to publications in this year only. If not specified, all years are included in the change");
    }
}
