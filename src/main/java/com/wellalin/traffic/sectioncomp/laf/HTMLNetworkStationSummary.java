/*
 * Builds a fixed-width table counting the stations that have computed Volume, Classification and
 * Weight publications for a year, split into stations with and without a segment. Index 1 of
 * stations_with_datatype feeds the with-segment row and index 0 feeds the no-segment row. Nonzero
 * counts become links to the station computation drill-down, and the footer shows their sum.
 */
package com.wellalin.traffic.sectioncomp.laf;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.SectionProcessSummaryData;
import com.wellalin.traffic.sectioncomp.VCW;
import com.wellalin.traffic.tagext.laf.StatusIcons;

public class HTMLNetworkStationSummary extends HTMLSegmentsTableBase {

	public final SegmentsTableOptions options;

	public HTMLNetworkStationSummary(FormatMagic fm) {
		this.options = new SegmentsTableOptions(fm);
	}

	public HTMLTable getNetworkStationSummary(SectionProcessSummaryData sc) {

		String[] headers = {"Stations", VCW.V.getDescription(), VCW.C.getDescription(), VCW.W.getDescription()};
		String[] headerHints = {null,
				"Number with computed Volume publications",
				"Number with computed Classification publications",
				"Number with computed Weight publications"
		};

		HTMLTable summaryTable = new HTMLTable(1, 0, 1, headers.length);
		summaryTable.getTableStyle().boxStyle.setWidthPx(400);
		summaryTable.setCaption("Stations Available for Direct Method In "+sc.year);
		summaryTable.getHeaderRow(0).setCellValues(headers);
		for (int i = 0; i < headerHints.length; i++) {
			summaryTable.getHeaderRow(0).getCell(i).setTitle(headerHints[i]);
		}

		HTMLTableRow withLRS = summaryTable.addBodyRow();
		HTMLTableRow withoutLRS = summaryTable.addBodyRow();
		HTMLTableRow total = summaryTable.getFooterRow(0);

		withLRS.getCell(0).setValue("With segment");
		withoutLRS.getCell(0).setValue("No segment");
		total.getCell(0).setValue("Total");

		// Column 0 holds the row labels, so data columns start at 1 and advance once per VCW
		// value.
		int cell = 1;
		for (VCW vcw : VCW.values()) {
			// A zero count leaves the cell empty rather than linking to an empty list; oo is true
			// for the with-segment row and false for the other.
			if (sc.stations_with_datatype[1][vcw.ordinal()] > 0) {
				HTMLAnchor a = new HTMLAnchor("?actionid=sectionstats&s=stationcomp&oo=true&vcw="+vcw.name(), sc.stations_with_datatype[1][vcw.ordinal()]);
				withLRS.getCell(cell).setValue(a);

			}
			if (sc.stations_with_datatype[0][vcw.ordinal()] > 0) {
				HTMLAnchor a = new HTMLAnchor("?actionid=sectionstats&s=stationcomp&oo=false&vcw="+vcw.name(), sc.stations_with_datatype[0][vcw.ordinal()]);
				withoutLRS.getCell(cell).setValue(a);
			}


			// The total is always written, even when both counts are zero; for example, 4 with a
			// segment and 0 without gives 4.
			total.getCell(cell).setValue(sc.stations_with_datatype[0][vcw.ordinal()]+sc.stations_with_datatype[1][vcw.ordinal()]);
			cell++;
		}

		StatusIcons.applyTableStyling(summaryTable, true);

		return summaryTable;
	}



}
