/*
 * Builds HTML tables for the segment analysis by handing each request to its own view class. The
 * segment and station views share one FormatMagic that is built once from the given user; the
 * growth table view is built without it.
 */
package com.wellalin.traffic.sectioncomp;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.sectioncomp.laf.HTMLGrowthTable;
import com.wellalin.traffic.sectioncomp.laf.HTMLNetworkSegmentSummary;
import com.wellalin.traffic.sectioncomp.laf.HTMLNetworkStationSummary;
import com.wellalin.traffic.sectioncomp.laf.HTMLSegmentComputationTypes;
import com.wellalin.traffic.sectioncomp.laf.HTMLSegmentsTable;

import java.util.Collection;

/**
 * Generate computation tables (as HTML) for the segment analysis.
 *
 */
public class SegmentAnalysisTables {
	/**
	 * Created once per instance and passed to each view that formats numbers or text, so every
	 * table from this object uses the same formatting.
	 */
	public final FormatMagic fm;
	public SegmentAnalysisTables(final User user) {
		this.fm = new FormatMagic(user);
	}

	/**
	 * A new view is built on every call, so no view state carries over from one table to the next.
	 */
	public HTMLTable getNetworkSegmentSummary(final SectionProcessSummaryData ss) {
		final HTMLNetworkSegmentSummary view = new HTMLNetworkSegmentSummary(this.fm);
		return view.getNetworkSegmentSummary(ss);
	}
	
	public HTMLTable getNetworkStationSummary(final SectionProcessSummaryData ss) {
		final HTMLNetworkStationSummary view = new HTMLNetworkStationSummary(this.fm);
		return view.getNetworkStationSummary(ss);
	}
	
	public HTMLTable getSegmentComputationTypes(final SectionProcessSummaryData ss) {
		final HTMLSegmentComputationTypes view = new HTMLSegmentComputationTypes(this.fm);
		return view.getSegmentComputationTypes(ss);
	}
	
	/**
	 * The status string is passed through unchanged to the segments view.
	 */
	public HTMLTable toSegmentsTable(final Collection<SectionAnnualStats> out, final String status) {
		final HTMLSegmentsTable view = new HTMLSegmentsTable(this.fm);
		return view.toSegmentsTable(out, status);
	}
		
	/**
	 * Unlike the other tables, this view takes no formatter.
	 */
	public HTMLTable toGrowthFactorTable(final SegmentGrowthMatrix m) {
		final HTMLGrowthTable view = new HTMLGrowthTable();
		return view.toTable(m);
	}
}
