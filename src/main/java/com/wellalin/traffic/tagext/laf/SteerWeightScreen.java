/*
 * Backs the steer axle weight screen. The constructor reads the request and the site configuration
 * once and fixes the site, bin width, target vehicle, target value and time filter. The render
 * methods then write form controls preselected from that state. getTimeSeries runs the steer axle
 * report over the context's time range with the same state, so one set of parameters drives both
 * the widgets and the report. The graph's options, filled during construction, carry the target
 * value, time filter and display flags shared by these methods.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;
import com.wellalin.traffic.report.impl._SteerAxlesReport;
import com.wellalin.traffic.report.util.SteerAxlesReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.math.TimeSeries;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.text.DecimalFormat;

public class SteerWeightScreen {

    public final User user;
    public String timeFilterName;
    public final int locid;
    public final boolean excludeZeroWeights;
    public final boolean canEditWeights;
    public final boolean excludeTaggedVehicles;
    public final boolean hasRequestedReport;
    public final SteerWeightTrendGraph graph;
    public final CentralScreenController csc;
    /**
     * Classifier configured for the site; stays null when the lookup fails, which
     * renderTargetVehicleWidget checks for.
     */
    public VehicleClassifier f = null;
    public final TrafficMonitoringStation site;
    /**
     * Days per report bin; 1 unless the daybinwidth parameter parses as an integer.
     */
    public int daybinwidth;
    public final long MAX_DAYS;
    public final UnitFormatter uf;
    public TargetSteerAxleVehicle targetvehicle = null;
    public final BIASServletRequestWrapper r;
    public final LocationContext context;
    
    public SteerWeightScreen(HttpServletRequest request) throws Exception {

        // The presence of _yearfrom marks a submitted report form.
        hasRequestedReport = request.getParameter("_yearfrom") != null;
        this.r = WimnetWebHelper.getRequest( request );
        csc = WimnetWebHelper.getScreenController(request);
        graph = new SteerWeightTrendGraph(r.getUser());

        // Resolves location and time range from the request; locid and site come from this context
        // and are needed by the classifier, benchmark and time filter lookups below.
        context = WimnetWebHelper.updateTimePlace(request);
        this.locid = context.getLocId(true);
        this.site = context.getSite();


        // Get the vehicle classifier configured for this site
        f = null;
        // Any exception in the classifier lookup is swallowed, leaving f null.
        try {
            f = WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(site.getVehicleClassifier());
        } catch (Exception ne) {
        }

        // A US customary formatter on the graph sets useFHWA; the steer mass benchmark and its
        // tolerance are fetched with !useFHWA and set as the graph's expected weight.
        boolean useFHWA = graph.getOptions().uf instanceof USCustomaryUnitFormatter;
        this.graph.getOptions().setAsWeight(
          QCBenchmarkParamEnum.avgsteermass.getValue(site, !useFHWA),
          QCBenchmarkParamEnum.avgsteermasstol.getValue(site, !useFHWA));

        canEditWeights = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().canEditWeights();
        timeFilterName = request.getParameter("_timefilter");
        // An empty _timefilter parameter means no filter, while an absent one falls back to the
        // configured WIM default.
        if (timeFilterName != null){
          if (timeFilterName.length() == 0){
            timeFilterName = null;
          }
        }
        else{
          timeFilterName = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_WIM();
        }
        if (timeFilterName != null) {
            try {
                // Looks the filter up by name at location level; a failure is recorded as a fatal
                // screen error rather than thrown, and construction continues.
                graph.getOptions().timeFilter = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameAndObjectId(timeFilterName, Integer.toString(locid), TimeFilterGroupLevel.LOCATION);
            } catch (Exception ex) {
                csc.setFatalScreenError(ex);
            }
        }

        // The target value defaults to 0 when the parameter is missing.
        this.graph.getOptions().targetvalue = this.r.getParameter("targetvalue", 0);
        this.excludeZeroWeights = WIMNetAction.checkBoxValue(this.r.getParameter("excludezeroweights"));
        this.excludeTaggedVehicles = WIMNetAction.checkBoxValue(this.r.getParameter("excludetags"));
        this.MAX_DAYS = WimnetWebHelper.getWimnetService().getConfiguration().getMaxExportDays();

        this.user = r.getUser();
        this.uf = UnitFormatter.create(user);

        this.daybinwidth = 1;
        // A missing or non-numeric daybinwidth leaves the default of 1.
        try{
            this.daybinwidth = Integer.parseInt(request.getParameter("daybinwidth"));
        }
        catch (Exception kk){}
        // Time filter display and the select radios are offered only for daily bins; with wider
        // bins both are off.
        this.graph.getOptions().showTimeFilter = this.daybinwidth == 1 && timeFilterName != null;
        this.graph.getOptions().onclickTimeFilterCB = "doClickTimeFilterCB";
        this.graph.getOptions().showSelectRadios = this.daybinwidth == 1;

        // Target vehicle
        if (WimnetWebHelper.getWimnetService().getLicense().hasFHWA()){
            // The default target vehicle depends on the licence having FHWA; a targetvehicle
            // parameter overrides it, and any exception from fromVehId keeps the default.
            this.targetvehicle = TargetSteerAxleVehicle.FiveAxleSemi;
        }
        else{
            this.targetvehicle = TargetSteerAxleVehicle.SixAxleSemi;
        }
        try{
            this.targetvehicle = TargetSteerAxleVehicle.fromVehId(request.getParameter("targetvehicle"));
        }
        catch (Exception kk){}

    }

    public TimeSeries getTimeSeries() throws Exception{
        _SteerAxlesReport sar = new _SteerAxlesReport();
        // The report uses the context's from and to times plus the same bin width, target vehicle,
        // target value and exclusion flags that the widgets show.
        SteerAxlesReportResult res = sar.doReportSingle(site.getClientID(),
          locid, context.getFromTime(), context.getToTime(),
          this.daybinwidth, this.targetvehicle, this.graph.getOptions().targetvalue,
          this.excludeZeroWeights, this.excludeTaggedVehicles);
        return res.getTimeSeries();
    }

    public void renderReportDateTagAndClassChooserWidget(Writer out) throws Exception {
      ReportDateTagAndClassChooser rcc = new ReportDateTagAndClassChooser(r);
      rcc.printDateChooser(true, false, out);
    }

    public void renderTargetVehicleWidget(Writer out) throws Exception {
        TargetVehicleWidget tvw = new TargetVehicleWidget();
        // Without a classifier, the widget keeps its own default steer weight check class.
        if (f != null){
          tvw.options.defaultClassifierSteerWeightCheckClass = f.getSteerWeightCheckClass();
        }
        tvw.options.currentParamValue = r.getParameter("targetvehicle");
        HTMLRenderer.render(out, tvw.toSelect("targetvehicle"));
    }

    public void renderTargetValueWidget(Writer out){
      HTMLSelect select = new HTMLSelect("targetvalue");
      // Option values 0 to 4 are the target value codes handled by valueToShow; the current target
      // value is preselected.
      Integer[] days = new Integer[]{0, 1, 2, 3, 4};
      String[] labels = new String[]{"Recorded value", "Reading on Sensor 1", "Reading on Sensor 2",
        "Residual (S1 - S2)", "Ratio (S1 / S2)"};
      select.addItems(days, labels, this.graph.getOptions().targetvalue);
      HTMLRenderer.render(out, select);
    }

    public void renderDayBinWidthWidget(Writer out){
      HTMLSelect select = new HTMLSelect("daybinwidth");
      // Only these bin widths are listed, with the current daybinwidth passed as the selected
      // value.
      Integer[] days = new Integer[]{1, 2, 4, 5, 7, 14};
      String[] labels = new String[]{"1 - " + LanguageLabel.getMessage(735, user),
        "2", "4", "5", "7", "14"};
      select.addItems(days, labels, this.daybinwidth);
      HTMLRenderer.render(out, select);
    }

    public void renderLocationSelectWidget(Writer out) throws Exception{
      LocationSelectWidget lsw = new LocationSelectWidget(this.user, "_locid");
      HTMLRenderer.render(out, lsw.toHTML(context, site));
    }
    
    public void renderTimeFilterSelectWidget(Writer out) throws Exception{
      TimeFilterSelectWidget tfs = new TimeFilterSelectWidget(user);
      // Only location-level time filters are listed, with the current timeFilterName preselected.
      HTMLObject tf = tfs.toSelect("_timefilter",
        new TimeFilterGroupLevel[]{TimeFilterGroupLevel.LOCATION}, timeFilterName, null);
      HTMLRenderer.render(out, tf);
    }

    public static String valueToShow(double value, int targetvalue){
      // Codes 0 to 2 divide by SCALE, 3 divides and then adds SCALE, and 4 multiplies, each
      // rounded to a whole number. E.g. 600 gives 20 with code 0 and 50 with code 3, and 0.5 gives
      // 15 with code 4. Any other code returns "0".
      final double SCALE = 30.0;
      DecimalFormat df = new DecimalFormat("0");
      switch( targetvalue ) {
          case 0:  // recorded
              return df.format(value / SCALE);
          case 1:  // on sensor 1
              return df.format(value / SCALE);
          case 2:  // on sensor 2
              return df.format(value / SCALE);
          case 3:  // as delta
              return df.format(value / SCALE + SCALE);
          case 4:   // as ratio
              return df.format(value * SCALE);
      }
      return "0";
    }
    
}
