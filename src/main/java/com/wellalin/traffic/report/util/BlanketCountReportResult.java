package com.wellalin.traffic.report.util;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Values by station group (region) and road functional class (RFC), such as the average AADT
 * growth of the stations of each group in each RFC, with the number of stations used. The
 * STATEWIDE line covers every station; the summary holds the year, the number of RFCs and the
 * statewide frequency of growths by RFC.
 * <p>
 * Stream format, one record a line, fields separated by tabs: "summary", "rfcgrowth" (one line per
 * RFC and sign), then for each group "group" followed by its "current", "currentn", "previous" and
 * "previousn" lines.
 */
public class BlanketCountReportResult extends ReportResult {

	private static final String TAB = "\t";

	public final Summary summary = new Summary();

	/**
	 * Insertion order is kept, so writeStream and a read-back result list the groups in the order
	 * they were put.
	 */
	private final LinkedHashMap<String, NormalLineItem> groups = new LinkedHashMap<String, NormalLineItem>();

	public static class Summary {
		public int year;
		public int numberOfRoadClasses;
		/** How many stations belonged to no group of the category. */
		public int stationsWithNoRelevantGroups;
		/** Count of growths by [rfc][0 for growth, 1 for decline][growth bin]. */
		public int[][][] rfc_by_growth = new int[0][2][0];
	}

	/**
	 * The values of one group, one per RFC (or per period, for seasonal results), with the number
	 * of stations each value was taken from.
	 */
	public static class NormalLineItem {
		public double[] currentValues;
		public double[] previousValues;
		public int[] currentNumberOfStationsUsed;
		public int[] previousNumberOfStationsUsed;
		public int currentNumberOfStationsRejected;
		public int previousNumberOfStationsRejected;

		/**
		 * The stations used over all RFCs.
		 */
		public int currentNumberOfStationsUsed() {
			int result = 0;
			for (int n : currentNumberOfStationsUsed)
				result += n;
			return result;
		}

		/**
		 * The average of the current values weighted by the stations used for each, e.g. 0.02 from
		 * 3 stations and 0.06 from 1 station give 0.03; 0 when no station was used.
		 */
		public double getCurrentAvgValue() {
			double sum = 0;
			int count = 0;
			for (int i = 0; i < currentValues.length; i++) {
				// currentNumberOfStationsUsed must be at least as long as currentValues.
				sum += currentValues[i] * currentNumberOfStationsUsed[i];
				count += currentNumberOfStationsUsed[i];
			}
			return count > 0 ? sum / count : 0d;
		}
	}

	/**
	 * A sum of values and the number of stations they came from.
	 */
	public static class AvgTotal {
		public double total;
		public int countResults;

		public double getAvg() {
			// With no stations the average is 0, not NaN.
			return countResults > 0 ? total / countResults : 0d;
		}
	}

	/**
	 * The cached result with the given key.
	 */
	public static ReportCacheItem findResult(WimnetServiceImpl service, String resultKey) throws Exception {
		return service.getReporter().getCache().retrieve(ReportCacheKey.fromKey(resultKey));
	}

	public void putSummary(int year, int numberOfRoadClasses) {
		summary.year = year;
		summary.numberOfRoadClasses = numberOfRoadClasses;
	}

	public int getYear() {
		return summary.year;
	}

	public int numberOfRoadClasses() {
		return summary.numberOfRoadClasses;
	}

	/**
	 * Adds or replaces the line of a group; previous values may be null.
	 */
	public void putRegion(String region, int[] currentNumberOfStationsUsed, int[] previousNumberOfStationsUsed,
			double[] currentValues, double[] previousValues, int currentNumberOfStationsRejected,
			int previousNumberOfStationsRejected) {
		// The arrays are kept by reference, so later changes by the caller show in this result.
		NormalLineItem item = new NormalLineItem();
		item.currentNumberOfStationsUsed = currentNumberOfStationsUsed;
		item.previousNumberOfStationsUsed = previousNumberOfStationsUsed;
		item.currentValues = currentValues;
		item.previousValues = previousValues;
		item.currentNumberOfStationsRejected = currentNumberOfStationsRejected;
		item.previousNumberOfStationsRejected = previousNumberOfStationsRejected;
		// Putting an existing region replaces its values but keeps its first place in the order.
		groups.put(region, item);
	}

	public void putStatewide(String region, int[] currentNumberOfStationsUsed, int[] previousNumberOfStationsUsed,
			double[] currentValues, double[] previousValues, int currentNumberOfStationsRejected,
			int previousNumberOfStationsRejected, int stationsWithNoRelevantGroups, int[][][] rfcByGrowthFreq) {
		putRegion(region, currentNumberOfStationsUsed, previousNumberOfStationsUsed, currentValues, previousValues,
				currentNumberOfStationsRejected, previousNumberOfStationsRejected);
		// Only putStatewide sets these summary fields.
		summary.stationsWithNoRelevantGroups = stationsWithNoRelevantGroups;
		summary.rfc_by_growth = rfcByGrowthFreq;
	}

	/**
	 * The group names in the order they were put.
	 */
	public Iterator<String> getGroupNames() {
		return groups.keySet().iterator();
	}

	public List<String> getSortedKeys() {
		List<String> result = new ArrayList<String>(groups.keySet());
		// Natural String order is case-sensitive, so upper-case names such as STATEWIDE sort
		// before lower-case ones.
		Collections.sort(result);
		return result;
	}

	public NormalLineItem getValues(String group) {
		return groups.get(group);
	}

	/**
	 * For each RFC, the values of all groups but the excluded one (e.g. STATEWIDE), weighted by
	 * their stations used: total holds the sum of value times stations, countResults the stations.
	 */
	public AvgTotal[] getAveragesForRoadClass(boolean currentOrPrevious, String excludeGroup) {
		// The array is sized by numberOfRoadClasses, so putSummary must come first or the result
		// is empty. For example, a value of 0.02 from 3 stations and 0.06 from 1 station give a
		// total of 0.12 and countResults 4, so getAvg returns 0.03.
		AvgTotal[] result = new AvgTotal[summary.numberOfRoadClasses];
		for (int rfc = 0; rfc < result.length; rfc++)
			result[rfc] = new AvgTotal();
		for (String group : groups.keySet()) {
			if (group.equals(excludeGroup))
				continue;
			NormalLineItem item = groups.get(group);
			double[] values = currentOrPrevious ? item.currentValues : item.previousValues;
			int[] used = currentOrPrevious ? item.currentNumberOfStationsUsed : item.previousNumberOfStationsUsed;
			// Groups put without previous values are skipped.
			if (values == null || used == null)
				continue;
			// Values shorter than the RFC count add only to the first RFCs. The used array must be
			// at least as long as the values array.
			for (int rfc = 0; rfc < result.length && rfc < values.length; rfc++) {
				result[rfc].total += values[rfc] * used[rfc];
				result[rfc].countResults += used[rfc];
			}
		}
		return result;
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		// The stream is written with the platform default charset, which readStream also uses.
		PrintWriter out = new PrintWriter(os);
		out.print("summary" + TAB + summary.year + TAB + summary.numberOfRoadClasses + TAB
				+ summary.stationsWithNoRelevantGroups + EOL);
		for (int rfc = 0; rfc < summary.rfc_by_growth.length; rfc++) {
			for (int sign = 0; sign < summary.rfc_by_growth[rfc].length; sign++) {
				// Each line holds the growth bins of one RFC and sign.
				out.print("rfcgrowth" + TAB + rfc + TAB + sign);
				for (int n : summary.rfc_by_growth[rfc][sign])
					out.print(TAB + n);
				out.print(EOL);
			}
		}
		for (String group : groups.keySet()) {
			NormalLineItem item = groups.get(group);
			// Group names must hold no tab or line break, as the reader splits on tabs.
			out.print("group" + TAB + group + TAB + item.currentNumberOfStationsRejected + TAB
					+ item.previousNumberOfStationsRejected + EOL);
			printValues(out, "current", item.currentValues, EOL);
			printCounts(out, "currentn", item.currentNumberOfStationsUsed, EOL);
			// A null array writes no line, so the reader leaves it null.
			printValues(out, "previous", item.previousValues, EOL);
			printCounts(out, "previousn", item.previousNumberOfStationsUsed, EOL);
		}
		// The stream is flushed, not closed; the caller owns it.
		out.flush();
	}

	private void printValues(PrintWriter out, String tag, double[] values, String EOL) {
		if (values == null)
			return;
		out.print(tag);
		for (double v : values)
			out.print(TAB + v);
		out.print(EOL);
	}

	private void printCounts(PrintWriter out, String tag, int[] counts, String EOL) {
		if (counts == null)
			return;
		out.print(tag);
		for (int n : counts)
			out.print(TAB + n);
		out.print(EOL);
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		groups.clear();
		List<int[][]> growths = new ArrayList<int[][]>();
		NormalLineItem item = null;
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0)
				continue;
			// Limit -1 keeps trailing empty fields, so an empty field fails to parse instead of
			// being dropped.
			String[] f = line.split(TAB, -1);
			if (f[0].equals("summary")) {
				putSummary(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
				summary.stationsWithNoRelevantGroups = Integer.parseInt(f[3]);
			} else if (f[0].equals("rfcgrowth")) {
				int rfc = Integer.parseInt(f[1]);
				// The list is padded up to this RFC. An RFC with no lines keeps null rows.
				while (growths.size() <= rfc)
					growths.add(new int[2][]);
				// The sign must be 0 or 1, since each RFC has only two rows.
				growths.get(rfc)[Integer.parseInt(f[2])] = parseCounts(f, 3);
			} else if (f[0].equals("group")) {
				item = new NormalLineItem();
				item.currentNumberOfStationsRejected = Integer.parseInt(f[2]);
				item.previousNumberOfStationsRejected = Integer.parseInt(f[3]);
				groups.put(f[1], item);
			} else if (f[0].equals("current")) {
				// Value lines belong to the last group line; a value line before any group line
				// throws NullPointerException.
				item.currentValues = parseValues(f);
			} else if (f[0].equals("currentn")) {
				item.currentNumberOfStationsUsed = parseCounts(f, 1);
			} else if (f[0].equals("previous")) {
				item.previousValues = parseValues(f);
			} else if (f[0].equals("previousn")) {
				item.previousNumberOfStationsUsed = parseCounts(f, 1);
			}
		}
		// The growths are always replaced, and are empty when the stream has no rfcgrowth lines.
		summary.rfc_by_growth = growths.toArray(new int[growths.size()][][]);
	}

	private static double[] parseValues(String[] f) {
		// For example, "current\t0.5\t1.0" gives {0.5, 1.0}. Values printed from doubles parse
		// back exactly.
		double[] result = new double[f.length - 1];
		for (int i = 0; i < result.length; i++)
			result[i] = Double.parseDouble(f[i + 1]);
		return result;
	}

	private static int[] parseCounts(String[] f, int from) {
		int[] result = new int[f.length - from];
		for (int i = 0; i < result.length; i++)
			result[i] = Integer.parseInt(f[i + from]);
		return result;
	}
}
