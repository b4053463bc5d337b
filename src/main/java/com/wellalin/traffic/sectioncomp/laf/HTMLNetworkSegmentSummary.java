/*
 * Builds a per-system summary of segments for one year: length, segment total, one count per VCW
 * data type, and travel. Two body rows cover the on-system and off-system records, and the footer
 * row covers all systems. Each row is filled by the same writer from the record that SystemOnOff
 * picks out of the summary data.
 */
package com.wellalin.traffic.sectioncomp.laf;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.SectionProcessSummaryData;
import com.wellalin.traffic.sectioncomp.VCW;
import com.wellalin.traffic.tagext.laf.StatusIcons;

public class HTMLNetworkSegmentSummary extends HTMLSegmentsTableBase {

	public final SegmentsTableOptions options;

	public HTMLNetworkSegmentSummary(FormatMagic fm) {
		this.options = new SegmentsTableOptions(fm);
	}

	public HTMLTable getNetworkSegmentSummary(SectionProcessSummaryData sc) {

		String[] headers = {"System", "Length<br />("+options.format.uf.getMajorDistanceUnits()+")",
				"Total<br />Segments", VCW.V.getDescription(), VCW.C.getDescription(), VCW.W.getDescription(),
				"Travel<br />(Mill "+options.format.uf.getMajorDistanceUnits()+")"};
		// Titles line up with headers by index, so both arrays must keep the same length; a null
		// leaves that column without a hover hint.
		String[] headerHints = {null,
				"Total length of segments in the system",
				"Number of segments in the system",
				"Number of segments with computed Volume statistics ",
				"Number of segments with computed Classification statistics",
				"Number of segments with computed Weight statistics", null
		};

		HTMLTable result = new HTMLTable(1, 0, 1, headers.length);
		result.setCaption("Segment Computation Summary For "+sc.year);
		result.getHeaderRow(0).setCellValues(headers);

		for (int i = 0; i < headerHints.length; i++) {
			result.getHeaderRow(0).getCell(i).setTitle(headerHints[i]);
		}

		addSystemRow(result.addBodyRow(), SystemOnOff.on, sc);
		addSystemRow(result.addBodyRow(), SystemOnOff.off, sc);

		addSystemRow(result.getFooterRow(0), SystemOnOff.all, sc);

		StatusIcons.applyTableStyling(result, false);

		return result;
	}

	/**
	 * Writes cells left to right with a running index, so the cell order must match the headers
	 * array. The VCW loop fills one column per enum value, in declaration order.
	 */
	private void addSystemRow(HTMLTableRow row, SystemOnOff oo, SectionProcessSummaryData sc) {

		SectionProcessSummaryData.SectionProcessSummaryDataRec rec = oo.getRec(sc);

		int cell=0;
		row.setStyleClass(oo.styleClass);
		row.getCell(cell++).setValue(rec.systemName);

		// Length is passed scaled by 1000 with no decimals, so 12.5 km is handed over as 12500.
		row.getCell(cell++).setValue(	options.format.uf.formatMajorDistance(rec.lengthKm*1000.0,0));
		row.getCell(cell++).setValue(rec.segments);

		for (VCW vcw : VCW.values()) {
			row.getCell(cell++).setValue(rec.segments_with_datatype[vcw.ordinal()]);
		}

		row.getCell(cell++).setValue(options.format.uf.formatMajorDistance(rec.segments_distanceKm/1000.0, 0));


		// Every column except the system name gets numeric styling.
		for (int c = 1; c < row.numberOfColumns(); c++) row.getCell(c).setStyleClass("tdnumber");
	}



}
