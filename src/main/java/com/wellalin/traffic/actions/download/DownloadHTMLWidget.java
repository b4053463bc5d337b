/*
 * Serves the HTML fragments (plus some XML, JSON and plain text) that page widgets ask for by id.
 * printHTML(String) turns the request string into a WidgetID and passes any unknown id to the
 * service's feature widgets. printHTML(WidgetID) reads that widget's request parameters and hands
 * them to a helper. The helpers look up stations, survey files, tallies and vehicles through
 * service.getPs() and render tables with HTMLRenderer into the Writer. The public report builders
 * also return their HTMLTableInfo or HTMLTable, and write nothing when the writer is null, so
 * other callers can reuse them. The only state shared between calls is the service and the two
 * number formats used by the survey summary tables.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.ConfigurationArcGISLayer;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WarningMessageSystem;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions._FHWADataSubmittal;
import com.wellalin.traffic.actions.importwizard.ImportStationWizard;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.CustomLocationSorter;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.RecognizedStructureType;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.Road;
import com.wellalin.traffic.common.RouteList;
import com.wellalin.traffic.common.RouteNumber;
import com.wellalin.traffic.common.RouteNumberingConvention;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TurningMovementIntersection;
import com.wellalin.traffic.common.UrbanAreaList;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.VehicleHTMLWriter;
import com.wellalin.traffic.filters.VehicleXMLWriter;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationFactorFinder;
import com.wellalin.traffic.ps.PsCitySearchKey;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.ps.PsVehicle_VehicleCountAtLocation;
import com.wellalin.traffic.queries.ExportQuery;
import com.wellalin.traffic.report.impl._AADTTwinProfileReport;
import com.wellalin.traffic.report.impl._ClassMixMonthOfYearReport;
import com.wellalin.traffic.report.impl._DataAvailabilityReport;
import com.wellalin.traffic.report.impl._SurveyTrafficSummaryReport;
import com.wellalin.traffic.report.impl._TurningMovementReport;
import com.wellalin.traffic.report.impl._VolumeDailyReport;
import com.wellalin.traffic.report.util.ClassMixMonthResult;
import com.wellalin.traffic.report.util.ClassMixResult;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.report.util.TurningMovementReportResult;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.laf.HTMLSingleSegmentsTable;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.AnnualAdHocPubHistoryDisplayWidgetQuery;
import com.wellalin.traffic.tagext.laf.AvailableRawDataWidget;
import com.wellalin.traffic.tagext.laf.CityListRenderer;
import com.wellalin.traffic.tagext.laf.DatasourceSummaryTable;
import com.wellalin.traffic.tagext.laf.DecoderConfigurationOptionsTable;
import com.wellalin.traffic.tagext.laf.FactorsToUseTable;
import com.wellalin.traffic.tagext.laf.HTMLTableInfo;
import com.wellalin.traffic.tagext.laf.LaneSplitCandlestick;
import com.wellalin.traffic.tagext.laf.PopupPropertyEditor;
import com.wellalin.traffic.tagext.laf.RouteSelectWidget;
import com.wellalin.traffic.tagext.laf.SiteHTMLFocusWidget;
import com.wellalin.traffic.tagext.laf.SiteSetupWidget;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;
import com.wellalin.traffic.tagext.laf.StationGroupCommentEntryTable;
import com.wellalin.traffic.tagext.laf.StationIdentificationSystemDisplay;
import com.wellalin.traffic.tagext.laf.StationSetupWizard;
import com.wellalin.traffic.tagext.laf.StationSetupWizardFiles;
import com.wellalin.traffic.tagext.laf.StatusIcons;
import com.wellalin.traffic.tagext.laf.StraightLineDiagram;
import com.wellalin.traffic.tagext.laf.SurveyInformationWidget;
import com.wellalin.traffic.tagext.laf.SurveyListSummaryWidget;
import com.wellalin.traffic.tagext.laf.TallyGridDailyGraphDisplay;
import com.wellalin.traffic.tagext.laf.TrafficDataFilesForStationInYear;
import com.wellalin.traffic.tagext.laf.TurningMovementDiagramFactory;
import com.wellalin.traffic.tagext.laf.TurningMovementTable;
import com.wellalin.traffic.tagext.laf.VehicleHTMLRenderer;
import com.wellalin.traffic.tagext.laf.report.ClassByHour;
import com.wellalin.traffic.tagext.laf.report.ClassMixSplit;
import com.wellalin.traffic.tagext.laf.report.VolumeByHour_2;
import com.wellalin.traffic.thirdparty.esri.ArcGISServerStandardQueries;
import com.ixnovia.io.XMLWriter;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramCategory;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.operators.ComputeAASHTOAADT;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Downloads the HTML for rendered widgets on the page (e.g. for vehicle
 * display). Widget ids that are not listed here are passed on to the feature
 * widgets.
 */
public class DownloadHTMLWidget {

    /**
     * Name of the request parameter that several widgets read to choose a display style, such as a
     * ListPrintStyle or a station identification DisplayStyle name.
     */
    private String KEY_DISPLAYSTYLE = "displaystyle";
    /**
     * Whole-number format used for ADT cells: 1234.6 is shown as "1235".
     */
    private DecimalFormat df0 = new DecimalFormat("0");
    /**
     * One-decimal format used for percentages: 12.36 is shown as "12.4".
     */
    private DecimalFormat df1 = new DecimalFormat("0.0");

    /**
     * Entry point to persistence (getPs), configuration, data loader, classifiers and
     * customization factories. It is set once by the constructor and read only through
     * getService().
     */
    private WimnetServiceImpl service;

    public DownloadHTMLWidget(WimnetServiceImpl svc) {
        service = svc;
    }

    /**
     * The constant names are the exact widget ids sent by the page. Enum.valueOf is
     * case-sensitive, so renaming a constant changes the id the client must send.
     */
    enum WidgetID {
        veh,
        exportvbv,
        roadlayout, /* The roadway layout widget */
        sld,
        dataloader, /* The data loader source widget */
        datasourceswitches, /*
         The collection of widgets used for configuring a data source
         */
        countdates, /* List the dates of files at a station */
        countfactors, /* List the traffic factors */
        stationiddisplay, /*
         Display the station id with system name
         */
        stationdisplay, /*
         Display the station on it's own (with attachments)
         */
        routeiddisplay, /*
         Display the route id system, if any
         */
        citiesingroup, /* List the cities in the station group */
        routesingroup, /* List the routes in the station group */
        nearestsegments, /* Find the segments near a latitude/longitude */
        dsanalysis, /* Survey analysis of a data source */
        pubsummary, /* Display the publish summary */
        surveyfilesummary, /* List the surveys at a station */
        onesurveyanalysis, /* Get an automated analysis of a single survey */
        stationfilesinyear, /* List the station files in a year */
        daygraph, /* Render a daily bar graph */
        stationiwtable, /* Get the station import wizard table */
        stationiwfiletable, /* get the station import wizard file list */
        mepdg, /* Get the HTML for MEPDG */
        stvolume, /* Get short term volume report */
        stvolumehour, /* Get the volume by hour report */
        stclasshour, /* Get the class by hour report */
        stclassmix, /* Get the class-mix reports */
        stclassmixchart, /* Get the class-mix reports - plots only */
        stspeed, /* Get the speed report */
        stturnmov, /* Get turning movement report */
        stsurvsumm, /* Get survey summary report */
        monthvolume, /* Get the volume by month report for the specified location */
        monthbyclass, /* Get the volume by month report by class for the specified location */
        sgrcomment, /* get a widget for adding comments to station group records */
        propertyeditor, /* Get a property editor for the given station attribute, etc, */
        datadrill, /* Show the raw data availability at a site */
        segmentlistwidget, /* List the current segments for an LRS ID */
        segmenthistorywidget, /* List the history of a segment */
        hint, /* Fetch a hint or screen message, given it's ID */
    }

    /**
     * Enum.valueOf throws for a name that is not a constant (and for null), and the empty catch
     * turns that into a null widgetId. For example "veh" is handled here, while any other unlisted
     * string goes to getFeatures().printWidget with the meter's user and the writer wrapped as a
     * PrintWriter.
     */
    public void printHTML(String widgetIdStr, BIASServletRequestWrapper request, WimnetProgressMeter meter, Writer out) throws Exception {

        WidgetID widgetId = null;

        try {
            widgetId = WidgetID.valueOf(widgetIdStr);
        } catch (Exception e) {

        }

        if (widgetId != null) {
            printHTML(widgetId, request, meter, out);
        } else {
            PrintWriter pw = ConvertWriter.toPW(out);
            getService().getFeatures().printWidget(widgetIdStr, request, meter.getUser(), pw);
        }
    }

    /**
     * Each case reads its own parameters: assert* calls for the values the case needs,
     * getParameter with a default for optional ones. It then delegates to a helper that writes
     * into out. The user always comes from the meter, so every helper formats and labels for that
     * user.
     */
    public void printHTML(WidgetID widgetId, BIASServletRequestWrapper request, WimnetProgressMeter meter, Writer out) throws Exception {
        User user = meter.getUser();
        switch (widgetId) {
            case veh: {
                //
                // Download one vehicle  
                //
                int locId = request.assertInt("_locid");
                // A single id is wrapped in an array because printVehicle works on a list of ids.
                // A vehformat of 3 (the default) selects the full side view.
                int[] vehIds = {request.assertInt("vehid")};
                int vehFormat = request.getParameter("vehformat", 3);
                String data = printVehicle(user, locId, vehIds, vehFormat);
                out.write(data);
                break;
            }

            case exportvbv: {
                exportVBV(out, request, user, meter);
            }
            break;

            case roadlayout: {
                /* Visualize a roadway layout, lane types */
                String layoutString = request.getParameter("layout");
                printRoadwayLayoutHTML(layoutString, user, out);
                break;
            }

            case sld: {
                /* Visualize a straight line diagram (SLD), lane types */
                String layoutString = request.getParameter("layout");
                printSLD(layoutString, user, out);
                break;
            }

            case dataloader: {
                /*
                 Display the data sources available to the user, with details about their state.
                 */
                DatasourceSummaryTable dst = new DatasourceSummaryTable(user);
                // The archived flag picks one of the two sets: archived=true lists only archived
                // sources, and the default lists only regular ones.
                dst.options.getArchived = request.getParameter("archived", false);
                dst.options.getRegular = !dst.options.getArchived;
                dst.options.rowBreakStyle = "tddataoff dstablerowbreak";
                // If _yearfrom is missing the year option is 0.
                dst.options.year = request.getParameter("_yearfrom", 0);
                dst.printTable(out, null);
                break;
            }

            case datasourceswitches: {
                /* Provide the available switches for the data decoder selected */
                String dsType = request.assertString("dstype");

                // The decoder is looked up by its type name among the licensed file readers. The
                // option table lists the switches that decoder accepts.
                TrafficFileDecoderInfo wc_proc = getService().getFileReaders().getLicensed(dsType);
                DecoderConfigurationOptionsTable optionTable = new DecoderConfigurationOptionsTable();
                HTMLRenderer.render(out, optionTable.toTable(wc_proc, user));
            }
            break;

            case countdates: {
                // When _yearfrom and _yearto are missing the range runs from 0 to 3000, which
                // covers every file date at the site.
                printShortTermCountDates(request.assertInt("siteid"),
                        request.getParameter("_yearfrom", 0),
                        request.getParameter("_yearto", 3000),
                        request.getParameter("onclickdate"),
                        user, out);
            }
            break;

            case countfactors: {
                String stationID = request.getParameter("siteid");
                // Whether siteid is present decides the kind of factors: without it, annual
                // seasonal/daily and ACF profiles are named by year and description; with it, the
                // short-term factors for that station are used.
                if (stationID == null) {
                    /* Standard old annual factors */
                    printTrafficFactors(request.assertInt("year"),
                            request.getParameter("sdf"),
                            request.getParameter("acf"),
                            request.getParameter("rfc", 0),
                            out);
                } else {
                    /* Short term */
                    printShortTermFactors(request.assertString("siteid"),
                            request.assertLong("_from"),
                            request.assertInt("daybinwidth"),
                            user, out);
                }
            }
            break;

            case stationiddisplay: {
                printStationIdentificationSystemDisplay(
                        request.getParameter("siteid", ""),
                        request.getParameter("onclickstationid"),
                        request.getParameter(KEY_DISPLAYSTYLE),
                        user, out);
            }
            break;

            case stationdisplay: {
                String stationID = request.assertString("siteid");
                // The station is looked up by station id or logger id. The attached segments are
                // optional extras for the focus widget.
                TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationID, true);
                List<SectionAnnualStats> segments = null;
                try {
                    // If the segment lookup throws, segments stays null and the station is printed
                    // without them.
                    segments = getService().getPs().getSectionPubComputer().getPsAttachments().getSegmentsAttachedToStation(station.getClientID());
                } catch (Exception e) {
                    /* Go on without attached segments */
                }
                SiteHTMLFocusWidget widget = new SiteHTMLFocusWidget(user);
                // The options hide the streams, the location title and the station id row, so only
                // the station body is shown.
                widget.options.showStreams(false, false);
                widget.options.showLocationTitle = false;
                widget.options.showStationIDRow = false;
                widget.options.onSelectStream = null; /* ignore locations */
                widget.printStation(out, station, segments);
            }
            break;

            case routeiddisplay: {
                printRouteIdDisplay(
                        request.getParameter("roadno", ""),
                        request.getParameter("onclickrouteid"),
                        user, out);
            }
            break;

            case citiesingroup: {
                printCitiesInStationGroup(
                        request.assertString("_sitegroup"),
                        ListPrintStyle.valueOf(request.getParameter(KEY_DISPLAYSTYLE, ListPrintStyle.htmlselect.toString())),
                        request.getParameter("property"),
                        user, out);
            }
            break;

            case routesingroup: {
                printRoutesInStationGroup(
                        request.assertString("_sitegroup"), request.getParameter("routesorroads", true),
                        ListPrintStyle.valueOf(request.getParameter(KEY_DISPLAYSTYLE, ListPrintStyle.htmlselect.toString())),
                        request.getParameter("property"),
                        user, out);
            }
            break;

            case nearestsegments: {
                // The search radius is fixed at 0.05 km, which is 50 m around the given point.
                double radiusKm = 0.05;
                String name = request.getParameter("property");
                printNearestSegments(
                        request.assertDouble("latitude"),
                        request.assertDouble("longitude"),
                        radiusKm,
                        ListPrintStyle.valueOf(request.getParameter(KEY_DISPLAYSTYLE, ListPrintStyle.htmlselect.toString())),
                        name, user, out);
            }
            break;

            case dsanalysis: {
                String dsName = request.getParameter("datasource_name");
                SurveyAnalysisDownload.downloadHTML(dsName, user, out, meter);
            }
            break;

            case pubsummary: {
                /* draw the publish summary table */
                String style = request.assertString("style");
                String stationId = request.assertString("siteid");
                int fromYear = request.assertInt("_yearfrom");
                int toYear = request.assertInt("_yearto");
                // Only one publication key, taken from the property parameter, is shown.
                String[] pubKeys = {request.assertString("property")};
                boolean showStatsInHeader = false;
                printPubSummary(style, stationId, fromYear, toYear, pubKeys, showStatsInHeader, user, out);
            }
            break;

            case surveyfilesummary: {
                String style = request.getParameter("style");
                String stationId = request.assertString("siteid");
                // This defaults to true, so an empty survey table is still drawn unless the page
                // asks for the no-results message.
                boolean showTableAnyway = request.getParameter("showtableifnoresults", true);
                printSurveys(stationId, style, showTableAnyway, user, out);
            }
            break;

            case onesurveyanalysis: {
                /*
                 Examine the detailed contents of the given survey.
                 */
                int surveyID = request.assertInt("surveyid");
                printOneSurveyAnalysis(surveyID, user, out);
            }
            break;

            case stationfilesinyear: {
                int year = request.assertInt("_yearfrom");
                int siteId = request.assertInt("siteid");
                String stationID = request.getParameter("ownersiteid");
                String dsname = request.getParameter("datasource_name");
                boolean showAsShortTerm = request.getParameter("stanalysis", false);
                List<TrafficDataFileList.TrafficCount> countsFound = new ArrayList<>();
                // The table is null when neither a positive siteid nor an ownersiteid was given,
                // and then nothing is written.
                HTMLTable table = printStationFilesInYear(siteId, stationID, year, dsname, showAsShortTerm, user, countsFound);
                if (table != null) {
                    HTMLRenderer.render(out, table);
                }
            }
            break;

            case daygraph: {
                /*
                 Render a daily bar chart
                 */
                SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");
                // _datefrom must be in the form yyyy/MM/dd. The parsed Date gives the millisecond
                // time of that day.
                Date date = sdf.parse(request.assertString("_datefrom"));
                int siteId = request.assertInt("siteid");
                int heightpx = request.getParameter("heightpx", 200);
                boolean showcandlestick = request.getParameter("showcandlestick", false);
                TrafficMonitoringStation.DataStorageType dst = TrafficMonitoringStation.DataStorageType.valueOf(
                        request.getParameter("datasource", TrafficMonitoringStation.DataStorageType.vehicletallies.getId()));
                printDailyBarChart(dst, siteId, date.getTime(), heightpx, showcandlestick, user, out);
            }
            break;

            case stationiwtable: {
                /*
                 Show the current station import wizard table
                 */
                long importKey = request.assertLong("_key");
                StationSetupWizard ssw = new StationSetupWizard(user, importKey);
                try {
                    // sortby is optional: a missing or unknown field throws inside valueOf, and
                    // the catch keeps the wizard's default sort.
                    ssw.options.sortBy = StationFieldEnum.valueOf(request.getParameter("sortby"));
                } catch (Exception e) {

                }
                HTMLTable table = ssw.toTable();
                HTMLRenderer.render(out, table);
            }
            break;

            case stationiwfiletable: {
                ImportStationWizard wizard = getService().getImportStationWizard();
                List<Long> keys = wizard.getCurrentJobs(user.getName());
                // Output is empty when the user has no current import jobs. Otherwise the job
                // files are listed sorted by date.
                if (keys.size() > 0) {
                    StationSetupWizardFiles widget = new StationSetupWizardFiles(user, wizard);
                    widget.options.sortBy = StationSetupWizardFiles.StationSetupWizardFileField.date;
                    HTMLRenderer.render(out, widget.toTable(keys));
                }
            }
            break;

            case mepdg: {
                String fileType = request.getParameter("_format");
                // Without _format only the summary file is read. With it, a positive year reads
                // the per-station HTML for that year and location, while a year of 0 or less reads
                // the combined archive keyed by the siteid value. If nothing is found, message 8
                // is written in the user's language.
                if (fileType == null) {
                    /* Non-location based file summary */
                    service.getMEPDG().readSummaryFile(out);
                } else {
                    int year = request.assertInt("_yearfrom");
                    int siteID_or_combID = request.assertInt("siteid");
                    int locID = request.assertInt("_locid");
                    boolean resultFound = false;
                    if (year > 0) {
                        /* HTML report */
                        resultFound = service.getMEPDG().readStationHTMLFile(fileType, year, siteID_or_combID, locID, out);
                    } else {
                        /* Archive */
                        resultFound = service.getMEPDG().readCombinedHTMLFile(fileType, siteID_or_combID, out);
                    }
                    if (!resultFound) {
                        out.write(LanguageLabel.getMessage(8, user));
                    }
                }
            }
            break;

            case stvolume: {
                /*
                 Get the short term volume report
                 */
                int surveyID = request.assertInt("surveyid");
                // volortruck true gives the volumes-only report, and false gives the trucks-only
                // report.
                boolean volumesOrTrucks = request.getParameter("volortruck", true);
                printShortTermVolumeReport(surveyID, volumesOrTrucks,
                        false, false, user, out);
            }
            break;

            case stvolumehour: {
                /*
                 Get the volume by the hour report
                 */
                boolean fifteenmin = request.getParameter("fifteenmin", true);
                int surveyID = request.assertInt("surveyid");
                boolean volumesOrTrucks = request.getParameter("volortruck", true);
                boolean addHeader = request.getParameter("addheader", true);
                int dirTo = request.getParameter("dir", 0);
                // A dir of 0 (the default) means all directions and is passed as a null Compass. A
                // positive code becomes that compass direction.
                Compass dir = dirTo > 0 ? Compass.fromCode(dirTo) : null;
                printShortTermVolumeHourReport(surveyID, volumesOrTrucks,
                        false, false,
                        dir, addHeader, fifteenmin, true, user, out);
            }
            break;

            case stclasshour: {
                /*
                 Get the class by hour report
                 */
                int surveyID = request.assertInt("surveyid");
                int dirTo = request.getParameter("dir", 0);
                boolean addHeader = request.getParameter("addheader", true);
                boolean showBarChart = request.getParameter("addchart", false);
                printShortTermClassHourReport(
                        surveyID, false, true,
                        dirTo, addHeader, showBarChart, user, out);
            }
            break;

            case stclassmix: {
                /*
                 Get the class mix split by hour report
                 */
                String stationid = request.getParameter("ownersiteid");
                int dirTo = request.getParameter("dir", 0);
                // _datefrom and _dateto are read as millisecond times and passed straight to the
                // tally query.
                long fromDate = request.assertLong("_datefrom");
                long toDate = request.assertLong("_dateto");
                printShortTermClassMixSplitHour(
                        stationid, fromDate, toDate, request, user, out);
            }
            break;

            case stclassmixchart: {
                /*
                 Get the class mix charts (lane number to class)
                 */
                String stationid = request.getParameter("ownersiteid");
                int dirTo = request.getParameter("dir", 0);
                long fromDate = request.assertLong("_datefrom");
                long toDate = request.assertLong("_dateto");
                printShortTermClassMixSplitHourPlotlyChart(
                        stationid, fromDate, toDate, request, user, out);
            }
            break;

            case stspeed: {
                /*
                 Get the speed report
                 */
                int surveyID = request.assertInt("surveyid");
                int dirTo = request.getParameter("dir", 0);
                boolean addHeader = request.getParameter("addheader", true);
                boolean showBarChart = request.getParameter("addchart", false);
                printShortTermSpeedReport(surveyID, false, true, dirTo, addHeader, showBarChart, user, out);
            }
            break;

            case stturnmov: {
                /*
                 Get the turning movement report
                 */
                int surveyID = request.assertInt("surveyid");
                boolean addHeader = request.getParameter("addheader", true);
                printShortTermTurningMovementReport(surveyID, addHeader, true, user, out);
            }
            break;

            case stsurvsumm: {
                /*
                 Get the survey summary report
                 */
                int surveyID = request.assertInt("surveyid");
                printSurveySummary(surveyID, user, out);
            }
            break;

            case monthvolume: {
                /*
                 Get the monthly volume report for the specified location in the specified year
                 */
                int year = request.assertInt("_yearfrom");
                int month = request.assertInt("_monthfrom");
                int dirTo = request.getParameter("dir", 0);
                boolean addHeader = request.getParameter("addheader", false);
                String tfVol = request.getParameter("tfVol");
                String tfClass = request.getParameter("tfClass");
                // siteid is tried first. If assertInt throws, siteID stays -1 and the station is
                // found by ownersiteid instead.
                int siteID = -1;
                try {
                    siteID = request.assertInt("siteid");
                } catch (Exception e) {

                }
                if (siteID > -1) {
                    printMonthVolume(siteID, year, month, dirTo, tfVol, tfClass, addHeader, user, out);
                } else {
                    String stationID = request.assertString("ownersiteid");
                    printMonthVolume(stationID, year, month, dirTo, tfVol, tfClass, addHeader, user, out);
                }
            }
            break;

            case monthbyclass: {
                /*
                 Get the monthly volume report for the specified location in the specified year, by Class
                 */
                int siteID = request.assertInt("siteid");
                int year = request.assertInt("_yearfrom");
                // The default month of -1 asks printMonthByClass for the whole year, which it maps
                // to twelve months from month 0.
                int month = request.getParameter("_monthfrom", -1);
                int dirTo = request.getParameter("dir", 0);
                boolean addHeader = request.getParameter("addheader", false);
                printMonthByClass(siteID, year, month, dirTo, addHeader, user, out);
            }
            break;

            case sgrcomment: {
                /*
                 get a widget for adding comments to station group records
                 */
                StationGroupCommentEntryTable sgrcommenttable = new StationGroupCommentEntryTable();
                sgrcommenttable.options.onClickOk = request.getParameter("onok");
                sgrcommenttable.options.onClickCancel = request.getParameter("oncancel");
                // The group name and code type may be null, and siteid defaults to -1 when
                // missing.
                sgrcommenttable.setValues(user, request.getParameter("codetype", null), request.getParameter("siteid", -1),
                        request.getParameter("groupname", null));
                HTMLRenderer.render(out, sgrcommenttable.toTable());
            }
            break;

            case propertyeditor: {
                /*
                 get a widget for editing a single property value
                 */
                HTMLTable table = printPropertyEditor(
                        EditorPropertyType.valueOf(request.getParameter("proptype", null)), request.getParameter("propname"),
                        request.assertString("propvalue"),
                        request.getParameter("onok"), request.getParameter("oncancel"), user);
                HTMLRenderer.render(out, table);
            }
            break;

            case datadrill: {
                // Besides returning the availability histogram, this call stores the years and day
                // counts in the request's location context when a location is selected.
                HistogramReportResult result = getDataAvailabilityAndUpdateContext(request.assertInt("siteid"), request.getLocationContext(), meter);
                AvailableRawDataWidget ddw = new AvailableRawDataWidget(user);
                // These fixed sizes (8 px image height, 250.0 scale, 10 pt font) give the compact
                // drill-down display.
                ddw.options.imgHeight = 8;
                ddw.options.scale = 250.0;
                ddw.options.fontSize = 10;
                ddw.writeTable(out, result);
            }
            break;

            case segmentlistwidget: {
                String lrsID = request.getParameter("value");
                // The LRS ID comes from the generic value parameter. Only current segments are
                // listed.
                List<SectionAnnualStats> segments = service.getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.lrsid, lrsID, false);
                HTMLSingleSegmentsTable result = new HTMLSingleSegmentsTable(new FormatMagic(user));
                result.options.useSegmentIDorYear = true;
                HTMLTable table = result.getSingleSegmentsTable_Read(segments, "LRS ID: " + lrsID, false);
                StatusIcons.applyTableStyling(table, false);
                HTMLRenderer.render(out, table);
            }
            break;

            case segmenthistorywidget: {
                // A numeric segment_id is preferred. If it is missing, csegmentid is read as the
                // client segment id, and segment_key stays -1, so the title then shows -1.
                long segment_key = -1;
                String csegmentid = null;
                try {
                    segment_key = request.assertLong("segment_id");
                } catch (Exception ex) {
                    csegmentid = request.assertString("csegmentid");
                }
                SectionAnnualStats current = null;
                if (segment_key > -1) {
                    current = service.getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegment(segment_key);
                } else {
                    current = service.getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegment(csegmentid);
                }

                List<SectionAnnualStats> segmentsHistory = new ArrayList();
                // The current segment comes first and its history follows. If the history lookup
                // throws, the table shows only the current segment.
                segmentsHistory.add(current);
                try {
                    segmentsHistory.addAll(service.getPs().getSectionPubComputer().getPsSegmentsAll().getHistory(current.getClientSegmentID()));
                } catch (Exception e) {
                }

                HTMLSingleSegmentsTable result = new HTMLSingleSegmentsTable(new FormatMagic(user));
                result.options.useSegmentIDorYear = false;
                HTMLTable table = result.getSingleSegmentsTable_Read(segmentsHistory, "Segment Key: " + segment_key, true);
                StatusIcons.applyTableStyling(table, false);
                HTMLRenderer.render(out, table);
            }
            break;

            case hint: {
                printHint(out, request.assertString("hintid"));
            }
            break;
        }
    }

    /**
     * A numeric id is treated as a hint: its text is written, or "id ?" if no such hint exists. A
     * non-numeric id makes parseInt throw, and the id is then treated as a screen message name. An
     * unknown name is echoed back escaped and followed by " ?". Any other exception inside the try
     * also falls into the screen-message path. The writer is flushed at the end.
     */
    private void printHint(Writer out, String hintID) throws Exception {
        WarningMessageSystem wms = getService().getWarningMessageSystem();
        try {
            int hintId = Integer.parseInt(hintID);
            if (wms.hasHint(hintId)) {
                out.write(wms.getHint(hintId));
            } else {
                out.write(hintId + " ?");
            }
        } catch (Exception ex) {
            /* Assume as screen message */
            String screen = hintID;

            if (wms.hasScreenMessage(screen)) {
                out.write(wms.getMessage(screen));
            } else {
                out.write(escapeHTML(screen) + " ?");
            }
        }
        out.flush();
    }

    /* Escapes request text that is echoed back into the HTML */
    private static String escapeHTML(String text) {
        // A null input is returned as null rather than as an empty string.
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again. For example "<a href='x'>" becomes "&lt;a href=&#39;x&#39;&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Streams the vehicles at one location within the request's time range as compact HTML.
     * updateTimePlace gives the from and to times. The class and mass bounds default to -1 when
     * their parameters are missing. The writer is opened on out before production starts and is
     * closed in the finally block, even when production throws.
     */
    private void exportVBV(Writer out, BIASServletRequestWrapper request, User user, WimnetProgressMeter meter) throws Exception {
        int locid = request.assertInt("_locid");
        LocationContext context = request.updateTimePlace();
        int vehClass = request.getParameter("vehclasslow", -1);
        double weightFrom = request.getParameter("masslow", -1);
        double weightTo = request.getParameter("masshigh", -1);
        int tag = -1;
        VehicleHTMLWriter writer = ExportQuery.HTMLWriterEnum.htmltiny.newInstance(user);
        writer.setAddress(out);
        writer.init(null);
        PsVehicle.PsExportVehicle ps = getService().getPs().getPsVehicle().getProducer(locid, meter);
        try {
            ps.produceFromLocation(context.getFromTime(), context.getToTime(), -1, -1, vehClass, -1.0, -1.0, weightFrom, weightTo, tag, true, -1, writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Runs the data availability report over every logging position at the site. When the context
     * has a selection, it reads each histogram category's low value as a year and its number as
     * the days with data, keeping only years with more than zero days. For example, a category
     * with low Y and number 120.0 adds Y and 120, while one with number 0 is skipped. The two
     * parallel lists then go into the context's report summary cache.
     */
    private HistogramReportResult getDataAvailabilityAndUpdateContext(int siteid, LocationContext lc, WimnetProgressMeter meter) throws Exception {
        _DataAvailabilityReport report = new _DataAvailabilityReport();
        report.setMeter(meter);
        int[] locids = getService().getPs().getPsSite().getLoggingPositionsAtSite(siteid, false).toArray();
        HistogramReportResult result = report.getAll(locids);

        /* Update the location (time, place) context with the available days */
        if (lc != null && lc.selected()) {
            List<Integer> years = new ArrayList();
            List<Integer> days = new ArrayList();
            Histogram hist = result.getHistogram();
            for (int row = 0; row < hist.size(); row++) {
                HistogramCategory cat = hist.getCategory(row);
                int year = (int) cat.getLow();
                double days_in_year = cat.getNumber();
                if (days_in_year > 0) {
                    years.add(year);
                    days.add((int) days_in_year);
                }
            }
            lc.getReportSummaryCache().setAvailableRawDataDaysInYear(years, days);
        }

        return result;
    }

    /**
     * displayMethod must be an exact DisplayMethod name. The station is found by station id or
     * logger id. With the options set here, missing years are filled in and a not-available note
     * is shown when no station data exist.
     */
    public HTMLObject printPubSummary(String displayMethod, String stationID, int fromYear, int toYear,
            String[] pubKeys, boolean showStatsInHeader, User user, Writer writer) throws Exception {
        AnnualAdHocPubHistoryDisplayWidgetQuery.DisplayMethod method = AnnualAdHocPubHistoryDisplayWidgetQuery.DisplayMethod.valueOf(displayMethod);
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationID, true);
        AnnualAdHocPubHistoryDisplayWidgetQuery query = new AnnualAdHocPubHistoryDisplayWidgetQuery(user);
        query.options.fontSize = 10;
        query.options.showStatsInHeader = showStatsInHeader;
        query.options.showNotAvailableIfNoStations = true;
        query.options.addMissingYears = true;
        return query.print(method, writer, station, fromYear, toYear, pubKeys);
    }

    /**
     * Collects the station's surveys. If there are none and stillShowTableIfNothingIsReturned is
     * false, it returns a one-line message (message 1773) instead of a table. The station used for
     * the table is looked up by station id only. A null writer only builds and returns the object.
     */
    private HTMLObject printSurveys(String stationID, String style, boolean stillShowTableIfNothingIsReturned, User user, Writer writer) throws Exception {
        TrafficSurveyList surveys = new TrafficSurveyList();
        getService().getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_STATIONID, stationID, surveys);
        if (surveys.size() == 0 && !stillShowTableIfNothingIsReturned) {
            HTMLObjectList list = new HTMLObjectList();
            list.addText(LanguageLabel.getMessage(1773, user));
            if (writer != null) {
                HTMLRenderer.render(writer, list);
            }
            return list;
        }

        SurveyListSummaryWidget widget = new SurveyListSummaryWidget(user);
        widget.options.styleClass = style;
        widget.options.showViewLink = true;
        widget.options.showFieldStatus = false;
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
        HTMLTable result = widget.toTable(station, surveys, null, null);
        if (writer != null) {
            HTMLRenderer.render(writer, result);
        }
        return result;
    }

    /**
     * Fetches each id separately. A failed lookup leaves a null slot, which is skipped later, so a
     * bad id does not stop the others. Format 0 gives XML inside a vehiclelist element. Formats 1,
     * 2 and 3 give tiny table rows, condensed views and full side views. Any other format gives
     * only the trailing line break.
     */
    private String printVehicle(User user, int locid, int[] vehids, int format) throws Exception {

        PsVehicle psVeh = getService().getPs().getPsVehicle();
        Vehicle[] vehs = new Vehicle[vehids.length];
        for (int i = 0; i < vehids.length; i++) {
            try {
                vehs[i] = psVeh.getVehicle(locid, vehids[i]);
            } catch (Exception e) {

            }
        }

        /* Format 0: XML */
        if (format == 0) {
            StringBuilder result = new StringBuilder("<vehiclelist>");
            VehicleXMLWriter xml = new VehicleXMLWriter();
            for (int i = 0; i < vehs.length; i++) {
                if (vehs[i] != null) {
                    result.append(xml.toString(vehs[i]));
                }
            }
            result.append("</vehiclelist>");
            return result.toString();
        }

        /*
         Assume it's HTML
         */
        VehicleHTMLRenderer vr = new VehicleHTMLRenderer(user);
        /* Standard high-info view */
        vr.setOptionsForStandardSideView(2, 2, false, false, false, null);
        vr.options.expandHeaderTo100Pct = false;

        // HTML is built in memory and returned as a string. close() in the finally block flushes
        // the PrintWriter's buffer, and without it os.toString() could miss the buffered text.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(os);
        try {
            switch (format) {
                case 1:
                    // Only the tiny-row format needs an enclosing table, because
                    // drawSideViewTinyRow writes table rows.
                    out.println("<table>");
                    break;
            }

            for (int i = 0; i < vehs.length; i++) {
                if (vehs[i] != null) {
                    switch (format) {
                        case 1:
                            vr.drawSideViewTinyRow(vehs[i], out);
                            break;
                        case 2:
                            vr.drawSideViewCondensed(vehs[i], out);
                            break;
                        case 3:
                            vr.drawSideView(vehs[i], out);
                            break;
                    }
                }
            }

            switch (format) {
                case 1:
                    out.println("</table>");
                    break;
            }
            out.println();

        } finally {
            out.close();
        }
        return os.toString();
    }

    /**
     * Writes one body row per file date at the site, formatted with the user's unit formatter. A
     * null out only returns the table.
     */
    private HTMLTable printShortTermCountDates(int siteID, int fromYear, int toYear, String onSelectDate, User user, Writer out) throws Exception {
        UnitFormatter sdf = UnitFormatter.create(user);
        List<Long> dates = getService().getPs().getPsFileControl().getFileDates(siteID, fromYear, toYear);
        HTMLTable result = new HTMLTable(0, dates.size(), 0, 1);
        for (int i = 0; i < dates.size(); i++) {
            result.getBodyRow(i).getCell(0).setValue(sdf.formatDate(dates.get(i)));
            // A click handler is added only when the name looks like a plain identifier or dotted
            // path (letters, digits, underscore, dollar, dots, not starting with a digit). For
            // example "pickDate" becomes "pickDate(this)", while "alert(1)" is rejected because of
            // its parentheses and its rows get no handler.
            if (onSelectDate != null && onSelectDate.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
                result.getBodyRow(i).getCell(0).getActions().setOnClick(onSelectDate + "(this)");
            }
        }
        if (out != null) {
            HTMLRenderer.render(out, result);
        }
        return result;
    }

    /**
     * Looks up the seasonal/daily profile and the ACF profile by year and description, skipping
     * whichever name is null. Converts them with convertFactorsToGCFormat and writes the text
     * encoding. The file's station id is the seasonal profile's station group name, or "UNKNOWN"
     * when there is no seasonal profile.
     */
    public void printTrafficFactors(int year, String sdf, String acf, int acf_rfc, Writer out) throws Exception {
        EstimationProfile acf_factors_profile = null;
        EstimationProfile sdf_factors = null;

        if (sdf != null) {
            sdf_factors = getService().getPs().getPsTrafficFactors().getProfiles(
                    EstimationProfile.FactorType.SeasonalAndDaily).getFromYearAndDescription(year, sdf);
        }

        if (acf != null) {
            acf_factors_profile = getService().getPs().getPsTrafficFactors().getProfiles(
                    EstimationProfile.FactorType.ACF_And_Truck).getFromYearAndDescription(year, acf);
        }

        RawTrafficData data = convertFactorsToGCFormat(sdf_factors, acf_factors_profile, acf_rfc);
        PrintWriter pw = ConvertWriter.toPW(out);
        RawTrafficDataFilename fn = new RawTrafficDataFilename();
        if (sdf_factors != null) {
            fn.setStationID(sdf_factors.getStationGroupName());
        } else {
            fn.setStationID("UNKNOWN");
        }

        RawTrafficDataFileTXTEncoder.writeData(pw, fn, data);
    }

    /**
     * Profile values 0 to 11 are read as monthly factors and values 12 to 18 as day-of-week
     * factors. Each month/day cell is their product: a month value of 1.10 and an index 12 value
     * of 0.95 give setFactor(month, 1, 1.045). The year comes from whichever profile was read
     * last, so the ACF profile wins when both are present. The location stays {0, 0} when the
     * centroid lookup fails.
     */
    public RawTrafficData convertFactorsToGCFormat(EstimationProfile sdf_factors, EstimationProfile acf_factors_profile, int acf_rfc) throws Exception {
        /*
         Find the station group and convert to solvedex RawTrafficData format
         */
        int year = 0;
        ComputeAASHTOAADT factoring = new ComputeAASHTOAADT();
        double[] latLng = new double[2];

        if (sdf_factors != null) {
            year = sdf_factors.getYear();
            try {
                latLng = getService().getPs().getPsSitegroup().getCentroid(sdf_factors.getStationGroupName());
            } catch (Exception e) {

            }

            for (int month = 0; month < 12; month++) {
                double mfactor = sdf_factors.getValue(month);
                factoring.sellerioInputs.factors.setMonthlyFactor(month, mfactor, 1.0);
                // dayOfWeek runs from 1 to 7, so value index 12 + (dayOfWeek - 1) covers 12 to 18.
                for (int dayOfWeek = 1; dayOfWeek < 8; dayOfWeek++) {
                    double dfactor = sdf_factors.getValue(12 + (dayOfWeek - 1));
                    double factor = mfactor * dfactor;
                    factoring.sellerioInputs.factors.setFactor(month, dayOfWeek, factor);
                }
            }
        }

        if (acf_factors_profile != null) {
            year = acf_factors_profile.getYear();
            try {
                latLng = getService().getPs().getPsSitegroup().getCentroid(sdf_factors.getStationGroupName());
            } catch (Exception e) {

            }
            // The ACF table is built from the profile for the given rfc, and only its
            // vehicles-per-axle value goes into the factor set.
            TrafficFactorsVehClass acf_factors = new TrafficFactorsVehClass(acf_rfc, acf_factors_profile.getDescription());
            acf_factors.setFrom(acf_factors_profile, acf_rfc, TrafficFactor.TrafficFactorOrigin.otables);

            factoring.sellerioInputs.factors.setACF(acf_factors.getACF().getVehiclesPerAxle());
        }

        // A missing profile is passed as a null description. acf_rfc is passed through unchanged.
        RawTrafficData data = factoring.sellerioInputs.factors.convertToGC(year,
                sdf_factors != null ? sdf_factors.getDescription() : null,
                acf_factors_profile != null ? acf_factors_profile.getDescription() : null,
                acf_rfc);

        /* Add some trafficserver/WiMNet facts */
        data.header.S.SG.point.setLatLng(latLng);
        data.header.F.FV.producerVersion = "Traffic Server 176900";
        return data;
    }

    /**
     * Builds the table of factors for a short-term count at the station, starting at fromTime and
     * covering the given number of days. Writes it only when out is not null.
     */
    private HTMLTable printShortTermFactors(String stationID, long fromTime, int days, User user, Writer out) throws Exception {
        FactorsToUseTable ftut = new FactorsToUseTable(user);
        HTMLTable result = ftut.toTable(stationID, fromTime, days);
        if (out != null) {
            HTMLRenderer.render(out, result);
        }
        return result;
    }

    /**
     * Returns null when the survey has no files. The station is found by the site id recorded in
     * the files, and it is added to otherObjects under "station" so callers can label the report.
     * With a writer, the title and table are rendered together.
     */
    public HTMLTableInfo printShortTermVolumeReport(int surveyID, boolean volumesOrTrucks,
            boolean showLinks, boolean showPeakValues,
            User user, Writer writer) throws Exception {
        TrafficDataFileListHelper fileData = new TrafficDataFileListHelper(getService().getPs().getPsFileControl().getFilesBySurveyId(surveyID));
        if (!fileData.hasData()) {
            return null;
        }

        fileData.setStation(getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, fileData.getSiteId(), true));
        HTMLTableInfo result = printShortTermVolumeReport(fileData.getFiles(), fileData.station, volumesOrTrucks, showLinks, showPeakValues, user);
        result.otherObjects.put("station", fileData.station);
        if (writer != null) {
            HTMLRenderer.render(writer, result.asHTMLList());
        }
        return result;
    }

    private HTMLTableInfo printShortTermVolumeReport(TrafficDataFileList files, TrafficMonitoringStation station,
            boolean volumesOrTrucks, boolean showLinks, boolean showPeakValues, User user) throws Exception {
        // A start of 0 means the file list gave no date range, and the report is skipped with a
        // null result.
        long[] dates = files.getDateRange();
        if (dates[0] == 0) {
            return null;
        }
        LoggingPosition[] lps = station.getLoggingPositions().asArray();
        // One day is added to the end of the range before the report runs, so the span reaches
        // past the last file date.
        dates[1] += TimeUtils.MSEC_IN_DAY;

        _VolumeDailyReport report = new _VolumeDailyReport();

        VolumeDailyReportResult reportResult = null;
        if (volumesOrTrucks) {
            // The volumes-only and trucks-only reports both use every logging position at the
            // station. The split table is drawn for the same positions in array order.
            reportResult = report.doReportVolumesOnly(dates[0], dates[1], station.getLoggingPositions());
        } else {
            VehicleClassifier vc = null;
            reportResult = report.doReportTrucksOnly(dates[0], dates[1], station.getLoggingPositions(), vc);
        }

        StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);
        options.showPeakValues = showPeakValues;
        options.showLinks = showLinks;
        options.addContouring = false;

        HTMLTableInfo result = new HTMLTableInfo();
        result.title = "Daily Volumes";
        result.table = StandardReportTableFactory.volumeSplitDaily(reportResult, lps, options);

        return result;
    }

    /**
     * The survey's files decide the station and the date range. The returned info carries the
     * station and the file list in otherObjects. With a writer, displayHeader picks between the
     * full title/direction list and the bare table.
     */
    public HTMLTableInfo printShortTermVolumeHourReport(int surveyID, boolean volumesOrTrucks,
            boolean showLinks, boolean showPeakValues,
            Compass useDirection, boolean displayHeader, boolean fifteenMin, boolean addCharts,
            User user, Writer out) throws Exception {
        TrafficDataFileListHelper fileData = new TrafficDataFileListHelper(getService().getPs().getPsFileControl().getFilesBySurveyId(surveyID));
        if (!fileData.hasData()) {
            return null;
        }
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, fileData.getSiteId(), true);
        fileData.setStation(station);

        HTMLTableInfo info = printShortTermVolumeHourReport(fileData, volumesOrTrucks,
                showLinks, showPeakValues, useDirection, fifteenMin, addCharts, user);

        info.otherObjects.put("station", fileData.station);
        info.otherObjects.put("files", fileData.getFiles());

        if (out != null) {
            if (displayHeader) {
                HTMLRenderer.render(out, info.asHTMLList());
            } else {
                HTMLRenderer.render(out, info.table);
            }
        }

        return info;
    }

    /**
     * Reads tallies for the file date range and builds the hour-by-day volume table. days is the
     * whole-day difference plus two: first and last dates on the same day give 2 days in the
     * dataset. The query ends at the midnight after the last date. Factors come from the year of
     * the first date, and a failed lookup leaves them null, so the table is drawn without
     * factoring.
     */
    private HTMLTableInfo printShortTermVolumeHourReport(
            TrafficDataFileListHelper fileData,
            boolean volumesOrTrucks,
            boolean showLinks, boolean showPeakValues,
            Compass useDirection, boolean fifteenmin, boolean addCharts, User user)
            throws Exception {

        if (!fileData.hasData()) {
            return null;
        }

        int days = TimeUtils.daysDifference(fileData.dates[0], fileData.dates[1]) + 2;
        // A null direction is stored as code 0, which the helper treats as all directions.
        fileData.setDirection(useDirection != null ? useDirection.code() : 0);

        /* Use tallies, for now */
        VehicleClassifier vc = getService().getUDVCQuery().getClassifier(fileData.station.getVehicleClassifier());
        ClassReportFilter filter = new ClassReportFilter(fileData.dates[0], fileData.dates[1], vc);
        GregorianCalendar today = TimeUtils.newCalendar(fileData.dates[0]);
        int year = today.get(Calendar.YEAR);
        PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer(fileData.lps, null);
        GregorianCalendar gcTo = TimeUtils.newCalendar(fileData.dates[1]);
        TimeUtils.resetMidnight(gcTo);
        gcTo.add(Calendar.DATE, 1);
        // The filter receives every tally in the window. The third argument is the inverse of
        // fifteenmin.
        export.getTallies(fileData.dates[0], gcTo.getTimeInMillis(), !fifteenmin, null, true, filter);

        TrafficFactorSet factors = null;

        try {
            StationFactorFinder factorFinder = new StationFactorFinder(getService().getPs(),
                    year);
            factors = factorFinder.getFactorsForAnnualStats(fileData.getSiteId(), fileData.station.getParentStationId());
        } catch (Exception e) {
            /* No factors found, not marked as an error */
        }

        StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);
        options.showPeakValues = showPeakValues;
        options.showLinks = showLinks;
        options.addContouring = false;
        options.addChartsToTable = addCharts;
        boolean useACF = false;

        HTMLTableInfo result = new HTMLTableInfo();
        result.title = "Volume By Hour";
        createHeader(useDirection, volumesOrTrucks, result, user);

        // Axle-count factoring is used for stations that store axle counts, unless the tallies
        // show vehicle records, in which case it is turned off.
        useACF = fileData.station.isDataStorageAxleCounts();
        if (filter.classDataDetection.appearsToHaveVehicleRecords()) {
            useACF = false;
        }

        result.table = StandardReportTableFactory.volumeByHourReport2(fileData.dates[0],
                filter.getDaysByPeriodsVolumes(days), useACF, fileData.station.getRoadClassAsInt(), factors, options);

        return result;
    }

    /**
     * Same survey-to-files-to-station path as the volume report. The direction is given as an int
     * code here and applied through setStation. The tallies collected by the filter are regrouped
     * into periods by class. Their bin width follows the finest subperiod seen, so 15-minute
     * tallies give 15-minute rows. Factors come from the year of the first date, and none are used
     * if the lookup fails.
     */
    public HTMLTableInfo printShortTermClassHourReport(int surveyID,
            boolean showLinks, boolean showPeakValues,
            int useDirection, boolean displayHeader, boolean showBarChart,
            User user, Writer writer) throws Exception {
        TrafficDataFileListHelper fileData = new TrafficDataFileListHelper(getService().getPs().getPsFileControl().getFilesBySurveyId(surveyID));
        if (!fileData.hasData()) {
            return null;
        }

        fileData.setStation(getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, fileData.getSiteId(), true), useDirection);
        VehicleClassifier vc = getService().getUDVCQuery().getClassifier(fileData.station.getVehicleClassifier());

        GregorianCalendar gcTo = TimeUtils.newCalendar(fileData.dates[1]);
        TimeUtils.resetMidnight(gcTo);
        gcTo.add(Calendar.DATE, 1);

        // The filter must be filled by getTallies before getPeriodsByClassVolumes or
        // getTallyBinMinutes is called, because both read what it collected.
        ClassReportFilter filter = new ClassReportFilter(fileData.dates[0], fileData.dates[1], vc);
        PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer(fileData.lps, null);
        export.getTallies(fileData.dates[0], gcTo.getTimeInMillis(), false, null, true, filter);

        TrafficFactorSet factors = null;

        try {
            GregorianCalendar firstDate = TimeUtils.newCalendar(fileData.dates[0]);
            StationFactorFinder factorFinder = new StationFactorFinder(getService().getPs(),
                    firstDate.get(Calendar.YEAR));
            factors = factorFinder.getFactorsForAnnualStats(fileData.getSiteId(),
                    fileData.station.getParentStationId());
        } catch (Exception e) {
            /* No factors found, not marked as an error */
        }

        StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);
        options.showPeakValues = showPeakValues;
        options.showLinks = showLinks;
        options.addContouring = false;
        options.addChartsToTable = showBarChart;

        HTMLTableInfo result = new HTMLTableInfo();
        result.title = "Class By Hour";
        createHeader(fileData.dir, true, result, user);

        ClassByHour table = new ClassByHour();
        table.init(options);
        ClassByHour.ClassByHourDataset ds = filter.getPeriodsByClassVolumes();
        result.table = table.toTableResult(ds,
                fileData.dates[0], fileData.station.getRoadClassAsInt(), filter.getTallyBinMinutes(), factors, vc);

        if (writer != null) {
            if (displayHeader) {
                HTMLRenderer.render(writer, result.asHTMLList());
            } else {
                HTMLRenderer.render(writer, result.table);
            }
        }

        return result;
    }

    /**
     * Builds one ClassMixResult per logging position, in the order of the custom location sorter.
     * Each is sized by the classifier's minimum and maximum class, and its tallies are accumulated
     * straight into it. An empty div with id myDiv is written before the split table.
     */
    private HTMLTableInfo printShortTermClassMixSplitHour(String stationID, long fromDate, long toDate,
            BIASServletRequestWrapper request, User user, Writer writer) throws Exception {
        CustomLocationSorter comp = getService().getApplicationCustomizationFactory().getCustomLocationSorter();
        TrafficMonitoringStation tms = getService().getPs().getPsSite().getStation(
                PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
        int[] locids = tms.getSortedLocIds(comp);
        String schemename = tms.getVehicleClassifier();
        VehicleClassifier f = getService().getUDVCQuery().getClassifier(schemename);
        ClassMixResult[] resultArray = new ClassMixResult[tms.size()];
        for (int idx = 0; idx < locids.length; idx++) {
            int locid = locids[idx];
            ClassMixResult cmResult = new ClassMixResult(f.getMinimum(), f.getMaximum());
            cmResult.setLocId(locid);
            cmResult.setStreamId(locid);
            resultArray[idx] = cmResult;

            PsVehicleTallies.PsExportTallies exporter = getService().getPs().getPsVehicleTallies().getProducer(locid, null);
            exporter.getTallies(fromDate, toDate, true, null, false, cmResult);
        }

        PrintWriter pw = ConvertWriter.toPW(writer);
        pw.println("<div id=\"myDiv\"></div>");

        ClassMixSplit cms = new ClassMixSplit();
        cms.initFromUserOnly(user);
        HTMLTableInfo result = new HTMLTableInfo();

        result.table = cms.toTableResult(resultArray, tms, f);
        HTMLRenderer.render(writer, result.table);
        return result;
    }

    /**
     * Collects the same per-location class-mix results as the split table, then writes them as a
     * chart data array instead of a table.
     */
    private void printShortTermClassMixSplitHourPlotlyChart(
            String stationID,
            long fromDate,
            long toDate,
            BIASServletRequestWrapper request, User user, Writer writer) throws Exception {
        CustomLocationSorter comp = getService().getApplicationCustomizationFactory().getCustomLocationSorter();
        TrafficMonitoringStation tms = getService().getPs().getPsSite().getStation(
                PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
        int[] locids = tms.getSortedLocIds(comp);
        String schemename = tms.getVehicleClassifier();
        VehicleClassifier f = getService().getUDVCQuery().getClassifier(schemename);
        ClassMixResult[] resultArray = new ClassMixResult[locids.length];
        for (int idx = 0; idx < locids.length; idx++) {
            int locid = locids[idx];
            ClassMixResult cmResult = new ClassMixResult(f.getMinimum(), f.getMaximum());
            cmResult.setLocId(locid);
            cmResult.setStreamId(locid);
            resultArray[idx] = cmResult;

            PsVehicleTallies.PsExportTallies exporter = getService().getPs().getPsVehicleTallies().getProducer(locid, null);
            exporter.getTallies(fromDate, toDate, true, null, false, cmResult);
        }

        PrintWriter pw = ConvertWriter.toPW(writer);
        printClassMixResultAsPlotly(resultArray, f, pw);
    }

    /* Writes one Plotly bar trace per class (car, truck, error) with the count per lane */
    private void printClassMixResultAsPlotly(ClassMixResult[] resultArray, VehicleClassifier f, PrintWriter pw) {
        String[] classNames = {
            "Car", "Truck", "Error"
        };
        // The class count follows the label array, so adding a label also reads one more entry
        // from getCarsTrucksErrors.
        int MAX_CLASSES = classNames.length;

        double[][] chartResult = new double[MAX_CLASSES][resultArray.length]; // Class, lane
        for (int lane = 0; lane < resultArray.length; lane++) {
            int[] cte = resultArray[lane].getCarsTrucksErrors(f);
            for (int c = 0; c < MAX_CLASSES; c++) {
                chartResult[c][lane] = cte[c];
            }
        }

        pw.print("[");
        for (int c = 0; c < MAX_CLASSES; c++) {
            if (c > 0) {
                pw.println(',');
            }
            pw.println('{');
            pw.print("\"x\": [");
            for (int lane = 0; lane < resultArray.length; lane++) {
                if (lane > 0) {
                    pw.print(", ");
                }
                pw.print("\"Lane ");
                pw.print(lane + 1);
                pw.print('"');
            }
            pw.println("],");
            // y-axis
            pw.print(" \"y\": [");
            for (int lane = 0; lane < resultArray.length; lane++) {
                if (lane > 0) {
                    pw.print(", ");
                }
                pw.print(chartResult[c][lane]);
            }
            pw.println("],");
            pw.println(" \"name\": \"" + classNames[c] + "\",");
            pw.println(" \"type\": \"bar\"");
            pw.println('}');
        }
        pw.println(']');
    }

    /**
     * Summarises the survey's files for the station in the chosen direction. The table is built
     * and written only when the summary has speeds. Otherwise the result keeps its title, has no
     * table and nothing is written.
     */
    public HTMLTableInfo printShortTermSpeedReport(int surveyID,
            boolean showLinks, boolean showPeakValues,
            int useDirection, boolean displayHeader, boolean showBarChart,
            User user, Writer writer) throws Exception {
        TrafficDataFileListHelper fileData = new TrafficDataFileListHelper(getService().getPs().getPsFileControl().getFilesBySurveyId(surveyID));
        if (!fileData.hasData()) {
            return null;
        }

        fileData.setStation(getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, fileData.getSiteId(), true), useDirection);

        _SurveyTrafficSummaryReport report = new _SurveyTrafficSummaryReport();
        _SurveyTrafficSummaryReport.SurveyTrafficSummaryReportResult surveySummaryResult = report.getResultBySurveyID(fileData.getFiles(),
                fileData.station);

        HTMLTableInfo result = new HTMLTableInfo();
        result.title = "Speed Summary";

        if (surveySummaryResult.hasSpeeds()) {
            result.table = getSurveySummarySpeedData(surveySummaryResult, user);
            if (writer != null) {
                if (displayHeader) {
                    HTMLRenderer.render(writer, result.asHTMLList());
                } else {
                    HTMLRenderer.render(writer, result.table);
                }
            }
        }
        return result;
    }

    /**
     * Filter that can be passed as a parameter to DataComputation methods. It
     * collects the tallies and assesses whether they carry vehicle class
     * records.
     */
    private static class ClassReportFilter extends VehicleFilter {

        private final ArrayList<WimnetTally> tallies = new ArrayList();
        private int hours;
        private long startTime;
        private final VehicleClassifier vc;
        public final _AADTTwinProfileReport.ClassDataDetection classDataDetection;
        private int maxNumberOfSubPeriods = 1;

        public ClassReportFilter(long startTime, long endTime, VehicleClassifier vc) {
            // hours is the whole-hour length of the window and sets the row count of the
            // class-by-hour dataset.
            this.hours = TimeUtils.hoursDifference(startTime, endTime);
            this.startTime = startTime;
            this.vc = vc;
            this.classDataDetection = new _AADTTwinProfileReport.ClassDataDetection(vc);
        }

        @Override
        protected boolean doFilter(WimnetTally tally) throws Exception {
            tallies.add(tally);
            if (tally.getSubperiod() > maxNumberOfSubPeriods) {
                maxNumberOfSubPeriods = tally.getSubperiod();
            }
            classDataDetection.assess(tally);
            return true;
        }

        public int getTallyBinMinutes() {
            return 60 / maxNumberOfSubPeriods;
        }

        /**
         * Replays the collected tallies into a dataset that starts at startTime with the detected
         * subperiod count.
         */
        public ClassByHour.ClassByHourDataset getPeriodsByClassVolumes() {
            ClassByHour.ClassByHourDataset result = new ClassByHour.ClassByHourDataset(startTime, hours, maxNumberOfSubPeriods, vc);
            for (WimnetTally tally : tallies) {
                result.add(tally);
            }
            return result;
        }

        /**
         * Same replay, but into a dataset of days by periods. Its length is the number of days
         * passed in by the caller.
         */
        public VolumeByHour_2.DailyVolumeByHourDataset getDaysByPeriodsVolumes(int days) {
            VolumeByHour_2.DailyVolumeByHourDataset result = new VolumeByHour_2.DailyVolumeByHourDataset(startTime, days, maxNumberOfSubPeriods);
            for (WimnetTally tally : tallies) {
                result.add(tally);
            }
            return result;
        }
    }

    /**
     * The window ends at the midnight after the last file date. The intersection drawing follows
     * the configured drive side. With addImagesAndDiagram the result is a table of two body cells,
     * the diagram and then the movement table, with arrow glyphs. Otherwise it is the movement
     * table alone.
     */
    public HTMLTableInfo printShortTermTurningMovementReport(int surveyID,
            boolean displayHeader, boolean addImagesAndDiagram,
            User user, Writer writer) throws Exception {
        TrafficDataFileListHelper fileData = new TrafficDataFileListHelper(getService().getPs().getPsFileControl().getFilesBySurveyId(surveyID));
        if (!fileData.hasData()) {
            return null;
        }
        GregorianCalendar gcTo = TimeUtils.newCalendar(fileData.dates[1]);
        TimeUtils.resetMidnight(gcTo);
        gcTo.add(Calendar.DATE, 1);

        fileData.setStation(getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, fileData.getSiteId(), true));
        _TurningMovementReport report = new _TurningMovementReport();
        TurningMovementReportResult tmReportResult = report.getResult(fileData.dates[0], gcTo.getTimeInMillis(), fileData.station,
                fileData.station.getMonitoredPositions().toArray(), 0, 0);

        /* Get an image of the intersection */
        TurningMovementDiagramFactory.TurningMovementDiagram sld = TurningMovementDiagramFactory.create();
        TurningMovementIntersection intersectionData = tmReportResult.getIntersection(fileData.station);
        intersectionData.setShowInfo();
        sld.getOptions().USA_Or_GB = getService().getConfiguration().getProgramOptions().getDriveRightOrLeft();
        sld.getOptions().fontSizeTotals = 16;
        sld.getOptions().fontSizeDirId = 20;
        sld.getOptions().sideLengthPx = 600;

        HTMLTableInfo result = new HTMLTableInfo();
        result.otherObjects.put("station", fileData.station);
        result.title = "Turning Movement Summary Report";
        TurningMovementTable tmT = new TurningMovementTable(user);
        tmT.options.hasFHWA = true;
        tmT.options.addArrowGlyph = addImagesAndDiagram;

        if (addImagesAndDiagram) {
            result.table = new HTMLTable(0, 2, 0, 1);
            result.table.setBodyCell(0, 0, sld.toObject(intersectionData));
            result.table.setBodyCell(1, 0, tmT.toTable(intersectionData));
        } else {
            result.table = tmT.toTable(intersectionData);
        }
        if (writer != null) {
            if (displayHeader) {
                HTMLRenderer.render(writer, result.asHTMLList());
            } else {
                HTMLRenderer.render(writer, result.table);
            }
        }
        return result;
    }

    /**
     * Finds the station by its station id and delegates to the station overload.
     */
    public HTMLTableInfo printMonthVolume(String stationID, int year, int month, int useDirection,
            String tfVol, String tfClass, boolean displayHeader, User user, Writer writer) throws Exception {
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(
                PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
        return printMonthVolume(station, year, month, useDirection, tfVol, tfClass, displayHeader, user, writer);
    }

    /**
     * Finds the station by its site id and delegates to the station overload.
     */
    public HTMLTableInfo printMonthVolume(int siteId, int year, int month, int useDirection,
            String tfVol, String tfClass, boolean displayHeader, User user, Writer writer) throws Exception {
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(
                PsSiteSingleStationSearchKey.BY_SITEID, siteId, true);
        return printMonthVolume(station, year, month, useDirection, tfVol, tfClass, displayHeader, user, writer);
    }

    /**
     * Builds a day-by-hour volume table for one month, starting on day 1. days is that month's
     * real length, for example 30 for a 30-day month. A positive direction code limits the table
     * to positions in that direction. Days rejected by the volume or class time filter are blanked
     * before the table is drawn. The title's month name uses a message id offset by the month.
     */
    public HTMLTableInfo printMonthVolume(TrafficMonitoringStation station, int year, int month, int useDirection,
            String tfVol, String tfClass, boolean displayHeader, User user, Writer writer) throws Exception {
        GregorianCalendar today = TimeUtils.newCalendar(year, month, 1);
        int days = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        int[] lps = null;
        if (useDirection > 0) {
            lps = station.getLoggingPositions().getDirection(useDirection, true).toArray();
        } else {
            lps = station.getLoggingPositions().toArray();
        }
        TimeUtils.DateTimeElements dte = TimeUtils.DateTimeElements.createYMD(today);
        int[][] tableOfVolumes = getService().getPs().getPsVehicleTallies().getVolumesByDate(
                lps, dte.year, dte.month, dte.day, days);

        _FHWADataSubmittal.VOL_CLASS_Filtering filter = new _FHWADataSubmittal.VOL_CLASS_Filtering(getService(), station.getId(), tfVol, tfClass);
        applyTimeFilter(tableOfVolumes, filter, dte);

        StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);
        options.showPeakValues = false;
        options.showLinks = false;
        options.addContouring = false;

        HTMLTableInfo result = new HTMLTableInfo();
        result.title = "Monthly Volumes: " + LanguageLabel.getMessage(176 + month, user) + ", " + year;
        Compass dir = useDirection > 0 ? Compass.fromCode(useDirection) : null;
        createHeader(dir, true, result, user);
        result.table = StandardReportTableFactory.volumeByHourReport3(today.getTimeInMillis(), tableOfVolumes, options);

        if (writer != null) {
            HTMLRenderer.render(writer, result.asHTMLList());
        }
        return result;
    }

    /**
     * Steps a calendar one day at a time from the start date, matching row d of the table. The
     * filter returns a pair of flags (volume, class). If either is false, all 24 hour cells of
     * that day are set to Integer.MIN_VALUE, which marks them as excluded. Calendar.add moves
     * across month ends correctly.
     */
    private void applyTimeFilter(int[][] tableOfVolumes, _FHWADataSubmittal.VOL_CLASS_Filtering filter, TimeUtils.DateTimeElements dte) throws Exception {
        int days = tableOfVolumes.length;
        GregorianCalendar gc = dte.newCalendar();
        for (int d = 0; d < days; d++) {
            boolean[] passVolume_Class = filter.pass(gc.getTimeInMillis());
            if (passVolume_Class[0] == false || passVolume_Class[1] == false) {
                for (int h = 0; h < 24; h++) {
                    tableOfVolumes[d][h] = Integer.MIN_VALUE;
                }
            }
            gc.add(Calendar.DATE, 1);
        }
    }

    /**
     * A negative month means the whole year: the report then starts at month 0 and covers 12
     * months. Otherwise it covers that one month. A positive direction code keeps only the
     * positions heading to that compass direction.
     */
    public HTMLTableInfo printMonthByClass(int siteId, int reportYear, int reportMonth, int useDirection,
            boolean displayHeader, User user, Writer writer) throws Exception {

        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(
                PsSiteSingleStationSearchKey.BY_SITEID, siteId, true);
        int[] locIDs = null;
        Compass dir = useDirection > 0 ? Compass.fromCode(useDirection) : null;
        if (dir != null) {
            locIDs = station.getLoggingPositions().getDirectionTo(dir).toArray();
        } else {
            locIDs = station.getLoggingPositions().toArray();
        }

        HTMLTableInfo result = new HTMLTableInfo();
        result.title = "Month By Class, " + reportYear;
        createHeader(dir, true, result, user);
        StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);

        _ClassMixMonthOfYearReport report = new _ClassMixMonthOfYearReport();
        int months = 1;
        if (reportMonth < 0) {
            reportMonth = 0;
            months = 12;
        }

        ClassMixMonthResult reportresult = report.doReportYear(reportYear, reportMonth, months, locIDs);
        result.table = StandardReportTableFactory.classMixMonthResult(reportresult.data, options);

        if (writer != null) {
            HTMLRenderer.render(writer, result.asHTMLList());
        }
        return result;
    }

    /**
     * Renders the view-only survey details, then a line break, then the volume summary. All of it
     * goes into one list that is also returned.
     */
    public HTMLObjectList printSurveySummary(int surveyID, User user, Writer writer) throws Exception {

        HTMLTableInfo surveyDetails = getSurveyDetails(surveyID, user);
        surveyDetails.title = "Survey Details";

        _SurveyTrafficSummaryReport report = new _SurveyTrafficSummaryReport();
        _SurveyTrafficSummaryReport.SurveyTrafficSummaryReportResult surveySummaryResult = report.getResultBySurveyID(surveyID);

        HTMLTableInfo volClassReport = new HTMLTableInfo();
        volClassReport.title = "Volume Summary";

        volClassReport.table = getSurveySummaryTrafficData(surveySummaryResult, user);

        HTMLObjectList result = new HTMLObjectList();
        surveyDetails.addHTMLList(result);
        result.addBR();
        volClassReport.addHTMLList(result);
        if (writer != null) {
            HTMLRenderer.render(writer, result);
        }
        return result;
    }

    /**
     * The header row and its style are set before the null check, so a null result still gives a
     * header-only table. Each WeekPeriod fills a new body row in enum order, except ALLDAYS, which
     * goes to footer row 0. % CV is 100 times the truck fraction: 0.1234 is shown as "12.3".
     */
    public HTMLTable getSurveySummaryTrafficData(_SurveyTrafficSummaryReport.SurveyTrafficSummaryReportResult result, User user) throws Exception {
        String[] header = {null, "All Veh", "Cars", "Trucks", "Other", "% CV", "Hours", "ADT"};
        HTMLTable volClass = new HTMLTable(1, 0, 1, header.length); /* 1 hdr row */
        volClass.setStyleClass("tablelist");
        volClass.getHeaderRow(0).setCellValues(header);
        volClass.getHeaderRow(0).setStyleClass("tdsubtitle");
        volClass.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
        if (result == null) {
            return volClass;
        }
        HTMLTableRow row = null;
        for (_SurveyTrafficSummaryReport.WeekPeriod period : _SurveyTrafficSummaryReport.WeekPeriod.values()) {
            _SurveyTrafficSummaryReport.CountOfPeriod count = result.getPeriodResult(period);
            if (period == _SurveyTrafficSummaryReport.WeekPeriod.ALLDAYS) {
                row = volClass.getFooterRow(0);
            } else {
                row = volClass.addBodyRow();
            }
            row.getCell(0).setValue(period);
            row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
            row.getCell(1).setValue(count.getCountTotal());
            row.getCell(2).setValue(count.countCars());
            row.getCell(3).setValue(count.getCountTrucks());
            row.getCell(4).setValue(count.countOther());
            row.getCell(5).setValue(df1.format(100.0 * count.getFractionTrucks()));
            row.getCell(6).setValue(count.countHours());
            row.getCell(7).setValue(df0.format(count.getADT()));
        }
        return volClass;
    }

    public HTMLTable getSurveySummarySpeedData(_SurveyTrafficSummaryReport.SurveyTrafficSummaryReportResult result, User user) throws Exception {
        UnitFormatter uf = UnitFormatter.create(user);
        final String SPEED_UNITS = uf.getSpeedUnits();
        // All three speed sets come from the ALLDAYS period. The two flags of getSpeed choose day,
        // night or both.
        _SurveyTrafficSummaryReport.SpeedCountData speed_total = result.getPeriodResult(_SurveyTrafficSummaryReport.WeekPeriod.ALLDAYS).getSpeed(true, true);
        _SurveyTrafficSummaryReport.SpeedCountData speed_day = result.getPeriodResult(_SurveyTrafficSummaryReport.WeekPeriod.ALLDAYS).getSpeed(true, false);
        _SurveyTrafficSummaryReport.SpeedCountData speed_night = result.getPeriodResult(_SurveyTrafficSummaryReport.WeekPeriod.ALLDAYS).getSpeed(false, true);

        HTMLTable speeds = new HTMLTable(new String[]{"Property", "Daylight", "Night", "Total"});
        speeds.setStyleClass("tablelist");
        speeds.getHeaderRow(0).setStyleClass("tdsubtitle");

        addRow(speeds, "Avg",
                uf.convertSpeed(speed_day.getAverageSpeedKph(), 1),
                uf.convertSpeed(speed_night.getAverageSpeedKph(), 1),
                uf.convertSpeed(speed_total.getAverageSpeedKph(), 1),
                SPEED_UNITS);
        // Bin indices run from 0 up to and including numberOfBins. Only bins whose start is
        // between 20 and 130 km/h inclusive get a row. That row shows the cumulative percentage up
        // to the bin for day, night and total, with the label converted to the user's speed units.
        for (int speedBin = 0; speedBin <= speed_total.numberOfBins(); speedBin++) {
            double speedKPH = speed_total.getBinStart(speedBin);
            if (speedKPH >= 20 && speedKPH <= 130) {
                addRow(speeds,
                        uf.convertSpeed(speedKPH, 0) + " " + SPEED_UNITS,
                        df1.format(100.0 * speed_day.cumulativeFraction(speedBin)),
                        df1.format(100.0 * speed_night.cumulativeFraction(speedBin)),
                        df1.format(100.0 * speed_total.cumulativeFraction(speedBin)),
                        "%");
            }
        }
        return speeds;
    }

    /**
     * Loads the survey and renders it read-only, without station id or caption. The survey object
     * is returned in otherObjects under "trafficsurvey".
     */
    public HTMLTableInfo getSurveyDetails(int surveyID, User user) throws Exception {

        TrafficSurvey survey = getService().getPs().getPsSurveySchedule().getSurvey(surveyID);
        SurveyInformationWidget siw = new SurveyInformationWidget();
        siw.options.showStationID = false;
        siw.options.showCaption = false;
        siw.options.editstatus = SurveyInformationWidget.EditStatus.view;

        HTMLTableInfo result = new HTMLTableInfo();
        result.table = siw.toTable(survey, user);
        result.otherObjects.put("trafficsurvey", survey);
        return result;
    }

    /**
     * Adds a body row with the property name and three values, each followed
     * by the unit.
     */
    private void addRow(HTMLTable table, String propertyName, Object value1, Object value2, Object value3, Object unit) {
        HTMLTableRow row = table.addBodyRow();
        row.getCell(0).setValue(propertyName);
        row.getCell(1).setValue(value1 + " " + unit);
        row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
        row.getCell(2).setValue(value2 + " " + unit);
        row.getCell(2).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
        row.getCell(3).setValue(value3 + " " + unit);
        row.getCell(3).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    }

    /**
     * Only the direction affects the header: a direction adds its code to message id 762 to choose
     * its label, and a null direction uses message 2040. The text is message 260 followed by ": "
     * and that label.
     */
    private void createHeader(Compass useDirection, boolean volumesOrTrucks, HTMLTableInfo result, User user) {
        String directionLabel = null;
        if (useDirection != null) {
            directionLabel = LanguageLabel.getMessage(762 + useDirection.code(), user);
        } else {
            directionLabel = LanguageLabel.getMessage(2040, user);
        }

        result.directionInfo = LanguageLabel.getMessage(260, user) + ": " + directionLabel;
    }

    private void printStationIdentificationSystemDisplay(String stationId, String onClickCorrectedStationId,
            String displaystyle, User user, Writer out) throws Exception {
        StationIdentification sid = getService().getApplicationCustomizationFactory().newStationIdentification();
        RegionalHierarchy rh = getService().getApplicationCustomizationFactory().getRegionalHierarchy();
        PsSite psStation = getService().getPs().getPsSite();
        StationIdentificationSystemDisplay display = new StationIdentificationSystemDisplay(user, sid, rh, psStation);
        // The display style defaults to simplehtml and is kept when the parameter is null or not a
        // DisplayStyle name, because valueOf throws and the catch ignores it.
        StationIdentificationSystemDisplay.DisplayStyle displayStyle = StationIdentificationSystemDisplay.DisplayStyle.simplehtml;
        try {
            displayStyle = StationIdentificationSystemDisplay.DisplayStyle.valueOf(displaystyle);
        } catch (Exception e) {

        }
        display.getOptions().displayStyle = displayStyle;
        display.getOptions().displayExpandedFields = false;
        display.getOptions().displayCorrectedStationId = true;
        display.getOptions().correctedStationIdOnClick = onClickCorrectedStationId;
        display.getOptions().displayExistsLabel = true;
        out.write(display.toString(stationId));
        out.flush();
    }

    /**
     * Parses the given route id with the configured numbering convention and writes the parsed
     * RouteNumber as text.
     */
    private void printRouteIdDisplay(String routeId, String onClickCorrectedRouteId,
            User user, Writer out) throws Exception {
        RouteNumberingConvention rnc = getService().getApplicationCustomizationFactory().getRouteNumberingConvention();
        /* Parse the route id by the route numbering convention */
        RouteNumber routeNumber = new RouteNumber();
        rnc.parse(routeId, routeNumber);
        out.write(routeNumber.toString());
    }

    /**
     * htmlselect and htmltable are handled for the city and route lists, transmetricxml only for
     * routes, and nearest segments only for htmlselect. A style a helper does not handle writes
     * nothing.
     */
    public enum ListPrintStyle {
        htmlselect,
        transmetricxml,
        htmltable,;
    }

    /**
     * Each constant holds the message id of the label shown as the editor's context for that kind
     * of property.
     */
    public enum EditorPropertyType {
        station(1490),
        road(238),
        route(1205),
        city(1314);

        public final int titleId;

        private EditorPropertyType(int msgId) {
            titleId = msgId;
        }
    }

    /**
     * The popup title and the value label come from fixed messages. The context line pairs the
     * property type's label with the current value. The result is returned as a table rather than
     * written.
     */
    public HTMLTable printPropertyEditor(EditorPropertyType propType, String propName, String currentValue, String onClickOk, String onClickCancel, User user) throws Exception {
        PopupPropertyEditor editor = new PopupPropertyEditor();
        editor.options.onClickOk = onClickOk;
        editor.options.onClickCancel = onClickCancel;
        editor.setTitle(LanguageLabel.getMessage(1921, user));
        editor.setContext(LanguageLabel.getMessage(propType.titleId, user), currentValue);

        editor.setTextValue(LanguageLabel.getMessage(1922, user),
                currentValue);
        return editor.toTable();
    }

    /**
     * Lists the cities of one station group. The select form adds an empty first item so nothing
     * is preselected. The table form renders only the table part of the result.
     */
    private void printCitiesInStationGroup(String groupId, ListPrintStyle printStyle, String styleParam, User user, Writer out) throws Exception {
        /* Only the cities in the given station group */
        UrbanAreaList cities = getService().getPs().getPsCity().getCities(PsCitySearchKey.BY_STATIONGROUP, groupId);
        CityListRenderer clr = new CityListRenderer(user);
        clr.options.addAlphabetIndex = false;
        switch (printStyle) {
            case htmlselect: {
                clr.options.addNullFirstItem = true;
                HTMLSelect select = clr.toSelect(styleParam, cities);
                HTMLRenderer.render(out, select);
            }
            break;

            case htmltable: {
                CityListRenderer.CityHTMLTableResult cityResult = clr.toHTMLTable(cities);
                HTMLRenderer.render(out, cityResult.table);
            }
            break;
        }
    }

    /**
     * Works only when a search rule for roadway segments is configured. The layer URL is then
     * queried for feature ids within the radius of the point, and each id becomes both the value
     * and the text of an option. Without a rule, or with another style, nothing is written.
     */
    private void printNearestSegments(double lat, double lng, double radiusKm,
            ListPrintStyle style, String styleParam,
            User user, Writer out) throws Exception {
        ConfigurationArcGISLayer.StationFinderSearchCriteria sfsc = getService().getConfiguration().getProgramOptions().getESRISearchCriteria(RecognizedStructureType.roadwaysegment);
        if (sfsc != null) {
            ConfigurationArcGISLayer layer = getService().getConfiguration().getProgramOptions().getESRILayer(sfsc.getFeatureName(), false);
            Collection<String> results = ArcGISServerStandardQueries.getFeatureIDsInsidePoint(layer.url, new double[]{lat, lng}, radiusKm, null);
            if (style == ListPrintStyle.htmlselect) {
                HTMLSelect select = new HTMLSelect(styleParam);
                for (String sid : results) {
                    select.addItem(sid, sid, false);
                }
                HTMLRenderer.render(out, select);
            }
        }
    }

    /**
     * routesOrRoads chooses the station group's routes (true) or roads (false). The select and
     * table forms sort the list first, and the XML form keeps its order and flushes after each
     * route. Routes with a null client id are left out of the XML. In the table they still take a
     * row, which stays empty, so row numbers match the list size.
     */
    private void printRoutesInStationGroup(String groupId,
            boolean routesOrRoads,
            ListPrintStyle printStyle, String styleParam, User user, Writer out) throws Exception {
        RouteList routes = null;
        if (routesOrRoads) {
            routes = getService().getPs().getPsStationRoadReferencing().getRoutesInStationGroup(groupId);
        } else {
            routes = getService().getPs().getPsStationRoadReferencing().getRoadsInStationGroup(groupId);
        }

        switch (printStyle) {
            case htmlselect: {
                routes.sort();

                RouteSelectWidget rsw = new RouteSelectWidget(user);
                rsw.options.addNoSelection = true;
                rsw.options.addUnknownSystemType = true;
                HTMLSelect select = rsw.toSelect(styleParam, routes);
                HTMLRenderer.render(out, select);
            }
            break;

            case transmetricxml: {
                XMLWriter writer = new XMLWriter(out);
                writer.writeOpenTag("routes");
                for (Road route : routes) {
                    if (route.getClientId() != null) {
                        writer.writeTag("route", route.getClientId());
                    }
                    writer.flush();
                }
                writer.writeCloseTag("routes");
                writer.flush();
            }
            break;

            case htmltable: {
                routes.sort();

                HTMLTable table = new HTMLTable(routes.size(), 1);
                table.setId(styleParam);
                int row = 0;
                for (Road route : routes) {
                    if (route.getClientId() != null) {
                        table.getBodyRow(row).getCell(0).setValue(route.getClientId());
                    }
                    row++;
                }
                HTMLRenderer.render(out, table);
            }
            break;
        }
    }

    /**
     * Builds an intersection from the layout string and draws it at 600 px per side, using the
     * configured drive side. A null out draws nothing.
     */
    private void printRoadwayLayoutHTML(String layoutString, User user, Writer out) throws Exception {
        /* Get an image of the intersection */
        TurningMovementDiagramFactory.TurningMovementDiagram sld = TurningMovementDiagramFactory.create();
        TurningMovementIntersection data = new TurningMovementIntersection(layoutString);
        data.setShowInfo();
        sld.getOptions().USA_Or_GB = getService().getConfiguration().getProgramOptions().getDriveRightOrLeft();
        sld.getOptions().sideLengthPx = 600;
        HTMLObject table = sld.toObject(data);
        if (out != null) {
            HTMLRenderer.render(out, table);
        }
    }

    /**
     * The straight line diagram class parses the layout string and writes the diagram itself.
     */
    private void printSLD(String layoutString, User user, Writer out) throws Exception {
        /* Draw the straight line diagram */
        StraightLineDiagram sld = new StraightLineDiagram(user);
        sld.displaySLD(layoutString, out);
    }

    /**
     * Writes, in order: the station setup rows inside a captioned table, the AADT publication
     * history, and then the survey's files grouped into counts. The counts table gets countsFound
     * filled in. Each count is followed by a title with its sequence number and start date, its
     * daily volume table and its volume-by-hour report.
     */
    private void printOneSurveyAnalysis(int surveyID, User user, Writer out) throws Exception {
        TrafficSurvey survey = getService().getPs().getPsSurveySchedule().getSurvey(surveyID);
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(
                PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), true);
        SiteSetupWidget ssw = getService().getApplicationCustomizationFactory().getSiteSetupWidget();
        SiteSetupWidget.SiteSetupWidgetOptions options = ssw.createOptions(station, user);
        options.showLinks = false;
        List<HTMLTableRow> stationRows = ssw.toTopHalfRows(options);
        stationRows.addAll(ssw.printView(options));

        /* Print the AADT summary results */
        AnnualAdHocPubHistoryDisplayWidgetQuery aahphdwq = new AnnualAdHocPubHistoryDisplayWidgetQuery(user);
        aahphdwq.options.addMissingYears = true;
        HTMLTable showedVol = aahphdwq.getSimplePubsWithFraming(station.getClientID(), "aadt", null);
        out.write("<table class=\"tablelist stationinfotable\">");

        out.write("<caption class=\"tdtitle\">" + LanguageLabel.getMessage(317, user)
                + "</caption>");
        HTMLRenderer.renderTableRows(out, stationRows);
        out.write("</table>");
        out.write("<br />");
        HTMLRenderer.render(out, showedVol);
        out.write("<br />");

        /* Print some results tied to the files */
        int countSeparationDays = 3;
        UnitFormatter uf = UnitFormatter.create(user);
        TrafficDataFileList allfiles = getService().getPs().getPsFileControl().getFilesBySurveyId(surveyID);
        if (allfiles.size() > 0) {
            List<TrafficDataFileList.TrafficCount> countsFound = new ArrayList();
            TrafficDataFilesForStationInYear tdffsiy = new TrafficDataFilesForStationInYear();
            tdffsiy.initFromUserOnly(user);
            HTMLTable tableData = tdffsiy.toTableResult(allfiles, countSeparationDays, countsFound, station);
            HTMLRenderer.render(out, tableData);
            for (TrafficDataFileList.TrafficCount ct : countsFound) {
                /* Print the daily volume and the volume by hour reports of each count */
                HTMLTableInfo stVol = printShortTermVolumeReport(ct.files, station, true, false, false, user);
                stVol.table.setCaption(LanguageLabel.getMessage(368, user)).setStyleClass("tdtitle");

                TrafficDataFileListHelper fileData = new TrafficDataFileListHelper(ct.files);
                fileData.setStation(station);
                // The volume-by-hour report is built directly from the count's own files, so each
                // count gets its own window instead of the whole survey's.
                HTMLTableInfo stVolHour = printShortTermVolumeHourReport(fileData, true, false, false, null, false, true, user);
                stVolHour.table.setCaption(LanguageLabel.getMessage(1329, user)).setStyleClass("tdtitle");
                out.write("<div class=\"counttitle\">Count #" + ct.sequenceID + " - " + uf.formatDate(ct.startTime) + "</div>");
                HTMLRenderer.render(out, stVol.table);
                out.write("<br />");
                HTMLRenderer.render(out, stVolHour.asHTMLList());
            }
        }
    }

    /**
     * A positive siteID takes priority over stationID, and null is returned when neither is given.
     * The window is one year ending at the first day of the seasonal-factor ending month in the
     * rule start year: it runs from the same day one year earlier up to that day. Files not yet
     * loaded from the named data source are added to the list, and any failure there is ignored.
     */
    private HTMLTable printStationFilesInYear(int siteID, String stationID, int year, String dsname,
            boolean showAsShortTerm, User user, List<TrafficDataFileList.TrafficCount> countsFound)
            throws Exception {
        TrafficMonitoringStation station = null;
        if (siteID > 0) {
            station = getService().getPs().getPsSite().getStation(
                    PsSiteSingleStationSearchKey.BY_SITEID, siteID, true);
        } else if (stationID != null) {
            station = getService().getPs().getPsSite().getStation(
                    PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
        } else {
            return null;
        }

        AnnualStationStatisticsYearHistory.AnnualProcessRules rules = getService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(year);
        int endMonth = rules.getEndingMonthForSeasonalFactors();
        int startYear = rules.getYearStartingForSeasonalFactors();

        long fromDate = TimeUtils.newCalendar(startYear - 1, endMonth, 1).getTimeInMillis();
        long toDate = TimeUtils.newCalendar(startYear, endMonth, 1).getTimeInMillis();

        TrafficDataFileList list = getService().getPs().getPsFileControl().getBySite(station.getId(), fromDate, toDate, false);
        if (dsname != null) {
            ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError> errors = new ArrayList();
            try {
                TrafficDataFileList notloaded = getService().getDataloader().getDataSource(dsname).getNotloadedForStationID(
                        station.getClientID(), errors);
                list.add(notloaded);
            } catch (Exception e) {

            }
        }

        TrafficDataFilesForStationInYear table = new TrafficDataFilesForStationInYear();
        table.initFromUserOnly(user);
        int countSeparationDays = 3;
        HTMLTable result = table.toTableResult(list, countSeparationDays, countsFound, station);

        return result;
    }

    /**
     * For per-vehicle storage, hourly counts are summed over all positions for the hour chart, and
     * each position's daily total is kept in laneVols. Otherwise the tallies give the 24 hourly
     * volumes. The scale fits the busiest hour to heightPx: a peak of 500 with a height of 200
     * gives 0.4 px per vehicle, and a peak of 0 gives scale 0.
     */
    private void printDailyBarChart(TrafficMonitoringStation.DataStorageType dataType,
            int siteID, long date, int heightPx, boolean printLaneSplitCandlestick, User user, Writer out) throws Exception {

        int[] volumes_24 = null;
        GregorianCalendar gc = TimeUtils.newCalendar(date);
        LoggingPositionList lps = getService().getPs().getPsSite().
                getLoggingPositionsAtSite(siteID, false);
        int[] laneVols = null;
        List<PsVehicle_VehicleCountAtLocation> vehicleCounts = null;
        if (dataType.isPerVehicleStorage()) {
            vehicleCounts = getService().getPs().getPsVehicle().vehiclesInHourCount(lps.toArray(), date, date);
            volumes_24 = new int[24];
            laneVols = new int[vehicleCounts.size()];
            int laneIndex = 0;
            for (PsVehicle_VehicleCountAtLocation vcl : vehicleCounts) {
                for (int h = 0; h < volumes_24.length; h++) {
                    volumes_24[h] += vcl.vehiclesPerHour[h];
                    laneVols[laneIndex] += vcl.vehiclesPerHour[h];
                }
                laneIndex++;
            }
        } else {
            volumes_24 = getService().getPs().getPsVehicleTallies().getVolumesByDate(
                    lps.toArray(), gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DATE));
        }

        double max = 0;
        for (int v : volumes_24) {
            if (v > max) {
                max = v;
            }
        }
        double scale = max > 0 ? (heightPx / max) : 0;
        TallyGridDailyGraphDisplay tgdgd = new TallyGridDailyGraphDisplay(user);
        tgdgd.options2.setDefaultClassNameSelector("tgdb");
        tgdgd.options2.showVolumesAltInGraph = true;
        HTMLTable table = tgdgd.toDayGraph(date, 0, volumes_24, scale, null);
        HTMLRenderer.render(out, table);

        /* Add lane split */
        if (printLaneSplitCandlestick) {
            LaneSplitCandlestick lscs = new LaneSplitCandlestick(user);
            // The lane candlestick is 20 px shorter than the bar chart. For tally storage its lane
            // volumes are fetched from the tallies, because laneVols is filled only in the
            // per-vehicle branch.
            lscs.options.totalHeightPx = heightPx - 20;
            /* Scale inside of function */
            if (!dataType.isPerVehicleStorage()) {
                laneVols = getService().getPs().getPsVehicleTallies().getVolumeSplitByDate(
                        lps.toArray(), gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DATE));
            }
            table = lscs.toTable(lps, laneVols);
            if (table != null) {
                HTMLRenderer.render(out, table);
            }
        }
    }

    /**
     * Gives the helpers access to the service passed to the constructor.
     */
    private WimnetServiceImpl getService() {
        return service;
    }

}
