/*
 * Renders monitored traffic segments, taken either from section statistics or from stations, as an
 * HTML table. Rows are sorted by DFO start before being added, because the footer step checks
 * neighbouring segments for gaps, overlaps and zero lengths and colours body row i from the result
 * for segment i. The footer holds an error message and either edit buttons or submit/cancel
 * buttons, which call page scripts with the given value. Static helpers expose the gap/overlap
 * check, and two methods print segment widgets through the service's feature set.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HomogeneousTrafficSegment;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/***
 * List traffic stations in a table
 */
public class TrafficSectionListDisplay {
	
	/**
	 * Widget options that also carry a FormatMagic for the same user, which supplies the LRS id
	 * column titles.
	 */
	public static class TrafficSectionListDisplayOptions extends WidgetOptions{
		private TrafficSectionListDisplayOptions(User u){
			super(u);
			fm = new FormatMagic(u);
		}
		public final FormatMagic fm;
	}

	public TrafficSectionListDisplay (User user){
		options = new TrafficSectionListDisplayOptions(user);
	}

	public final TrafficSectionListDisplayOptions options;

	/**
	 * Widget names passed to the service's printWidget to choose which widget to render.
	 */
	public static String SEGMENT_LIST_WIDGET = "segmentlistwidget";
	public static String SEGMENT_HISTORY_WIDGET = "segmenthistorywidget";
	public static String SEGMENT_WIDGET = "segmentwidget";

	public void displayTrafficSegments(Writer out, StationList stations, String name, boolean shouldEdit ) throws Exception{
		HTMLTable table = getTrafficSegmentsTable(stations, name, shouldEdit);
		HTMLRenderer.render(out, table);
	}


	private HTMLTable createTable(){
		// Twelve columns: segment, direction, route, two LRS ids, description, DFO start, DFO end,
		// length, road system, station and a last column that only station rows fill.
		String[] titles = new String[12];
		int col = 0;
		titles[col++] = options.getMessage(2153);
		titles[col++] = SegmentPropertyEnum.s_dir.getDescription();

		titles[col++] = options.getMessage(1205);
		titles[col++] = options.fm.LRS_ID + " 1"; 
		titles[col++] = options.fm.LRS_ID + " 2"; 
		titles[col++] = options.getMessage(217);	
		titles[col++] = options.getMessage(1334);
		titles[col++] = options.getMessage(1335);
		titles[col++] = options.getMessage(309);
		titles[col++] = options.getMessage(2287);
		titles[col++] = 	options.getMessage(293);
		titles[col++] = options.getMessage(1273);

		HTMLTable result = new HTMLTable(titles);
		result.setCaption("Monitored " + options.getMessage(1420));
		// The single footer row is created here so setFooterRow can later fill it with footer row
		// 0.
		result.addFooterRow();
		return result;
	}

	public HTMLTable getTrafficSegmentsTable(
			List<SectionAnnualStats> segments, 
			String value,
			boolean shouldEdit) throws Exception {

		// Sorting must come before rows are added, since the error check maps each segment's index
		// to the body row at that index.
		SegmentPropertyEnum.sort(segments, SegmentPropertyEnum.s_dfo_start);

		// create table
		HTMLTable result = createTable();

		// add data
		for (SectionAnnualStats segment:segments){
			addRow(result.addBodyRow(), segment, shouldEdit);
		}
		// table style
		StatusIcons.applyTableStyling(result, true);
		// button bar
		setFooterRow(result, segments, value, 
				shouldEdit);
		return result;
	}

	public HTMLTable getTrafficSegmentsTable(StationList stations, String value, 
			boolean shouldEdit) throws Exception{

		// Order by DFO
		stations.sortByDFOStart();
		// Create table: columns
		HTMLTable result = createTable();
		// Add data
		for (TrafficMonitoringStation station:stations){
			addRow(result.addBodyRow(), station, shouldEdit);
		}
		// table style
		StatusIcons.applyTableStyling(result, true); 
		// stations.toSegments() must give segments in the same sorted order as the body rows, or
		// the wrong rows would be coloured.
		setFooterRow(result, stations.toSegments(), value, 
				shouldEdit);
		return result;
	}



	/***
	 * Add a row of buttons etc
	 */
	private void setFooterRow(HTMLTable result, List <? extends HomogeneousTrafficSegment> segments, String value, 
			boolean shouldEdit){

		// check for errors
		boolean hasOverlapError = highlightOverlapsOrGaps(segments, result);

		// button bar
		HTMLTableRow footerRow = result.getFooterRow(0);
		// The first three columns hold the error message and the rest of the footer spans the
		// button area, whose width is the table's column count minus three.
		int MESSAGE_COL_SPAN = 3;
		footerRow.setColSpan(0, MESSAGE_COL_SPAN, null);
		footerRow.setColSpan(MESSAGE_COL_SPAN, result.numberOfColumns() - MESSAGE_COL_SPAN, null);
		footerRow.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
		if(hasOverlapError){
			footerRow.getCell(0).setStyleClass("rederror");
			footerRow.getCell(0).setValue(options.getMessage(1450));
			footerRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		}

		// In edit mode the footer offers a submit button and a second button that calls
		// selectSectionId with false. Otherwise it shows a single button calling selectSectionId
		// with true.
		if(shouldEdit){
			// Commit changes back to server 
			HTMLInput i1 = HTMLInput.newButton(this.options.getMessage(405) , 
					"submitSectionId('" + value +"')"
					);
			i1.setSize(120);

			HTMLInput i2 = HTMLInput.newButton(this.options.getMessage(533), 
					"selectSectionId('" + value + "', false)");
			i2.setSize(80);

			HTMLObjectList l = new HTMLObjectList();
			l.addHTML(i1);
			l.addSpacer();
			l.addHTML(i2);

			footerRow.getCell(MESSAGE_COL_SPAN).getCellStyle().textStyle.noWrap();
			footerRow.getCell(MESSAGE_COL_SPAN).setValue(l);
		}else{
			// Allow edit of segments
			HTMLInput i = HTMLInput.newButton(this.options.getMessage(428), 
					"selectSectionId('" + value +"', true)"
					);
			i.setSize(80);
			footerRow.getCell(MESSAGE_COL_SPAN).setValue(i);
		}
	}
	/***
	 * Print the widget to display a list of segments 
	 */
	public void printSegmentWidget(BIASServletRequestWrapper request, 
			Writer out) throws Exception{
		// A PrintWriter is reused as is; any other Writer is wrapped, because printWidget takes a
		// PrintWriter.
		PrintWriter pw = (out instanceof PrintWriter) ? ((PrintWriter) out) : new PrintWriter(out);
		WimnetWebHelper.getWimnetService().getFeatures().printWidget(SEGMENT_LIST_WIDGET, request, options.user, pw);
	}

	/***
	 * Show a single segment in detail
	 */
	public void printSingleSegmentWidget(BIASServletRequestWrapper request, 
			Writer out) throws Exception{
		PrintWriter pw = (out instanceof PrintWriter) ? ((PrintWriter) out) : new PrintWriter(out);
		WimnetWebHelper.getWimnetService().getFeatures().printWidget(SEGMENT_WIDGET, request, options.user, pw);
	}

	private boolean highlightOverlapsOrGaps(List<? extends HomogeneousTrafficSegment> segments, 
			HTMLTable table){
		boolean hasError = false;
		// Distances are in km, so segments more than 0.01 km apart or overlapping by more than
		// that are flagged.
		final double TOLERANCE = 0.01;
		int[] errors =  findOverlapsOrGaps(segments, TOLERANCE);
		for (int i=0; i<errors.length; i++){
			// Codes from findOverlapsOrGaps: -1 overlap (pink), 1 gap (yellow), 2 zero length
			// (blue). Any of them sets the footer error message.
			switch(errors[i]){
			case -1:
				table.getBodyRow(i).getRowStyle().backgroundStyle.setBackgroundColor("#FFE0E0"); // overlap
				hasError = true;
				break;
			case 1:
				table.getBodyRow(i).getRowStyle().backgroundStyle.setBackgroundColor("#FFFF99"); // gap
				hasError = true;
				break;
			case 2:
				table.getBodyRow(i).getRowStyle().backgroundStyle.setBackgroundColor("#E0E0FF"); // 0-length
				hasError = true;
				break;
			default:
				break;
			}
		}
		return hasError;
	}


	/***
	 * Check segments to ensure that there are no overlaps or gaps.
	 * @param TOLERANCE_km the maximum separation between segments before a gap is reported
	 * @return array of the size of stations to return an error value per record
	 */
	public static int[] findOverlapsOrGaps(StationList stations, double TOLERANCE_km){
		return findOverlapsOrGaps(stations.toSegments(), TOLERANCE_km);
	}
	
	/***
	 * Check segments to ensure that there are no overlaps or gaps. Zero-length segments are
	 * flagged and the segment after them is skipped
	 * @return array of the size of segments to return an error value per record
	 */
	public static int[] findOverlapsOrGaps(List <? extends HomogeneousTrafficSegment> segments, double TOLERANCE_km){
		// One code per segment, all 0 when there are fewer than two segments. Gaps and overlaps
		// are written on the earlier of the two segments compared. Example: 0–1.00 followed by
		// 1.05–2 gives a separation of 0.05 > 0.01, so result[0] = 1; a start of 0.98 gives -0.02,
		// so result[0] = -1.
		int[] result = new int[ segments.size() ];
		if ( segments.size() >= 2){
			int startCheckingRow = 1; //next segment to test
			double from = segments.get(0).EndKm;
			// A zero-length first segment is flagged, and checking starts at index 2, so segment 1
			// is not compared.
			if ( segments.get(0).getLengthKm() <= 0){
				result[0] = 2;
				startCheckingRow++;
			}
			for (int i = startCheckingRow; i < segments.size(); i++){
				HomogeneousTrafficSegment stn = segments.get(i);
				if (stn.getLengthKm() <= 0){
					result[i] = 2;
					// The segment after a zero-length one is not checked; from still becomes the
					// zero-length segment's end, so the following check compares against that.
					i++; // skip
				}else{
					double separationDistance = stn.StartKm - from;
					if (separationDistance > TOLERANCE_km){
						result[i-1] = 1;
					}else if (separationDistance < -TOLERANCE_km){
						result[i-1] = -1;
					}
				}
				from = stn.EndKm;
			}
		}
		return result;
	}


	/**
	 * Joins ids with commas and no spaces, and returns null for an empty list so the station cell
	 * is left out.
	 */
	private String toCSV(List<String> sids){
		if (sids.size() == 0){
			return null;
		}else {
			StringBuilder result = new StringBuilder();
			for (int i =0; i < sids.size(); i++){
				if (i > 0){
					result.append(',' );
				}
				result.append(sids.get(i));
			}
			return result.toString();
		}
	}

	private void addRow(HTMLTableRow row, 		
			SectionAnnualStats segment, 
			boolean shouldEdit){
		// Section rows link the route to the segment list and pass site id 0, so their DFO cells
		// are never editable. The station cell shows the section's source station ids.
		this.addRow(row, 
				segment, segment.routeId, false,
				segment.getLRSID(),segment.getLRSID2(), 0, 
				toCSV(segment.computation.v_sids),
				shouldEdit
				);
	}

	private void addRow(HTMLTableRow row, 		
			TrafficMonitoringStation station, 
			boolean shouldEdit){
		HomogeneousTrafficSegment segment = new HomogeneousTrafficSegment();
		// The station's fields are copied into a plain segment so that the shared row builder can
		// be used.
		station.copyTo(segment);
		this.addRow(row, 
				segment, station.getPostedRouteNumber(), true,
				station.getLRS().getLRSId(true),
				station.getLRS().getLRSId(false),
				station.getId(), 
				station.getClientID(),
				shouldEdit
				);
		// The last column, which the shared builder does not fill, gets the station's LRS DFO,
		// scaled by 1000 like the other distances and styled by StatusIcons.
		int col = row.numberOfColumns() - 1;
		StatusIcons.setCellStyle(row.getCell(col), station);
		row.getCell(col).
		setValue( options.uf.formatMajorDistance(station.getLRSDFO() * 1000.0, 3));
	}

	
	
	private HTMLAnchor createLinkToSegment(HomogeneousTrafficSegment segment){
		// A client segment id takes priority. Otherwise a positive segment id is used, and with
		// neither the cell gets null.
		long segment_id = segment.getSegmentID();
		if (segment.hasClientSegmentID()){
			return ViewStationHTMLAnchor.viewSegmentClientID(
				segment.getClientSegmentID(),
				segment.getClientSegmentID());
		}else if (segment_id > 0) { 
			return ViewStationHTMLAnchor.viewSegmentID(segment.getSegmentID(), Long.toString(segment_id));
		}else {
			return null;
		}
	}

	/***
	 * @param stationFinderOrSegments true, link to station finder
	 *     false, link to section list
	 */
	private HTMLAnchor createLinkToRoute(String routeNumber, boolean stationFinderOrSegments){
		// True links the route number to a station finder search by route; false links to the list
		// of segments on that route.
		if (stationFinderOrSegments){
			// Go to station finder
			String linkToSF = StationFinderSelectionForm.getSimpleLinkForSearchByRoute(
					routeNumber			
					);
			return new HTMLAnchor(linkToSF, routeNumber);
		}else{
			return ViewStationHTMLAnchor.viewSegmentsOnRoute(routeNumber, routeNumber);
		}
	}

	private void addRow(HTMLTableRow row, 		
			HomogeneousTrafficSegment segment, String routeNumber, boolean linkRouteToStationFinderOrSegments,
			String lrsID1, String lrsID2, 
			int siteID,
			String stationID, 
			boolean shouldEdit){

		// Cells are filled by a running index. The comments after each col++ give the next index,
		// up to index 10 for the station cell.
		row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
		int col = 0;
		row.getCell(col).setValue( createLinkToSegment(segment));
		row.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		col++; // col == 1

		row.getCell(col++).setValue(SegmentPropertyEnum.getDirectionString(segment));

		row.getCell(col++).setValue(this.createLinkToRoute(routeNumber, linkRouteToStationFinderOrSegments));

		row.getCell(col).setValue(lrsID1);
		row.getCell(col).getCellStyle().textStyle.noWrap();
		col++; // col == 4

		row.getCell(col).setValue(lrsID2);
		row.getCell(col).getCellStyle().textStyle.noWrap();
		col++;

		row.getCell(col).setValue(segment.getDescription());
		row.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		col++; // next col

		// Editable DFO inputs, named dfostart_ or dfoend_ plus the site id, appear only in edit
		// mode for rows with a positive site id, which means station rows.
		if ( shouldEdit && siteID > 0 ){
			// editable fields for DFO start and end
			int targetPrecision = 3;
			HTMLInput i1 = HTMLInput.newEdit("dfostart_" + siteID, 
					options.uf.formatMajorDistance(segment.StartKm * 1000, targetPrecision),
					6, 8); 
			i1.getTextStyle().setTextAlign(CSS_Constants.right);
			HTMLInput i2 = HTMLInput.newEdit("dfoend_" + siteID, 
					options.uf.formatMajorDistance(segment.EndKm * 1000, targetPrecision),
					6, 8);
			i2.getTextStyle().setTextAlign(CSS_Constants.right);
			row.getCell(col++).setValue(i1);
			row.getCell(col++).setValue(i2);
		}else{
			// Start, end and length are kept in km and multiplied by 1000 before formatting, to
			// three digits of precision.
			row.getCell(col++).setValue(options.uf.formatMajorDistance(segment.StartKm * 1000, 3)); // DFO
			row.getCell(col++).setValue(options.uf.formatMajorDistance(segment.EndKm * 1000, 3)); // DFO
		}
		row.getCell(col++).setValue(options.uf.formatMajorDistance(segment.getLengthKm() * 1000, 3));
		row.getCell(col++).setValue(segment.getRoadSystemID());
		if (stationID != null){
			row.getCell(col).getCellStyle().textStyle.noWrap();
			Object aStation = null;
			// For section statistics, only the station_direct method links the station id; other
			// methods show the ids as plain text. Station rows always get a link.
			if ( segment instanceof SectionAnnualStats){
				SectionAnnualStats stats = (SectionAnnualStats) segment;
				if ( stats.computation.v_method == ComputeSectionAlgorithmEnum.station_direct ){
					aStation = ViewStationHTMLAnchor.viewStation(stationID);
				}else{
					aStation = stationID;
				}
			}else{
				aStation = ViewStationHTMLAnchor.viewStation(stationID);
			}
			row.getCell(col++).setValue(aStation);
		}
	}



}
