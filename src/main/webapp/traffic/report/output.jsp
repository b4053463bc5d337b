<%@ page import="bias.security.User, com.wellalin.htmlutils.HTMLRenderer, com.wellalin.htmlutils.HTMLTable,
	com.wellalin.traffic.ApplicationCustomizationFactory, com.wellalin.traffic.ThrowWimnetException, com.wellalin.traffic.WimnetServiceImpl,
	com.wellalin.traffic.WimnetWebHelper, com.wellalin.traffic.common.DataFormatting, com.wellalin.traffic.publish.PublishedAnnualRecord,
	com.wellalin.traffic.report.ReportNotAvailableException, com.wellalin.traffic.report.ReportResult, com.wellalin.traffic.report.cache.ReportCacheItem,
	com.wellalin.traffic.report.util.AnnualPublicationsReportResult, com.wellalin.traffic.report.util.BlanketCountReportResult,
	com.wellalin.traffic.report.util.DailyPerformanceQualityAnalyzer, com.wellalin.traffic.report.util.DailyPerformanceReportResult,
	com.wellalin.traffic.report.util.DailyPerformanceReportResultList, com.wellalin.traffic.report.util.DataExtentsReportResult,
	com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult, com.wellalin.traffic.report.util.HistogramReportResult,
	com.wellalin.traffic.report.util.HourlyTallyResult, com.wellalin.traffic.report.util.HurricaneEvacuationReportResult,
	com.wellalin.traffic.report.util.MapReportResult, com.wellalin.traffic.report.util.QualityOverviewReportResult,
	com.wellalin.traffic.tagext.LanguageLabel, com.wellalin.traffic.tagext.laf.AvailableRawDataWidget, com.wellalin.traffic.tagext.laf.CentralScreenController,
	com.wellalin.traffic.tagext.laf.DataCoverageTable, com.wellalin.traffic.tagext.laf.FHWASpectraTables, com.wellalin.traffic.tagext.laf.GrowthFactorTableDisplay,
	com.wellalin.traffic.tagext.laf.HurricaneCenterReport, com.wellalin.traffic.tagext.laf.PerformanceQualityAnalysisSingleStationTable,
	com.wellalin.traffic.tagext.laf.PerformanceQualityAnalysisTable, com.wellalin.traffic.tagext.laf.PublicationsFormat,
	com.wellalin.traffic.tagext.laf.QCForPermanentStations, com.wellalin.traffic.tagext.laf.StandardReportTableFactory,
	com.wellalin.traffic.tagext.laf.TallyGridDisplay, com.wellalin.traffic.tagext.laf.TrafficFactorDisplay,
	com.wellalin.traffic.tagext.laf.VehiclePatternByClassDisplay, java.util.ArrayList, java.util.Arrays, java.util.List, java.util.TreeSet" %>
<%--
  The output screen of a report without a page of its own (ip.jsp?actionid=report_PAGE_out), after
  ip.jsp ran the report into the cache (request attribute reportcache): its result inside the
  report's header and footer, as the formatted report download writes it, through
  StandardReportTableFactory; a result of a report that factory does not name goes to the renderer
  of its type (a publication shows a column per statistic its records hold). Then the download links.
--%>
<%
	User user = WimnetWebHelper.getUser(request);
	WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
	ReportCacheItem reportcache = (ReportCacheItem) request.getAttribute("reportcache");
	ReportResult result = reportcache.getFirstResultData();
	CentralScreenController csc = WimnetWebHelper.getScreenController(request);
	StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(request);
	ApplicationCustomizationFactory.ReportHeaderFooter rhf = service.getApplicationCustomizationFactory().newReportDisplayWidget(user,
			reportcache, result.getReportName(), options.getDisplayTarget());
	StandardReportTableFactory.printDownloadLink(reportcache, user, request);
	HTMLTable table = null;
	try {
		table = StandardReportTableFactory.generateHTMLTable(reportcache, options);
	} catch (ReportNotAvailableException notNamed) {
		// not a report of the factory: its result's renderer shows it below
	}
	rhf.printHeader(out);
	if (table != null) {
		HTMLRenderer.render(out, table);
	} else if (result instanceof DataExtentsReportResult) {
		HTMLRenderer.render(out, new DataCoverageTable(user, service).toResultTable((DataExtentsReportResult) result));
	} else if (result instanceof AnnualPublicationsReportResult) {
		AnnualPublicationsReportResult pubs = (AnnualPublicationsReportResult) result;
		TreeSet<String> statistics = new TreeSet<String>();
		for (PublishedAnnualRecord rec : pubs.getResult())
			for (String statistic : rec.getStatistics())
				statistics.add(statistic);
		String[] names = statistics.toArray(new String[statistics.size()]);
		String[] headings = new String[names.length];
		for (int i = 0; i < names.length; i++)
			headings[i] = service.getDictionary().lookup(user, names[i]);
		int[] headingIds = new int[names.length];
		Arrays.fill(headingIds, 802);
		PublicationsFormat.standardPubPageResults(out, user, pubs, names, new int[names.length], headingIds, headings, false, null,
				DataFormatting.RoundingTypes.NONE.getId(), csc);
	} else if (result instanceof MapReportResult) {
		new VehiclePatternByClassDisplay().print(out, user, (MapReportResult) result);
	} else if (result instanceof FHWA2002dgLoadSpectraResult) {
		FHWASpectraTables spectra = new FHWASpectraTables((FHWA2002dgLoadSpectraResult) result, options);
		for (HTMLTable t : new HTMLTable[] { spectra.getTbErr(), spectra.VCD.toTable(), spectra.ALF.toTable(), spectra.MAF.toTable(),
				spectra.HDF.toTable(), spectra.APT.toTable(), spectra.GTI.toTable() })
			HTMLRenderer.render(out, t);
	} else if (result instanceof BlanketCountReportResult) {
		BlanketCountReportResult factors = (BlanketCountReportResult) result;
		String title = LanguageLabel.getMessage(service.getReporter().getReportInfo(result.getReportName()).nameid, user);
		TrafficFactorDisplay display = new TrafficFactorDisplay(user);
		if (result.getReportName().equals("growthfactor"))
			table = new GrowthFactorTableDisplay(user).toTable(factors);
		else if (result.getReportName().equals("phvdhvfactor"))
			table = display.toPhvDhvTable(title, factors).table;
		else if (result.getReportName().equals("hourbydayfactor"))
			table = display.toHourlyByDowyFactorTable(title, factors).table;
		else if (result.getReportName().equals("classfactor"))
			table = display.toClassFactorTable(title, factors).table;
		else
			table = display.toSeasonalDailyTable(title, factors).table;
		HTMLRenderer.render(out, table);
	} else if (result instanceof DailyPerformanceReportResult) {
		DailyPerformanceReportResult daily = (DailyPerformanceReportResult) result;
		DailyPerformanceQualityAnalyzer analyzer = new DailyPerformanceQualityAnalyzer(reportcache.getRequest().getSite());
		HTMLRenderer.render(out, new PerformanceQualityAnalysisSingleStationTable(user).toTable(analyzer, daily, analyzer.analyze(daily),
				WimnetWebHelper.getRequest(request).getLocationContext()));
	} else if (result instanceof DailyPerformanceReportResultList) {
		List<PerformanceQualityAnalysisTable.PerformanceQualityAnalysisRow> rows = new ArrayList<PerformanceQualityAnalysisTable.PerformanceQualityAnalysisRow>();
		for (DailyPerformanceReportResult daily : (DailyPerformanceReportResultList) result)
			rows.add(new PerformanceQualityAnalysisTable.PerformanceQualityAnalysisRow(daily));
		if (rows.size() > 0)
			HTMLRenderer.render(out, new PerformanceQualityAnalysisTable().toTable(rows));
	} else if (result instanceof HurricaneEvacuationReportResult) {
		table = new HurricaneCenterReport(user).getSpeedVolumeTable();
		if (table != null)
			HTMLRenderer.render(out, table);
	} else if (result instanceof HistogramReportResult) {
		new AvailableRawDataWidget(user).writeTable(out, (HistogramReportResult) result);
	} else if (result instanceof HourlyTallyResult) {
		new TallyGridDisplay(user).write((HourlyTallyResult) result, WimnetWebHelper.getRequest(request).getLocationContext(), out, false);
	} else if (result instanceof QualityOverviewReportResult) {
		QCForPermanentStations qc = new QCForPermanentStations(user);
		qc.printAll(out, (QualityOverviewReportResult) result, false, qc.options.printAllOrError);
	} else {
		ThrowWimnetException.reportNotAvailable(result.getReportName());
	}
	rhf.printFooter(out);
	csc.getDownloadLinks().print(out);
%>
