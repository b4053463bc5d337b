/*
 * Builds an HTML table of the road links on one route: two header rows (a link to search stations
 * by the route, then column captions), one body row per link, and a footer holding a running
 * total. Each link with a client id gets an onclick anchor, a station-search link and a count of
 * its current traffic segments, looked up by that id in the segment source fetched once at
 * construction. Links without a client id show a dash and their road id. A failed lookup is handed
 * to the screen controller.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.RoadLink;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import java.util.List;

/**
 * Renders a list of LRS ids as a table
 */
public class RoadwaySectionTableWidget {
	public final RoadwaySectionTableWidgetOptions options;
	private final PsSegmentsCurrent psSegments;

	public class RoadwaySectionTableWidgetOptions extends WidgetOptions {
		private RoadwaySectionTableWidgetOptions(User u) {
			super(u);

		}
	}

	public RoadwaySectionTableWidget(User u) {
		this.options = new RoadwaySectionTableWidgetOptions(u);
		// Fetched once here and reused by every toTable call on this widget.
		this.psSegments = WimnetWebHelper.getWimnetService().getPs().getSectionPubComputer().getPsSegmentsCurrent();
	}

	public HTMLTable toTable(FormatMagic formatMagic, String routeID, List<RoadLink> roadwaySections, String caption, CentralScreenController csc) {
		// Sums getRoad_id of every section, with or without a client id; the total is written to
		// footer column 1.
		int countStations = 0;
		// Two header rows, one footer row and three columns are used below.
		HTMLTable tbSections = new HTMLTable(2, 0, 1, 3);
		if(caption!=null) tbSections.setCaption(caption);
		tbSections.getHeaderRow(0).getCell(0).setValue(options.getMessage(1205));
        HTMLAnchor a2 = new HTMLAnchor(StationFinderSelectionForm.getSimpleLinkForSearchByRoute(routeID), routeID);
        tbSections.getHeaderRow(0).getCell(1).setValue(a2);

		tbSections.getHeaderRow(1).getCell(0).setValue(formatMagic.LRS_ID);
		tbSections.getHeaderRow(1).getCell(1).setValue(options.getMessage(1160));
		tbSections.getHeaderRow(1).getCell(2).setValue("Number of segments");

		for(RoadLink section : roadwaySections) {
			countStations += section.getRoad_id();
			HTMLTableRow row = tbSections.addBodyRow();
			row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);

			if(section.getClientId() != null) {
				// The client id is both the anchor text and the argument of the selectSectionId
				// script call, passed with false.
				HTMLAnchor _a1 = HTMLAnchor.createAsOnclick(section.getClientId(),
						"selectSectionId('" + section.getClientId()+"', false)");
				HTMLAnchor _a2 = new HTMLAnchor(StationFinderSelectionForm.getSimpleLinkForSearchByLRSId(section.getClientId()), Integer.toString(section.getRoad_id()));

				row.getCell(0).setValue(_a1);
				row.getCell(1).setValue(_a2);


				List<SectionAnnualStats> trafficSegments = null;

				// On failure the error goes to csc, trafficSegments stays null, the count cell is
				// left empty and the loop goes on with the next section.
				try {
					trafficSegments = psSegments.getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.lrsid, section.getClientId(), false);
				} catch (Exception ex) {
					csc.setFatalScreenError(ex);
				}
				if(trafficSegments!=null)
					row.getCell(2).setValue(trafficSegments.size());
			}
			else {
				row.getCell(0).setValue("-");
				row.getCell(1).setValue(section.getRoad_id());
			}
		}
		tbSections.getFooterRow(0).getCell(1).setValue(countStations);
		StatusIcons.applyTableStyling(tbSections, true);
		return tbSections;
	}
}
