/*
 * Builds a table of reportable segment counts broken down by computation method. For each
 * SystemOnOff value it adds one body row per VCW data type, so the systems appear as stacked
 * groups, and each row reads its counts from that system's summary record. Nonzero counts for a
 * single system become links to a segment drill-down filtered by system, data type and method. The
 * all-systems group shows plain numbers.
 */
package com.wellalin.traffic.sectioncomp.laf;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.SectionProcessSummaryData;
import com.wellalin.traffic.sectioncomp.VCW;
import com.wellalin.traffic.tagext.laf.StatusIcons;

public class HTMLSegmentComputationTypes extends HTMLSegmentsTableBase {

	public final SegmentsTableOptions options;

	public HTMLSegmentComputationTypes(FormatMagic fm) {
		this.options = new SegmentsTableOptions(fm);
	}

	public HTMLTable getSegmentComputationTypes(SectionProcessSummaryData sc) {

		// The second column holds the data type and has no heading. The method columns must stay
		// in the same order as the cells written in addSystemRows.
		String[] headers2 = {"System", null,
				ComputeSectionAlgorithmEnum.ignored.getDescription(),
				ComputeSectionAlgorithmEnum.station_direct.getDescription(),
				ComputeSectionAlgorithmEnum.segment_copy.getDescription(),
				ComputeSectionAlgorithmEnum.region.getDescription(),
				ComputeSectionAlgorithmEnum.region_rfc.getDescription(),
				ComputeSectionAlgorithmEnum.rfcsegments.getDescription(),
				ComputeSectionAlgorithmEnum.assertedvalue.getDescription(),
				"Total"};

		HTMLTable result = new HTMLTable(1, 0, 0, headers2.length);
		result.setCaption("Reportable Segments per Computation Method");
		result.getHeaderRow(0).setCellValues(headers2);

		for (SystemOnOff oo : SystemOnOff.values()) {
			addSystemRows(oo, result, sc);
		}

		result.columnOperations(result.numberOfColumns() - 1).setBodyStyleClass("tdsubtitle");
		StatusIcons.applyTableStyling(result, false);

		return result;

	}

	private void addSystemRows(SystemOnOff oo, HTMLTable summaryTable2,
			SectionProcessSummaryData sc) {

		SectionProcessSummaryData.SectionProcessSummaryDataRec rec = oo.getRec(sc);
		for (VCW vcw : VCW.values()) {
			HTMLTableRow row = summaryTable2.addBodyRow();

			row.setStyleClass(oo.styleClass);
			int cell = 0;
			// The system name appears only on the V row, so each group carries one label. The
			// index still advances for the other types to keep the columns aligned.
			if (vcw==VCW.V) row.getCell(cell).setValue(rec.systemName);
			cell++;

			// The data-type cell is tinted with that type's colour.
			row.getCell(cell).getCellStyle().backgroundStyle.setBackgroundColor(vcw.color);
			row.getCell(cell++).setValue(vcw.getDescription());

			// Ignored
			int missing = rec.countSegmentComputationMethod(ComputeSectionAlgorithmEnum.ignored,vcw);
			row.getCell(cell).setValue(missing);
			// A nonzero ignored count gets the warning style. The tdnumber pass below keeps it,
			// because that pass skips cells that already have a class.
			if (missing>0) row.getCell(cell).setStyleClass("tdwarning");
			cell++;

			Object a = toAnchor(oo, ComputeSectionAlgorithmEnum.station_direct, vcw, rec.countSegmentComputationMethod(ComputeSectionAlgorithmEnum.station_direct,vcw));
			row.getCell(cell++).setValue(a);

			a = toAnchor(oo, ComputeSectionAlgorithmEnum.segment_copy, vcw, rec.countSegmentComputationMethod(ComputeSectionAlgorithmEnum.segment_copy,vcw));
			row.getCell(cell++).setValue(a);

			a = toAnchor(oo, ComputeSectionAlgorithmEnum.region, vcw, rec.countSegmentComputationMethod(ComputeSectionAlgorithmEnum.region,vcw));
			row.getCell(cell++).setValue(a);

			a = toAnchor(oo, ComputeSectionAlgorithmEnum.region_rfc, vcw, rec.countSegmentComputationMethod(ComputeSectionAlgorithmEnum.region_rfc,vcw));
			row.getCell(cell++).setValue(a);

			a = toAnchor(oo, ComputeSectionAlgorithmEnum.rfcsegments, vcw, rec.countSegmentComputationMethod(ComputeSectionAlgorithmEnum.rfcsegments,vcw));
			row.getCell(cell++).setValue(a);

			a = toAnchor(oo, ComputeSectionAlgorithmEnum.assertedvalue, vcw, rec.countSegmentComputationMethod(ComputeSectionAlgorithmEnum.assertedvalue,vcw));
			row.getCell(cell++).setValue(a);

			row.getCell(cell++).setValue(rec.countSegmentComputationMethodTotal(vcw));


			// Starts at column 2 so the system name and data-type columns keep their default look.
			for (int c = 2; c < summaryTable2.numberOfColumns(); c++) if (!row.getCell(c).hasStyleClass()) row.getCell(c).setStyleClass("tdnumber");

		}

	}

	/**
	 * Returns a plain string for a zero count or for the all-systems group, and an anchor
	 * otherwise. For example, a count of 3 for V with region on a single system links with vcw=V,
	 * cb=region and that system's desc as oo.
	 */
	private Object toAnchor(SystemOnOff onOff, ComputeSectionAlgorithmEnum cb, VCW vcw, int count) {
		if (count==0 || onOff==SystemOnOff.all) return Integer.toString(count);
		else {
			HTMLAnchor result = new HTMLAnchor("?actionid=sectionstats&s=segmentcomp&oo="+onOff.desc+"&vcw="+vcw.name()+"&cb="+cb.name(), Integer.toString(count));
			return result;
		}
	}


}
