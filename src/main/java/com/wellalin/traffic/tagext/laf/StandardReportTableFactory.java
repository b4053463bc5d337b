/*
 * Turns computed traffic report results into HTMLTable output by picking a table widget from the
 * report's name string. Each widget is created, given the shared format options through init, and
 * then asked for toTableResult. createOptions builds those options from the running service and
 * from the request's display mode. The cache-item entry point handles reports that need the whole
 * cache item, such as split or classifier-based reports, and passes every other report name to the
 * result-only entry point. Two helpers build a site header table of station and stream details and
 * an image bar sized by vehicle count.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportResult;
import com.wellalin.traffic.report.util.ClassMixDOWResult;
import com.wellalin.traffic.report.util.ClassMixMonthResult;
import com.wellalin.traffic.report.util.ClassMixResult;
import com.wellalin.traffic.report.util.DamageOverloadReportResult;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.report.util.MassByMonthReportResult;
import com.wellalin.traffic.report.util.SpeedStatsReportResult;
import com.wellalin.traffic.report.util.SpeedingAnalysisResult;
import com.wellalin.traffic.report.util.TallyResultCombined;
import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.report.AdHoc;
import com.wellalin.traffic.tagext.laf.report.AustWIMReportTableWidget;
import com.wellalin.traffic.tagext.laf.report.ClassMixDOW;
import com.wellalin.traffic.tagext.laf.report.ClassMixMonth;
import com.wellalin.traffic.tagext.laf.report.ClassMixMonthFactors;
import com.wellalin.traffic.tagext.laf.report.ClassMixSimple;
import com.wellalin.traffic.tagext.laf.report.ClassMixSplit;
import com.wellalin.traffic.tagext.laf.report.ClassMixSplitHourly;
import com.wellalin.traffic.tagext.laf.report.DamageOverload;
import com.wellalin.traffic.tagext.laf.report.MassMonth;
import com.wellalin.traffic.tagext.laf.report.MassSpeed;
import com.wellalin.traffic.tagext.laf.report.Occupancy;
import com.wellalin.traffic.tagext.laf.report.SpeedByHour;
import com.wellalin.traffic.tagext.laf.report.SpeedCompliance;
import com.wellalin.traffic.tagext.laf.report.SpeedDay;
import com.wellalin.traffic.tagext.laf.report.SpeedStats;
import com.wellalin.traffic.tagext.laf.report.TallyGridSplit;
import com.wellalin.traffic.tagext.laf.report.VolumeByHour_1;
import com.wellalin.traffic.tagext.laf.report.VolumeByHour_2;
import com.wellalin.traffic.tagext.laf.report.VolumeByHour_Perms;
import com.wellalin.traffic.tagext.laf.report.VolumeSplitByHour;
import com.wellalin.traffic.tagext.laf.report.VolumeSplitDaily;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Comparator;

import org.sellerio.wimnet.report.VTRISEquivalencyFactorsReportResult;

public class StandardReportTableFactory {
	
	/**
	 * Display flags that every widget receives through init; defaults are contouring, zero values
	 * and peak values on, links and in-table charts off, and the target is normal HTML.
	 */
	public static class ReportTableFormatOptions extends WidgetOptions {
		protected ReportTableFormatOptions(User u) {
			super(u);
		}
		public boolean addContouring = true;
		public boolean showZeroValues = true; 
		public boolean showPeakValues = true;
		public boolean showLinks = false;
		public boolean addChartsToTable = false;
		public boolean addChartsLegend = true;
		private ReportHeaderFooterWidget.ReportOutputType displayTarget = ReportHeaderFooterWidget.ReportOutputType.HTML_Normal;
		/**
		 * A null target is ignored and the current one is kept. Choosing HTML_Print turns
		 * contouring off, and choosing another target later does not turn it back on.
		 */
		public void setDisplayTarget(ReportHeaderFooterWidget.ReportOutputType rot) {
			if (rot!=null) {
				this.displayTarget=rot;
				if (displayTarget==ReportHeaderFooterWidget.ReportOutputType.HTML_Print) {
					addContouring=false;
				}
			}
		}
		public ReportHeaderFooterWidget.ReportOutputType getDisplayTarget() {
			return this.displayTarget;
		}
		public boolean addPageBreakBefore = false;
		public boolean addPageBreakAfter = false;
		public boolean reportHasData = true;
		/**
		 * One-way switch; nothing in the shown code sets reportHasData back to true.
		 */
		public void setReportHasNoData() {
			this.reportHasData=false;
		}
	}
	
	/**
	 * Charts are embedded in the table only when the web helper has been initialised and the
	 * service's compatibility settings do not use Google charting; otherwise the false default
	 * stays.
	 */
	public static ReportTableFormatOptions createOptions(User user) throws Exception {
		ReportTableFormatOptions options = new ReportTableFormatOptions(user);
		if (WimnetWebHelper.hasInit()) {
			options.addChartsToTable = !WimnetWebHelper.getWimnetService().getCompatibility().useGoogleCharting();
		}
		return options;
	}
	
	/**
	 * Reads the "_displaymode" request attribute and casts it to ReportOutputType; an attribute of
	 * another type fails the cast. A missing attribute gives null, which setDisplayTarget ignores,
	 * so the target stays HTML_Normal.
	 */
	public static ReportTableFormatOptions createOptions(HttpServletRequest request) throws Exception {
		ReportTableFormatOptions options = createOptions(WimnetWebHelper.getUser(request));
		options.setDisplayTarget((ReportHeaderFooterWidget.ReportOutputType)request.getAttribute("_displaymode"));
		return options;
	}
	
	public static HTMLTable generateHTMLTable(ReportCacheItem reportcache, ReportTableFormatOptions options) throws Exception {
		// Only the first result in the cache item decides which table is built, through its report
		// name.
		ReportResult reportResult = reportcache.getFirstResultData();
		String reportId = reportResult.getReportName();
		if (reportId.equals("classmix")) {
			String schemename = reportcache.getRequest().getVehicleClassifier().getName();
			VehicleClassifier f=null;
			// A failed classifier lookup is swallowed, so the widget is given a null classifier.
			try {
				f = WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(schemename);
			} catch (Exception e) {
			}
			ClassMixSimple table = new ClassMixSimple();
			table.init(options);
			return table.toTableResult((ClassMixResult) reportResult, f);
		} else if (reportId.equals("volumesplitdaily")) {
			return volumeSplitDaily(reportcache, options);
		} else if (reportId.equals("volumebyhoursplit")) {
			VolumeSplitByHour table = new VolumeSplitByHour();
			table.init(options);
			return table.toTableResult(reportcache);
		} else if (reportId.equals("classmixsplit")) {
			String schemename = reportcache.getRequest().getVehicleClassifier().getName();
			VehicleClassifier f=null;
			try {
				f = WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(schemename);
			} catch (Exception e) {
			}
			ClassMixSplit table = new ClassMixSplit();
			table.init(options);
			return table.toTableResult(reportcache, f);
		} else if (reportId.equals("classmixsplithourly")) {
			ClassMixSplitHourly table = new ClassMixSplitHourly();
			table.init(options);
			return table.toTableResult(reportcache);
		} else if (reportId.equals("tallygrid")) { 
			// TallyGridDisplay keeps its own options object. Only contouring and zero-value
			// display are copied across, so the other flags such as peak values and links keep
			// TallyGridDisplay's own settings.
			TallyGridDisplay tgd = new TallyGridDisplay(options.user);
			tgd.options.addContouring= options.addContouring;
			tgd.options.showZeroValues = options.showZeroValues;
			// A zero-filled array of 24 ints is passed in, and no value from it is used here
			// afterwards.
			int[] avg = new int[24];
			HTMLTable HTMLtallygrid = tgd.generateHTMLTable(avg, (TallyResultCombined)reportResult, null);
			return HTMLtallygrid;
		} else if (reportId.equals("tallygridsplit")) {
			TallyGridSplit table = new TallyGridSplit();
			table.init(options);
			return table.toTableResult(reportcache);
		} else {
			// Every name not handled above, including unknown ones, is resolved by the result-only
			// overload.
			return generateHTMLTable(reportResult, options);
		}		
	}
	
	/**
	 * The human activity clock is fetched before dispatch for every report, so the service must be
	 * reachable even for reports that never use it. Names with no branch go to reportNotAvailable,
	 * and the final return null is reached only if that call returns without throwing.
	 */
	public static HTMLTable generateHTMLTable(ReportResult reportResult, ReportTableFormatOptions options) throws Exception {
		String reportId = reportResult.getReportName();
		HumanActivityClock workCycle = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getHumanActivityClock();
		if (reportId.equals("classmixdow")) {
			return classMixDOWResult((ClassMixDOWResult) reportResult, options);
		} else if (reportId.equals("classmixmonth")) {
			ClassMixMonthResult result = (ClassMixMonthResult)reportResult;
			return classMixMonthResult(result.data, options);
		} else if (reportId.equals("massbyspeedsplit")) {
			return massSpeedSplitReportResult(reportResult, options);
		} else if (reportId.equals("trigroupmasssplit")) {
			return massSpeedSplitReportResult(reportResult, options);
		} else if (reportId.equals("speedbymass")) {
			// The boolean tells MassSpeed which layout to build: false for speedbymass and true
			// for massbyspeed.
			return massSpeedReportResult((ThreeDimArrayReportResult) reportResult, false, options);
		} else if (reportId.equals("massbyspeed")) {
			return massSpeedReportResult((ThreeDimArrayReportResult) reportResult, true, options);
		} else if (reportId.equals("massbymonth")) {
			return massMonthReportResult((MassByMonthReportResult) reportResult, options);
		} else if (reportId.equals("speedday")) {
			// speedday, redlightinfringe and massday all share the SpeedDay widget and the same
			// work-cycle clock.
			return speedDay((HistogramListReportResult)reportResult, options, workCycle);
		} else if (reportId.equals("redlightinfringe")) {
			return speedDay((HistogramListReportResult)reportResult, options, workCycle);
		} else if (reportId.equals("speedstats")) {
			SpeedStats table = new SpeedStats();
			table.init(options);
			return table.toTableResult((SpeedStatsReportResult) reportResult);
		} else if (reportId.equals("massday")) {
			return speedDay((HistogramListReportResult)reportResult, options, workCycle);
		} else if (reportId.equals("speedbyhour")) {
			return speedByHour((HistogramListReportResult)reportResult, options);
		} else if (reportId.equals("damageoverload")) {
			DamageOverload table = new DamageOverload();
			table.init(options);
			return table.toTableResult((DamageOverloadReportResult) reportResult);
		} else if (reportId.equals("occupancy")) {
			Occupancy table = new Occupancy();
			table.init(options);
			return table.toTableResult((HistogramListReportResult) reportResult);
		} else if (reportId.equals("adhocreport")) {
			AdHoc table = new AdHoc();
			table.init(options);
			return table.toTableResult((AnnualPublicationsReportResult)reportResult);
		} else if (reportId.equals("equivalencyfactors")) {
			EquivalencyFactorReportTable efrt = new EquivalencyFactorReportTable();
			efrt.init(options);
			return efrt.toTableResult((VTRISEquivalencyFactorsReportResult) reportResult);
		} else if (reportId.equals("auswimreport")) {
			AustWIMReportTableWidget widget = new AustWIMReportTableWidget();
			widget.init(options);
			return widget.toTableResult((AustralianStandardWIMReportResult) reportResult);
		} else if (reportId.equals("culwayreport")) {
			// make compatible with normal AustWIM
			AustWIMReportTableWidget widget = new AustWIMReportTableWidget();
			widget.init(options);
			// The culway result is not cast. Instead a fresh AustWIM result is filled from the
			// loaded file through readFormatForSpreadsheet. With no loaded file the widget
			// receives the fresh, unfilled result.
			AustralianStandardWIMReportResult auswim = new AustralianStandardWIMReportResult();
			if (reportResult.loadedFile!=null) {
				auswim.readFormatForSpreadsheet(reportResult.loadedFile);
			}
			return widget.toTableResult(auswim);
		} else if (reportId.equals("volumebyhour")) {
			VolumeByHour_1 result = new VolumeByHour_1();
			result.init(options);
			return result.toTableResult((HistogramReportResult) reportResult);
		} else if (reportId.equals("speedcompliance")) {
			SpeedCompliance table = new SpeedCompliance();
			table.init(options);
			return table.toTableResult((SpeedingAnalysisResult) reportResult);
		} else if (reportId.equals("annualpublications")) {
			HistoricalTrendsTableWidget httw = new HistoricalTrendsTableWidget(options.user);
			// The widget is set up from request parameters: property, groupby, and _roundingtype,
			// which defaults to the id of the NONE rounding type. yearOrder is forced on.
			httw.options.yearOrder=true;
			httw.options.PROPERTY = reportResult.getRequest().getParameter("property");
			httw.options.setGroupBy(reportResult.getRequest().getParameter("groupby"));
			httw.options.roundingMethod=reportResult.getRequest().getParameter("_roundingtype", DataFormatting.RoundingTypes.NONE.getId());
			return httw.toTable((AnnualPublicationsReportResult)reportResult);
		} else {
			ThrowWimnetException.reportNotAvailable(reportResult.getReportName());
		}
		return null;
	}
	
	public static HTMLTable volumeByHourReport2(long firstDate, VolumeByHour_2.DailyVolumeByHourDataset tableOfVolumes, boolean needsAFC, int rfc, TrafficFactorSet factors, ReportTableFormatOptions options) throws Exception {
		VolumeByHour_2 report = new VolumeByHour_2();
		report.init(options);
		return report.toTableResult(tableOfVolumes, firstDate, needsAFC, rfc, factors);
	}
	
	/**
	 * Builds a bar image from RES_DIR plus the given file name. Its width is the vehicle count
	 * scaled by pixels per vehicle and rounded: for example 0.5 px times 37 vehicles gives 18.5,
	 * which rounds to 19 px. The height is fixed by the caller.
	 */
	public static HTMLImage graphicPart(double pixelsPerVehicle, double vehs, int barHeightPx, String graphic) {
		HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR+graphic);
		double width = pixelsPerVehicle * vehs;
		img.setWidth((int)Math.round(width));
		img.setHeight(barHeightPx);
		return img;
	}
	
	public static HTMLTable volumeByHourReport3(long firstDate, final int[][] tableOfVolumes, ReportTableFormatOptions options) throws Exception {
		VolumeByHour_Perms report = new VolumeByHour_Perms();
		report.init(options);
		return report.toTableResult(tableOfVolumes, firstDate);
	}
	
	/**
	 * Builds a 20-column header table in which each row is a bold label cell followed by a value
	 * cell spanning the remaining 19 columns. The rows are client ID, region, route number, road
	 * and description, then any extra titles whose values are non-null, then the direction and
	 * lane rows, then one blank row. When otherTitleIds is non-null, otherTitleValues must be at
	 * least as long.
	 */
	public static HTMLTable generateHTMLTable (TrafficMonitoringStation station, Stream stream, int[] otherTitleIds, Object[] otherTitleValues, User user) throws Exception {
		final int colspan = 20;
		boolean useOtherTitles = otherTitleIds!=null;
	    HTMLTable result = new HTMLTable(0,0, colspan);
		addRow(result.addBodyRow(), user, 293, station.getClientID(), colspan-1);
		addRow(result.addBodyRow(), user, 166, station.getPrimaryRegionName(), colspan-1);
		addRow(result.addBodyRow(), user, 1205, station.getPostedRouteNumber(), colspan-1);
		addRow(result.addBodyRow(), user, 238, station.getRoad(), colspan-1);
		addRow(result.addBodyRow(), user, 217, station.getDescription(), colspan-1);
		if (useOtherTitles) {
			for (int i=0; i<otherTitleIds.length; i++) {
				if (otherTitleValues[i]!=null) { 
					addRow(result.addBodyRow(), user, otherTitleIds[i], otherTitleValues[i].toString(), colspan-1);					
				}
			}
		}
		if (stream!=null) {
			String dir = null;
			try {
				// compass direction labels are consecutive message ids starting at 762
				dir = LanguageLabel.getMessage(762+Compass.fromCode(stream.getDirectionTo()).code(),user);
			} catch (Exception e) {}
			// An unknown direction code or a failed label lookup leaves dir null, and the
			// direction row is then left out rather than shown blank.
			if (dir!=null) {
				addRow(result.addBodyRow(), user, 260, dir, colspan-1);					
			}
			
			// Only a stream with exactly one member gets a lane row, showing an empty value if
			// getLane throws. Larger streams get a blank row in its place.
			if (stream.size()==1) {
				String lane = "";
				try {
					lane = stream.getLane();
				} catch (Exception e) {}
				addRow(result.addBodyRow(), user, 240, lane, colspan-1);
			} else {
				addRow(result.addBodyRow(), user, -1, null, colspan-1);						
			}
		} else {
			// With no stream, two blank rows take the place of the direction and lane rows.
			addRow(result.addBodyRow(), user, -1, null, colspan-1);			
			addRow(result.addBodyRow(), user, -1, null, colspan-1);			
		}
		addRow(result.addBodyRow(), user, -1, null, colspan-1);
		return result;
	}
	/**
	 * A negative nameId leaves the label cell empty but still bold, and a null value leaves the
	 * value cell empty. With the colspan of 19 used above, cell 1 spans 19 columns and the loop
	 * runs i from 1 to 18, setting cells 2 to 19 to span 0.
	 */
	private static void addRow(HTMLTableRow result, User user, int nameId, String value, int colspan) {
		if (nameId>=0) {
			result.getCell(0).setValue(LanguageLabel.getMessage(nameId, user));
		}
		result.getCell(0).getCellStyle().fontStyle.setBold();
		if (value!=null) {
			result.getCell(1).setValue(value);
		}
		result.getCell(1).setColSpan(colspan);
		result.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		// cells covered by the spanning value cell are suppressed
		for (int i=1; i<colspan; i++) {
			result.getCell(i+1).setColSpan(0);
		}
	}
	
	public static HTMLTable classMixMonthResult(ClassMixMonthResult.ClassMixMonthOfYearResult data, ReportTableFormatOptions options) throws Exception {
		ClassMixMonth table = new ClassMixMonth();
		table.init(options);
		return table.toTableResult(data);
	}
	public static HTMLTable classMixDOWResult(ClassMixDOWResult data, ReportTableFormatOptions options) throws Exception {
		ClassMixDOW table = new ClassMixDOW();
		table.init(options);
		return table.toTableResult(data);
	}
	
	/**
	 * Same pattern as the other wrappers, but it also passes the starting vehicle class and the
	 * flag for ignoring zero hours through to ClassMixMonthFactors.
	 */
	public static HTMLTable classMixMonthResultAsFactors(ClassMixMonthResult.ClassMixMonthOfYearResult data, ReportTableFormatOptions options, int startVehClass, boolean ignoreHoursIfZero) throws Exception {
		ClassMixMonthFactors table = new ClassMixMonthFactors();
		table.init(options);
		return table.toTableResult(data, startVehClass, ignoreHoursIfZero);
	}
	
	// -----------------------------------------------------------
	private static HTMLTable volumeSplitDaily(ReportCacheItem reportcache, ReportTableFormatOptions options) throws Exception {
		// Location ids are ordered by the application's customisable sorter. Any error stored in
		// the result is rethrown before the cast. Each id is then mapped to the request site's
		// LoggingPosition, so the column order follows the sorter.
		Comparator<LoggingPosition> comp = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getCustomLocationSorter();
		int[] locids = reportcache.getSortedLocIds(comp);
		ReportResult rr = reportcache.getFirstResultData();
		if (rr.hasError()) {
			throw rr.getException();
		}
		VolumeDailyReportResult result = (VolumeDailyReportResult)rr;
		LoggingPosition[] lps = new LoggingPosition[locids.length];
		for (int i=0; i<locids.length; i++) {
			lps[i] = reportcache.getRequest().getSite().getPositionById(locids[i]);
		}
		return volumeSplitDaily(result, lps, options);
	}
	public static HTMLTable volumeSplitDaily(VolumeDailyReportResult result, LoggingPosition[] lps, ReportTableFormatOptions options) throws Exception {
		VolumeSplitDaily table = new VolumeSplitDaily();
		table.init(options);
		return table.toTableResult(result, lps);
	}
	
	// -----------------------------------------------------------
	private static HTMLTable massMonthReportResult(MassByMonthReportResult reportresult, ReportTableFormatOptions options) throws Exception {
		MassMonth table = new MassMonth();
		table.init(options);
		return table.toTableResult(reportresult);
	}
	// -----------------------------------------------------------
	private static HTMLTable massSpeedReportResult(ThreeDimArrayReportResult reportresult, boolean weightOrSpeed, ReportTableFormatOptions options) throws Exception { 
		MassSpeed table = new MassSpeed();
		table.init(options);
		return table.toTableResult(reportresult, weightOrSpeed);
	}
	// -----------------------------------------------------------
	public static HTMLTable speedDay(HistogramListReportResult rep, ReportTableFormatOptions options, HumanActivityClock workDays) throws Exception {
		SpeedDay table = new SpeedDay();
		table.init(options);
		return table.toTableResult(rep, workDays);
	}	
	private static HTMLTable massSpeedSplitReportResult(Object reportResult, ReportTableFormatOptions options) {
		HTMLTable table = new HTMLTable(2);
		return table;
	}
	
	// -----------------------------------------------------------
	public static HTMLTable speedByHour(HistogramListReportResult reportresult, ReportTableFormatOptions options) throws Exception {
		SpeedByHour table = new SpeedByHour();
		table.init(options);
		return table.toTableResult(reportresult);
	}
	// -----------------------------------------------------------
	/**
	 * add a download link for the report to the screen controller
	 * 
	 * @param reportcache
	 * @param user
	 * @param request
	 * @throws Exception
	 */
	public static void printDownloadLink(ReportCacheItem reportcache, User user, HttpServletRequest request) throws Exception {
		// Registers the cache item with the download links of the request's screen controller;
		// nothing is written to the response here.
		DownloadLink links = WimnetWebHelper.getScreenController(request).getDownloadLinks();
		links.addDownloadLink(reportcache);
	}

}
