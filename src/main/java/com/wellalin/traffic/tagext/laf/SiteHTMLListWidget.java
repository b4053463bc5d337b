/*
 * Renders a list of traffic monitoring stations as an HTML table for a browser, optionally inside
 * a form with JavaScript helpers for selecting rows. Either public printSummaries entry point
 * leads to the Writer version, which loads the regional hierarchy into the options, writes any
 * scripts and the form tag, and then calls printJustTheTable. That method writes the header from
 * toHeader and one row per station from toRow. The inner StationListTableOptions holds every
 * column flag and setting, filled from request attributes or field lists, and must be configured
 * before printing. Its getColspan count has to match the cells that toHeader and toRow emit, in
 * the same order.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationGroupCommentStatus;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

//Render the station summary list (station file) in HTML, for presentation in a browser
public class SiteHTMLListWidget
{
	/**
	 * Created once in the constructor; callers configure it through getOptions, fromRequest or
	 * setFields before calling printSummaries.
	 */
	public final StationListTableOptions options;

	/**
	 * onSelectIsStandardView compares onselect to this exact name, and printSummaries emits a
	 * JavaScript function under this name.
	 */
	private String DEFAULT_VIEW_SITE_JSCRIPT = "_defaultSiteView";

	/**
	 * Comma-separated field tokens in the same form that setFields(String, String, User) parses.
	 */
	public String defaultStationFields = "road,routeid,tmg_25,rfc,city,desc,showcomment";

	public SiteHTMLListWidget (User user)
	{
		// If the lookup throws, sid stays null and the options hold no naming system; the
		// showsidsys and showsidsysfmt tokens then fail inside addField and switch themselves off.
		StationIdentification sid = null;
		try {
			sid = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().newStationIdentification();
		}
		catch (Exception e) {

		}
		options = new StationListTableOptions (sid, user);
	}

	public StationListTableOptions getOptions ()
	{
		return options;
	}

	//Print the summaries list to the file.
	public void printSummaries(File f, StationList stationlist) throws Exception
	{
		// The finally block closes the file writer even when rendering throws.
		PrintWriter out = new PrintWriter(f);
		try {
			printSummaries(out, stationlist);
		}
		finally {
			out.close();
		}
	}

	private void printJustTheTable (PrintWriter out, StationList stationlist) throws Exception
	{
		// Passed to toRow, which maps each station's numeric road class to its public id.
		RoadClassificationSystem rfcSystem = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadClassificationSystem();
		//Lookup the comment band colors:
		TrafficVolumeGroupSet commentCodes = null;
		// commentCodes stays null when no table is configured or the lookup throws; toRow then
		// shows the raw comment text.
		if (options.commentCodeTable != null)
			try {
				commentCodes = WimnetWebHelper.getWimnetService().getPs().getPsBands().getVolumeGroupSet(options.commentCodeTable);
			}
			catch (Exception e) {
			}

		ScrollingTableContainer stc = null;
		// A scrolling container is used only when the user's preferences enable it and the output
		// is not print mode, so a printed page shows the whole table.
		if (options.userPrefs.getUseTableScrolling() && options.displayMode != ReportHeaderFooterWidget.ReportOutputType.HTML_Print) {
			// A positive height in the options wins; for example, 0 falls back to the user's
			// preferred scrolling height.
			int heightOfContainer = ((options.heightOfScrollingContainer > 0) ? options.heightOfScrollingContainer : options.userPrefs.getHeightOfScrollingTables());
			stc = new ScrollingTableContainer("scollingcontainer", options.widthPx, heightOfContainer);
			if (stc != null) {
				out.println(stc.getInlineBeforeTag());
			}
		}

		// Computed once and used as the cell count of every HTMLTableRow, the group-by rows and
		// the footer span.
		int colspan = options.getColspan();

		String widthStyle = "";
		// A width of 0 or less leaves out the width attribute.
		if (options.widthPx > 0) {
			widthStyle = " width=\""+options.widthPx+"px\"";
		}
		
		out.println("<table class=\"tablelist tbstationlist\""+widthStyle+">");

		// The user's date format, used by toRow for the archive date column.
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(options.uf.getDateFormat());

		StringBuilder header = toHeader(colspan);
		//Write out
		out.println(header.toString());
		out.flush();

		//Now write out the list.
		boolean color = false;

		//Apply user limit on the number of stations to list:
		int maxList = stationlist.size();
		// maxRecords defaults to Integer.MAX_VALUE, so the whole list is shown; with 500 stations
		// and maxRecords 100, only the first 100 rows are written.
		if (options.maxRecords < maxList)
			maxList = options.maxRecords;

		out.println("<tbody style=\"text-align:right; vertical-align: top\">");

		// Rows are collected first and rendered in one call; the group-by adder writes into this
		// same list.
		ArrayList<HTMLTableRow> rows = new ArrayList<>();

		StationGroupByRowAdder gbr = null;
		if (options.groupByHeaders != null) {
			// checkStation is called before each station's row is added, so any row it adds to the
			// shared list lands ahead of that station's row.
			gbr = new StationGroupByRowAdder(options.groupByHeaders, options.user, options.uf, rows, colspan);
		}

		for(int i = 0; i < maxList; i++)
		{
			TrafficMonitoringStation station = stationlist.get(i);
			if (gbr != null)
				gbr.checkStation(station);
			HTMLTableRow record = toRow(colspan, station, rfcSystem, commentCodes, color, sdf);			
			rows.add(record);
			
			// Striping starts with false, so the first row gets "tddataoff", the second
			// "tddataon", and so on.
			color = !color;
		}
		HTMLRenderer.renderTableRows(out, rows);
		out.println("</tbody>");

		// The count shows the full list size, not the number of rows kept by maxRecords.
		if (options.showStationCountFooter) {
			//write the station count at the end of the last column.
			out.println("<tfoot><tr><td colspan=\""+colspan+"\">("+stationlist.size()+")</td></tr></tfoot>");
		}

		out.println("</table>");
		if (stc != null) {
			out.println(stc.getInlineAfterTag());
		}
	}

	//Print the set of summaries to the file
	public void printSummaries(Writer writer, StationList stationlist) throws Exception
	{
		PrintWriter out = ConvertWriter.toPW(writer);
		
		//Lookup the regional hierarchy used to decode station ids:
		options.hier = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRegionalHierarchy();

		// A script block is written only when a standard view handler or the checkbox helpers are
		// needed.
		if (options.onSelectIsStandardView() || options.showCheckbox) {
			out.println("<script type=\"text/javascript\">");
			if (options.onSelectIsStandardView()) {
				// The standard handler takes four arguments but uses only the station id, which it
				// passes to printInstantFeedbackMessage.
				out.println("function "+DEFAULT_VIEW_SITE_JSCRIPT+"(siteid, stationid, region, road) {");
				out.println("  printInstantFeedbackMessage(0, stationid);");
				out.println("}");
			}
			if (options.showCheckbox) {
				// selectAll sets every checkbox in the named form, including the header box, and
				// calls the configured onClickCheckBox handler on each one.
				out.println("function selectAll(switchon) {");
				out.println("  var elements = document."+options.formName+".elements;");
				out.println("  var sepList = \"\";");
				out.println("  var changed = 0;");
				out.println("  for (i = 0; i < elements.length; i++) {");
				out.println("    var anElement = elements[i];");
				out.println("    if (anElement.type == \"checkbox\") {");
				out.println("      anElement.checked = switchon;");
				out.println("      changed++;");
				if (options.onClickCheckBox != null) {
					out.println("      "+options.onClickCheckBox+"(anElement);");
				}
				out.println("    }");
				out.println("  }");
				out.println("  clearStatusMessage();");
				out.println("}");

				// invertAll flips each checkbox in the form and, like selectAll, calls the click
				// handler on each.
				out.println("function invertAll() {");
				out.println("  var elements = document."+options.formName+".elements;");
				out.println("  var sepList = \"\";");
				out.println("  var changed = 0;");
				out.println("  for (i = 0; i < elements.length; i++) {");
				out.println("    var anElement = elements[i];");
				out.println("    if (anElement.type == \"checkbox\") {");
				out.println("      anElement.checked = !anElement.checked;");
				out.println("      changed++;");
				if (options.onClickCheckBox != null) {
					out.println("      "+options.onClickCheckBox+"(anElement);");
				}
				out.println("    }");
				out.println("  }");
				out.println("  clearStatusMessage();");
				out.println("}");
			}
			out.println("</script>");
			out.println("");
		}

		// The form name must match the one used by the document.<formName> lookups in the scripts
		// above.
		if (options.useForm)
			out.println("<form name=\""+options.formName+"\">");

		printJustTheTable (out, stationlist);

		if (options.useForm)
			out.println("</form>");

		out.flush();
	}

	/**
	 * Builds the caption and the thead row; the order of header cells must match the order in
	 * which toRow fills cells. The title and labels are appended as HTML without escaping.
	 */
	private StringBuilder toHeader (int colspan)
	{
		StringBuilder out = new StringBuilder(256);

		if (options.title != null) {
			out.append("<caption class=\"tdtitle\">");
			out.append(options.title);
			out.append("</caption>");
		}

		//Write out the column headings
		out.append("<thead>");
		out.append("<tr class=\"tdsubtitle\" style=\"white-space: nowrap\">");

		if (options.showCheckbox) {
			out.append("<th>");
			// Ticking this header box calls selectAll with its new state, which checks or clears
			// every row box.
			out.append("<input type=\"checkbox\" class=\"cbsf\" onClick=\"selectAll(this.checked)\" />");
			out.append("</th>");
		}
		// The station id column is always present, which is why getColspan starts at 1.
		printHeaderCell (out, LanguageLabel.getMessage(293,options.user));  //Site Id

		if (options.showLoggerID)
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.loggerId, options.user));
		if (options.showRoad)
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.road, options.user));
		if (options.showRouteId)
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.routeid, options.user));
		if (options.showRouteAltId)
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.routealtid, options.user));
		if (options.showExitNum)
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.exitnum, options.user));
		if (options.showRoadClass)
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.rfc, options.user));

		if (options.showPrimaryRegion) {
			// Uses options.hier, which printSummaries(Writer) loads before this runs.
			String regionLevelName = getPrimaryRegionLevelName(options.hier, options.user);
			printHeaderCell(out, regionLevelName);
		}

		if (options.showCity)
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.city,options.user));

		if (options.showDescription)
			printHeaderCell (out,LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.desc,options.user));

		if (options.showLTPP_Id) {
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.tmg_29, options.user));
		}

		if (options.showTMG_Id)
			printHeaderCell(out, LanguageLabel.getMessage(StationLAFRec.FieldNameEnum.tmg_3, options.user));		

		if (options.showLRS_SegmentId)
			printHeaderCell(out, LanguageLabel.getMessage(StationLAFRec.FieldNameEnum.lrssegmentid, options.user));		

		if (options.showLRS_Id)
			printHeaderCell(out, SegmentPropertyEnum.lrs_id.getDescription(new FormatMagic(options.user)));

		if (options.showLRS_DFO_Start) {
			String distLabel = LanguageLabel.getMessage(StationLAFRec.FieldNameEnum.dfostart, options.user);
			printHeaderCell(out, distLabel);		
		}

		if (options.showLRS_DFO_End) {
			String distLabel = LanguageLabel.getMessage(StationLAFRec.FieldNameEnum.dfoend, options.user);
			printHeaderCell(out, distLabel);		
		}

		if (options.showLRS_SectionLength) {
			String distLabel = LanguageLabel.getMessage(StationLAFRec.FieldNameEnum.lrssectionlen, options.user);
			printHeaderCell(out, distLabel);		
		}

		if (options.showLRS_DFO) {
			String distLabel = LanguageLabel.getMessage(StationLAFRec.FieldNameEnum.tmg_26, options.user);
			printHeaderCell(out, distLabel);		
		}

		if (options.showNumlanes)
			printHeaderCell(out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.shownumlanes, options.user));

		if (options.showDataStorageCode)
			printHeaderCell(out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.dsc, options.user));

		if (options.showDateArchive)
			printHeaderCell(out,LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.datearchive, options.user));

		if (options.showGeotag)
			printHeaderCell(out,LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.showgeotag, options.user));

		if (options.showCamera)
			printHeaderCell(out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.cameraid, options.user));

		if (options.showCommentForGroupEntry) {
			// A caller-supplied title replaces the default comment label.
			if (options.titleForGroupComment != null)
				printHeaderCell(out, options.titleForGroupComment);
			else {
				printHeaderCell(out,LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.showcomment, options.user));
			}
		}

		if (options.showStationNaming) {
			// One column per visible naming field; addField fills these titles when it handles the
			// showsidsys token.
			for(int i = 0; i < options.stationNamingTitles.length; i++)
			{
				printHeaderCell(out, "<i>"+options.stationNamingTitles[i]+"</i>");
			}
		}

		if (options.showStationFormatting) {
			for(int i = 0; i < options.stationFormattingTitles.length; i++)
			{
				printHeaderCell(out, "<i>"+options.stationFormattingTitles[i]+"</i>");
			}
		}

		// User fields come after the naming and format columns; each header is the title paired
		// with the token in setFields, which may be empty.
		for(int i = 0; i < options.numberOfUserFields(); i++)
		{
			printHeaderCell(out,options.getUserFieldName(i));
		}

		if (options.showLinkToChildrenStations) {
			printHeaderCell(out,LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.showlinkchild, options.user));
		}
		
		if (options.showCoordinate) {
			printHeaderCell (out, LanguageLabel.getMessage (StationLAFRec.FieldNameEnum.coordinate, options.user));
		}

		if (options.showAADT()) {
			// The header shows "AADT" followed by the configured year number.
			printHeaderCell (out,"AADT "+options.showAADTYear);
		}

		out.append("</tr>");
		out.append("</thead>");

		return out;
	}

	public static final String getPrimaryRegionLevelName(User user)
	{
		// Fetches the hierarchy on each call, while the private overload uses the one it is given.
		return getPrimaryRegionLevelName(WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRegionalHierarchy(), user);
	}
	private static final String getPrimaryRegionLevelName(RegionalHierarchy hier, User user)
	{
		String regionLevelName = null;
		// Any exception, including a null hierarchy, falls back to message 166.
		try {
			regionLevelName = hier.getPrimaryRegionName();
		}
		catch (Exception ex) {
			regionLevelName = LanguageLabel.getMessage(166,user);  //'Region'
		}
		return regionLevelName;
	}

	/**
	 * Builds one row; col advances only for enabled columns, in the same order as toHeader, so
	 * each value lands under its heading.
	 */
	private HTMLTableRow toRow (int colspan, TrafficMonitoringStation station, RoadClassificationSystem rfcSystem, TrafficVolumeGroupSet commentCodes, boolean color, SimpleDateFormat sdf)
	{
		StationLAFRec spn = new StationLAFRec();
		// The StationLAFRec filled from the station supplies most of the cell values below.
		spn.fromStation (station);

		int col = 0;
		HTMLTableRow record = new HTMLTableRow(colspan);
		// Row ids "rw_<id>" and checkbox ids "cb_<id>" let page scripts find elements by site id.
		record.setId("rw_"+spn.wellalinId);
		
		// The selected site's style replaces the stripe; selectedSiteId defaults to 0.
		record.setStyleClass(options.selectedSiteId == spn.wellalinId ? "tdselected" : (color ? "tddataon" : "tddataoff"));

		if (options.showCheckbox) {
			//Center the checkbox:
			record.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);

			String cbName = "cb_"+spn.wellalinId;
			// The checkbox value is the station's numeric id, so a submitted form reports the
			// selected ids.
			HTMLInput cb = HTMLInput.newCheckbox(cbName, spn.wellalinId, false);
			cb.setStyleClass("cbsf");
			cb.setId(cbName);
			if (options.onClickCheckBox != null)
				cb.getActions().setOnClick(options.onClickCheckBox+"(this)");
			record.getCell(col).setValue(cb);
			col++;
		}

		Object stationIdCell = null;
		// Three cases: a standard view anchor, an anchor calling the custom onselect function with
		// the id and escaped strings, or plain unlinked text.
		if (options.onselect != null) {
			if (options.onSelectIsStandardView()) {
				stationIdCell = ViewStationHTMLAnchor.viewStation (station, spn.stationId);
			}
			else {
				HTMLAnchor a = new HTMLAnchor((String)null, spn.stationId);
				String params = spn.wellalinId+", '"+toJsString(spn.stationId)+"', '"+toJsString(spn.region)+"', '"+toJsString(spn.road)+"'";
				a.getActions().setOnClick(options.onselect+"("+params+")");
				stationIdCell = a;
			}
		} else
			stationIdCell = spn.stationId; //Station name will not be linked
		
		// Status icon styling goes on the station id cell before its value is set.
		StatusIcons.setCellStyle(record.getCell(col), station);
		record.getCell(col++).setValue(stationIdCell);

		if (options.showLoggerID) {
			//Left-align the data:
			record.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			//then add its value:
			record.getCell(col++).setValue(toLabel("loggerid",spn.loggerID, 10, options.isEditable()));
		}

		if (options.showRoad) {
			record.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			record.getCell(col++).setValue(toLabel("road", spn.road, 20, options.isEditable()));
		}

		if (options.showRouteId) {
			record.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			record.getCell(col++).setValue(toLabel("routeid", spn.route, 10, options.isEditable()));
		}

		if (options.showRouteAltId) {
			record.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			record.getCell(col++).setValue(toLabel("routealtid", spn.routeAlt, 10, options.isEditable()));
		}

		if (options.showExitNum) {
			record.getCell(col++).setValue(toLabel("exitnum", spn.exitNum, 4, options.isEditable()));
		}

		if (options.showRoadClass) {
			String rfc = null;
			try {
				rfc = rfcSystem.getRoadClass(spn.RFC).getPublicId();
			}
			catch (Exception e) {
			}
			// Falls back to the numeric code when the class lookup fails or returns no id; for
			// example, RFC 3 shows as "3".
			if (rfc == null)
				rfc = Integer.toString(spn.RFC);
			record.getCell(col++).setValue(toLabel("rfc", rfc, 4, options.isEditable()));
		}

		if (options.showPrimaryRegion) {
			record.getCell(col++).setValue(toLabel("region", spn.region, 20, options.isEditable()));
		}

		if (options.showCity) {
			record.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			record.getCell(col++).setValue(toLabel("city", spn.city, 20, options.isEditable()));
		}

		if (options.showDescription) {
			record.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			// The description is truncated only when the limit is positive; the default of -1
			// leaves the full text.
			if (options.descriptionFieldCharLimit > 0) {
				String desc = StringFixedLength.truncate(spn.description , options.descriptionFieldCharLimit, true);
				record.getCell(col++).setValue(toLabel("desc", desc, 40, options.isEditable()));
			}
			else {
				record.getCell(col++).setValue(toLabel("desc", spn.description, 40, options.isEditable()));
			}
		}

		if (options.showLTPP_Id) {
			record.getCell(col++).setValue(toLabel("ltppid",spn.LTPP, 10, options.isEditable()));
		}

		if (options.showTMG_Id) {
			record.getCell(col++).setValue(toLabel(TrafficMonitoringStation.TAG_TMGID,spn.TMGID, 12, options.isEditable()));
		}

		if (options.showLRS_SegmentId) {
			Object segmentID = null;
			// The segment id becomes a history link only in read-only mode, with the option set
			// and a non-null id; otherwise it is text or an input.
			if (!options.isEditable() && options.onSelectSegmentShowSegmentHistory && (spn.LRS_ClientSegmentId != null)) {
				segmentID = ViewStationHTMLAnchor.viewSegment(spn.LRS_ClientSegmentId, spn.LRS_ClientSegmentId);
			} else {
				segmentID = toLabel("segmentid", spn.LRS_ClientSegmentId, 10, options.isEditable());
			}
			record.getCell(col).setValue(segmentID);
			col++;
		}

		if (options.showLRS_Id) {
			record.getCell(col++).setValue(toLabel(TrafficMonitoringStation.TAG_LRSID,spn.LRSId, 20, options.isEditable()));
		}

		if (options.showLRS_DFO_Start)
			record.getCell(col++).setValue(toLabel("dfostart",options.uf.formatMajorDistance(spn.LRS_SegmentDFOStart*1000, 3), 40, options.isEditable()));
		if (options.showLRS_DFO_End)
			record.getCell(col++).setValue(toLabel("dfoend", options.uf.formatMajorDistance(spn.LRS_SegmentDFOEnd*1000, 3), 40, options.isEditable()));
		if (options.showLRS_SectionLength)
			record.getCell(col++).setValue(toLabel("lrssectionlen",options.uf.formatMajorDistance(spn.getLRS_SegmentLengthKm()*1000, 3), 40, options.isEditable()));
		if (options.showLRS_DFO)
			record.getCell(col++).setValue(toLabel(TrafficMonitoringStation.TAG_LRSDFO,options.uf.formatMajorDistance(spn.LRSDFO*1000, 3), 40, options.isEditable()));

		if (options.showNumlanes)
			record.getCell(col++).setValue(spn.numLanes);

		if (options.showDataStorageCode) {
			record.getCell(col++).setValue(spn.dsc);
		}

		if (options.showDateArchive) {
			// The date cell stays empty unless the station is archived.
			record.getCell(col++).setValue(spn.archived ? sdf.format(new Date(spn.archiveDate)) : null);
		}

		if (options.showGeotag) {
			record.getCell(col++).setValue(StatusIcons.getGeoTag(station));
		}

		if (options.showCamera) {
			record.getCell(col++).setValue(spn.cameraId);
		}

		if (options.showCommentForGroupEntry) {
			String fieldValue = spn.commentForGroupEntry;

			// When band codes are loaded and the comment carries a code, the band name replaces
			// the comment; a failed band lookup keeps the raw comment.
			if (commentCodes != null) {
				StationGroupCommentStatus commentStatus = new StationGroupCommentStatus(spn.commentForGroupEntry);
				TrafficVolumeGroupSet.VolumeGroup vg = null;
				if (commentStatus.hasCode() && commentCodes != null) {
					try {
						vg = commentCodes.getBand(commentStatus.code);
						fieldValue = vg.getName();
					} catch (Exception e) {
					}
				}
			}
			record.getCell(col++).setValue(fieldValue);
		}

		if (options.showStationNaming) {
			try {
				// decodeStationId returns one entry per visible field id; null or hidden entries
				// give an empty cell, so the columns stay aligned with the naming titles.
				StationIdentification.StationIdentificationField[] values = options.decodeStationId(spn.stationId, options.user);
				String fieldText = null;
				for (int i = 0; i < values.length; i++) {
					if (values[i] != null && values[i].getDefinition().isVisibleInList())
						fieldText = values[i].getInterpretedValue();
					else
						fieldText = null;
					record.getCell(col++).setValue(fieldText);
				}
			}
			catch (Exception e) {
			}
		}

		if (options.showStationFormatting) {
			try {
				// The same format descriptions are written for every row, since
				// getStationIDFormats does not depend on the station.
				NameDescriptionInterface[] values = options.getStationIDFormats();
				for (int i = 0; i < values.length; i++) {
					record.getCell(col++).setValue(values[i].getDescription());
				}
			}
			catch (Exception e) {
			}
		}

		for(int i = 0; i < options.numberOfUserFields(); i++)
		{			
			// Each user field's value is read from the station property named by its token, with
			// the field title as the input name when editable.
			record.getCell(col++).setValue(toLabel(options.getUserFieldName(i), station.getProperty(options.getUserFieldValue(i)), 10, options.isEditable()));
		}


		if (options.showLinkToChildrenStations) {
			HTMLAnchor a = new HTMLAnchor();
			// Links to a station search filtered by this station as parent.
			a.setHref(StationFinderSelectionForm.getSimpleLinkForSearchByParentStation (spn.stationId));
			a.setText("View");
			record.getCell(col++).setValue(a);
		}

		//Add a cell for the coordinate:
		if (options.showCoordinate) {
			double ll[] = station.getLatLng();
			// Latitude and longitude are joined with a comma.
			record.getCell(col++).setValue(ll[0]+","+ll[1]);
		}

		//Add the AADT value for the selected year
		if (options.showAADT()) {
			// Shows the station's "aadt" publication for the configured year.
			record.getCell(col++).setValue(station.getPublication(options.showAADTYear, "aadt"));
		}

		return record;
	}

	//Escape a value for use inside a quoted JavaScript string literal within an HTML attribute
	private static String toJsString (String value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * In editable mode this returns an input field with the given name and size; otherwise it
	 * returns the plain value.
	 */
	private Object toLabel (String name, String value, int size, boolean editable)
	{
		if (editable)
			return HTMLInput.newEdit(name, value, size, -1);
		return value;
	}

	private void printHeaderCell (StringBuilder out, String label)
	{
		// The label is appended as HTML, which lets naming titles be wrapped in <i>.
		out.append("<th style=\"white-space: nowrap\">");
		out.append(label);
		out.append("</th>");
	}

	/**
	 * Field tokens that addField handles itself after the DisplayOptions tokens.
	 */
	public static enum OtherListFields { showcheckbox, showgeotag, showsidsys, showsidsysfmt }

	/**
	 * Adds list-specific columns and settings to the show flags and the set/setAll handling that
	 * StationLAFRec.DisplayOptions supplies.
	 */
	public class StationListTableOptions extends StationLAFRec.DisplayOptions
	{
		private final User user;
		public final UserPreferences userPrefs;
		public final UnitFormatter uf;

		public int selectedSiteId = 0;

		/**
		 * -1 or 0 means the description is not truncated.
		 */
		public int descriptionFieldCharLimit = -1;

		//Render a column that allows selecting multiple stations:
		public boolean showCheckbox = false;
		//Show whether each station has Geotag information present:
		public boolean showGeotag = false;
		public boolean showStationNaming = false;  //Boolean to control whether any of the showSidSys... fields are shown
		public boolean showStationFormatting = false;
		/**
		 * A year of 0 or less turns the AADT column off.
		 */
		public int showAADTYear = 0;

		public boolean showAADT () { return showAADTYear > 0; }

		private boolean editable = false;

		public String onClickCheckBox;
		//When a segment id is displayed in a non-editable list, link it to the segment history view:
		public boolean onSelectSegmentShowSegmentHistory;
		public String formName = "fmsiteselection";
		public boolean useForm = true;

		/**
		 * userFieldNames and userFieldValues are parallel lists kept in step by addField; index i
		 * refers to the same field in both.
		 */
		public List<String> userFieldNames = new ArrayList<String>();
		public List<String> userFieldValues = new ArrayList<String>();

		public String stationNamingTitles[] = {};
		public String stationFormattingTitles[] = {};
		/**
		 * Indices into the naming system's full field array, in step with stationNamingTitles.
		 */
		public Integer stationNamingVisibleFieldIds[] = {};

		public String onselect;
		public String title;

		public String titleForGroupComment;
		public String commentCodeTable;

		public boolean showLinkToChildrenStations = false;

		public boolean onSelectIsStandardView ()
		{
			if (onselect != null) {
				if (onselect.equals(DEFAULT_VIEW_SITE_JSCRIPT))
					return true;
			}
			return false;
		}

		public void setOnSelectIsStandardView ()
		{
			onselect = DEFAULT_VIEW_SITE_JSCRIPT;
		}

		/**
		 * Only HTML_Print mode suppresses the scrolling container; a null value counts as not
		 * print.
		 */
		public ReportHeaderFooterWidget.ReportOutputType displayMode;

		//Show the footer row with count of stations listed at the end?
		public boolean showStationCountFooter = true;

		/**
		 * Decodes the id into the shared stationIdSystem state, so each call replaces the previous
		 * row's result, then picks the visible fields by their stored indices.
		 */
		public StationIdentification.StationIdentificationField[] decodeStationId (String value, User user) throws Exception
		{
			stationIdSystem.decode(value, hier);
			StationIdentification.StationIdentificationField[] allFields = stationIdSystem.getFields (user);
			//Filter for just the fields which are visible:
			StationIdentification.StationIdentificationField result[] = new StationIdentification.StationIdentificationField[stationNamingVisibleFieldIds.length];
			for(int i = 0; i < stationNamingVisibleFieldIds.length; i++)
			{
				result[i] = allFields[stationNamingVisibleFieldIds[i]];
			}
			return result;
		}

		public NameDescriptionInterface[] getStationIDFormats () throws Exception
		{
			return stationIdSystem.getDisplayFormats();
		}

		/**
		 * Null when the constructor's lookup failed.
		 */
		private StationIdentification stationIdSystem;
		private RegionalHierarchy hier;

		//Option to group stations by one of the standard fields, eg series, direction, etc.. Include header rows in the output 
		public StationFieldEnum groupByHeaders;

		public int heightOfScrollingContainer = 0;
		public int maxRecords = Integer.MAX_VALUE;  //Maximum number of records displayed in the list

		public int widthPx;

		public StationListTableOptions(StationIdentification naming, User currentUser)
		{
			// The user preferences and unit formatter are resolved once, here, for the current
			// user.
			stationIdSystem = naming;
			user = currentUser;
			userPrefs = WimnetWebHelper.getUserPrefs(user);
			uf = UnitFormatter.create(currentUser);
		}

		@Override
		protected void setAll(boolean value)
		{
			super.setAll(value);

			showCheckbox = value;
			showGeotag = value;
			showStationNaming = value;
			showLinkToChildrenStations = value;
		}

		public void fromRequest (HttpServletRequest request)
		{
			// Reads request attributes, not parameters, so a forwarding page or tag must set them.
			title = (String)request.getAttribute("title");
			setFormat ((String)request.getAttribute("format"));
			setSubmitForm ((String)request.getAttribute("useform"), (String)request.getAttribute("formname"));
			setFields ((String)request.getAttribute("fields"), (String)request.getAttribute("titles"), options.user);
			onselect = (String)request.getAttribute("onselect");
			onClickCheckBox = (String)request.getAttribute("onclickcb");
			setEditable ((String)request.getAttribute("editable"));
			try {
				// A missing or non-Integer attribute throws on the cast or unboxing, and the
				// exception is swallowed, keeping the default.
				maxRecords = (Integer)request.getAttribute("maxrecords");
			} catch (Exception e) {
			}
			try {
				selectedSiteId = (Integer)request.getAttribute("_siteid");
			} catch (Exception e) {
			}
		}

		private String format = "simple";
		private void setFormat (String value)
		{
			if (value != null)
				format = value;
		}
		//Set whether the rows within the table are editable (uses 'input' fields for the data)
		public void setEditable (String value)
		{
			if (value == null)
				return;
			try {
				// Only "true", in any letter case, gives true; any other text, such as "yes",
				// gives false.
				editable = Boolean.valueOf(value);
			}
			catch (Exception e) {
			}
		}
		public boolean isEditable() { return editable; }

		public void setSubmitForm (String _useForm, String _formName)
		{
			try {
				if (_useForm != null)
					useForm = Boolean.valueOf(_useForm);
				if (_formName != null)
					formName = _formName;
			}
			catch (Exception e) {
			}
		}
		public boolean isFormatSimple ()
		{
			// format defaults to "simple" and is replaced only by a non-null request value.
			return format.equals("simple");
		}
		public boolean isFormatFocus () { return format.equals("focus"); }

		public void setFields (String fieldValues, String titles, User user)
		{
			// A non-null list first clears every column, then enables each token in turn. Titles
			// pair with fields by position, and StringTokenizer skips empty tokens: fields
			// "road,x" with titles ",Col" gives road the title "Col" and x an empty title.
			if (fieldValues != null) {
				setAll (false);
				if (titles == null)
					titles = "";

				StringTokenizer stValues = new StringTokenizer (fieldValues, ",");
				StringTokenizer stNames = new StringTokenizer (titles, ",");
				while (stValues.hasMoreTokens()) {
					String fieldID = stValues.nextToken();
					String name = "";
					try {
						name = stNames.nextToken();
					}
					catch (Exception e) {
					}
					addField (fieldID, name, user);
				}
			}
		}

		public void setFields (List<Enum> fieldValues, User user)
		{
			StringBuilder fields = new StringBuilder();
			// An empty list throws from get(0); the list must hold at least one field.
			fields.append(fieldValues.get(0).name()); //Simple to get rid of the leading ,
			for (int i = 1; i < fieldValues.size(); i++) {
				fields.append(',');
				fields.append(fieldValues.get(i).name());
			}

			setFields (fields.toString(), null, user);
		}

		public void addField (String token, String name, User user)
		{
			//Lookup what the token represents:
			if (super.set (token, true))
			{
			}			
			else if (token.equals(OtherListFields.showcheckbox.name()))
				showCheckbox = true;
			else if (token.equals(OtherListFields.showgeotag.name()))
				showGeotag = true;  //Show geotag field in the list
			else if (token.equals(OtherListFields.showsidsys.name()))
			{
				showStationNaming = true;
				try {
					ArrayList<Integer> visibleFieldIds = new ArrayList<Integer>();
					ArrayList<String> visibleFieldTitles = new ArrayList<String>();
					// Records the index of each visible definition so decodeStationId can pick the
					// same fields from the full decoded array.
					StationIdentification.StationIdentificationFieldDefinition defs[] = stationIdSystem.getFieldDefinitions(user);
					for(int i = 0; i < defs.length; i++)
					{
						if (defs[i].isVisibleInList()) {
							visibleFieldIds.add(i);
							visibleFieldTitles.add(defs[i].getTitle());
						}
					}

					stationNamingTitles = new String[visibleFieldTitles.size()];
					stationNamingVisibleFieldIds = new Integer[visibleFieldTitles.size()];
					visibleFieldTitles.toArray(stationNamingTitles);
					visibleFieldIds.toArray(stationNamingVisibleFieldIds);
				}
				catch (Exception ex)
				{
					//Unable to look up, so turn this option off again.
					showStationNaming = false;
				}
			} else if (token.equals(OtherListFields.showsidsysfmt.name())) {
				showStationFormatting = true;
				try {
					// Format descriptions become the column titles; any failure, including a null
					// naming system, turns the option off.
					NameDescriptionInterface[] formats = getStationIDFormats();
					stationFormattingTitles = new String[formats.length];
					for (int i = 0; i < formats.length; i++)
						stationFormattingTitles[i] = formats[i].getDescription();
				}
				catch (Exception ex)
				{
					//Unable to look up, so turn this option off again.
					showStationFormatting = false;
				}
			}
			else {
				userFieldValues.add(token);
				userFieldNames.add(name);
			}
		}

		public int numberOfUserFields()
		{
			return userFieldValues.size();
		}
		/**
		 * Always 0; the naming columns are counted through stationNamingTitles instead.
		 */
		public int numberOfStationNamingFields() { return 0; }
		public String getUserFieldValue(int index)
		{
			return userFieldValues.get(index).toString();
		}
		public String getUserFieldName(int index)
		{
			return userFieldNames.get(index).toString();
		}

		//Return the number of columns in the table
		public int getColspan ()
		{
			int result = 0;
			result++;  //start with the station id column.
			if (showLoggerID)
				result++;
			if (showRoad)
				result++;
			if (showRouteId)
				result++;
			if (showRouteAltId)
				result++;
			if (showExitNum)
				result++;
			if (showCheckbox)
				result++;  //Technically, this one is generally not part of the option +1 ...
			if (showRoadClass)
				result++;
			if (showPrimaryRegion)
				result++;
			if (showCity)
				result++;
			if (showDescription)
				result++;
			if (showLTPP_Id)
				result++;
			if (showTMG_Id)
				result++;
			if (showLRS_SegmentId)
				result++;
			if (showLRS_Id)
				result++;
			if (showLRS_DFO_Start)
				result++;
			if (showLRS_DFO_End)
				result++;
			if (showLRS_SectionLength)
				result++;
			if (showLRS_DFO)
				result++;
			if (showNumlanes)
				result++;
			if (showDataStorageCode)
				result++;
			if (showDateArchive)
				result++;
			if (showGeotag)
				result++;
			if (showCamera)
				result++;
			if (showCommentForGroupEntry)
				result++;
			if (showStationNaming)
				result += stationNamingTitles.length;
			if (showStationFormatting)
				result += stationFormattingTitles.length;
			if (showLinkToChildrenStations)
				result++;
			if (showCoordinate)
				result++;

			if (showAADT())
				result++;

			result += userFieldValues.size();

			return result;
		}
	}
}
