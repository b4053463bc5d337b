/*
 * Builds station lists from Phoenix binary file headers. Each header becomes one station with a
 * logging position per lane, and each position carries the lane's direction, the speed limit and
 * identifiers derived from the site id. The directory variant gathers one station per subdirectory
 * and can write the list out as site XML.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;

public class PhoenixProcessor {

	public String getVersion() {
		return "1.3";
	}

	public void sitesFromPhoenix(String rootDir, String matchName, String outfilename) throws Exception {
		StationList sites = sitesFromPhoenix(rootDir, matchName);
		SiteXMLWriter writer = new SiteXMLWriter();
		writer.format(sites, null, outfilename);
	}
	
	public StationList sitesFromPhoenix(String rootdir, String matchName) throws Exception {
		File rootDirFile = new File(rootdir);
		// If rootdir is not a directory, listFiles returns null and the loop throws
		// NullPointerException.
		File[] subdirs = rootDirFile.listFiles();
		StationList sites = new StationList();
		for (int index = 0; index<subdirs.length; index++) {
			String name = subdirs[index].getAbsolutePath() + File.separatorChar + matchName;
			// A subdirectory without a readable matching file is skipped, and its exception is
			// discarded.
			try {
				sites.add(readSites(name, null));
			} catch (Exception e) {
			}
		}
		return sites;
	}
	
	public StationList readSites(String fileName, String key) throws Exception {
		StationList result = new StationList();
		PhoenixBinaryHeaderRec header = PhoenixReader.readHeader(fileName);
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		// The client ID is the three-character site id prefixed with "00", so 123 becomes 00123.
		site.setClientID("00"+header.getSiteid());
		site.setDescription(header.getSitename().trim());
		site.setFileFormatReader("phoenix_bin");
		site.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
		for (int i = 0; i <header.getNumlanes(); i++) {
			LoggingPosition lp = site.addPosition(i, i+1, i+1, null, header.getLaneheader(i).getDir().trim());
			// Lane client IDs join the site id and the zero-based lane index, for example 123_0.
			lp.setClientID(header.getSiteid()+"_"+i);
			lp.setSpeed(header.getSpeedlimit());
			lp.setDescription(site.getRoad());
		}
		result.add(site);
		return result;
	}
}
