/*
 * Wraps one Histogram as a report result. Merging builds a fresh histogram shaped like this one
 * and merges both into it. Output and input both use a single "histogramreport" element through
 * ReportResultIO, and configureFrom lets subclasses find a histogram element by another name.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.CannotMergeResultException;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.ReportResultIO;
import com.ixnovia.io.XMLWriter;
import com.ixnovia.math.Histogram;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *   A report result that holds a single Histogram.
 */
public class HistogramReportResult extends ReportResult implements XMLReportResult {

	private Histogram histogram;

	/**
	 * Leaves the histogram null until readStream or configureFrom sets it.
	 */
	public HistogramReportResult() {
	}

	public HistogramReportResult(Histogram histogram) {
		this.histogram = histogram;
	}

	protected ReportResult doAdd(ReportResult result) throws CannotMergeResultException {
		if (result instanceof HistogramReportResult) {
			HistogramReportResult r = (HistogramReportResult) result;
			Histogram hist = null;
			try {
				// The merged histogram takes its start, bin count and width from this one, so the
				// other result is fitted to this layout. Any exception while building or merging
				// becomes a CannotMergeResultException.
				double start 	=		histogram.getCategory(0).getLow();
				int bins 		=		histogram.size();
				double binwidth =		histogram.getCategory(0).getWidth();

				hist = new Histogram(start, bins, binwidth);
				hist.merge(histogram);
				hist.merge(r.getHistogram());
			} catch (Exception ex) {
				throw new CannotMergeResultException(this, 101);
			}
			// Neither input changes; the new result keeps this result's args and time range.
			HistogramReportResult res = new HistogramReportResult(hist);
			res.setArgs(getArgs());
			res.setFromTime(getFromTime());
			res.setToTime(getToTime());
			return res;

		} else {
			throw new CannotMergeResultException(this, 100);
		}
	}

	/**
	 *   Returns the histogram data.
	 */
	public Histogram getHistogram() {
		return histogram;
	}

	public void writeXML(PrintWriter out) throws Exception {
		XMLWriter writer = new XMLWriter(out);
		ReportResultIO.writeHistogram("histogramreport", histogram, writer);
	}

	/**
	 * Writes the same element as writeXML, so readStream can read either output.
	 */
	public void writeStream(OutputStream out, String EOL) throws Exception {
		XMLWriter writer = new XMLWriter(out);
		ReportResultIO.writeHistogram("histogramreport", histogram, writer);
	}

	public void readStream(InputStream in) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse (in);
		configureFrom(doc.getFirstChild(), "histogramreport");
	}

	public void configureFrom(Node node, String find) throws Exception {
		// Walks from node across its following siblings until the name matches; if none matches,
		// the walk reaches null and getNodeName throws.
		while(!node.getNodeName().equals(find)) {
			node = node.getNextSibling();
		}
		histogram = ReportResultIO.parseHistogram(node);
	}

}
