package solvedex.formats.reports;

import java.io.IOException;
import java.io.Writer;

import solvedex.formats.io.ToJSONValue;

/**
 * Writes a numeric report as a JSON array of plotly.js traces, one per series: the interval labels
 * as x, the values as y (null where a value is missing) and the series description as name. Time
 * axes give line traces, other axes bars.
 */
public class NumericReportDataPlotlyTraceEncoder {

	private final ToJSONValue toJSON = new ToJSONValue();

	/**
	 * @param callback when not null, the array is wrapped as a JSONP call: callback([...])
	 */
	public void encode(NumericReportDataAndHeader data, String callback, Writer out) throws IOException {
		NumericReportData nrd = data.data;
		if (callback != null) {
			out.write(callback);
			out.write('(');
		}
		out.write('[');
		// The labels are encoded once, and the same x array is written into every trace.
		StringBuilder x = new StringBuilder("[");
		for (int i = 0; i < nrd.x.numberOfIntervals; i++) {
			if (i > 0) {
				x.append(',');
			}
			x.append(toJSON.apply(nrd.x.getIntervalLabel(i)));
		}
		x.append(']');
		// A time axis gives scatter traces; any other axis gives bars.
		String type = nrd.x instanceof AxisTimeData ? "scatter" : "bar";
		for (int s = 0; s < nrd.numberOfSeries(); s++) {
			NumericDataSeries series = nrd.getSeries(s);
			if (s > 0) {
				out.write(',');
			}
			out.write("{\"name\":");
			// A series without a description is named by its key.
			out.write(toJSON.apply(series.description != null ? series.description : series.key));
			out.write(",\"type\":\"");
			out.write(type);
			out.write("\",\"x\":");
			out.write(x.toString());
			out.write(",\"y\":[");
			for (int i = 0; i < series.size(); i++) {
				if (i > 0) {
					out.write(',');
				}
				Number n = series.getValue(i);
				// NaN is not valid JSON, so it is written as null, like a missing value; whole
				// numbers lose the ".0", e.g. 3.0 is written as 3.
				out.write(n == null || Double.isNaN(n.doubleValue()) ? "null" : NumericReportDataTXTEncoder.formatNumber(n.doubleValue()));
			}
			out.write("]}");
		}
		out.write(']');
		if (callback != null) {
			out.write(')');
		}
		out.flush();
	}
}
