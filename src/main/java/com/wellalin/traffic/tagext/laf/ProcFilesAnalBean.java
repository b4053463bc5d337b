/*
 * Gathers, in its constructor, everything a page needs to show a short-term survey analysis for
 * the data source named in the request. It resolves the data source and its survey project, which
 * may replace the growth threshold, description and year. It then selects loaded files by the
 * request's date range and optional site, runs ShortTermSurveyAnalyzer under a progress meter,
 * works out which column groups may show, and sorts the results. The print methods later render
 * parts of the page from that state to a Writer. printShortTermSurveyAnalysisTable returns the
 * cache key that addDownloadLinks needs, so it must be called first.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.processor.ShortTermSurveyAnalysis;
import com.wellalin.traffic.processor.ShortTermSurveyAnalyzer;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.tagext.LanguageLabel;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates the information needed for the JSPs displaying result of file
 * processing. We want to keep the JSP files themselves free of business logic.
 * 
 * 
 */
public class ProcFilesAnalBean {

	/**
	 * Minimum volume growth between 2 successive countings, beyond which this is
	 * considered noteworthy and potentially an error
	 */
	public double THRESHOLD_GROWTH = 0.10;

	/** True if we should include permanent publications in the analysis */
	boolean PUBS_IN_ANALYSIS = false;

	/** True if we should include stations in the analysis */
	boolean STATIONS_IN_ANALYSIS = true;

	// input parameters and interim computations

	public List<ShortTermSurveyAnalysis> allSurveyAnalysis = null;
	/**
	 * An empty parameter is turned into null in the constructor, so null always means no site
	 * filter.
	 */
	public String searchedSite;

	public final BIASServletRequestWrapper bsr;
	public final User user;
	public final CentralScreenController csc;

	public final UserPreferences userPrefs;

	// metadata for the data source

	public TrafficSurveyProject project = null;
	/**
	 * Starts as the data source year and is replaced by the project's year when that is nonzero.
	 */
	public int surveyProjectYear;
	public final String dsname;

	public final DataSourceProperties ds;

	public final DataSource datasource;

	/**
	 * Set only when a project was found, from the license's survey flag.
	 */
	public boolean canShowSurveys = false;
	public boolean canShowTrucks = true;

	public String surveyProjectInfo;
	public TrafficSurveyType nominalSurveyType = null;

	public PsSurveySchedule psSched;

	private final WimnetServiceImpl service;

	public ProcFilesAnalBean(HttpServletRequest request, WimnetServiceImpl service) throws Exception {

		this.service = service;

		this.bsr = WimnetWebHelper.getRequest(request);
		this.user = this.bsr.getUser();
		this.csc = WimnetWebHelper.getScreenController(request);
		this.userPrefs = WimnetWebHelper.getUserPrefs(user);

		// Used to look up the data source and passed to the table and map link, so a missing
		// parameter affects all of them.
		this.dsname = request.getParameter("datasource_name");
		this.searchedSite = request.getParameter("site");
		// The same flag goes to the date-range filter and to the analyzer, so both match the
		// searched site the same way.
		boolean stationID_startsWithOrEquals = true;
		if (this.searchedSite != null) {
			if (this.searchedSite.length() == 0) {
				this.searchedSite = null;
			}
		}

		this.datasource = service.getDataloader().getDataSource(this.dsname);
		TrafficDataFileList selectedFiles = null;

		// Only the loaded files are narrowed by date and site below; the not-loaded list goes to
		// the analyzer whole.
		TrafficDataFileList loadedFiles = this.datasource.getLoaded(true, true, null);
		TrafficDataFileList notLoadedFiles = this.datasource.getNotloaded(null);

		this.ds = this.datasource.getProps();

		this.psSched = service.getPs().getPsSurveySchedule();

		this.surveyProjectInfo = ds.getSurveyProject();
		this.surveyProjectYear = this.ds.getYear();

		// A failure part way keeps what was assigned before it, so the project stays set even if
		// reading its growth threshold or description throws.
		try {
			// the survey project named by the data source
			this.project = this.psSched.getProject(this.ds.getSurveyProject());
			// The first MAX_GROWTH entry of the project's QC data replaces the default of 0.10.
			this.THRESHOLD_GROWTH = this.project.qcData.MAX_GROWTH[0];
			this.surveyProjectInfo = this.project.getDescription();
			if (this.project.getYear() != 0) {
				this.surveyProjectYear = this.project.getYear();
			}

		} catch (Exception e) {
		}

		// get the search parameters (month etc.) used to form the query parameters in
		// the analysis

		LocationContext lc = WimnetWebHelper.updateTimePlace(request); // get stationid and time

		// The date range applies only when the request carries "_yearfrom"; otherwise every loaded
		// file is analyzed.
		if (request.getParameter("_yearfrom") != null) {
			long from = lc.getFromTime();
			long to = lc.getToTime();
			if (this.searchedSite == null) {
				selectedFiles = loadedFiles.getByDateRange(from, to);
			} else {
				selectedFiles = loadedFiles.getByDateRange(this.searchedSite, stationID_startsWithOrEquals, from, to);
			}

		} else {
			selectedFiles = loadedFiles;
		}

		// completed() runs in the finally block even when the analysis throws, and that exception
		// then leaves the constructor.
		WimnetProgressMeter meter = service.newProgressMeter("fileanalysis", user);
		try {
			boolean showCompletedSurveys = service.getConfiguration().getProgramOptions().getPresentationOptions()
					.surveyAnalysisShowsCompletedSurveys();

			this.allSurveyAnalysis = ShortTermSurveyAnalyzer.analyze(selectedFiles, notLoadedFiles,
					this.PUBS_IN_ANALYSIS, this.STATIONS_IN_ANALYSIS, showCompletedSurveys, this.ds.getSurveyProject(),
					this.ds.getYear(), this.searchedSite, stationID_startsWithOrEquals, this.project, service,
					meter);
		} finally {
			meter.completed();
		}

		// Without a project, canShowSurveys stays false and nominalSurveyType stays null.
		if (this.project != null) {

			this.canShowSurveys = service.getLicense().hasSurveys();
			this.nominalSurveyType = this.project.getDataType();

			for (ShortTermSurveyAnalysis vol_hours : allSurveyAnalysis) {

				// the project may not tell the survey type; take it from a survey of the
				// project instead

				if ((this.nominalSurveyType == null) && vol_hours.hasSurvey()) {
					try {
						String typeOfSurvey = this.psSched
								.getSurveyFromProject(vol_hours.getStationId(), this.project.getSurveyProjectId(0))
								.getTypeOfSurvey();
						this.nominalSurveyType = TrafficSurveyType.fromID(typeOfSurvey);

					} catch (Exception e) {
					}
				}

				if (vol_hours.getFractionTrucks() > 0) {
					this.canShowTrucks = true;
				}
			}
			if ((this.nominalSurveyType != null) && this.nominalSurveyType.hasVehicleClass()) {
				this.canShowTrucks = true;
			}
		}

		// sort the resulting list by stationID (current) or by date collected
		boolean sortByStationIdOrDateCollected = true;
		try {
			// Boolean.parseBoolean returns false for null or anything but "true" in any case, so
			// station order is the default and "TRUE" switches to date order.
			sortByStationIdOrDateCollected = !Boolean.parseBoolean(request.getParameter("sortbydate"));
		} catch (Exception e2) {
			// ignore
		}

		if (sortByStationIdOrDateCollected) {
			// Uses the natural ordering of ShortTermSurveyAnalysis.
			Collections.sort(this.allSurveyAnalysis);
		} else {
			java.util.Collections.sort(this.allSurveyAnalysis, new ShortTermSurveyAnalysis.SortByDateCollected());
		}
	}

	public void printDatasourceTabs(Writer out) throws Exception {

		DatasourceViewScreenTabs dsvst = new DatasourceViewScreenTabs(out, this.user);

		dsvst.addCustomLink(LanguageLabel.getMessage(1267, this.user), "showSelectBox(this)");

		// The map tab is enabled and the analysis tab disabled on these tabs.
		dsvst.options.tab_map = DatasourceViewScreenTabs.DatasourceViewScreenTabActiveStatus.enabled;
		dsvst.options.tab_analysis = DatasourceViewScreenTabs.DatasourceViewScreenTabActiveStatus.disabled;

		dsvst.print(this.datasource);
	}

	public void printDateChooser(Writer out) throws Exception {
		ReportDateTagAndClassChooser rcc = new ReportDateTagAndClassChooser(this.bsr);
		rcc.printDateChooser(true, false, out);
	}

	public ReportCacheKey printShortTermSurveyAnalysisTable(Writer out, String downloadCSVFilename,
			String downloadSHPFilename) throws Exception {

		ShortTermSurveyAnalysisTable stast = new ShortTermSurveyAnalysisTable(this.user);
		stast.options.showIntegratedQC = service.getCompatibility().isRelease5_JSP();
		stast.options.setTableHeaderMethod(this.userPrefs.getUseTableScrolling(),
				this.userPrefs.getTableRowsPerHeader());
		stast.options.getColumnOptions().setFieldGroups(true, true, true, this.canShowTrucks, this.canShowSurveys);
		// These are names of JavaScript functions the page must define to handle clicks in the
		// table.
		stast.options.onClickRecord = "clickedSurvey";
		stast.options.onClickStatus = "clickedSurveyStatus";
		stast.options.onClickComment = "clickedSurveyComment";
		stast.options.onClickTruckVol = "showTruckVols";
		stast.options.onClickClassMixSplit = "onClickClassMixSplit";
		stast.options.onClickFileCount = "showDSFiles";
		stast.options.onClickVolumeHistory = "showAADTHist";
		stast.options.onClickTruckHistory = "showTruckHist";
		stast.options.countsPerStation = this.datasource.getProps().getCountsPerSurvey();

		stast.options.showSurveyIdOrDeviceId = service.getConfiguration().getProgramOptions()
				.getPresentationOptions().showSurveyIdOrDeviceId();

		// Without a project the contany computer is used.
		TrafficSurveyFieldRetrieveTimeComputer retrievalComputer = (this.project != null)
				? this.project.getRetrieveComputer()
				: TrafficSurveyFieldRetrieveTimeComputer.contany;

		return stast.printTable(this.dsname, this.allSurveyAnalysis, retrievalComputer, out, downloadCSVFilename,
				downloadSHPFilename);

	}

	public void addDownloadLinks(ReportCacheKey key, String downloadCSVFilename, String downloadSHPFilename)
			throws Exception {

		// The subtitle is the project description, or the data source's survey project when no
		// project was found, followed by the year in parentheses.
		this.csc.setScreenSubtitle(this.surveyProjectInfo + " (" + this.surveyProjectYear + ")");

		this.csc.getDownloadLinks().addDownloadReportFileLink(key, "reportresult", downloadCSVFilename,
				MimeInfo.MIME_CSV);
		// The CSV link is always added; the shapefile link only with a GIS license.
		if (service.getLicense().hasGIS()) {
			this.csc.getDownloadLinks().addDownloadReportFileLink(key, "reportresult", downloadSHPFilename,
					MimeInfo.MIME_SHP);
		}

		HTMLAnchor a = ViewStationHTMLAnchor.viewTrafficMap("ShortTermSurvey", this.dsname, null, null);
		a.setText(LanguageLabel.getMessage(1625, this.user));
		DownloadLink.DownloadLinkItem dli = this.csc.getDownloadLinks().addHTML(a);
		dli.icon = WimnetKeys.RES_DIR + "stationcontext2_btn.gif";
		dli.setNavigateOrPopup(false);

	}

	public void printStationGroupSelector(Writer out) throws Exception {

		StationGroupSelect sgst = new StationGroupSelect(this.user, "groupname");

		// Adds a blank item so that no group need be chosen.
		sgst.setNoselection(StationGroupSelect.NoSelection.BLANK_ITEM);

		HTMLSelect _sitegroup = sgst.print(StationGroupCategory.data, StationGroupCategory.patta,
				StationGroupCategory.pattn, StationGroupCategory.pattg, StationGroupCategory.other);

		HTMLRenderer.render(out, _sitegroup);

	}

}
