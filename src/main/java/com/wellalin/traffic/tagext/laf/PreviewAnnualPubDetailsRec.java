/*
 * Turns a cached annual traffic report for one station into rows for a preview page. setItem must
 * run first: it stores the cache item, resets the row counter, computes station-wide totals
 * through quicklyCalculateTheStationLevel and, when asked, fetches published records for the
 * report's year and the year before. Each call to hasNext then moves a shared counter to the next
 * lane result and fills the public fields, placing the calculated values next to the published and
 * previous-year values. A lookup or format that fails leaves its field as "-".
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.AADTReportResult;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PreviewAnnualPubDetailsRec
  extends StationLAFRec {

  /**
   * hasFHWA is later passed to LoggingPosition to choose how direction and lane labels are
   * produced.
   */
  public PreviewAnnualPubDetailsRec(boolean hasFHWA) {
    this.hasFHWA = hasFHWA;
  }

  private boolean hasFHWA;
  /**
   * Placeholder shown wherever a value could not be calculated, found or formatted.
   */
  private String BLANK = "-";
  public String direction;
  public String lane;
  public String coverage;
  public String aadt_a_calc;
  public String aadt_n_calc;
  public String aadt_a_pub;
  public String aadt_n_pub;
  public String aadt_a_prev;
  public String aadt_n_prev;
  public String aadtt_a_calc;
  public String aadtt_n_calc;
  public String aadtt_a_pub;
  public String aadtt_n_pub;
  public String aadtt_a_prev;
  public String aadtt_n_prev;
  public String station_aadt_n_calc;
  public String station_aadt_n_prev;
  public String station_aadtt_n_calc;
  public String station_pcttrucks_n_calc;
  public String station_aadtt_n_prev;
  public String station_pcttrucks_n_prev;
  public int prevyear;
  public boolean hasLaneCalcError;
  public String laneCalcError;
  private ReportCacheItem cacheItem;
  private User user;
  private TrafficMonitoringStation thesite;

  /**
   * Set to -1 by setItem, so the first hasNext moves it to 0, which is when isFirst returns true.
   */
  private int laneResultCounter;

  /**
   * Both pairs come from the same getRecord calls; the _n pair is read by passing true to
   * getAnnualValue, the _a pair without it.
   */
  private PublishedAnnualRecord currentRec_a;
  private PublishedAnnualRecord previousRec_a;
  private PublishedAnnualRecord currentRec_n;
  private PublishedAnnualRecord previousRec_n;

  /**
   * One decimal place, e.g. 1234.56 formats as "1234.6".
   */
  private DecimalFormat fmt = new DecimalFormat("0.0");

  public void setItem(ReportCacheItem cacheItem, User user, boolean lookupPubs) throws Exception {
    this.user = user;
    this.cacheItem = cacheItem;
    this.laneResultCounter = -1;
    thesite = null;
    // Any failure here is dropped, so thesite can stay null and the station totals can be left
    // unset.
    try {
      thesite = cacheItem.getRequest().getSite();
      super.fromStation(thesite);
      quicklyCalculateTheStationLevel();
    }
    catch (Exception ex) {
    }

    // The year of the request's from-time picks the records: year Y is read as current and Y - 1
    // as previous.
    GregorianCalendar gc = TimeUtils.newCalendar(cacheItem.getRequest().getFromTime());

    if (lookupPubs) {
      // kept when no record exists for the previous year
      previousRec_n = WimnetWebHelper.getWimnetService().getPs().getPsPublications().getMostRecentPublication(thesite.getClientID(), "aadt");

      try {
        currentRec_a = WimnetWebHelper.getWimnetService().getPs().getPsPublications().getRecord(thesite.getClientID(),
            gc.get(Calendar.YEAR));
      }
      catch (Exception ex) {}

      try {
        previousRec_a = WimnetWebHelper.getWimnetService().getPs().getPsPublications().getRecord(thesite.getClientID(),
            gc.get(Calendar.YEAR) - 1);
      }
      catch (Exception ex) {}

      try {
        currentRec_n = WimnetWebHelper.getWimnetService().getPs().getPsPublications().getRecord(thesite.getClientID(),
            gc.get(Calendar.YEAR));
      }
      catch (Exception ex) {}

      try {
        previousRec_n = WimnetWebHelper.getWimnetService().getPs().getPsPublications().getRecord(thesite.getClientID(),
            gc.get(Calendar.YEAR) - 1);
      }
      catch (Exception ex) {}
    }
  }

  public int size() throws Exception {
    return cacheItem.size();
  }

  public boolean isFirst() {
    return laneResultCounter == 0;
  }

  /**
   * Adds element 0 of AADT() and AADTT() over every result. With totals 12000 and 1500 the truck
   * share is 100 * 1500 / 12000 = "12.5", and a zero AADT total gives "0" instead of dividing.
   * Each result is cast to AADTReportResult. When the result info reports failure, only
   * station_aadt_n_calc is reset.
   */
  public void quicklyCalculateTheStationLevel() throws Exception {
    station_aadt_n_calc = BLANK;
    if (!cacheItem.getResultInfo().success()) {
      return;
    }

    double _aadt_n_calc = 0;
    double _aadtt_n_calc = 0;
    for (int i = 0; i < cacheItem.size(); i++) {
      ReportResult repres = cacheItem.get(i);

      AADTReportResult res = (AADTReportResult) repres;
      _aadt_n_calc += res.AADT()[0];
      _aadtt_n_calc += res.AADTT()[0];
    }

    station_aadt_n_calc = fmt.format(_aadt_n_calc);
    station_aadtt_n_calc = fmt.format(_aadtt_n_calc);
    if (_aadt_n_calc > 0) {
      station_pcttrucks_n_calc = fmt.format(100.0 * _aadtt_n_calc / _aadt_n_calc);
    }
    else {
      station_pcttrucks_n_calc = "0";
    }
  }

  public boolean hasNext() throws Exception {
    direction = BLANK;
    lane = BLANK;
    if (!cacheItem.getResultInfo().success()) {
      return false;
    }

    // The counter grows before the bounds check, so after the last row every further call returns
    // false.
    laneResultCounter++;
    if (laneResultCounter >= cacheItem.size()) {
      return false;
    }

    ReportResult repres = cacheItem.get(laneResultCounter);

    int locid = repres.getLocId();
    // When no logging position matches locid, the raw id is shown as the direction and the lane as
    // "-".
    try {
      LoggingPosition lp = thesite.getPositionById(locid);
      direction = lp.getDirectionTo(hasFHWA);
      lane = lp.getLane(hasFHWA);
    }
    catch (Exception ex) {
      direction = Integer.toString(locid);
      lane = BLANK;
    }

    coverage = BLANK;
    aadt_n_calc = BLANK;
    aadt_a_calc = BLANK;
    aadtt_n_calc = BLANK;
    aadtt_a_calc = BLANK;
    aadt_a_pub = BLANK;
    aadt_a_prev = BLANK;
    aadt_n_pub = BLANK;
    aadt_n_prev = BLANK;
    aadtt_a_pub = BLANK;
    aadtt_a_prev = BLANK;
    aadtt_n_pub = BLANK;
    aadtt_n_prev = BLANK;

    hasLaneCalcError = false;
    // Element 0 fills the _n fields and element 1 the _a fields; coverage is a fraction scaled to
    // percent, so 0.875 becomes "87.5".
    if (!repres.hasError()) {
      AADTReportResult res = (AADTReportResult) repres;
      coverage = fmt.format(res.getCoverage() * 100);
      aadt_n_calc = fmt.format(res.AADT()[0]);
      aadt_a_calc = fmt.format(res.AADT()[1]);
      aadtt_n_calc = fmt.format(res.AADTT()[0]);
      aadtt_a_calc = fmt.format(res.AADTT()[1]);
    }
    else {
      hasLaneCalcError = true;
      try {
        WimnetException wex = repres.getException();
        // Builds an HTML message from the interpreted exception; if that fails, the exception's
        // toString is used as plain text.
        WebMessageInfo mge = WimnetWebHelper.getExceptionHandler().interpret(wex, user);
        laneCalcError = "<b>" + mge.getHeader() + "</b><br />" + mge.getDetails() +
            "&nbsp;&nbsp;" +
            "<font color=\"green\">" + mge.getMessage() + "</font>";
      }
      catch (Exception ex) {
        laneCalcError = repres.getException().toString();
      }
    }

    // Each lookup has its own try, so a null record or a missing value blanks only that one field.
    try {
      aadt_a_pub = fmt.format(currentRec_a.getAnnualValue(locid, "aadt"));
    }
    catch (Exception ex) {}

    try {
      aadt_a_prev = fmt.format(previousRec_a.getAnnualValue(locid, "aadt"));
    }
    catch (Exception ex) {}

    try {
      aadt_n_pub = fmt.format(currentRec_n.getAnnualValue(locid, "aadt", true));
    }
    catch (Exception ex) {}

    try {
      aadt_n_prev = fmt.format(previousRec_n.getAnnualValue(locid, "aadt", true));
    }
    catch (Exception ex) {}

    try {
      aadtt_a_pub = fmt.format(currentRec_a.getAnnualValue(locid, "aadtt"));
    }
    catch (Exception ex) {}

    try {
      aadtt_a_prev = fmt.format(previousRec_a.getAnnualValue(locid, "aadtt"));
    }
    catch (Exception ex) {}

    try {
      aadtt_n_pub = fmt.format(currentRec_n.getAnnualValue(locid, "aadtt", true));
    }
    catch (Exception ex) {}

    try {
      aadtt_n_prev = fmt.format(previousRec_n.getAnnualValue(locid, "aadtt", true));
    }
    catch (Exception ex) {}

    // These station fields are not reset on each row, so a failed lookup keeps whatever an earlier
    // row set. station_aadt_n_prev reads previousRec_a, while the truck fields read previousRec_n.
    try {
      station_aadt_n_prev = fmt.format(previousRec_a.getAnnualResult("aadt"));
    }
    catch (Exception ex) {}

    try {
      station_aadtt_n_prev = fmt.format(previousRec_n.getAnnualResult("aadtt"));
      prevyear = previousRec_n.getYear();
    }
    catch (Exception ex) {}

    try {
      // For example, aadtt 900 over aadt 6000 gives "15.0".
      station_pcttrucks_n_prev = fmt.format(100.0 * previousRec_n.getAnnualResult("aadtt") / previousRec_n.getAnnualResult("aadt"));
    }
    catch (Exception ex) {}

    return true;
  }

  /**
   * The href is built from the inherited stationId and the "aadt" key.
   */
  public String getAADTPubHref(boolean normalStatus) {
    return ViewStationHTMLAnchor.viewPubStats(stationId, "aadt", null).getHref();
  }

}
