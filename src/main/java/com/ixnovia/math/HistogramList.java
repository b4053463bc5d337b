package com.ixnovia.math;

import java.util.ArrayList;

/**
 * An ordered list of histograms, such as one per column of a report.
 */
public class HistogramList extends ArrayList<Histogram> {

	/**
	 * ArrayList is Serializable; this class adds no fields.
	 */
	private static final long serialVersionUID = 1L;
}
