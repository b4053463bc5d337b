package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.ReportResultIO;
import com.wellalin.traffic.report.impl._AxleGroupLoadDistribution;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Axle group load distributions (Ixdalin table 8.3b): one histogram of axle group loads per axle
 * group type (110 single axle single tyre, 121 single axle dual tyres, 221 tandem, 321 triaxle,
 * ...), in the order the types were set.
 * <p>
 * Stream format, one line per distribution, tab separated: group type, number of bins, bin width,
 * then the count of each bin.
 */
public class IxdalinTable83b extends ReportResult {

	private static final String TAB = "\t";

	private final ArrayList<_AxleGroupLoadDistribution> distributions = new ArrayList<_AxleGroupLoadDistribution>();

	/**
	 * Adds the distribution, replacing one of the same group type.
	 */
	public void setDistribution(_AxleGroupLoadDistribution distribution) {
		// Group types stay unique in the list. Setting a type again replaces it in place, so a
		// distribution keeps the position where its type was first set.
		for (int i = 0; i < distributions.size(); i++) {
			if (distributions.get(i).getGroupType() == distribution.getGroupType()) {
				distributions.set(i, distribution);
				return;
			}
		}
		distributions.add(distribution);
	}

	public int getNumberOfGroupDistributions() {
		return distributions.size();
	}

	public _AxleGroupLoadDistribution getDistribution(int index) {
		return distributions.get(index);
	}

	/**
	 * The distribution of a group type; an empty one (default bins) for a type that has none.
	 */
	public _AxleGroupLoadDistribution getDistributionByType(int groupType) {
		for (_AxleGroupLoadDistribution d : distributions) {
			if (d.getGroupType() == groupType)
				return d;
		}
		// The empty distribution is not added to the table, so anything added to it is not kept
		// here.
		return new _AxleGroupLoadDistribution(groupType);
	}

	/**
	 * The number of bins of the first distribution, 0 when there is none.
	 */
	public int numberOfBins() {
		// Only the first distribution is looked at; the others are not checked against its bin
		// count.
		return distributions.isEmpty() ? 0 : distributions.get(0).size();
	}

	/**
	 * Writes the table as the "austrds" XML of ReportResultIO.
	 */
	public void writeXML(PrintWriter out) throws Exception {
		out.print(ReportResultIO.write(this, false, "\n"));
		out.flush();
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter out = new PrintWriter(os);
		for (_AxleGroupLoadDistribution d : distributions) {
			// The width is taken from bin 0 only, so all bins are written as equal width. A
			// distribution with no bins is written with width 0.
			out.print(d.getGroupType() + TAB + d.size() + TAB + (d.size() > 0 ? d.getCategory(0).getWidth() : 0d));
			for (int bin = 0; bin < d.size(); bin++)
				out.print(TAB + d.getCategory(bin).getNumber());
			out.print(EOL);
		}
		out.flush();
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// Reading replaces the whole table. Lines are appended in stream order without the
		// replacing done by setDistribution, so a type repeated in the stream stays as two
		// entries.
		distributions.clear();
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0)
				continue;
			String[] f = line.split(TAB);
			_AxleGroupLoadDistribution d = new _AxleGroupLoadDistribution(Integer.parseInt(f[0]),
					Integer.parseInt(f[1]), Double.parseDouble(f[2]));
			for (int bin = 0; bin < d.size(); bin++) {
				// Bin counts start at field 3, so a line needs 3 + bins fields. With fewer, this
				// throws ArrayIndexOutOfBoundsException.
				int count = Integer.parseInt(f[bin + 3]);
				// Zero counts are skipped. A bin is refilled by adding its count at the bin's low
				// edge.
				if (count > 0)
					d.add(d.getCategory(bin).getLow(), count);
			}
			distributions.add(d);
		}
	}
}
