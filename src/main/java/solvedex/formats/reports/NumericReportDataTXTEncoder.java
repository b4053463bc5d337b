package solvedex.formats.reports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes a numeric report as text, one record a line, fields separated by commas:
 * <pre>
 * NRD,1
 * ID,&lt;report id&gt;
 * STATION,&lt;station id&gt;
 * FILE,&lt;name of the traffic data file the report was made from&gt;
 * XAXIS,&lt;axis type&gt;,&lt;axis fields...&gt;
 * SCALE,&lt;scale of the series&gt;
 * SERIES,&lt;key&gt;,&lt;description&gt;,&lt;value of interval 0&gt;,...
 * </pre>
 * A missing value is an empty field. Text fields escape '%', ',' and line breaks as %25, %2C,
 * %0D and %0A; a null text is written as a lone '%'. NumericReportDataTXTDecoder reads it back.
 */
public class NumericReportDataTXTEncoder {

	static final String VERSION = "1";
	static final char DELIM = ',';

	/**
	 * @param charset the character set of the file, UTF-8 when null
	 */
	public void encode(NumericReportDataAndHeader data, Charset charset, File target) throws IOException {
		// Creates any missing parent directories of the target first.
		target.getAbsoluteFile().getParentFile().mkdirs();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(target), charset == null ? StandardCharsets.UTF_8 : charset));
		try {
			encode(data, out);
		} finally {
			out.close();
		}
		// PrintWriter does not throw IOException, so an error shows only through checkError. It is
		// read after close, so a failure while closing counts too.
		if (out.checkError()) {
			throw new IOException("Failed to write " + target);
		}
	}

	public void encode(NumericReportDataAndHeader data, PrintWriter out) {
		NumericReportData nrd = data.data;
		writeLine(out, "NRD", VERSION);
		writeLine(out, "ID", escape(nrd.reportID));
		writeLine(out, "STATION", escape(nrd.stationID));
		// FILE is written only when there is a file name; the decoder skips it.
		if (data.filename != null) {
			writeLine(out, "FILE", escape(data.filename.toString()));
		}
		String[] axis = nrd.x.toFields();
		String[] xFields = new String[axis.length + 1];
		xFields[0] = "XAXIS";
		for (int i = 0; i < axis.length; i++) {
			xFields[i + 1] = escape(axis[i]);
		}
		writeLine(out, xFields);
		// A null scale is written as an empty field.
		writeLine(out, "SCALE", nrd.seriesScale == null ? "" : nrd.seriesScale.name());
		for (int s = 0; s < nrd.numberOfSeries(); s++) {
			NumericDataSeries series = nrd.getSeries(s);
			String[] fields = new String[3 + series.size()];
			fields[0] = "SERIES";
			fields[1] = escape(series.key);
			fields[2] = escape(series.description);
			for (int i = 0; i < series.size(); i++) {
				Number n = series.getValue(i);
				// A missing value is written as an empty field; NaN is written as "NaN".
				fields[3 + i] = n == null ? "" : formatNumber(n.doubleValue());
			}
			writeLine(out, fields);
		}
		out.flush();
	}

	private static void writeLine(PrintWriter out, String... fields) {
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				out.print(DELIM);
			}
			out.print(fields[i]);
		}
		// '\n' rather than println, so the file is the same on every platform.
		out.print('\n');
	}

	/**
	 * A whole number without a decimal part, e.g. 3 rather than 3.0; any other value in full
	 * precision.
	 */
	static String formatNumber(double value) {
		// The 1e15 bound keeps the long cast exact; e.g. 2.5 gives "2.5", 1e15 gives "1.0E15", and
		// infinity gives "Infinity".
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	static String escape(String value) {
		if (value == null) {
			// '%' is itself escaped, so a lone "%" can only come from null.
			return "%";
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '%':
				result.append("%25");
				break;
			case DELIM:
				result.append("%2C");
				break;
			case '\r':
				result.append("%0D");
				break;
			case '\n':
				result.append("%0A");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}

	static String unescape(String value) {
		if (value.equals("%")) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The two characters after '%' are read as a hex code, e.g. "%2C" gives ','; a '%'
			// among the last two characters is kept as it is.
			if (c == '%' && i + 2 < value.length()) {
				result.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
