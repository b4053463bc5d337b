/*
 * Gathers everything needed to inspect one time filter for a request and writes its context form
 * as HTML. The constructor reads "tfname" and "objectid" and loads the group. It then resolves the
 * filter: through the location hierarchy for secondary groups, otherwise by name and object id. If
 * none is stored it builds a blank one, and it settles whether editing is allowed.
 * printFilterContext later writes a form holding the filter's description, level, site, location
 * or site group, a year picker and an optional update button. The form submits back to the same
 * inspect action. convertToMonthlySelector and getPurpose are independent helpers.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterGroupPurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class TimeFilterInspectHelper {
  /**
   * Defaults to 1 and is replaced only when the "tab" parameter parses as an integer.
   */
  public int tab = 1;

  public final User user;

  public final TimeFilterGroup tfp;

  public final String tfName;

  /**
   * Holds whatever kludgePruneDuplicates returned; stays 0 for secondary filters or when
   * compatibility does not ask for it.
   */
  public int kludgePrunedRulesBug622 = 0;

  public TimeFilter timefilter = null;

  /**
   * Filled only for secondary groups, one group per configured primary input name;
   * printFilterContext lists their descriptions for SECONDARY groups.
   */
  private TimeFilterGroup[] primaryInputs = new TimeFilterGroup[0];

  private final PrintWriter pw;

  public final int selectedYear;

  public final SimpleDateFormat sdf;

  /**
   * Cleared for secondary filters and for users without write access to time filters; when false,
   * printFilterContext omits the update button.
   */
  public boolean canEdit = true;

  public final CentralScreenController csc;

  private final LocationContext lc;

  /**
   * The group must be loaded first, because its level decides which lookup path fetches the
   * filter.
   */
  public TimeFilterInspectHelper(WimnetServiceImpl service, BIASServletRequestWrapper bsr) throws Exception {
    this.user = bsr.getUser();
    this.tfName = bsr.assertString("tfname");
    String objectId = bsr.assertString("objectid");
    this.tfp = service.getPs().getPsTimeFilters().getGroup(this.tfName);
    this.pw = new PrintWriter(bsr.createWorkAroundForIllegalStateExceptionBug());
    if (this.tfp.getLevel().isSecondary()) {
      // Secondary filters are looked up by numeric location id, so a non-numeric objectid throws
      // NumberFormatException from the constructor.
      this.timefilter = service.getPs().getPsTimeFilters().getHierarchyForLocation(this.tfName, Integer.parseInt(objectId));
      String[] pInputs = this.tfp.getPrimaryinputs();
      this.primaryInputs = new TimeFilterGroup[pInputs.length];
      for (int i = 0; i < pInputs.length; i++)
        this.primaryInputs[i] = service.getPs().getPsTimeFilters().getGroup(pInputs[i]);
    } else {
      this.timefilter = service.getPs().getPsTimeFilters().getByNameAndObjectId(this.tfName, objectId, this.tfp.getLevel());
    } 
    // Falling back to a new filter built from the group, tagged with the requested object id,
    // means later code always has a filter to describe.
    if (this.timefilter == null) {
      this.timefilter = new TimeFilter(this.tfp);
      this.timefilter.setObjectId(objectId);
    } 
    this.csc = WimnetWebHelper.getScreenController(bsr.getHttpRequest());
    // Tests the filter's own level, so a fallback filter inherits the group's level here.
    if (this.timefilter.getLevel().isSecondary()) {
      this.canEdit = false;
    } else if (service.getCompatibility().shouldFixBug(622)) {
      this.kludgePrunedRulesBug622 = this.timefilter.kludgePruneDuplicates();
    } 
    if (!service.getSecurityBroker().hasWriteAccess(this.user, TrafficServerSecuredResource.TIMEFILTERS))
      this.canEdit = false; 
    this.lc = bsr.updateTimePlace();
    // For a secondary group with no single location chosen, getLocId(true) is called and any
    // exception is swallowed so construction still finishes.
    try {
      if (this.tfp.getLevel().isSecondary() && !this.lc.singleLocationSelected())
        this.lc.getLocId(true); 
    } catch (Exception e) {}
    // The year comes from "_yearfrom" when present, otherwise from the location context's year.
    this.selectedYear = bsr.getParameter("_yearfrom", this.lc.getYear());
    this.sdf = TimeUtils.simpleDateFormat(UnitFormatter.create(this.user).getDateFormat());
    String[] params = { "calendar", "Calendar", "Table" };
    // A missing or non-numeric "tab" parameter throws inside parseInt and is ignored, leaving the
    // default.
    try {
      this.tab = Integer.parseInt(bsr.getParameter("tab"));
    } catch (Exception e) {}
  }

  /**
   * Adds two rows: a label with a station link, optional logger id in brackets and a virtual
   * marker, then the description in the second column only. A null site adds nothing.
   */
  void printSite(TrafficMonitoringStation site, User user, HTMLTable table) throws Exception {
    if (site == null)
      return; 
    HTMLTableRow row = table.addBodyRow();
    row.getCell(0).setValue(LanguageLabel.getMessage(293, user));
    HTMLAnchor a = ViewStationHTMLAnchor.viewStation(site, site.getClientID());
    HTMLObjectList list = new HTMLObjectList();
    list.addHTML(a);
    if (site.getLoggerSiteId() != null)
      list.addText("[" + site.getLoggerSiteId() + "]"); 
    if (site.isVirtual())
      list.addText(" (" + LanguageLabel.getMessage(1049, user) + ")"); 
    row.getCell(1).setValue(list);
    row = table.addBodyRow();
    row.getCell(1).setValue(site.getDescription());
  }

  void printSitegroup(SiteGroup sg, User user, HTMLTable table) throws Exception {
    if (sg != null) {
      HTMLTableRow row = table.addBodyRow();
      row.getCell(0).setValue(LanguageLabel.getMessage(224, user));
      row.getCell(1).setValue(sg.getDescription());
    } 
  }

  /**
   * The select is named "objectid" and submits fmSelectYear on change, so picking another position
   * reloads the page for that object id. Station must be non-null whenever lp is.
   */
  void printLocation(LoggingPosition lp, TrafficMonitoringStation station, User user, HTMLTable table) throws Exception {
    if (lp == null)
      return; 
    HTMLTableRow row = table.addBodyRow();
    row.getCell(0).setValue(LanguageLabel.getMessage(165, user) + " / " + LanguageLabel.getMessage(164, user));
    LocationSelectWidget lsw = new LocationSelectWidget(user, "objectid");
    lsw.options.onChange = "document.fmSelectYear.submit()";
    HTMLObject ho = lsw.toSelectObjects(station.getLoggingPositions(), lp.getId(), true);
    row.getCell(1).setValue(ho);
  }

  /**
   * Returns the number of table rows rendered (header plus body), or 0 without rendering when
   * there is no filter. The hidden actionid and tfname fields make a resubmission reopen this same
   * filter.
   */
  public int printFilterContext() throws Exception {
    if (this.timefilter == null)
      return 0; 
    this.pw.print("<form name=\"fmSelectYear\" action=\"" + WimnetKeys.IP_JSP + "\" method=\"get\" id=\"frmSelectTimeFilter\">");
    HTMLInput actionid = HTMLInput.newHidden("actionid", "timefilter_inspect");
    HTMLRenderer.render(this.pw, actionid);
    HTMLInput tfname = HTMLInput.newHidden("tfname", this.timefilter.getFilterGroupName());
    HTMLRenderer.render(this.pw, tfname);
    HTMLTable table = new HTMLTable(0, 0, 0, 2);
    table.setStyleClass("tablelist");
    HTMLTableRow row = table.addBodyRow();
    row.getCell(0).setValue(LanguageLabel.getMessage(503, this.user));
    row.getCell(1).setValue(this.tfp.getDescription());
    row = table.addBodyRow();
    row.getCell(0).setValue(LanguageLabel.getMessage(721, this.user));
    row.getCell(1).setValue(LanguageLabel.getMessage(this.timefilter.getLevel().descriptionID, this.user));
    row = table.addBodyRow();
    row.getCell(0).setValue(LanguageLabel.getMessage(261, this.user));
    row.getCell(1).setValue(this.timefilter.getFilterGroupName());
    if (this.tfp.getLevel() == TimeFilterGroupLevel.SECONDARY) {
      row = table.addBodyRow();
      HTMLObjectList inputslist = new HTMLObjectList();
      for (TimeFilterGroup inputName : this.primaryInputs) {
        inputslist.addText(inputName.getDescription());
        inputslist.addBR();
      } 
      row.getCell(0).setValue("Primary Inputs");
      row.getCell(1).setValue(inputslist);
    } 
    boolean isShowingLanes = false;
    // The site is found by site id for STATION, by location id for LOCATION, and from the location
    // context for secondary levels; other levels leave it null.
    if (this.timefilter.getObjectId() != null) {
      TrafficMonitoringStation site = null;
      if (this.timefilter.getLevel() == TimeFilterGroupLevel.STATION) {
        site = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, Integer.parseInt(this.timefilter.getObjectId()), true);
      } else if (this.timefilter.getLevel() == TimeFilterGroupLevel.LOCATION) {
        site = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, Integer.parseInt(this.timefilter.getObjectId()), true);
      } else if (this.timefilter.getLevel().isSecondary()) {
        site = lc.getSite();
      } 
      printSite(site, this.user, table);
      if (site != null) {
        this.csc.setScreenSubtitle(this.tfp.getDescription() + ", " + site.getClientID());
      } else {
        this.csc.setScreenSubtitle(this.tfp.getDescription());
      } 
      // When the location select is shown, it already supplies "objectid", which is why the hidden
      // field is skipped further down.
      if (this.timefilter.getLevel() == TimeFilterGroupLevel.LOCATION && site != null) {
        LoggingPosition lp = site.getPositionById(Integer.parseInt(this.timefilter.getObjectId()));
        printLocation(lp, site, this.user, table);
        isShowingLanes = true;
      } else if (this.timefilter.getLevel() == TimeFilterGroupLevel.STATIONGROUP) {
        SiteGroup sg = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(this.timefilter.getObjectId());
        printSitegroup(sg, this.user, table);
      } else if (this.timefilter.getLevel().isSecondary() && lc.selected() && lc.singleLocationSelected()) {
        LoggingPosition lp = lc.getSite().getPositionById(Integer.parseInt(this.timefilter.getObjectId()));
        printLocation(lp, lc.getSite(), this.user, table);
        isShowingLanes = true;
      } 
    } 
    int thisYear = TimeUtils.currentYear();
    int maxYears = WimnetWebHelper.getWimnetService().getConfiguration().getMaxYearsOfActualData();
    HTMLSelect yearSelect = new HTMLSelect();
    yearSelect.setName("_yearfrom");
    yearSelect.getActions().setOnChange("document.fmSelectYear.submit()");
    // Counts down from the current year, e.g. with 3 allowed years the list holds Y, Y-1, Y-2. A
    // maxYears of 0 or less yields an empty list.
    for (int i = thisYear; i > thisYear - maxYears; i--)
      yearSelect.addItem(i, (i == this.selectedYear)); 
    row = table.addBodyRow();
    row.getCell(0).setValue("Selected year");
    row.getCell(1).setValue(yearSelect);
    table.columnOperations(0).setBodyStyleClass("tdsubtitle");
    if (this.canEdit) {
      row = table.addBodyRow();
      HTMLInputButton btn = HTMLInput.newButton(LanguageLabel.getMessage(713, this.user), "updateTf()");
      btn.getButtonStyle().getBoxStyle().setWidthPx(150);
      // The button spans both columns, is right aligned, and calls the page script updateTf().
      row.setColSpan(0, 2, btn);
      row.getCell(0).setStyleClass(null);
      row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    } 
    HTMLRenderer.render(this.pw, table);
    // Only added when no location select is present, so the form never sends "objectid" twice.
    if (!isShowingLanes) {
      HTMLInput objectid = HTMLInput.newHidden("objectid", this.timefilter.getObjectId());
      HTMLRenderer.render(this.pw, objectid);
    } 
    this.pw.print("</form>");
    this.pw.flush();
    return table.numberOfBodyRows() + table.numberOfHeaderRows();
  }

  /**
   * Builds one body row of 13 cells: "Jump to", then one cell per month, labels from message ids
   * 176 to 187. months12 needs at least 12 entries. A positive count becomes a link to "#mn" plus
   * the month index with the count as tooltip, e.g. months12[2] = 5 gives cell 3 linking "#mn2"
   * titled "5". Zero or negative gives plain text.
   */
  public HTMLTable convertToMonthlySelector(int[] months12) {
    HTMLTable result = new HTMLTable(0, 1, 0, 13);
    result.getBodyRow(0).setStyleClass("tdsubtitle");
    result.getBodyRow(0).getCell(0).setValue("Jump to");
    result.getBodyRow(0).getCell(0).setStyleClass("tdsubtitle1");
    for (int mn = 0; mn < 12; mn++) {
      if (months12[mn] > 0) {
        HTMLAnchor a = new HTMLAnchor("#mn" + mn, LanguageLabel.getMessage(176 + mn, this.user));
        result.getBodyRow(0).getCell(mn + 1).setValue(a);
        result.getBodyRow(0).getCell(mn + 1).setTitle(Integer.toString(months12[mn]));
      } else {
        result.getBodyRow(0).getCell(mn + 1).setValue(LanguageLabel.getMessage(176 + mn, this.user));
      } 
    } 
    return result;
  }

  /**
   * Checks run in order and the first match wins, so a name equal to both a QC filter and the PATR
   * maintenance filter yields qctags. Unmatched names give text; a null tfName throws
   * NullPointerException.
   */
  public static TimeFilterGroupPurpose getPurpose(String tfName, Configuration_ProgramOptions.DefaultReportData dfd) {
    boolean isQCTag = (tfName.equals(dfd.getTimeFilter_VOL()) || tfName.equals(dfd.getTimeFilter_CLASS()) || tfName.equals(dfd.getTimeFilter_WIM()));
    if (isQCTag)
      return TimeFilterGroupPurpose.qctags; 
    boolean isPATRMaint = tfName.equals(dfd.getTimeFilter(Configuration_ProgramOptions.StandardTimeFilterEnum.pmi));
    if (isPATRMaint)
      return TimeFilterGroupPurpose.patrmaint; 
    boolean isPATRWorkflow = tfName.equals(dfd.getTimeFilter_PATRWorkflow());
    if (isPATRWorkflow)
      return TimeFilterGroupPurpose.patrworkflow; 
    return TimeFilterGroupPurpose.text;
  }
}
