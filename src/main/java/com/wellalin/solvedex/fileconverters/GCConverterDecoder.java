package com.wellalin.solvedex.fileconverters;

import com.caldelin.wim.wellalin.WellalinPRNDecoder;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;

import solvedex.GCFileConverter;

import java.io.File;
import java.nio.file.Files;

/**
 * Loads raw files of any format the SOLVEDEX file converters read: each file is converted to a GC
 * raw traffic data file by {@link GCFileConverter}, with its default converters, and that file is
 * loaded as {@link WellalinPRNDecoder} loads it, with the same switches. The K switch names the
 * format of the raw files; without it the format of each file is detected.
 */
public class GCConverterDecoder extends WellalinPRNDecoder {

	public GCConverterDecoder() {
		super.getInfo().key = "gcconvert";
		super.getInfo().description = "SOLVEDEX File Converter";
		super.getInfo().setFormatAsBinary();
		// the metadata columns are read from GC files, not from the raw files
		super.getInfo().canExtractTabularMetaData = false;

		DecoderConfigurationSwitch K = DecoderConfigurationSwitch.createAsString('K', "");
		K.heading = "Format of the raw files";
		K.description = "The key of the format the files are converted from";
		K.algorithm = "If the switch is not set, the format of each file is detected";
		super.getInfo().addDecoderSwitch(K);
	}

	/**
	 * Converts the raw file into a new temporary folder and hands the GC file to the action; the
	 * folder is removed afterwards.
	 */
	private <T> T withConverted(File rawFile, ConvertedFileAction<T> action) throws Exception {
		// Each call converts into its own new folder, so the GC file of one call never meets that
		// of another.
		File tempDir = Files.createTempDirectory("gcconvert").toFile();
		File gcFile = null;
		try {
			// Null when K is not set; the converter then detects the format of each file.
			String formatKey = getDecoderConfigurationData().getFreeTextSwitch('K', null);
			GCFileConverter converter = new GCFileConverter(rawFile, formatKey, tempDir, null);
			// The predicate always answers true, so the conversion is never stopped part way.
			gcFile = converter.exec(o -> true);
			return action.apply(gcFile);
		} finally {
			if (gcFile != null) {
				// The GC file goes first: File.delete removes a folder only when it is empty.
				gcFile.delete();
			}
			tempDir.delete();
		}
	}

	private interface ConvertedFileAction<T> {
		T apply(File gcFile) throws Exception;
	}

	@Override
	public void doProduce(String rawFile) throws Exception {
		withConverted(new File(rawFile), gcFile -> {
			// The parent loads the GC file, never the raw one; the GC file exists only until this
			// call returns.
			super.doProduce(gcFile.getAbsolutePath());
			return null;
		});
	}

	@Override
	public String getStationId(File file) throws Exception {
		// Each of these converts the file again; nothing is kept between calls, so a file may be
		// converted several times.
		return withConverted(file, gcFile -> super.getStationId(gcFile));
	}

	@Override
	public long getDate(File file) throws Exception {
		return withConverted(file, gcFile -> super.getDate(gcFile));
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		return withConverted(file, gcFile -> super.createStation(gcFile));
	}
}
