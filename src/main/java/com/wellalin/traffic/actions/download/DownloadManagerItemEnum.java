/*
 * Maps each download constant to a factory that builds a new DownloadableItem handler on every
 * call, so no handler object is reused from one download to the next. Every constant overrides the
 * abstract create(), and getInfo() makes a throwaway handler just to read its
 * DownloadableItemInfo. Several constants share one handler class. Some pass different constructor
 * arguments to it, such as vardir and paulog, or cache and template. The html constant declares
 * its own nested handler, which renders a widget straight into a temporary HTML file.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.publications.PublicationsAnnualDownload;
import com.wellalin.traffic.actions.download.publications.PublicationsAnnualDownloadBySiteGroup;
import com.wellalin.traffic.actions.download.publications.PublicationsByAnnualStat;
import com.wellalin.traffic.actions.download.publications.PublicationsDownload;
import com.wellalin.traffic.actions.download.publications.PublicationsResultDownload;

import java.io.File;
import java.io.PrintWriter;

/**
 * Each create() call returns a new object because DownloadableItem keeps a per-download request
 * and id in instance fields, set later through setRequest and setId. Sharing one instance between
 * two downloads would mix their requests.
 */
public enum DownloadManagerItemEnum {
    dg2002 {
        @Override
        public DownloadableItem create() {
            return new DG2002TrafficInputs();
        }
    },
    diagnostics {
        @Override
        public DownloadableItem create() {
            return new ApplicationDiagnostics();
        }
    },
    logfiles {
        @Override
        public DownloadableItem create() {
            return new LogFilesDownload();
        }
    },

    templateresult {
        @Override
        public DownloadableItem create() {
            return new TemplateResultDownload();
        }
    },
    fhwasubmission {
        @Override
        public DownloadableItem create() {
            // FHWASubmissionDownload extends TemplateResultDownload, so this entry writes the same
            // file content as templateresult but gets its own file name and zip MIME type.
            return new FHWASubmissionDownload();
        }
    },
    sanralsubmission {
        @Override
        public DownloadableItem create() {
            return new BRALEVANSubmissionDownload();
        }
    },

    sites {
        @Override
        public DownloadableItem create() {
            return new SitesDownload();
        }
    },
    mesc_sit {
        @Override
        public DownloadableItem create() {
            return new MESC_StationsDownload();
        }
    },
    tmg {
        @Override
        public DownloadableItem create() {
            return new TMGFormatDownload();
        }
    },
    sitegroups {
        @Override
        public DownloadableItem create() {
            return new SiteGroupsDownload();
        }
    },
    importfiles {
        @Override
        public DownloadableItem create() {
            return new ImportFilesDownload();
        }
    },
    profiles {
        @Override
        public DownloadableItem create() {
            return new EstimationProfilesDownload();
        }
    },

    trafficsurveys {
        @Override
        public DownloadableItem create() {
            return new TrafficSurveysDownload();
        }
    },
    vehicles {
        @Override
        public DownloadableItem create() {
            return new VehiclesDownload();
        }
    },
    vehiclesnozip {
        @Override
        public DownloadableItem create() {
            return new VehiclesDownloadNoZip();
        }
    },
    vehicleshtml {
        @Override
        public DownloadableItem create() {
            return new VehiclesDownloadHTML();
        }
    },
    tallies {
        @Override
        public DownloadableItem create() {
            return new TalliesDownload();
        }
    },

    /**
     * This builds exactly the same handler class as tallies, and the constant name is the only
     * difference visible here.
     */
    talliesbydir {
        @Override
        public DownloadableItem create() {
            return new TalliesDownload();
        }
    },
    talliesnozip {
        @Override
        public DownloadableItem create() {
            return new TalliesDownloadNoZip();
        }
    },

    timefilters {
        @Override
        public DownloadableItem create() {
            return new TimeFiltersDownload();
        }
    },
    filmstrips {
        @Override
        public DownloadableItem create() {
            return new FilmStripsDownload();
        }
    },
    rawdata {
        @Override
        public DownloadableItem create() {
            return new RawDataDownload();
        }
    },
    publications {
        @Override
        public DownloadableItem create() {
            return new PublicationsDownload();
        }
    },
    rampbalancing {
        @Override
        public DownloadableItem create() {
            return new RampBalancingGroupDownload();
        }
    },
    rampbalancingnetwork {
        @Override
        public DownloadableItem create() {
            return new RampBalancingNetworkDownload();
        }
    },
    publicationsannual {
        @Override
        public DownloadableItem create() {
            return new PublicationsAnnualDownload();
        }
    },
    sectionspubscompute {
        @Override
        public DownloadableItem create() {
            return new SectionPublicationsDownload();
        }
    },

    googleearthkml {
        @Override
        public DownloadableItem create() {
            return new GoogleEarthKML();
        }
    },

    image {
        @Override
        public DownloadableItem create() {
            return new SiteImageDownload();
        }
    },
    vehimage {
        @Override
        public DownloadableItem create() {
            return new VehicleImageDownload();
        }
    },
    vehimagebanner {
        @Override
        public DownloadableItem create() {
            return new VehicleImageWithBannerDownload();
        }
    },
    deletecrp {
        @Override
        public DownloadableItem create() {
            return new DeleteCulwayCalibrationDownload();
        }
    },
    sitefiles {
        @Override
        public DownloadableItem create() {
            // The service is looked up when create() runs and passed to the constructor, unlike
            // most handlers, which reach the service later through getService().
            return new SiteFilesWebExport(WimnetWebHelper.getWimnetService());
        }
    },
    vardir {
        @Override
        public DownloadableItem create() {
            // The no-argument form, compared with paulog below, which passes "pau" to the same
            // class.
            return new VarDirDownload();
        }
    },
    paulog {
        @Override
        public DownloadableItem create() {
            // Same handler class as vardir, made different only by the "pau" constructor argument.
            return new VarDirDownload("pau");
        }
    },

    udvc {
        @Override
        public DownloadableItem create() {
            return new UDVCDownload();
        }
    },

    vehicle {
        @Override
        public DownloadableItem create() {
            return new VehicleXMLDownload();
        }
    },
    vehiclesbinary {
        @Override
        public DownloadableItem create() {
            return new VehicleBinaryDownload();
        }
    },
    archives {
        @Override
        public DownloadableItem create() {
            return new ArchiveDownload();
        }
    },

    tallygrid {
        @Override
        public DownloadableItem create() {
            return new TallyGridDownload();
        }
    },

    reportresultpubs {
        @Override
        public DownloadableItem create() {
            return new PublicationsResultDownload();
        }
    },

    css {
        @Override
        public DownloadableItem create() {
            return new CSSDownload();
        }
    },

    dbschema {
        @Override
        public DownloadableItem create() {
            return new DataBaseSchemaDownload();
        }
    },

    dbtabledata {
        @Override
        public DownloadableItem create() {
            return new DataBaseTableDataDownload();
        }
    },

    countservercontent {
        @Override
        public DownloadableItem create() {
            return new CountServerContent();
        }
    },

    datasourcemetadata {
        @Override
        public DownloadableItem create() {
            return new DatasourceMetaDataDownload();
        }
    },

    datasourcegcrelaylog {
        @Override
        public DownloadableItem create() {
            return new DatasourceGCRelayLogDownload();
        }
    },

    datasourcesf {
        @Override
        public DownloadableItem create() {
            return new DatasourceDirectoryDownload();
        }
    },
    datasourcemv {
        @Override
        public DownloadableItem create() {
            return new DatasourceMoveFilesDownload();
        }
    },

    publicationsbystat {
        @Override
        public DownloadableItem create() {
            return new PublicationsByAnnualStat();
        }
    },

    dsanalysis {
        @Override
        public DownloadableItem create() {
            return new SurveyAnalysisDownload();
        }
    },

    annualstatsbygroup {
        @Override
        public DownloadableItem create() {
            return new PublicationsAnnualDownloadBySiteGroup();
        }
    },

    stationgroupcompare {
        @Override
        public DownloadableItem create() {
            return new StationGroupComparisonDownload();
        }
    },
    stationgroupand {
        @Override
        public DownloadableItem create() {
            return new StationGroupANDDownload();
        }
    },

    tid {
        @Override
        public DownloadableItem create() {
            return new TruthInDataDownload();
        }
    },

    fieldsheet {
        @Override
        public DownloadableItem create() {
            return new FieldSheetDownload();
        }
    },

    fieldsheetsurveys {
        @Override
        public DownloadableItem create() {
            return new FieldSheetSurveys();
        }
    },

    athwld {
        @Override
        public DownloadableItem create() {
            return new HighestWheelLoadsDownload();
        }
    },

    json {
        @Override
        public DownloadableItem create() {
            // The handler class is not fixed here: the service supplies an object that builds the
            // item, so the concrete type depends on what that object returns.
            return WimnetWebHelper.getWimnetService().getSytaTorForJSON().newDownloadItem();
        }
    },

    cache {
        @Override
        public DownloadableItem create() {
            // Shares FormattedReportDownload with template; only the string passed in, "cache" or
            // "template", separates the two.
            return new FormattedReportDownload("cache");
        }
    },

    template {
        @Override
        public DownloadableItem create() {
            return new FormattedReportDownload("template");
        }
    },
    reportresult {
        @Override
        public DownloadableItem create() {
            return new ReportResultDownload();
        }
    },
    countfactors {
        @Override
        public DownloadableItem create() {
            // Same handler as profiles, so countfactors and profiles give identical downloads for
            // the same request parameters.
            return new EstimationProfilesDownload();
        }
    },
    html {

        @Override
        public DownloadableItem create() {
            return new DownloadHTMLWidgetWrapper();
        }

        // Declared inside the html constant body, so no other constant or class can build this
        // handler. It is only reachable through html.create().
        class DownloadHTMLWidgetWrapper extends DownloadableItem {

            @Override
            protected DownloadableItemInfo getInfo() throws Exception {
                // The required wid parameter becomes the base of the download file name. For
                // example, wid=summary gives summary plus the extension taken from MIME_HTML.
                String widgetID = super.getRequest().assertString("wid");
                // The ext argument is null, so the info constructor takes the extension from
                // MimeInfo.MIME_HTML. The three flags set cleanUp to true, zipBeforeShip to false
                // and downloadAsFile to false.
                DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_HTML, widgetID, null, true, false, false);
                // isProtected() then returns false, so the requester is not checked for access
                // rights to this item.
                result.setRequiresUser(false);
                return result;
            }

            @Override
            protected File getFile(final DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception {
                // getFile reads wid from the request again instead of using downloadInfo, although
                // the info built above stores the same value as filenameNoExt.
                String widgetID = super.getRequest().assertString("wid");
                // The temp file gets the info's extension and sits in the user's report folder. If
                // the request has no user, createTempFile falls back to a "guest" user, which
                // matters here because this item does not require one.
                File result = createTempFile(downloadInfo);
                PrintWriter out = new PrintWriter(result);
                try {
                    super.getService().getDownloadWidget().printHTML(widgetID, super.getRequest(), wpm, out);
                } finally {
                    out.close();
                }
                return result;
            }
        }
    };


    /**
     * Each constant must supply this factory. Any constant added later must also override it, or
     * the enum will not compile.
     */
    public abstract DownloadableItem create();

    /**
     * Builds a new handler on each call only to ask it for its info, and nothing is cached between
     * calls.
     */
    public DownloadableItemInfo getInfo() throws Exception {
        return create().getInfo();
    }

}
