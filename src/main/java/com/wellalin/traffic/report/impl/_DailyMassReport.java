/*
 * Produces a mass report by day of week and time of day. It reads the time increment, the class
 * range, the mass tolerance and an optional load rule. Individual vehicles are streamed into a
 * _DailyMassManyClassReportResultBridge, which sorts vehicles within the class range into weekday
 * and time-of-day histograms. Vehicles the enforcement filter flags go into the "included"
 * histograms as well as the totals.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

public class _DailyMassReport extends Report {
  
  public ReportInfo getInfo() {
    ReportInfo result = 
      new ReportInfo("massday", "3", ReportInfo.ReportParam.createArray("timeinc", "vehclasslow", "vehclasshigh", "startunits", "masstolerance", "loadrule"), 
                     false, 
                     false, 
                     true,
                     false,      
                     true,
                     true,
                     true,
                     true,
                     true,
                     true,
                     true,
                     true,
                     true, 82, 83);
    
    return result;
  }
  
  protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		int[] locids = new int[1];
		locids[0] = locid;
    
		return doReportCombined(request, locids);
	}

  protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
    int timeinc = request.assertInt("timeinc");
    int vehclasslow = request.assertInt("vehclasslow");
    int vehclasshigh = request.assertInt("vehclasshigh");
    // The tolerance text is parsed in the chosen units, with metric as the default.
    String units = request.getParameter("startunits", UnitFormatter.Units.METRIC.getId());
    UnitFormatter uf = UnitFormatter.create("en",units);
    double masstolerance = uf.parseMass(request.assertString("masstolerance"));
    // A load rule of -1 means no enforcement filter is fetched. The bridge then flags no vehicle,
    // so only the total histograms receive counts.
    int rule = request.getParameter("loadrule", -1);  
    EnforcementFilter enf = null;
    
    // Any other rule uses the site's default enforcement filter, and the rule number is passed on
    // to its test.
    if (rule != -1) {
      enf = getService().getUDVCQuery().getDefaultEnforcementFilter(request.getSite());
    }
    return getManyClass(request, locids, timeinc, vehclasslow, vehclasshigh, enf, rule, masstolerance);
  }
  
  private ReportResult getManyClass(ReportRequest request, int[] locids, int timeinc, int vehclasslow, int vehclasshigh,
                                    EnforcementFilter enf, int rule, double masstolerance
  ) throws Exception {
		VehicleClassifier classifier = getService().getUDVCQuery().getClassifier (request.getSite().getVehicleClassifier());
    // The bridge builds 7 weekday histograms, each with 24/timeinc bins. For example, timeinc 6
    // gives 4 bins per day. A timeinc of 0 throws on division.
    _DailyMassReportResultBridgeImpl result = 
      new _DailyMassManyClassReportResultBridge(timeinc, vehclasslow, vehclasshigh, classifier,enf, rule, masstolerance);
    super.getVehiclesFromLocations(request, locids, result, Integer.MAX_VALUE, true);
    // The returned list holds the 7 "included" histograms followed by the 7 total histograms.
    return result.getResult();
	}
  
}
