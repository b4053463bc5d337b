/*
 * Implements "createvirtualstation", which builds a virtual station from the logging positions of
 * existing physical stations or locations. The first parameter picks a MethodOfCreation, the
 * second names the target group by description and the third is the new station id. Every
 * parameter after that lists the sources. For dual, each named station is checked, all of its
 * positions are gathered, and each source station is then marked with the property proc_usedual.
 * For locids and locownerids, positions are looked up directly and handed to createAsLocs. In
 * every path the station of the first source acts as a template: its client id is set to the new
 * id before doProcessVirtual is called.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._NewSite;
import com.wellalin.traffic.actions.upload._SiteListener;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.util.ArrayList;
import java.util.List;

public class CreateVirtualStationByJoining extends WellalinSystemCommand {

    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "createvirtualstation";
        result.summaryInfo = "Creates a virtual station";
        result.returnValue = "Site ID of the new station";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env,
                               MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // Each of the three enum cases assigns this variable, so -1 is never returned; only dual
        // can give 0, when fewer than two ids are supplied.
        int siteid = -1;
        User user = env.getUser();
        // The method name is lowercased first, so "DUAL" or "Dual" select dual; any other name
        // makes valueOf throw IllegalArgumentException.
        MethodOfCreation method = MethodOfCreation.valueOf(command.getParam(0).toLowerCase());
        String groupDesc = command.getParam(1);
        String newStationId = command.getParam(2);
        switch (method) {
            case dual:
                String[] stationIDs;
                {
                    // Collects parameters 3 onward, so "dual,My group,abcdef,abc,def" gives the
                    // ids {"abc", "def"}.
                    List<String> sids = new ArrayList<String>();
                    for (int p = 3; p < command.numberOfParams(); p++)
                        sids.add(command.getParam(p));
                    stationIDs = new String[sids.size()];
                    sids.toArray(stationIDs);
                }
                siteid = createAsDual(user, newStationId, groupDesc, stationIDs);
                break;
            case locids:
                // One entry for each parameter after the first three; createAsLocs reads the first
                // location, so at least one must be given.
                int[] locids = new int[command.numberOfParams() - 3];
                for(int i = 0; i < locids.length; i++)
                    locids[i] = command.getParamAsInt(i + 3);
                _SiteListener.StationImport_OneResult result = createAsLocIds(user, newStationId, groupDesc, locids);
                siteid = result.siteid;
                break;
            case locownerids:
                String[] locOwnerIds = new String[command.numberOfParams() - 3];
                for (int i = 0; i < locOwnerIds.length; i++)
                    locOwnerIds[i] = command.getParam(i + 3);
                // result was declared in the locids case; all cases of a switch share one scope,
                // so the same variable is assigned again here.
                result = createAsLocOwnerIds(user, newStationId, groupDesc, locOwnerIds);
                siteid = result.siteid;
                break;
        }
        return Integer.toString(siteid);
    }

    private int createAsDual(User user, String newStationId, String groupDesc, String[] stationIds) throws Exception {
        // With fewer than two station ids nothing is looked up or created, and 0 comes back as the
        // site id.
        if (stationIds.length < 2)
            return 0;
        // The group is looked up only after the count check, so a bad group description is never
        // reached when too few stations are given.
        SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);

        PsSite psSite = getService().getPs().getPsSite();
        StationList stations = new StationList();
        for (String s : stationIds) {
            TrafficMonitoringStation station = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, s, true);
            checkStation(station);  // ensure that stations can be joined
            stations.add(station);
        }

        _SiteListener.StationImport_OneResult result = new _SiteListener.StationImport_OneResult();
        _NewSite newStation = getService().getNewStation();
        List<LoggingPosition> lps = new ArrayList<LoggingPosition>();
        // Positions are gathered station by station in index order, so stations abc and def with
        // one position each give [abc position 0, def position 0].
        for (TrafficMonitoringStation station : stations)
            for (int i = 0; i < station.size(); i++)
                lps.add(station.getPosition(i));
        // The first fetched station object is reused as the template; setting its client id
        // changes that in-memory object only after all positions have been collected.
        TrafficMonitoringStation station1 = stations.get(0);
        station1.setClientID(newStationId);
        newStation.doProcessVirtual(
                user,
                station1,
                lps,
                sg.getName(),
                true,
                result);
        // modify the physical stations to say they have been used
        PsSite.ModifyStationPropertyTransaction txn = psSite.modifyStationProperties(user);
        // The try/finally closes the transaction even when a modify call throws partway through
        // the list.
        try {
            for (TrafficMonitoringStation station : stations)
                txn.modify(station.getId(), "proc_usedual", newStationId);
        } finally {
            txn.close();
        }
        return result.siteid;
    }

    /**
     * Owner ids are resolved in the order given, so the first one decides which station supplies
     * the template properties.
     */
    private _SiteListener.StationImport_OneResult createAsLocOwnerIds(User user, String newStationId, String groupDesc, String[] locOwnerIds) throws Exception {
        PsSite psSite = getService().getPs().getPsSite();
        ArrayList<LoggingPosition> physicalLps = new ArrayList<LoggingPosition>();
        for (int i=0; i < locOwnerIds.length; i++)
            physicalLps.add(psSite.getLoggingPositionFromOwnerId(locOwnerIds[i]));
        return createAsLocs(psSite, user, newStationId, groupDesc, physicalLps);
    }

    /**
     * Same as createAsLocOwnerIds except that locations are looked up by internal loc id; unlike
     * the other helpers, this one is public.
     */
    public _SiteListener.StationImport_OneResult createAsLocIds(User user, String newStationId, String groupDesc, int[] locIds) throws Exception {
        PsSite psSite = getService().getPs().getPsSite();
        ArrayList<LoggingPosition> physicalLps = new ArrayList<LoggingPosition>();
        for (int i = 0; i < locIds.length; i++)
            physicalLps.add(psSite.getLoggingPosition(locIds[i]));
        return createAsLocs(psSite, user, newStationId, groupDesc, physicalLps);
    }

    private _SiteListener.StationImport_OneResult createAsLocs(PsSite psSite, User user, String newStationId, String groupDesc, List<LoggingPosition> physicalLps) throws Exception {
        // Unlike createAsDual, this path does not check the source stations and does not mark them
        // with proc_usedual.
        SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);
        // the station of the first location supplies the reference properties of the virtual station
        TrafficMonitoringStation station1 = psSite.getStation(PsSiteSingleStationSearchKey.BY_LOCID,
                physicalLps.get(0).getId(), true);
        _SiteListener.StationImport_OneResult result = new _SiteListener.StationImport_OneResult();
        // Setting the client id on the fetched template is how the new id reaches
        // doProcessVirtual, which receives the station and not a separate id.
        station1.setClientID(newStationId);
        getService().getNewStation().doProcessVirtual(user,
                station1, physicalLps,
                sg.getName(), true, result);
        return result;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        // Prints the syntax for all three methods from the enum, then a section with parameters
        // and an example for each one.
        out.printHelpMultipleCommandSyntax(MethodOfCreation.values(), true);
        out.println("In each case, the new virtual station gets its reference properties (such as coordinate) from the FIRST station");
        out.printSubtitle("'" + MethodOfCreation.dual.getDescription1() + "' Method");
        out.printCommandSyntax(getCommand(), MethodOfCreation.dual.name() + ",stationgroup,newstationid,stationid1,stationid2,stationidn");
        printHelpOnFirstThreeParams(out, MethodOfCreation.dual);
        out.printHelpParameter("stationid1", ParamRequiredStatus.always, "The station identifier of the first physical station");
        out.printHelpParameter("stationid2", ParamRequiredStatus.always, "The station identifier of the second physical station");
        out.printHelpParameter("stationidn", ParamRequiredStatus.notrequired, "The station identifier of the nth physical station");
        out.printExample(getCommand(), MethodOfCreation.dual + ",My group,abcdef,abc,def", "Creates a virtual station 'abcdef' from the locations in physical stations 'abc' and 'def' and puts it into the 'My group' station group", null);
        out.printSubtitle("'" + MethodOfCreation.locids.getDescription1() + "' Method");
        out.printCommandSyntax(getCommand(), MethodOfCreation.locids.name() + ",stationgroup,newstationid,loc1,loc2,loc3,...");
        printHelpOnFirstThreeParams(out, MethodOfCreation.locids);
        out.printHelpParameter("loc1", ParamRequiredStatus.always, "Your identifier for the first location");
        out.printHelpParameter("loc2", ParamRequiredStatus.always, "Your identifier for the second location");
        out.println("Add as many locations as you need");
        out.printExample(getCommand(), MethodOfCreation.locids + ",My group,w1424,1234,1235,6363,6364", "Creates a virtual station 'w1424' from 4 locations you have identified as '1234', '1235', '6363' and '6364' and puts it into the 'My group' station group", null);
        out.printSubtitle("'" + MethodOfCreation.locownerids.getDescription1() + "' Method");
        out.printCommandSyntax(getCommand(), MethodOfCreation.locownerids.name() + ",stationgroup,newstationid,loc1,loc2,loc3,...");
        printHelpOnFirstThreeParams(out, MethodOfCreation.locownerids);
        out.printHelpParameter("loc1", ParamRequiredStatus.always, "Your identifier for the first location");
        out.printHelpParameter("loc2", ParamRequiredStatus.always, "Your identifier for the second location");
        out.println("Add as many locations as you need");
        out.printExample(getCommand(), MethodOfCreation.locownerids + ",My group,abcdef,locdef1,locdef2,locdef3,locdef4", "Creates a virtual station 'abcdef' from 4 locations you have identified as 'locdef1', 'locdef2', 'locdef3' and 'locdef4' and puts it into the 'My group' station group", null);
    }

    /**
     * Prints the method constant and the two parameters shared by every method; the station ids or
     * locations that follow differ for each method.
     */
    private void printHelpOnFirstThreeParams(MonitorDisplay out, MethodOfCreation method) {
        out.printHelpConstant(method.name(), method.getDescription1());
        out.printHelpParameter("stationgroup", ParamRequiredStatus.always, "The description of the station group in which to put the new virtual station");
        out.printHelpParameter("newstationid", ParamRequiredStatus.always, "The station identifier for the new virtual station");
    }

    /**
     * Three conditions are checked in order: not virtual, at least one location, and exactly one
     * destination direction across its positions; each failure goes to the matching
     * ThrowWimnetException call.
     */
    private void checkStation(TrafficMonitoringStation station) throws Exception {
        if (station.isVirtual())
            ThrowWimnetException.siteIsVirtual(station);
        if (station.size() == 0)
            ThrowWimnetException.siteHasNoLocations(station);
        int[] destDirs = station.getLoggingPositions().destinationDirections();
        if (destDirs.length != 1)
            ThrowWimnetException.siteHasUnexpectedDirections(station, 1);
    }

    /**
     * The lowercase constant names double as the tokens typed on the command line, which matches
     * the lowercasing in doPerform; getDescription joins both texts, so dual gives "'Dual
     * Stations' method: Two stations are joined".
     */
    enum MethodOfCreation implements NameDescriptionInterface {
        dual("Dual Stations", "Two stations are joined"),
        locids("Traffic Server Loc IDs", "Provide a list of Traffic Server loc IDs"),
        locownerids("Your Location IDs", "Provide a list of your own location identifiers");

        private String desc1;
        private String desc2;
        MethodOfCreation(String desc1, String desc2) {
            this.desc1 = desc1;
            this.desc2 = desc2;
        }
        public String getDescription1() { return desc1; }
        public String getDescription2() { return desc2; }

        @Override
        public String getId() { return name(); }

        @Override
        public String getDescription() {
            return "'" + getDescription1() + "' method: " + getDescription2();
        }
    }

}
