/*
 * Builds a zip of per-station header files. write only collects stations in a list, and
 * writeHeader derives the zip name from the group description. writeFooter does the real work: for
 * each collected station it fills a header in US customary units with the service ID, the station
 * details and an optional contract ID, and writes it as a text file into the user's report folder.
 * It then zips those files, copies the zip to the output stream and deletes the per-station files.
 */
package com.caldelin.wim.wellalin;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.Zipper;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.WKTimelessFileID;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

public class GCFStationHeaderExport extends SiteWriter {
	public GCFStationHeaderExport() {
	}

	/**
	 * When set, this replaces the SA field of every header written; when null, whatever the header
	 * setup put there is kept.
	 */
	public String contractID;

	@Override
	public String getId() {
		return "gcfheader";
	}

	@Override
	public final int getMessageID() {
		return 2265;
	}

	private StationList stations = new StationList();

	@Override
	public void write(final PrintStream writer, final TrafficMonitoringStation station, final User operating) throws Exception {
		stations.add(station);
	}

	@Override
	public void writeHeader(final PrintStream writer, final SiteGroup group, final User operating) throws Exception {
		// Colons become underscores, so "Zone:A" becomes "Zone_A"; the result is used as the zip
		// file name as is, with no extension added.
		nameWithoutExtension = group.getDescription().replace(':', '_');
	}

	private String nameWithoutExtension;

	private WimnetServiceImpl getService() {
		return WimnetWebHelper.getWimnetService();
	}

	@Override
	public void writeFooter(final OutputStream out, final User operating) throws Exception {
		// The per-station files and the zip are both written into the "gcfheaders" report folder
		// for the operating user.
		final File dir = this.getService().getConfiguration().makeUserReportFolder(operating, "gcfheaders", false).reportToFolder;
		writeToZip(dir, out);
	}

	private void writeToZip(final File dir, final OutputStream out) throws Exception {
		Collection<File> files = new ArrayList<File>();
		for (final TrafficMonitoringStation station : stations) {
			final RawTrafficData result = new RawTrafficData();

			// Units are set first and then passed, together with the station part of the header,
			// to setHeaderFromStation.
			UnitsUsed.SystemOfUnits.uscustomary.set(result.header.F.FU);
			WellalinPRNData.setHeader(result.header, null, this.getService().getConfiguration().getGCServiceID());
			WellalinPRNData.setHeaderFromStation(station, result.header.F.FU, result.header.S);

			if (contractID != null)
				result.header.S.SA = contractID;

			// The name is built only from the station client ID and the annual history file ID, so
			// stations that share a client ID map to the same file.
			RawTrafficDataFilename fileName = RawTrafficDataFilename.createTimeless(station.getClientID(), WKTimelessFileID.annualhistory);
			File stationFile = new File(dir, fileName.toString());
			RawTrafficDataFileTXTEncoder.writeData(stationFile, result);
			files.add(stationFile);
		}
		final File resultZip = new File(dir, nameWithoutExtension);
		Zipper.zipList(files, resultZip.getAbsolutePath());
		// With a null stream the zip is still built in the folder but not copied; afterwards only
		// the per-station files are deleted and the zip stays.
		if (out != null)
			TreeCopy.copyFile(resultZip, out);
		for (final File tfile : files) {
			tfile.delete();
		}

	}

	@Override
	public MimeInfo getMimetype() {
		return MimeInfo.MIME_ZIP;
	}

	@Override
	public boolean requiresLocations() {
		return true;
	}

}
