package com.wellalin.traffic.archive;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.File;

/**
 * Writes each station it consumes to its own XML file, "&lt;station id&gt;.xml", in a directory,
 * as the archive importer reads them back.
 */
class VehicleFilterStationWriter extends VehicleFilter {

	private final File dir;
	private final User user;
	private final WimnetProgressMeter meter;
	private final SiteXMLWriter writer = new SiteXMLWriter();

	public VehicleFilterStationWriter(File dir, User user, WimnetProgressMeter meter) {
		this.dir = dir;
		this.user = user;
		this.meter = meter;
	}

	@Override
	protected boolean doFilterOther(Object object) throws Exception {
		if (object instanceof TrafficMonitoringStation) {
			TrafficMonitoringStation station = (TrafficMonitoringStation) object;
			// The meter is optional; with null, stations are written without progress reports.
			if (meter != null) {
				meter.action("station", station.getClientID());
			}
			// The file name is only the client id plus ".xml", so two stations with the same
			// client id go to the same file.
			writer.write(new File(dir, station.getClientID() + ".xml"), station, user);
		}
		// Every object gets true, whether it is a station or not.
		return true;
	}
}
