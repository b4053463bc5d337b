/*
 * Bundles a numeric report with the name and header of the traffic data it came from, so the
 * encoders can reach all of them. The text encoder writes the name as a FILE record and skips that
 * record when the name is null.
 */
package solvedex.formats.reports;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;

/**
 * A numeric report with the name and header of the traffic data it was made from.
 */
public class NumericReportDataAndHeader {
	public final NumericReportData data;
	public final RawTrafficDataFilename filename;
	public final RawTrafficDataHeader header;

	public NumericReportDataAndHeader(NumericReportData data, RawTrafficDataFilename filename, RawTrafficDataHeader header) {
		this.data = data;
		this.filename = filename;
		this.header = header;
	}

	/**
	 * Keeps only the header of the source, not the source itself.
	 */
	public NumericReportDataAndHeader(NumericReportData data, RawTrafficDataFilename filename, RawTrafficData source) {
		this(data, filename, source.header);
	}

	/**
	 * Takes both the file name and the header from the one bundled source.
	 */
	public NumericReportDataAndHeader(NumericReportData data, RawTrafficDataPlusFilename source) {
		this(data, source.fileName, source.data.header);
	}
}
