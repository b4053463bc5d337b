/*
 * Implements the orphanvehicles command, which walks the vehicles recorded for one station between
 * two dates and finds those whose import file can no longer be looked up. doPerform resolves the
 * station and builds a vehicle producer over its logging positions. It runs that producer with an
 * OrphanVehicleFilter, which counts every vehicle and either prints or deletes each orphan as it
 * is visited. The result text reports both counts, read from the filter after production finishes.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class RemoveOrphanRecords extends WellalinSystemCommand {

    /**
     * Parses the two date parameters in year-month-day form, e.g. 2020-01-01; text not in that
     * form makes parse throw ParseException before any station lookup.
     */
    private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd");

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "orphanvehicles";
        result.visibility = CommandVisibility.experimental;
        result.summaryInfo = "Finds and optionally removes orphan vehicles";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        String stationid = command.getParam(0);
        String start = command.getParam(1);
        String end = command.getParam(2);
        // The fourth parameter defaults to true, and true means report only: orphans are printed,
        // while false deletes them, as the help examples show.
        boolean findOrDelete = command.getParamAsBoolean(3, true);

        GregorianCalendar startDate = TimeUtils.newCalendar(sdf.parse(start).getTime());
        GregorianCalendar endDate = TimeUtils.newCalendar(sdf.parse(end).getTime());
        TrafficMonitoringStation tms = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,
                stationid, true);

        PsVehicle.PsExportVehicle exporter = getService().getPs().getPsVehicle().getProducer(tms.getLoggingPositions().toArray(), meter);
        OrphanVehicleFilter filter = new OrphanVehicleFilter(tms, findOrDelete, env.getUser(), consoleOut);
        // The header is printed in both modes, so in delete mode the table has no body rows.
        consoleOut.printHeaderRow(new Object[]{"Location ID", "Vehicle Date", "Vehicle ID"});
        // The dates go in as epoch milliseconds, and every vehicle the producer emits passes
        // through filter.doFilter, so printing or deleting happens during this call.
        exporter.produceFromLocation(startDate.getTimeInMillis(), endDate.getTimeInMillis(), -1, -1,
                -1, -1.0, -1.0, -1.0, -1.0, -1, false, -1, filter);
        
        // In a result such as Found 120 and 3 orphans, 120 vehicles were visited and 3 had no
        // import file, whether they were printed or deleted.
        return "Found " + filter.getNumVehiclesProcessed() + " and " + filter.getNumOrphanVehiclesFound() + " orphans";

    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "stationid,fromdate,todate,findordelete");
        out.printHelpParameter("stationid", ParamRequiredStatus.always, "Station ID");
        out.printHelpParameter("fromdate", ParamRequiredStatus.always, "Start Date yyyy-MM-dd");
        out.printHelpParameter("todate", ParamRequiredStatus.always, "End Date yyyy-MM-dd");
        out.printHelpParameter("findordelete", ParamRequiredStatus.notrequired, "An optional true/false switch that will delete the orphanrecord");
        out.printExample(getCommand(), "22,2020-01-01,2020-02-01,true", "Finds and prints all orphan vehicles in January 2020", "");
        out.printExample(getCommand(), "22,2020-01-01,2020-02-01,false", "Finds and deletes all orphan vehicles in January 2020", "");

    }

    /**
     * Visits each produced vehicle and treats one whose import file is not found as an orphan.
     */
    private static class OrphanVehicleFilter extends VehicleFilter {
        /**
         * Formats the vehicle date down to milliseconds for the printed rows.
         */
        private final SimpleDateFormat sdfResult = TimeUtils.simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        /**
         * Incremented for every vehicle passed to doFilter, orphan or not.
         */
        private int numVehicleProcessed;
        /**
         * Incremented for each vehicle without an import file; in delete mode this is the number
         * sent for deletion, in find mode the number printed.
         */
        private int numVehicleToDelete;
        private final TrafficMonitoringStation tms;
        private final boolean findOrDelete;
        private User user;
        private final MonitorDisplay consoleOut;

        public OrphanVehicleFilter(TrafficMonitoringStation tms, boolean findOrDelete, User user, MonitorDisplay consoleOut) {
            this.tms = tms;
            this.findOrDelete = findOrDelete;
            this.user = user;
            this.consoleOut = consoleOut;
        }

        @Override
        protected boolean doFilter(Vehicle vehicle) throws Exception {
            numVehicleProcessed++;
            if (!hasFile(vehicle)) {
                numVehicleToDelete++;

                if (findOrDelete == true) {
                    consoleOut.printBodyRow(new Object[]{vehicle.getLocId(), sdfResult.format(vehicle.getDate()), vehicle.getId()});
                } else {
                    // Deletion goes through the shared web service under the command's user, one
                    // vehicle at a time as the producer reaches it.
                    WimnetWebHelper.getWimnetService().getPs().getPsVehicle().deleteVehicle(user, vehicle.getLocId(), vehicle.getId());
                }
            }
            // Returning true for every vehicle keeps the producer going, so the scan covers the
            // whole date range whatever is found.
            return true;
        }

        /**
         * Only the lookup's file-not-found error marks the vehicle as having no file; any other
         * failure, such as a database timeout, is thrown and ends the scan.
         */
        public boolean hasFile(Vehicle v) throws Exception {
            try {
                WimnetWebHelper.getWimnetService().getPs().getPsFileControl()
                        .getImportFileFromVehicle(v.getLocId(), v.getId());
                return true;
            } catch (WimnetException e) {
                if (e.getExceptionId() == WimnetException.TrafficServerExceptionType.fileNotFoundInDBLocation.getId()) {
                    return false;
                }
                throw e;
            }

        }

        public int getNumVehiclesProcessed() {
            return numVehicleProcessed;
        }

        public int getNumOrphanVehiclesFound() {
            return numVehicleToDelete;
        }

    }

}
