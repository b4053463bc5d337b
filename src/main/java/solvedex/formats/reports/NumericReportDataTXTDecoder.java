/*
 * Parses the comma-separated records line by line. The report ID, station, axis and scale are kept
 * as their lines appear, while SERIES records are held until the end, because the number of series
 * is known only then. After checking that a version record and an axis were seen, it builds the
 * report and fills each series' values. Empty value fields stay unset.
 */
package solvedex.formats.reports;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a numeric report written by NumericReportDataTXTEncoder.
 */
public class NumericReportDataTXTDecoder {

	/**
	 * Always reads the file as UTF-8, and closes it even when decoding throws.
	 */
	public NumericReportData decode(File source) throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8);
		try {
			return decode(in);
		} finally {
			in.close();
		}
	}

	public NumericReportData decode(Reader source) throws IOException {
		BufferedReader in = new BufferedReader(source);
		String reportID = null, stationID = null;
		XAxisData x = null;
		DimensionScale scale = null;
		List<String[]> series = new ArrayList<String[]>();
		String line;
		boolean versionRead = false;
		while ((line = in.readLine()) != null) {
			if (line.isEmpty()) {
				continue;
			}
			// The limit of -1 keeps trailing empty fields, so missing values at the end of a
			// series still hold their positions.
			String[] f = line.split(String.valueOf(NumericReportDataTXTEncoder.DELIM), -1);
			switch (f[0]) {
			case "NRD":
				if (!NumericReportDataTXTEncoder.VERSION.equals(f[1])) {
					throw new IOException("Unsupported numeric report version " + f[1]);
				}
				versionRead = true;
				break;
			case "ID":
				reportID = NumericReportDataTXTEncoder.unescape(f[1]);
				break;
			case "STATION":
				stationID = NumericReportDataTXTEncoder.unescape(f[1]);
				break;
			case "XAXIS":
				String[] axis = new String[f.length - 1];
				for (int i = 0; i < axis.length; i++) {
					axis[i] = NumericReportDataTXTEncoder.unescape(f[i + 1]);
				}
				x = XAxisData.fromFields(axis);
				break;
			case "SCALE":
				// An empty SCALE field stands for a null series scale.
				scale = f[1].isEmpty() ? null : DimensionScale.valueOf(f[1]);
				break;
			case "SERIES":
				series.add(f);
				break;
			default:
				// FILE and records of later versions are not part of the report data
				break;
			}
		}
		if (!versionRead || x == null) {
			throw new IOException("Not a numeric report");
		}
		String[] keys = new String[series.size()];
		String[] descriptions = new String[series.size()];
		for (int s = 0; s < keys.length; s++) {
			keys[s] = NumericReportDataTXTEncoder.unescape(series.get(s)[1]);
			descriptions[s] = NumericReportDataTXTEncoder.unescape(series.get(s)[2]);
		}
		NumericReportData result = new NumericReportData(reportID, stationID, x, scale, keys, descriptions);
		for (int s = 0; s < keys.length; s++) {
			String[] f = series.get(s);
			// Value fields start at index 3, after the tag, key and description. Fields beyond the
			// axis's number of intervals are ignored.
			for (int i = 3; i < f.length && i - 3 < x.numberOfIntervals; i++) {
				if (!f[i].isEmpty()) {
					result.setValue(s, i - 3, Double.parseDouble(f[i]));
				}
			}
		}
		return result;
	}
}
