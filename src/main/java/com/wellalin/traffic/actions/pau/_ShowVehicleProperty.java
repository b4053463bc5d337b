/*
 * Prints one table row per station passed through this filter and advances a progress counter for
 * each. printMarkedUpHeading prints a 4- or 9-column heading based on showExtendedDetails.
 * printStation builds a row of the same width, so the heading and rows match only when one
 * instance prints both.
 */
package com.wellalin.traffic.actions.pau;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;

//just print out the station details
class _ShowVehicleProperty extends VehicleFilter {
    private MonitorDisplay out;
    private WimnetProgressMeter.MeterCounter meter;
    private boolean showExtendedDetails;

    public _ShowVehicleProperty(
            WimnetProgressMeter meter,
            MonitorDisplay out,
            boolean showExtendedDetails) {
        // The meter is wrapped in a counter created with 50; each station then calls add on it.
        this.meter = meter.createCounter(50);
        this.out = out;
        this.showExtendedDetails = showExtendedDetails;
    }

    @Override
    public boolean doFilterOther(Object obj) throws Exception {
        // Each object is cast to TrafficMonitoringStation, so any other type throws
        // ClassCastException. Every station passes, since doFilter returns true.
        return doFilter((TrafficMonitoringStation) obj);
    }

    public boolean doFilter(
            TrafficMonitoringStation site) throws Exception {
        meter.add();
        printStation(site, out);
        return true;
    }

    public void printMarkedUpHeading(WellalinSystemCommand tc, MonitorDisplay out) {
        if (showExtendedDetails) {
            out.printHeaderRow(new String[]{"Station Key", "Station Id", "Physical", "Reason",
                    "Road",
                    "FC",
                    "Region",
                    "Description",
                    "Locations"});

        } else {
            out.printHeaderRow(new String[]{"Station Key", "Station Id", "Physical", "Reason"});

        }
    }

    public void printStation(TrafficMonitoringStation site, MonitorDisplay out) {
        // The row length must equal the heading's column count: 9 with extended details, 4
        // without.
        Object row[] = new Object[showExtendedDetails ? 9 : 4];
        row[0] = site.getId();
        // This fills the "Station Id" column with the client ID, while "Station Key" gets getId.
        row[1] = site.getClientID();
        row[2] = site.isPhysical() ? "Physical" : "Virtual";
        row[3] = site.getCommentForGroupEntry();

        if (showExtendedDetails) {
            // Road and region names are passed through notNull so missing values print as empty
            // cells; description and comment are passed as returned.
            row[4] = notNull(site.getRoad());
            row[5] = site.getRoadClassAsInt(0);
            row[6] = notNull(site.getPrimaryRegionName());
            row[7] = site.getDescription();
            // The size of the station fills the Locations column.
            row[8] = site.size();
        }

        out.printBodyRow(row);
    }


    /**
     * Maps null to an empty string and returns any other value unchanged.
     */
    private String notNull(String value) {
        if (value != null) {
            return value;
        }
        return "";
    }
}
