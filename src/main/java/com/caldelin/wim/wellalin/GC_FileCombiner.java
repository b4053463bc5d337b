/*
 * Merges pairs of raw traffic files for the same station and time, one per direction, into a
 * single file. A file counts as recognized if it decodes in the text format, and the station ID
 * and date come from parsing its name. aggregate loads the given file and looks in its folder for
 * a partner with the same station and time but a different file ID. When the given file's first
 * channel heads in the positive direction, it combines the two in unique mode. It returns 1 when
 * the file is written alone, 2 when a pair is combined, and 0 for a non-positive file, which
 * produces no output.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.processor.TrafficFileAggregator;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;
import solvedex.traffic.formats.operators.CombineChannels;
import solvedex.traffic.formats.operators.MultipleRawTrafficDataLoaderArray;

import java.io.File;
import java.io.FileFilter;

public class GC_FileCombiner extends TrafficFileAggregator {
	public GC_FileCombiner() {
		// Registers the key, vendor and channels 1 to 32, with tabular metadata extraction turned
		// off.
		this.getInfo().key = "gccombine";
		this.getInfo().description = "SOLVEDEX File Combiner";
		this.getInfo().setVendor(EquipmentVendor.Wellalin);
		this.getInfo().canExtractTabularMetaData = false;
		this.getInfo().setChannel(1, 32);
	}

	@Override
	public int isRecognized(final File testFile) {
		try {
			// A full decode is the test: success gives 1 and any exception, including a format
			// error, gives 0.
			RawTrafficDataFileTXTDecoder.loadFromFile(testFile, false);
			return 1;
		} catch (Exception err) {
			return 0;
		}
	}

	@Override
	public String getStationId(final File sourceFile) throws Exception {
		RawTrafficDataFilename name = new RawTrafficDataFilename(sourceFile.getName());
		return name.getStationID();
	}

	@Override
	public long getDate(final File sourceFile) throws Exception {
		RawTrafficDataFilename name = new RawTrafficDataFilename(sourceFile.getName());
		return name.getTime();
	}

	@Override
	public int aggregate(final TrafficMonitoringStation station, final File rawTrafficDataFile, final File destinationFolder, final WimnetProgressMeter.MeterCounter counter) throws Exception {
		CombineChannels combiner = new CombineChannels();
		combiner.options.mode = CombineChannels.CombineChannelsMode.unique;
		RawTrafficDataPlusFilename[] files = new RawTrafficDataPlusFilename[2];
		files[0] = new RawTrafficDataPlusFilename(RawTrafficDataFileTXTDecoder.loadFromFile(rawTrafficDataFile, true), rawTrafficDataFile);
		// May return null when no partner exists; the positive-direction branch then writes the
		// source data on its own.
		File matchingFile = findMatchingFile(rawTrafficDataFile);
		// Only the positive-direction file of a pair triggers the combination, so each pair is written once
		if (Compass.positiveDirection(files[0].data.header.S.getFirstChannel().getToDirID())) {
			if (matchingFile == null) {
				RawTrafficDataFileTXTEncoder.writeData(new File(destinationFolder, rawTrafficDataFile.getName()), files[0].data);
				return 1;
			}
			files[1] = new RawTrafficDataPlusFilename(RawTrafficDataFileTXTDecoder.loadFromFile(matchingFile, true), matchingFile);
			final MultipleRawTrafficDataLoaderArray fileArray = new MultipleRawTrafficDataLoaderArray(files);
			RawTrafficData combinedFile = combiner.operate(fileArray);
			RawTrafficDataFilename name = new RawTrafficDataFilename(rawTrafficDataFile.getName());
			// The combined file keeps the source's station and time in its name but uses file ID
			// 0.
			name.fileID = 0;
			File outFile = new File(destinationFolder, name.toString());
			RawTrafficDataFileTXTEncoder.writeData(outFile, combinedFile);
			return 2;
		} else {
			return 0;
		}
	}

	private File findMatchingFile(final File sourceFile) throws Exception {
		RawTrafficDataFilename name = new RawTrafficDataFilename(sourceFile.getName());
		// Lists only regular files in the same folder whose parsed name has the same station ID;
		// this includes the source file itself, which the file ID check below skips.
		File[] files = sourceFile.getParentFile().listFiles(new GC_StationFilter(name.getStationID()));
		for (File file : files) {
			RawTrafficDataFilename check = new RawTrafficDataFilename(file.getName());
			// A partner has a different file ID and the same time; the first match in listing
			// order wins.
			if (check.fileID != name.fileID) {
				if (check.getTime() == name.getTime()) { return file; }
			}
		}
		return null;
	}

	private static class GC_StationFilter implements FileFilter {
		private final String targetStationID;

		public GC_StationFilter(final String targetStationID) {
			this.targetStationID = targetStationID;
		}

		@Override
		public boolean accept(final File pathname) {
			// Directories are rejected before their names are parsed.
			if (pathname.isFile()) {
				RawTrafficDataFilename name = new RawTrafficDataFilename(pathname.getName());
				return name.getStationID().equals(this.targetStationID);
			}
			return false;
		}
	}

}
