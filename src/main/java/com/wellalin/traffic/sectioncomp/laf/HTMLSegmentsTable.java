/*
 * Builds a list table with one body row per segment. Each row shows identifiers, linear
 * referencing sections, position, location attributes and, for each of the V, C and W data types,
 * how its statistics were computed. Cells read either straight from SectionAnnualStats fields or
 * through SegmentPropertyEnum getters. Depending on the method, the computation cells show linked
 * source stations or a copied segment. Clicking the segment id or a copied segment id calls
 * page-side JavaScript handlers.
 */
package com.wellalin.traffic.sectioncomp.laf;

import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.sectioncomp.VCW;
import com.wellalin.traffic.tagext.laf.StatusIcons;
import com.wellalin.traffic.tagext.laf.ViewStationHTMLAnchor;

import java.util.Collection;
import java.util.List;

public class HTMLSegmentsTable extends HTMLSegmentsTableBase {

	public final SegmentsTableOptions options;

	public HTMLSegmentsTable(FormatMagic fm) {
		this.options = new SegmentsTableOptions(fm);
	}

	public HTMLTable toSegmentsTable(Collection<SectionAnnualStats> segments, String subTitle) {

		// V takes two columns, its method and its sources, so its second heading is null. The last
		// five headings are V, that blank, C, W and Comment, and the colouring below addresses
		// them by offset from the end.
		String header[] = { SegmentPropertyEnum.s_segmentid.getDescription(options.format),
				SegmentPropertyEnum.s_dir.getDescription(options.format),
				SegmentPropertyEnum.s_cseg_id.getDescription(options.format),
				SegmentPropertyEnum.lrs_id.getDescription(options.format),
				SegmentPropertyEnum.lrs_id2.getDescription(options.format),
				"Start",
				"Len ("+options.uf.getMajorDistanceUnits()+")",
				SegmentPropertyEnum.s_description.getDescription(options.format),
				SegmentPropertyEnum.s_hwyid.getDescription(options.format),
				SegmentPropertyEnum.s_region.getDescription(options.format),
				SegmentPropertyEnum.s_sys.getDescription(options.format),
				SegmentPropertyEnum.s_rfc.getDescription(options.format),
				"V", null, "C", "W","Comment"};


		HTMLTable result = new HTMLTable(1, 0, 1, header.length);

		result.setCaption("Segment List: "+subTitle);
		result.getHeaderRow(0).setCellValues(header);
		result.getHeaderRow(0).getCell(header.length-5).getCellStyle().backgroundStyle.setBackgroundColor(VCW.V.color);
		result.getHeaderRow(0).getCell(header.length-4).getCellStyle().backgroundStyle.setBackgroundColor(VCW.V.color);
		result.getHeaderRow(0).getCell(header.length-3).getCellStyle().backgroundStyle.setBackgroundColor(VCW.C.color);
		result.getHeaderRow(0).getCell(header.length-2).getCellStyle().backgroundStyle.setBackgroundColor(VCW.W.color);

		for (SectionAnnualStats s : segments) {
			HTMLTableRow row = result.addBodyRow();
			int cell=0;

			// Client segment id
			// User select segment
			row.getCell(cell).getActions().setOnClick("clickedSegment("+s.getSegmentID()+")");
			row.getCell(cell).setValue(s.getSegmentID());
			row.getCell(cell).setTitle("Traffic Segment "+s.getSegmentID());
			cell++;

			setCell(s, row.getCell(cell++), SegmentPropertyEnum.s_dir );
			setCell(s, row.getCell(cell++), SegmentPropertyEnum.s_cseg_id );


			row.getCell(cell++).setValue(ViewStationHTMLAnchor.viewSegmentsOnSection(s.getLRSID(), s.getLRSID()));
			// The second section cell is filled only when a second LRS id exists, but the index
			// advances either way so later columns stay aligned.
			if (s.getLRSID2() != null) row.getCell(cell).setValue(ViewStationHTMLAnchor.viewSegmentsOnSection(s.getLRSID2(),s.getLRSID2()));
			cell++;

			// Start and length are scaled by 1000 and shown with three decimals; for example, a
			// 0.25 km segment is passed as 250.
			row.getCell(cell++).setValue(options.format.uf.formatMajorDistance(s.StartKm*1000.0,3));
			row.getCell(cell++).setValue(options.format.uf.formatMajorDistance(s.getLengthKm()*1000.0,3));
			row.getCell(cell++).setValue(s.getDescription());
			row.getCell(cell++).setValue(s.routeId);
			row.getCell(cell++).setValue(s.regionDescription);

			setCell(s, row.getCell(cell++), SegmentPropertyEnum.s_sys );
			setCell(s, row.getCell(cell++), SegmentPropertyEnum.s_rfc );

			// Only V gets a separate method-name column; C and W show just their source
			// information.
			row.getCell(cell++).setValue(s.computation.v_method);
			toSegmentComputationInfo(row.getCell(cell++), s.computation.v_method, s.computation.v_sids);


			toSegmentComputationInfo(row.getCell(cell++), s.computation.c_method, s.computation.c_sids);
			toSegmentComputationInfo(row.getCell(cell++), s.computation.w_method, s.computation.w_sids);

			row.getCell(cell++).setValue(s.computation.comment);

		}

		// Column operations run after all rows exist. Columns 3 to 5 are the two LRS columns and
		// Start.
		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		result.columnOperations(3).setBodyStyleClass("tdnumber");
		result.columnOperations(4).setBodyStyleClass("tdnumber");
		result.columnOperations(5).setBodyStyleClass("tdnumber");
		result.getFooterRow(0).setColSpan(segments.size());

		StatusIcons.applyTableStyling(result, true);

		return result;
	}


	/**
	 * Any exception from the property getter is swallowed and leaves the cell empty, so one bad
	 * field does not stop the table.
	 */
	private void setCell (SectionAnnualStats s, HTMLTableCell cell, SegmentPropertyEnum field) {
		try { cell.setValue(field.get(s, options.format)); } catch (Exception e) { /* ignore */ }
	}


	/**
	 * A null method is treated as ignored. station_direct lists each source station as a link
	 * followed by a line break. segment_copy shows the first id in sids as a clickable segment
	 * reference, or nothing when the list is empty. Every other method leaves the cell blank.
	 */
	private void toSegmentComputationInfo(HTMLTableCell cell, ComputeSectionAlgorithmEnum method, List<String> sids) {
		if (method==null) method = ComputeSectionAlgorithmEnum.ignored;
		switch (method) {
		case station_direct: {
			HTMLObjectList a = new HTMLObjectList();
			for (String s : sids) {
				a.addHTML(ViewStationHTMLAnchor.viewStation(s));
				a.addBR();
			}
			cell.setValue(a);
			break;
		}
		case segment_copy:
			if (sids.size()>0) {
				String sid = sids.get(0);
				cell.setValue(sid);
				cell.setTitle("Traffic Segment "+sid);

				// User goes to another segment
				cell.getActions().setOnClick("clickedSegmentByClientSegmentID('"+sid+"')");
			}
			break;
		}

	}

}
