/*
 * Adds a station to a station group or removes it from one, collecting the changes of successive
 * script rows into one bulk assignment. doPerform looks up the AddToGroupTxn cached in the script
 * environment for this command and creates and registers one on the first row only. Each later row
 * reuses it and passes its parameters to insert. insert resolves the group and the station, then
 * queues an add or a remove on the shared bulk assignment. The environment ends the batch by
 * calling close on the cached item, which closes the bulk assignment.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.util.HashMap;

public class AssignStationGroup extends WellalinSystemCommand {

    private String REMOVE = "REMOVE";

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "assignstationgroup";
        result.summaryInfo = "Assigns or removes a station from a station group";
        result.isLongRunning = false;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // Reusing the cached item makes every row of a script write into the same bulk assignment
        // instead of opening a new one per row.
        AddToGroupTxn item = (AddToGroupTxn) env.getCommandTxnCacheItem(this);
        if (item==null) {
            item = new AddToGroupTxn(this, env.getUser());
            env.addToCommandTxnCache(item);
        }
        try {
            // The comment parameter defaults to null, which determineAddOrRemove treats as an add.
            // A failing row is reported through showErrorAsMsg and not rethrown, so the script
            // goes on with its next row.
            item.insert(command.getParam(0),command.getParam(1),command.getParam(2,null));
        } catch (Exception ex) {
            super.showErrorAsMsg(env, ex, consoleOut);
        }
        return null;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printWarning("This command will bypass all station group business rules");
        out.printCommandSyntax(getCommand(),"stationid,groupdesc[,comment]");
        out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station id");
        out.printHelpParameter("groupdesc", ParamRequiredStatus.always, "Description of the station group");
        out.printHelpParameter("comment", ParamRequiredStatus.notrequired, "A description of why the station is in the group. If this is set to '"+ REMOVE +"' then the station wiil be removed from the group");
        out.printExample(getCommand() +" 010010,Factor Group 1", "Assigns station '010010' to station group 'Factor Group 1'",null);
        out.printExample(getCommand() +" 010010,Factor Group 1,REMOVE", "Removes station '010010' from station group 'Factor Group 1'",null);
    }

    private class AddToGroupTxn implements ScriptExecutionEnvironment.CommandTxnCacheItem {

        /**
         * One bulk assignment per transaction, created in the constructor and closed in close;
         * insert only queues work on it.
         */
        private PsSiteGroup.StationStationGroupAssignment ssga;
        /**
         * Maps a group description to its SiteGroup so each description is looked up once per
         * transaction.
         */
        private HashMap<String,SiteGroup> sgFromDesc = new HashMap<String,SiteGroup>();
        private PsFactory ps;
        /**
         * Together with lastSiteId, holds the most recent station lookup so consecutive rows for
         * the same station skip the station query.
         */
        private String lastStationId = "";
        private int lastSiteId = 0;
        private WellalinSystemCommand cmd;


        public AddToGroupTxn(WellalinSystemCommand cmd, User user) throws Exception {
            ps = WimnetWebHelper.getWimnetService().getPs();
            ssga = ps.getPsSitegroup().newBulkAssignment(user, true, true);
            this.cmd = cmd;
        }

        public void insert(String stationId, String groupDesc, String reason) throws Exception {
            // A row without a station id is ignored without any error.
            if (stationId==null) return;
            SiteGroup group = sgFromDesc.get(groupDesc);
            if (group==null) {
                group = ps.getPsSitegroup().getSiteGroupByDescription(groupDesc);
                sgFromDesc.put(groupDesc,group);
            }
            int siteId = -1;

            // Only the immediately preceding station is remembered, so rows for one station must
            // be adjacent to benefit from the reuse.
            if (lastStationId.equals(stationId)) {
                siteId = lastSiteId;
            } else {
                TrafficMonitoringStation station = ps.getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,stationId,false);
                lastSiteId = station.getId();
                siteId = station.getId();
                lastStationId = stationId;
            }
            boolean addOrRemove = determineAddOrRemove(reason);
            if (addOrRemove) {
                ssga.addStationToGroup(siteId, group.getName(),reason);
            } else {
                ssga.removeStationFromGroup(siteId, group.getName());
            }
        }

        /**
         * Returns true for an add and false for a remove. For example, null gives true, "remove"
         * gives false because the match ignores case, and any other text such as "seasonal" gives
         * true and is stored as the reason.
         */
        private boolean determineAddOrRemove(String reason) {
            if (reason==null)
                return true;

            if (reason.equalsIgnoreCase(REMOVE)) {
                return false;
            }

            return true;

        }

        @Override
        public WellalinSystemCommand getCommand() {
            return cmd;
        }

        @Override
        public void close(ScriptExecutionEnvironment.CommandTxnErrorHandler env) throws  Exception  {
            ssga.close();
        }
    }

}
