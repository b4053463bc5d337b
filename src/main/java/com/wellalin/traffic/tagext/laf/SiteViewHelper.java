package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.VersionControl;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsSurveySearchKey;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

public class SiteViewHelper {
  /**
   *  Parameter to identify search use case.
   */
  public static enum SearchBySource {
    siteid,
    siteownerid,
    loggersiteid,
    datasource,
    tmg_3,
    byversion,
    thelot;

    /**
     * A null or empty value selects siteid. Any other value must match a constant name exactly, or
     * valueOf throws IllegalArgumentException.
     */
    public static SearchBySource fromID(final String _param) {
      if ((_param == null) || (_param.length() == 0))
        return SearchBySource.siteid;

      return SearchBySource.valueOf(_param);
    }
  }


  /**
   *  Input parameters from servlet-request wrapper. Commonly-used
   *  JSTL display values computed automatically.
   *  <p>
   *
   * Note: DSNAME and VNID not used for stations loaded from the PS.</p>
   */
  public static class ScreenParamInfo {
    /**
     *  Requested station
     */
    public TrafficMonitoringStation spnav = null;

    /**
     *  Indicate if station view has a record, or was set to null
     *
     * @return    true if record exists
     */
    public boolean stationIsSet() {
      return(spnav != null);
    }

    /**
     *  Client ID of the station, or the requested identifier
     */
    public String STATION_ID = "";
    public String dsname;
    public long versionID;
    /**
     *  File name used to load the station (csvlocs, pubdata)
     */
    public String file;
    /**
     *  Set to -1 to indicate there are no available locations, otherwise
     *  the id of the first location.
     */
    public int firstLocId = -1;

    /**
     *  Set the displayed station and derived values.
     *
     * @param  s          Station, may be null
     * @param  stationId  Requested identifier, used when no station is given
     */
    public void setStation(final TrafficMonitoringStation s, final String stationId) {
      spnav = s;
      // The station's client ID takes precedence over the requested id, and a null result becomes
      // "", so STATION_ID is never null after this call.
      STATION_ID = (spnav != null) ? spnav.getClientID() : stationId;
      if (STATION_ID == null)
        STATION_ID = "";

      if (spnav == null)
        return;

      // firstLocId is only assigned when the station has positions; a station with none leaves it
      // as it was.
      if (spnav.size() > 0)
        firstLocId = spnav.getPosition(0).getId();
    }


    public boolean stationHasLanes() {
      // True once firstLocId holds a location id, i.e. the station has at least one position.
      return firstLocId > -1;
    }


    /**
     *  Return true if more than two compass axes are present among the
     *  logging positions.
     *
     * @return    true if data are for an intersection
     */
    public boolean stationIsIntersection() {
      if (spnav == null)
        return false;

      // More than two distinct destination directions counts as an intersection. For example, a
      // road logged northbound and southbound gives 2 (false), and adding an eastbound position
      // gives 3 (true).
      return spnav.getLoggingPositions().destinationDirectionsAsSet().size() > 2;
    }


   }

   private final StationContentDisplay scld;

   /**
    * Object containing GET- request parameters, remapped values, and
    * ready-to-display values.
    */
   public final ScreenParamInfo params = new ScreenParamInfo();

   public final PsSite psSite;
   public final TrafficServerLicense license;
   public final StationIdentification sid;
   public final User user;
   public final ApplicationCustomizationFactory customizations;
   /**
    * Show the map.
    */
   public boolean showMap;

   /**
    * Show the link to view site images / files.
    */
   public boolean showLinks;

   public boolean showRoadway;
  /**
   * Display link to camera image.
   */
   public boolean showCamera;
   /**
    *  Indicate if back-arrow will appear in header
    */
   public boolean goBack;


  private final WimnetServiceImpl svc;
  private final CentralScreenController csc;


  /**
   * Load the requested station and display options.
   *
   * @param  bsr                 Servlet-request wrapper, used for menu/heading
   *                             and GET-params.
   * @param  csc                 Global screen controller.
   * @param  service             The application level services interface
   */
  public SiteViewHelper(final BIASServletRequestWrapper bsr,
                     final CentralScreenController csc,
                     final WimnetServiceImpl service)
    throws Exception {
    this.svc= service;
    this.csc= csc;
    this.license = service.getLicense();
    this.user = bsr.getUser();

    // setup parameters
    scld = new StationContentDisplay(user);
    // Clicking an image calls the page's viewPhoto function, and only image files are listed.
    scld.options.onClickImg = "viewPhoto";
    scld.options.imageClassname = "imgFilesCss";
    scld.options.showOnlyImages();
    UnitFormatter uf = this.scld.options.uf;
    this.psSite = service.getPs().getPsSite();

    /*
      Parse the GET parameters. Station is loaded from DB, file or
      version history depending on the source parameter.
    */
    params.dsname = bsr.getParameter("dsname");
    params.file= bsr.getParameter("file");
    // vnid defaults to 0 when absent.
    params.versionID = bsr.getParameter("vnid", 0L);

    this.customizations = service.getApplicationCustomizationFactory();
    this.sid = customizations.newStationIdentification();


    // Everything that can fail while loading is inside this block: an unknown source name, a
    // non-numeric siteid where a number is parsed, or a lookup error. Any of these becomes the
    // fatal screen error, and construction still finishes with no station set.
    try {
      // check for a parameter that indicates the station is being
      // loaded from a custom source.
      final SearchBySource SITE_SOURCE = SearchBySource.fromID(
                               bsr.getParameter("source") );

      // no apriori constraints on site-identifier because view handles
      // null parameters
      String stationId = bsr.getParameter("siteid");

      // With no siteid parameter no station is loaded, so spnav stays null and STATION_ID stays
      // "".
      if (stationId != null)
       switch (SITE_SOURCE) {
        case siteid:
          // This source requires a numeric siteid; other sources pass it as a string.
          params.setStation( psSite.getStation(PsSiteSingleStationSearchKey.BY_SITEID,
                                Integer.parseInt(stationId), true),
                                stationId);
          break;
        case siteownerid:
          params.setStation( psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID,
                                stationId, true), stationId);
          break;
        case loggersiteid:
          params.setStation( psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID,
                                stationId, true), stationId);
          break;
        // The station comes from the dsname and file parameters. siteid is used only as the
        // displayed id if no station is returned.
        case datasource:
          params.setStation( service.getDataloader()
                            .getDataSource(params.dsname)
                            .getStationFromFile(params.file), stationId);
          break;
        case tmg_3:
          params.setStation( psSite.getStation(PsSiteSingleStationSearchKey.BY_TMGID,
                                stationId, true), stationId);
          break;
        // The restore point is fetched only to date the warning. Both calls use the same station
        // id and versionID, which is 0 when vnid is absent.
        case byversion:
          VersionControl.VersionInfo vinfo =
               service.getVersionControl().
                getStationRestorePoint(Integer.parseInt(stationId), params.versionID);

          TrafficMonitoringStation stn =
               service.getVersionControl().
                                 retrieve(Integer.parseInt(stationId), params.versionID);
           csc.addWarningMessage("You are viewing a previous version of this station record, prior to " +
                                      uf.formatDate(vinfo.time) );
           params.setStation(stn, stationId);
          break;

        // The logger lookup is tried first, and any exception from it falls back to the TMG
        // lookup. An exception from the fallback reaches the outer catch.
        case thelot:
          try {
            params.setStation(
                            psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID,
                                stationId, true), stationId);
          }
          catch (Exception ex) {
            params.setStation(
                            psSite.getStation(PsSiteSingleStationSearchKey.BY_TMGID,
                                stationId, true), stationId);
          }
          break;
       }
    }
    catch (Exception ex1) {
      // report as the fatal screen error
      csc.setFatalScreenError(ex1);
    }

    // These are read after the load block, so the display flags are set even when loading failed.
    // Each defaults to true when absent.
    showMap = bsr.getParameter("map", true);
    showLinks= bsr.getParameter("links", true);
    showRoadway= bsr.getParameter("tmd", true);
    showCamera= bsr.getParameter("cam", true);

	  // The back arrow is never shown by this helper unless a caller sets goBack afterwards.
	  goBack = false;


  }


  /**
   * Names of JavaScript functions the page must define for the map callbacks.
   */
  public final String JSCRIPT_MAP_ERROR_HANDLER= "onMapError";
  public final String JSCRIPT_SHOWHIDE_MAP= "showOrHideMap";

  /**
   *  Width of the embedded map in pixels.
   */
  public int mapWidth = 600;

  /**
   * Create the location focus widget for the station.
   * @return configured widget
   */
  public SiteHTMLFocusWidget getSiteHTMLFocusWidget() {

    SiteHTMLFocusWidget fw = new SiteHTMLFocusWidget(user);
    // do not render any stream-markers at all
    fw.options.showStreams(false, false);
    // this should force the instance not to render the dropdowns
    fw.options.onSelectStream = null;

    // turn on and off LOCATION items that are required, illegal, or
    // just not necessary to display!
    fw.options.showLane = true;
    fw.options.showLaneSpan = true;
    fw.options.showLocationTitle = false;
    fw.options.showEditLocation = false;
    // show approach direction only for physical stations
    fw.options.showApproachDir = params.spnav.isPhysical() ;
    fw.options.showMainFrontRamp = true;
    fw.options.maxDescriptionFieldLength = 30;
    fw.options.sortBy = customizations.getCustomLocationSorter();
    return fw;
  }


  /**
   *  Display a combination of dynamic and static links...
   *
   * @return Tab panel widget.
   * @exception Exception
   */
  public TabbedPagesWidget getLinksTo() throws Exception {
    TabbedPagesWidget linksTo = TabbedPagesWidget.createSimple();
    linksTo.options.domID = "tabLowerLinks";

    // links from installed extensions
      HTMLAnchor a = null;

      for (ApplicationFeature.StationLinkSelector sls :
                     svc.getFeatures().getStationLinkSelectors("viewstation1", 0L, 0L, user)) {
        List<ApplicationFeature.StationInformationLink> slinks =
                      sls.getInfoLinks(params.spnav, params.STATION_ID);
        // Selectors that return null are skipped; an empty list adds no tabs.
        if (slinks == null)
          continue;

          for (ApplicationFeature.StationInformationLink s : slinks) {
            a = new HTMLAnchor(s.linkToURL, s.label);
            // The tab tooltip names the extension that supplied the link.
            a.setTitle(sls.getFeature().getExtensionName());
            linksTo.addLinkTab(a);
          }
      }


    a = new HTMLAnchor(
                StationFinderSelectionForm.getSimpleLinkForSearchByLatLong(params.STATION_ID,  1.0),
                LanguageLabel.getMessage(1857, user));
    a.setTitle(LanguageLabel.getMessage(230, user));
    linksTo.addLinkTab(a);

	// Roadway image URL:
    double[] latlng= params.spnav.getLatLng();
    // A zero first coordinate is treated as "no location", so no roadway image link is added.
    if (latlng[0] != 0.0) {
      ApplicationCustomizationFactory.RoadImageURLService svu = customizations.getRoadwayImageService();
      a = new HTMLAnchor(svu.toURL(latlng), svu.getExtensionDescription());
      a.setToOpenNewWindow();
      linksTo.addLinkTab(a);
    }
    return linksTo;
  }


  /**
   * Add special 'ad hoc' tab-pages, which replicate some of the standard
   * features.
   *
   * @return Tab panel widget.
   */
  public TabbedPagesWidget getTabPagesWidget() {
      TabbedPagesWidget tpw =  TabbedPagesWidget.createSimple();
      tpw.addTab(LanguageLabel.getMessage(1979, user));
      // The Raw tab is offered only when the station has positions.
      if (params.stationHasLanes())
          tpw.addClickTab("Raw", "showRawDataDrill(this)", "sttab_1");
      tpw.addClickTab(LanguageLabel.getMessage(262, user), "showAADT(this)", "sttab_2");
      tpw.addClickTab(LanguageLabel.getMessage(1742, user), "showAADTT(this)", "sttab_3");
      // The per-lane tab needs both the AADT licence and at least one position.
      if (license.hasAADT() && params.stationHasLanes())
          tpw.addClickTab("By Lane",
                          "switchPubsTo(this, 4, '" + AnnualAdHocPubHistoryDisplayWidgetQuery.DisplayMethod.insidelocationpub +
                                                "', 'aadt')", "sttab_4");
      // The Surveys tab appears only for short-term monitoring stations; this dereferences
      // params.spnav.
      if (params.spnav.isShortTermMonitoring())
          tpw.addClickTab("Surveys", "switchToSurveys(this)", "sttab_6");
      // Without the AADT licence, neither the images tab nor the pub-stats link is added.
      if (license.hasAADT()) {
          if (psSite.getCapabilities().functionSiteFilesEnabled)
           tpw.addClickTab(LanguageLabel.getMessage(988, user), "switchToImages(this)", "sttab_7");

          HTMLAnchor a = ViewStationHTMLAnchor.viewPubStats(params.STATION_ID, "aadt",
                                                       LanguageLabel.getMessage(1702, user));
       tpw.addLinkTab(a);
      }
      return tpw;
  }

  /**
   * Called as last action in BODY section. GET parameter can toggle off the
   * different views.
   *
   * @param writer
   * @throws Exception
   */
  public void printTabBar(final Writer writer) throws Exception {
    PrintWriter out = ConvertWriter.toPW(writer);
    final String NO_RESULTS_FOUND = "No results found";
    // the rederror style is defined in the station view page


    // images
    if (psSite.getCapabilities().functionSiteFilesEnabled && showLinks) {

      ImageObjectInfoList wcl = psSite.getFiles()
                        .getFilesForSite(params.spnav.getId());

      if (wcl.size() > 0) {
       HTMLTable table = scld.toTable(wcl);
       table.setId("divimages");
       HTMLRenderer.render(out, table);
      }
      else
          out.println("<div class=\"rederror\" id=\"divimages\">" + NO_RESULTS_FOUND + "</div>");

    }


    /*
      Table of annual subtotalled AADT.
    */
    try {
      AnnualAdHocPubHistoryDisplayWidgetQuery aahphdwq
          = new AnnualAdHocPubHistoryDisplayWidgetQuery(user);
      // Years with no data are included as rows.
      aahphdwq.options.addMissingYears = true; // better display
      HTMLTable table
            = aahphdwq.getSimplePubs(params.STATION_ID, "aadt", null);

      if (table != null) {
       table.setId("aadt_table");
       HTMLRenderer.render(out, table);
      }
      else
         out.println("<div class=\"rederror\" id=\"aadt_table\">" + NO_RESULTS_FOUND + "</div>");
    }
    catch (Exception ex) {
       out.println("-");
    }


    try {
      AnnualAdHocPubHistoryDisplayWidgetQuery aahphdwq
           = new AnnualAdHocPubHistoryDisplayWidgetQuery(user);
      aahphdwq.options.addMissingYears = true; // better display
      HTMLTable table
           = aahphdwq.getSimplePubs(params.STATION_ID, "aadtt", null);

      if (table != null) {
       table.setId("aadtt_table");
       HTMLRenderer.render(out, table);
      }
      else
         out.println("<div class=\"rederror\" id=\"aadtt_table\">" + NO_RESULTS_FOUND + "</div>");
    }
    catch (Exception ex) {
       out.println("-");
    }

    /*
       List of all surveys scheduled at the site.
    */
    try {
        TrafficSurveyList surveys = new TrafficSurveyList();
        svc.getPs().getPsSurveySchedule()
           .getSurveys(PsSurveySearchKey.BY_STATIONID, params.STATION_ID, surveys);
        if (surveys.size() > 0) {
            SurveyListSummaryWidget widget = new SurveyListSummaryWidget(user);
            widget.options.showViewLink = true;
            // The field-status column is shown only when the mobile surveys feature is present.
            widget.options.showFieldStatus = svc.getFeatures().hasMobileSurveys();
            HTMLTable table =
                    widget.toTable(params.spnav, surveys,
                                   TrafficSurveyFieldRetrieveTimeComputer.contany,
                                   null);
            table.setId("survey_table");
            HTMLRenderer.render(out, table);
        }
        else
            out.println("<div class=\"rederror\" id=\"survey_table\">" + NO_RESULTS_FOUND + "</div>");

    }
    catch (Exception ex) {
        out.println("-");
    }


  }


  /**
   * Embed the GIS map for the station, configured with the page's JS handlers.
   * @param out
   * @return the GIS widget
   * @throws Exception
   */
  public GISWidget printGISWidget(final Writer out)
    throws Exception {

    GISWidget giswidget = customizations.getGISWidget();

    // The map is embedded only when a station is loaded and the widget supports embedding.
    // Otherwise the widget is returned without writing anything.
    if (params.stationIsSet() && giswidget.capabilities().embedable) {
      GISWidget.JavascriptAppInterface jscriptImpl = new GISWidget.JavascriptAppInterface(user);
      jscriptImpl.onMapError = this.JSCRIPT_MAP_ERROR_HANDLER;
      // Show/hide support also routes main-menu clicks to the page's "mainMenuWasClicked" handler.
      if (giswidget.capabilities().showHide) {
       csc.setMenuClickHandler("mainMenuWasClicked");
       jscriptImpl.doSetVisible = JSCRIPT_SHOWHIDE_MAP;
      }
      jscriptImpl.sizeX = this.mapWidth;
      // The height is fixed at 400 pixels; the width follows mapWidth, 600 by default.
      jscriptImpl.sizeY = 400;
      giswidget.showEmbedded(this.params.spnav, jscriptImpl, out);
    }
    return giswidget;
  }


}
