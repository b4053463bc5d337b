/*
 * Renders a data-extents report result as two HTML tables: a parameter summary and a per-station,
 * per-day coverage grid. Both public entry points read settings from the shared options object,
 * which callers adjust before building. The grid entry point looks up the station group and, when
 * a polling-report URL is set, opens a set of link selectors that it always closes afterwards. The
 * grid builder then writes the header, one body row per station in sorted order, and a footer of
 * daily averages built from per-day running totals.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ApplicationFeatureManager;
import com.wellalin.traffic.StationIdSortHelper;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCommentStatus;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.report.util.DataExtentsReportResult;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
  Builds JSP tables out of DataExtentsReportResult Objects
 
  HumanActivityClock is used to mark weekend days in the header.
  
  Usage example:
  <code>
  DataCoverageTable tableBuilder = new DataCoverageTable(this.user, this.service);
  tableBuilder.options.onClickCell = "onClickCell";
  tableBuilder.options.onClickComment = "onClickComment";
  tableBuilder.options.onSelectPollingReportUrl = "compare_reports.jsp?report1=A&report2=B";
  
  HTMLTable paramTable = tableBuilder.toParameterTable(result);
  HTMLTable resultTable = tableBuilder.toResultTable(result);
  
  <script language="javascript">
		    	
	function onClickCell(
		cell, siteID, siteCode, dayYear, dayMonth, dayDay, dataType, hours, vehicles, timeFilter
	) {
		cellClicked(cell, siteID, siteCode, dayYear, dayMonth, dayDay, dataType, hours, vehicles, timeFilter);
	} 

	function onClickComment(
		cell, siteID, siteCode, siteGroupName, siteGroupDesc, currentComment
	) {
		siteGroupClicked(cell, siteID, siteCode, siteGroupName, siteGroupDesc, currentComment);
	} 
  
  </script>
  
  </code>
 */
public class DataCoverageTable
{
	/**
	 * Holds the display settings for one table builder. Callers change the public fields between
	 * construction and the table calls.
	 */
	public static class DataCoverageTableOptions extends WidgetOptions
	{
		/**
		 * Private, so only the enclosing builder creates it, once per builder, for the user it was
		 * given.
		 */
		private DataCoverageTableOptions(User u)
		{
			super(u);
		}
		
		public boolean showStationComment = true;
		public boolean showLinks = true;
		public String timeFilterWarnColor = "orange";
		public String timeFilterErrorColor = "red";
		
		/** border width of cells that have a time filter, to visually convey it */
		public int timeFilterBorderWidth = 3;
		
		/** If true, daily totals sum the cell values capped at the denominator, otherwise they count cells with any data */
		public boolean cellsShowTalliesOrVehicles = true;
		
		/**
		 java.text.DecimalFormat pattern for the station coverage column
		 */
		public String summaryDecimalFormat = "000.00";
		
		/** 
		 Provide optional Javascript call back for onClick event of a cell.
		 Parameters (month is zero-based): 
		 
		 function(cell, siteID, siteCode, dayYear, dayMonth, dayDay, dataType, hours, vehicles, timeFilter) 
		 */
		public String onClickCell = null;
		
		/**
		 Provide optional Javascript call back for onClick event of a sitegroup comment.
		 Parameters:
		 
		 function(cell, siteID, siteCode, siteGroupName, siteGroupDesc, currentComment) 
		 */
		public String onClickComment;
		
		/**
		 If set, links to polling reports are offered for each station.
		 */
		public String onSelectPollingReportUrl = null;
		
		/**
		 * Polling-report links are offered only when a URL has been set. The default of null turns
		 * them off.
		 */
		public boolean showLinkToTPSReports()
		{
			return onSelectPollingReportUrl != null;
		}
	}
	
	/**
	 * Created in the constructor and never replaced, so changes to its fields apply to every table
	 * built afterwards.
	 */
	public final DataCoverageTableOptions options;
	/**
	 * One decimal place, used for the overall coverage and for the footer's daily figures in hours
	 * mode.
	 */
	private final DecimalFormat df1 = new DecimalFormat("0.0");
	/**
	 * Two decimal places, used for percentage cells and for the footer's daily figures in percent
	 * mode.
	 */
	private final DecimalFormat df2 = new DecimalFormat("0.00"); 
	private final WimnetServiceImpl service;
	
	public DataCoverageTable(User user, WimnetServiceImpl svc)
	{
		this.options = new DataCoverageTableOptions(user);
		this.service = svc;
	}
	
	/**
	 * Each lookup falls back to the raw request value, either the station group name or the time
	 * filter name, when the lookup throws, so a missing group or filter still yields a summary.
	 * Coverage is stored as a fraction and scaled by 100 for display, so 0.873 shows as 87.3.
	 */
	private ReportResultSummaryBlock toReportResultSummaryBlock(DataExtentsReportResult reportResult) throws Exception { 
		String stationGroupDesc = reportResult.getRequest().getSitegroup();
		try {
			stationGroupDesc = service.getPs().getPsSitegroup().getSiteGroup(stationGroupDesc).getDescription();
		} catch (Exception e) { }

		String timeFilter = reportResult.getRequest().getTimeFilter();
		try {
			timeFilter = service.getPs().getPsTimeFilters().getGroup(timeFilter).getDescription();
		} catch (Exception e) { }
		
		ReportResultSummaryBlock result = new ReportResultSummaryBlock(options.user);
		result.addResult(224, stationGroupDesc);
		result.addResult(463, options.uf.formatDate(reportResult.getFromTime()));
		result.addResult(464, options.uf.formatDate(reportResult.getToTime()));
		result.addResult(1721, reportResult.getTotalDays());
		result.addResult(1160, reportResult.getNumberOfStations());
		result.addResult(1722, 100 * reportResult.getOverallCoverage(), df1);
		result.addResult(938, timeFilter);
		return result;
	}

	/**
	 * Only reformats the summary block. Nothing here touches the grid or the link selectors.
	 */
	public HTMLTable toParameterTable(DataExtentsReportResult reportResult) throws Exception { 
		ReportResultSummaryBlock summaryBlock = toReportResultSummaryBlock(reportResult);
		
		ReportResultParamsDisplay display = new ReportResultParamsDisplay(options.user);		
		return display.toSummaryBlock(summaryBlock);
	}

	/**
	 * The selector window runs eight days past the report end. An empty selector list is turned
	 * into null, so the grid adds no polling-report groups. The finally block closes the selectors
	 * even when the grid build throws.
	 */
	public HTMLTable toResultTable(DataExtentsReportResult reportResult) throws Exception { 
		boolean showTPS = options.showLinkToTPSReports();
		PATRReportSelector pollingReportSelector = null;
		if (showTPS) {
			pollingReportSelector = new PATRReportSelector(service.getFeatures(), options.user, reportResult.getFromTime(), reportResult.getToTime() + 8 * TimeUtils.MSEC_IN_DAY);
			if (pollingReportSelector.size() == 0) pollingReportSelector = null;
		}
		
		try {
			SiteGroup sg = service.getPs().getPsSitegroup().getSiteGroup(reportResult.getRequest().getSitegroup());
			return toResultTable(sg, reportResult, pollingReportSelector);
		} finally {
			if (pollingReportSelector != null) pollingReportSelector.close();
		}
	}
	
	/**
	 * Builds the grid for a station group that has already been resolved. A null selector means no
	 * polling-report options. Each body cell holds a day's hours out of 24, or a percentage out of
	 * 100, depending on the report mode.
	 */
	public HTMLTable toResultTable(SiteGroup sg, DataExtentsReportResult reportResult, PATRReportSelector patrSelector) throws Exception { 
		boolean showRegionAndRoute = this.service.getConfiguration().getProgramOptions().showRegionAndRouteOnDataCoverage();
		TrafficVolumeGroupSet commentCodes = null;
		// This is the maximum per-cell value. Footer averages and the tally colouring are both
		// scaled against it.
		double denominator = reportResult.reportHoursOrPct() ? 24.0 : 100.0;
		
		try {
			// If this lookup fails, commentCodes stays null. The header then uses the fallback
			// message, and comment cells get no band colour.
			commentCodes = this.service.getPs().getPsBands().getVolumeGroupSet(sg.getCommentCodeTable());
		} catch (Exception e) { }
		
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("MMM dd");
		GregorianCalendar gc = TimeUtils.newCalendar(reportResult.getFromTime());
		// Taken from the report start, so the data sources and the time-filter link both use that
		// year even when the report crosses into the next year.
		final int year = gc.get(Calendar.YEAR);
		
		String timeFilter = null;
		try {
			timeFilter = reportResult.getRequest().getTimeFilter();
		} catch (Exception e) { }

		List<DataSourceProperties> datasources = new ArrayList<DataSourceProperties>();
		for (Iterator<String> dsNames = this.service.getDataloader().getDataSourceNamesForYear(true, false, year, options.user); dsNames.hasNext(); ) {
			DataSourceProperties dsp = this.service.getDataloader().getDataSource(dsNames.next()).getProps();
			// Only permanent, non-realtime data sources get a file link in each row's link list.
			if (dsp.isPermData() && !dsp.getRealtime()) datasources.add(dsp);			
		}
		
		int totalDays = reportResult.getTotalDays();
		int c, i;
		
		// rows and columns
		int totalCols = 2 //stationID + dataCoverage%
			+ (showRegionAndRoute ? 2 : 0) // region, route
			+ (options.showStationComment ? 1 : 0) // comment
			+ totalDays //total days
			+ (options.showLinks ? 1 : 0); //show links
		HTMLTable result = new HTMLTable(1,0,totalCols);
		result.setStyleClass("tablelist");
		HumanActivityClock hac = this.service.getApplicationCustomizationFactory().getHumanActivityClock();
		
		// header 
		c = 0;
		HTMLTableRow hr = result.getHeaderRow(0);
		hr.setStyleClass("tdsubtitle");
		hr.getCell(c++).setValue(options.getMessage(293));
		if (showRegionAndRoute) {
			hr.getCell(c++).setValue(SiteHTMLListWidget.getPrimaryRegionLevelName(options.user));
			hr.getCell(c++).setValue(options.getMessage(238));
		}
		if (options.showStationComment) {
			if (commentCodes != null) hr.getCell(c++).setValue(commentCodes.getName()); else hr.getCell(c++).setValue(options.getMessage(330));
		}
		hr.getCell(c++).setValue(options.getMessage(1722));
		// Walks gc forward one day per column and marks weekend days. This leaves gc past the
		// range, so each row resets it before use.
		for (i = 0; i < totalDays; i++) {
			if (hac.isWeekend(gc)) hr.getCell(c).setStyleClass("tdsubtitle1");
			hr.getCell(c++).setValue(sdf.format(gc.getTime()));
			gc.add(GregorianCalendar.DATE, 1);
		}
		if (options.showLinks) hr.getCell(c++).setValue(null);
		
		// report totals
		int[] totalHoursPerGroup = new int[totalDays];
		int numberOfStations = 0;
		
		// A reusable buffer that the grayscale helper fills with a six-character colour for each
		// tally cell.
		char[] color = new char[6];
		// Toggled after each row so row styles alternate between the on and off classes.
		boolean colorOn = false;
		Iterator<String> it = StationIdSortHelper.sortedStationIdsForDataExtents(reportResult);
		DecimalFormat sumDf = new DecimalFormat(options.summaryDecimalFormat);
		
		while(it.hasNext()) {
			c = 0;
			numberOfStations++;
			String stationId = it.next();
			DataExtentsReportResult.DataExtentsReportResultRec res = reportResult.getResult(stationId);
			
			StationGroupCommentStatus commentStatus = res.getStationComment();
			TrafficVolumeGroupSet.VolumeGroup vg = null;
			if (options.showStationComment && commentStatus.hasCode() && commentCodes != null) {
				try {
					vg = commentCodes.getBand(commentStatus.code);
				} catch (Exception e) { }
			}
			
			HTMLTableRow row = result.addBodyRow();
			row.setStyleClass(colorOn ? "tddataon" : "tddataoff");
			row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
			if (options.showLinks) {
				HTMLAnchor href = ViewStationHTMLAnchor.viewStation(stationId);
				row.getCell(0).setValue(href);
			} else {
				row.getCell(0).setValue(stationId);				
			}
		
			// monitoring type 3 gets a highlighted station cell
			if (res.monitype == 3) {
				row.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#E0FFE0");
				row.getCell(0).getCellStyle().textStyle.noWrap();
			} else {
				row.getCell(0).setStyleClass("tdsubtitle");
			}
			
			// The logger ID appears as the station cell's tooltip.
			row.getCell(0).setTitle(res.loggerID);
			c = 1;
			
			if (showRegionAndRoute) {
				row.getCell(c).setValue(res.region); row.getCell(c).getCellStyle().textStyle.noWrap(); row.getCell(c++).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
				row.getCell(c).setValue(res.getRouteOrRoad()); row.getCell(c).getCellStyle().textStyle.setTextAlign(CSS_Constants.left); row.getCell(c++).getCellStyle().textStyle.noWrap();
			}
			
			if (options.showStationComment) {
				row.getCell(c).getCellStyle().textStyle.noWrap();
				row.getCell(c).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
				if (vg != null) row.getCell(c).getCellStyle().backgroundStyle.setBackgroundColor(vg.getSymbolColor());
				if (options.onClickComment != null) row.getCell(c).getActions().setOnClick(toOnClickComment(options.onClickComment, res.siteId, stationId, sg, res.stationComment));
				row.getCell(c++).setValue(commentStatus.comment);
			}
			row.getCell(c++).setValue(sumDf.format(res.getCoverage() * 100.0));
			// Restarted at the report start so the click callback gets each column's real date.
			gc = TimeUtils.newCalendar(reportResult.getFromTime());
			// Iterates over the station's own days array. The footer assumes its length matches
			// totalDays.
			for (int day = 0; day < res.days.length; day++) {
				int hoursInDay = res.days[day].hours;
				int vehiclesInDay = res.days[day].vehicles;
				String timeFilteDesc = res.days[day].timeFilterDesc;
				HTMLTableCell cell = row.getCell(c++);
				
				if (options.onClickCell != null) cell.getActions().setOnClick(toOnClickCell(options.onClickCell, res.siteId, stationId, gc, reportResult.dataType.getId(), hoursInDay, vehiclesInDay, timeFilteDesc));
				
				// tally volume grid imaging
				if (reportResult.dataType.isTallyStorage()) {
					// Values above the denominator, such as 26 hours, get a fixed pink background.
					// Lower values are shaded on a scale of twice the denominator, and the
					// helper's boolean chooses white or black text.
					if (hoursInDay > denominator) {
						cell.getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");						
					} else {
						boolean fontColor = TallyGridImaging.getGrayScale(hoursInDay, denominator * 2.0, 0.0, 1.0, 1.0, color);				
						cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
						cell.getCellStyle().textStyle.setColor(fontColor ? "white" : "black");
					}
				}
							
				if (reportResult.reportHoursOrPct()) {
					cell.setValue(hoursInDay);
				} else {
					cell.setValue(df2.format(hoursInDay) + "%");
				}
				
				// In tally mode each cell adds at most the denominator: with hours mode, 30 adds
				// 24 and 10 adds 10. Otherwise any non-zero cell adds the full denominator, so the
				// footer shows the share of stations that had data.
				if (options.cellsShowTalliesOrVehicles) {
					totalHoursPerGroup[day] += hoursInDay < denominator ? hoursInDay : denominator;
				} else if (hoursInDay > 0) {
					totalHoursPerGroup[day] += denominator;
				}
				// A time-filtered day gets a thick border and the filter description as its
				// tooltip.
				if (res.days[day].hasTimeFilter()) {
					cell.getCellStyle().boxStyle.borderStyle.setAll(options.timeFilterBorderWidth, "solid", getTimeFilterColor(res.days[day].timeFilterDesc));
					cell.setTitle(res.days[day].timeFilterDesc);
				}
				gc.add(GregorianCalendar.DATE, 1);
			}
			
			// link to other resources
			if (options.showLinks) {
				HTMLSelect linkTo = new HTMLSelect();
				// The empty first item lets the onChange handler ignore the unselected state.
				linkTo.addNullItem(true);
				
				HTMLAnchor href = ViewStationHTMLAnchor.viewLoadedFiles(res.siteId, reportResult.getFromTime(), reportResult.getToTime(), null);				
				linkTo.addItem(WimnetKeys.IP_JSP + href.getHref(), options.getMessage(35), false);
				
				for (DataSourceProperties dsp : datasources) {
					href = ViewStationHTMLAnchor.viewDSFiles(dsp.getName(), false, true, true, stationId, reportResult.getFromTime(), reportResult.getToTime(), null);
					linkTo.addItem(WimnetKeys.IP_JSP + href.getHref(), options.getMessage(1376) + ": " + dsp.getDescription(), false);
				}
								
				if (patrSelector != null) {
					for (int patr = 0; patr < patrSelector.size(); patr++) {
						ApplicationFeature.StationLinkSelector sls = patrSelector.getSelector(patr);
						List<ApplicationFeature.StationInformationLink> reps = sls.getInfoLinks(null, stationId);
						// Each selector with reports for this station gets its own option group,
						// with the reports sorted and labelled by their date in the header's day
						// format.
						if (reps != null && reps.size() > 0) {
							Collections.sort(reps);
							HTMLSelect.HTMLOptGroup optGroup = linkTo.addOptGroup(sls.getFeature().getExtensionName(), new ArrayList<>(), new ArrayList<>(), null);
							for (ApplicationFeature.StationInformationLink link : reps) optGroup.addItem(link.param, sdf.format(link.date), false);
						}
					}
				}

				// Offered only when the request names a time filter. The link uses the raw filter
				// name, not its description.
				if (timeFilter != null) {
					href = ViewStationHTMLAnchor.inspectTimeFilterCalendar(timeFilter, year, res.siteId);
					linkTo.addItem(WimnetKeys.IP_JSP + href.getHref(), options.getMessage(137), false);
				}
				
				href = ViewStationHTMLAnchor.viewDataGrid(res.siteId, reportResult.getFromTime(), reportResult.getToTime(), null);
				linkTo.addItem(WimnetKeys.IP_JSP + href.getHref(), options.getMessage(74), false);
				
				href = ViewStationHTMLAnchor.volumeSplitDailyReport(res.siteId, reportResult.getFromTime(), reportResult.getToTime(), null, null);
				linkTo.addItem(WimnetKeys.IP_JSP + href.getHref(), options.getMessage(368), false);				

				// Opens the chosen link in a new window. Picking the empty item does nothing.
				linkTo.getActions().setOnChange("if(this.value != '') window.open(this.value)");
				row.getCell(c++).setValue(linkTo);
			}
			
			colorOn = !colorOn;
		}
		
		// report total
		if (numberOfStations > 0) {
			HTMLTableRow summaryRow = result.addFooterRow();
				summaryRow.setStyleClass("tdsubtitle1");
				summaryRow.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
				summaryRow.getCell(0).setValue("(" + numberOfStations + ")");
				// The label goes in the column just left of the coverage column, so the overall
				// figure and the daily figures line up under their headers.
				c = (showRegionAndRoute ? 2 : 0) + (options.showStationComment ? 1 : 0);
				HTMLTableCell cell = summaryRow.getCell(c++);
				cell.setValue(options.getMessage(1722));
				cell.getCellStyle().fontStyle.setBold();
				cell = summaryRow.getCell(c++); 
				cell.setValue(df1.format(100.0 * reportResult.getOverallCoverage()));
				
				// Each day is its total over the maximum possible. With 3 stations, hours mode and
				// a total of 60, this gives 100*60/(3*24) = 83.3.
				for (i = 0; i < totalHoursPerGroup.length; i++) {
					cell = summaryRow.getCell(c++);
					if (reportResult.reportHoursOrPct()) {
						cell.setValue(df1.format(100.0 * totalHoursPerGroup[i] / (numberOfStations * denominator)));
					} else {
						cell.setValue(df2.format(100.0 * totalHoursPerGroup[i] / (numberOfStations * denominator)));
					}
				}
		}
		
		return result;
	}

	/**
	 * Returns null when there is no description, so no colour is set. Any non-null description
	 * gets the error colour.
	 */
	private String getTimeFilterColor(String index) {
		if (index == null) return null;
		return options.timeFilterErrorColor;
	}

	/**
	 * Builds a call such as cb(this,12,'S1',2024,0,5,'vol',18,420,'null'). The month is zero-based
	 * from Calendar, string arguments are single-quoted and escaped, and a null string argument
	 * turns into the text null.
	 */
	private String toOnClickCell(
		String onClick,
		int siteID,
		String stationID,
		GregorianCalendar day,
		String dataType,
		Number hours,
		int vehicles,
		String timeFilterInfo
	) {
		StringBuilder result = new StringBuilder(onClick);
		
		result.append("(this,");
		
		result.append(siteID);
		result.append(",'");
		
		result.append(toJsStringContent(String.valueOf(stationID)));
		result.append("',");
		
		result.append(day.get(Calendar.YEAR));
		result.append(",");
		
		result.append(day.get(Calendar.MONTH));
		result.append(",");
		
		result.append(day.get(Calendar.DAY_OF_MONTH));
		result.append(",'");
		
		result.append(toJsStringContent(String.valueOf(dataType)));
		result.append("',");
		
		result.append(hours);
		result.append(",");
		
		result.append(vehicles);
		result.append(",'");
		
		result.append(toJsStringContent(String.valueOf(timeFilterInfo)));
		result.append("')");
		
		return result.toString();
	}
	
	/**
	 * Builds cb(this,siteID,'station','group name','group description','comment'). A null comment
	 * becomes an empty string, while a null name or description becomes the text null.
	 */
	private String toOnClickComment(
		String onClick,
		int siteID,
		String stationID,
		SiteGroup stationGroup,
		String comment
	) {
		StringBuilder result = new StringBuilder(onClick);
			
		result.append("(this,");
		result.append(siteID);
		result.append(",'");
		result.append(toJsStringContent(String.valueOf(stationID)));
		result.append("','");
		result.append(toJsStringContent(String.valueOf(stationGroup.getName())));
		result.append("','");
		result.append(toJsStringContent(String.valueOf(stationGroup.getDescription())));
		result.append("','");
		result.append(toJsStringContent(comment));
		result.append("')");

		return result.toString();
	}	
	
	private static String toJsStringContent(String value) {
		if (value == null) return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			if (ch < 0x20 || ch == '\'' || ch == '"' || ch == '\\' || ch == '<' || ch == '>' || ch == '&' || ch == '\u2028' || ch == '\u2029') {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Holds the station link selectors that the feature manager returns for the data coverage view
	 * within a date window. The owner must call close once it is done.
	 */
	private static class PATRReportSelector {
		private final List<ApplicationFeature.StationLinkSelector> selectors;
		
		private PATRReportSelector(ApplicationFeatureManager featureMan, User user, long fromDate, long toDate) {
			this.selectors = featureMan.getStationLinkSelectors("datacoverage1", fromDate, toDate, user);			
		}
		
		public ApplicationFeature.StationLinkSelector getSelector(int index) { return this.selectors.get(index); }
		
		public int size() { return this.selectors.size(); }

		/**
		 * Each selector is closed in its own try block, so one that throws does not stop the rest
		 * from being closed.
		 */
		public void close() {
			for (ApplicationFeature.StationLinkSelector selector : selectors) {
				try { selector.close();
				} catch (Exception e) { }
			}
		}
	}
}
