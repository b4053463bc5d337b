/*
 * Implements the showgroup console command, which finds a station group by its description, counts
 * its stations and prints the group as a one-row table. With a station detail level of 1 or more,
 * it then passes a _ShowVehicleProperty callback to the station lookup for the group and uses the
 * station count as the progress target. The header and row printers are public so ShowGroups can
 * print its list in the same column layout.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;

/**
 * Show attributes of a station group and all configured stations belonging to it
 *
 */
public class ShowGroup extends WellalinSystemCommand {

    public ShowGroup() {
        super();
    }

    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "showgroup";
        result.summaryInfo = "Shows a station group and any stations assigned to the group";

        result.isLongRunning = false;
        result.shouldLog = false;

        // The group name is the returned value, on both the summary-only path and the detailed
        // path.
        result.returnValue = "Group data";
        result.printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printnothing;

    }

    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(this.getCommand(), "stationgroup,stationdetails");
        out.printHelpParameter(
                "stationgroup",
                ParamRequiredStatus.always,
                "Station group description");
        // These keys match the levels doPerform acts on: 0 stops after the group row, 1 adds
        // stations, and 2 or more switches to extended details.
        String[] keys = { "0", "1", "2" };
        String[] values = {
                "No station details shown",
                "Short station details shown",
                "Extended station details shown" };
        out.printHelpParameter(
                "stationdetails",
                ParamRequiredStatus.notrequired,
                "What to display. This defaults to '0'", keys, values);
    }

    protected String doPerform(PAUCommandStructure cs, ScriptExecutionEnvironment env, MonitorDisplay out,
            WimnetProgressMeter progressMeter) throws Exception {

        SiteGroup group = super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(cs.getParam(0));
        int countStations = super.getService().getPs().getPsSitegroup().getNumberOfStationsInGroup(group.getName());                
        // The station count is stored on the group before printing because printStationGroupRow
        // reads it through size().
        group.setSize(countStations);
        int showStationDetails = 0;
        // A missing or unreadable second parameter is swallowed and leaves the level at 0.
        try {
            showStationDetails = cs.getParamAsInt(1);
        } catch (Exception e) {
        }
        printStationGroupRowHeader(out, env.getUser());
        printStationGroupRow(group, env.getUser(), out);

        if ( showStationDetails == 0 ) {
            out.printCloseTable();
            return group.getName();
        }
        // Any level above 1 counts as extended, so 5 behaves like 2.
        boolean showExtendedDetails = showStationDetails > 1;
        // The count taken above becomes the progress meter's target; the meter is then handed to
        // the callback together with the display.
        progressMeter.setProgressTarget(countStations);
        _ShowVehicleProperty p = new _ShowVehicleProperty(progressMeter, out, showExtendedDetails);
        p.printMarkedUpHeading(this, out);
        super.getService().getPs().getPsSite().getStations(
                PsSiteSearchKey.BY_STATIONGROUP,
                group.getName(),
                showExtendedDetails,
                showExtendedDetails,
                -1,
                p
                );
        out.printCloseTable();
        printNumberOfStations(out, countStations);

        return group.getName();
    }

    private void printNumberOfStations(MonitorDisplay out, int countStations) {
        out.println("Number of stations: " + countStations);
    }

    public void printStationGroupRowHeader(MonitorDisplay out, User user) {
        out.printHeaderRow(new String[] {
                                "Station group Id",
                                "Category",
                                "Year",
                                "Description",
                                "Stations",
                                "Scope",
                                "Owner",
                                "Comment Title",
                                "Code Table",
                                "Purpose"
        });
    }

    /**
     * Years of 0 or below print as a dash, and the scope column shows Public or Private from
     * isPublic.
     */
    public void printStationGroupRow(SiteGroup group, User user, MonitorDisplay out) {
        Object[] row = {
                group.getName(),
                group.getCategory(),
                group.getYear() > 0 ? group.getYear() : "-",
                group.getDescription(),
                group.size(),
                group.isPublic() ? "Public" : "Private",
                group.getOwner(),
                group.getCommentDescription(),
                group.getCommentCodeTable(),
                group.getPurpose()
        };
        out.printBodyRow(row);
    }

}
