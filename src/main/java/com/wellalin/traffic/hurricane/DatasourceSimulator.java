/*
 * Holds the settings of a simulated data source (a station group name, the minutes between
 * generated file batches, 60 by default, and a service) and builds a
 * SimulatedSiteFromFileIdentifier over an RT_SIMULATOR folder under the service's configured temp
 * directory.
 */
package com.wellalin.traffic.hurricane;

import com.wellalin.traffic.WimnetServiceImpl;

import java.io.File;

public class DatasourceSimulator {

	private String stations;

	private int minutesBetweenFiles = 60;

	private final WimnetServiceImpl svc;

	public DatasourceSimulator(String stationGroup, WimnetServiceImpl service) {
		this.stations = stationGroup;
		this.svc = service;
	}

	public int getMinutesBetweenFiles() {
		return minutesBetweenFiles;
	}

	public void setMinutesBetweenFiles(int value) {
		this.minutesBetweenFiles = value;
	}

	@Override
	public String toString() {
		return "datasourcesimulator";
	}

	public SimulatedSiteFromFileIdentifier newFileIdentifier() throws Exception {
		File fakeDir = new File(svc.getConfiguration().getTempDir(),
				"RT_SIMULATOR");
		// The folder is created if it is missing, so the identifier always has a root it can scan;
		// the boolean result of mkdirs is not checked.
		fakeDir.mkdirs();
		return new SimulatedSiteFromFileIdentifier(this, fakeDir, svc.getPs()
				.getPsSite());
	}

	public String getStationgroup() {
		return stations;
	}

	public String getDataProcessor() {
		return "bralevan";
	}
}
