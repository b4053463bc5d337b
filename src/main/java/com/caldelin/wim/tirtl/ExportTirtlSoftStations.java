/*
 * Exports stations as a zip of per-station TIRTL .reg files. export writes one file per station
 * into tempDir with TirtlSoftSiteEntry, zips them all into zipFile and then deletes the loose
 * files, so they are removed only after the zip is built. The other methods tell the download
 * framework that the output is a zip and that the primary region and locations are required, but
 * summaries and extended properties are not.
 */
package com.caldelin.wim.tirtl;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.actions.download.SitesDownload;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The siteexport processor
 */
public class ExportTirtlSoftStations implements SitesDownload.ExportAnything {

	public MimeInfo getMimetype() {
		return MimeInfo.MIME_ZIP;
	}

	public boolean requiresPrimaryRegion() {
		return true;
	}

	public boolean requiresLocations() {
		return true;
	}

	public boolean requiresSummariesOrExtendedProperties() {
		return false;
	}

	public void export(StationList stations, File tempDir, File zipFile) throws Exception {
		TirtlSoftSiteEntry writer = new TirtlSoftSiteEntry();

		// Write each site to its own .reg file...
		List<String> zippedfiles = new ArrayList<String>();
		for (TrafficMonitoringStation site : stations) {
			// The file name comes only from the logger site id, so two stations with the same id
			// write to the same path and the later one replaces the earlier.
			File siteOutputFile = new File(tempDir, site.getLoggerSiteId() + ".reg");
			writer.makeFile(site, siteOutputFile);
			zippedfiles.add(siteOutputFile.getAbsolutePath());
		}

		// Zip all .reg files into 1 file...
		Zipper.zipList(zippedfiles, zipFile.getAbsolutePath());

		// Delete all .reg files...
		for (int i = 0; i < zippedfiles.size(); i++) {
			File ff = new File(zippedfiles.get(i));
			ff.delete();
		}
	}

}
