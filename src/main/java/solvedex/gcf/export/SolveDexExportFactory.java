package solvedex.gcf.export;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;

import java.io.File;

/**
 * The kinds of raw traffic data exporters: one that writes one file per raw data file, and one
 * that writes many raw data files into one result.
 */
public final class SolveDexExportFactory {

	/**
	 * Only a holder for the two exporter interfaces; it is never instantiated.
	 */
	private SolveDexExportFactory() {
	}

	/**
	 * Exports one raw data file.
	 */
	public interface SolveDexExportSingle {
		SolveDexExportInfo getInfo();

		/**
		 * @param param format specific set up, may be null
		 */
		void init(String param) throws Exception;

		/**
		 * Decides from the name and header alone, without the data, whether this format can take
		 * the file.
		 */
		boolean canExport(RawTrafficDataFilename fileName, RawTrafficDataHeader header);

		/**
		 * @return the name of the file written in dirToWriteData, or null when nothing was written
		 */
		String export(RawTrafficDataFilename fileName, RawTrafficData data, File dirToWriteData, boolean metricOrUSCustomary) throws Exception;
	}

	/**
	 * Exports several raw data files together.
	 */
	public interface SolveDexExportMulti {
		SolveDexExportInfo getInfo();

		void init(String param) throws Exception;

		/**
		 * @param fileName parallel to header
		 */
		boolean canExport(RawTrafficDataFilename[] fileName, RawTrafficDataHeader[] header);

		/**
		 * @return the name of the file written in dirToWriteData
		 */
		String export(Iterable<? extends RawTrafficDataPlusFilename> data, File dirToWriteData, boolean metricOrUSCustomary) throws Exception;
	}
}
