/*
 * Builds an hourly class-mix histogram. Each tally's count for each class is added to a
 * HistogramListReportResult with one row per class and 24 hour columns. doReportCombined is
 * replaced outright, so the datasource and classtype parameters and the XML/CSV choice of
 * _ClassMixReport play no part here.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HistogramListReportResult;

public class _ClassMixSplitHourlyReport extends _ClassMixReport {
  
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("classmixsplithourly", "2",
						 false,
						 true,
						 false,
						 true,
						 true,  
						 true,  
						 true,
						 true,
						 516, 517
		);
		return result;
	}
  
	public ReportResult doReportCombined(ReportRequest request, int[] locids)  throws Exception {
    ReportResult res = null;
    VehicleClassifier vc = request.getVehicleClassifier();

    // The histogram size and class offset come from the request's vehicle classifier.
    _ClassMixHourlyTallyResultBridge result = new _ClassMixHourlyTallyResultBridge(vc.getMinimum(), vc.getNumberOfClasses());
    super.getTalliesFromLocations(request, locids, result
                                  , true, true
    );
    res = result.getResult();
    return res;
	}
  
  /**
   * A tally filter that adds every tally it receives into one shared histogram list, which
   * getResult hands back.
   */
  private static class _ClassMixHourlyTallyResultBridge extends VehicleFilter {
    private HistogramListReportResult result;
    private int numClasses = 0;
    private int start_class = 0;

    public _ClassMixHourlyTallyResultBridge( int minClass, int veh_classes) {
      numClasses = veh_classes;
      start_class = minClass;
      // The histogram is given veh_classes rows, 24 hourly columns, start_class as the first row
      // value and a bin width of 1.0.
      result = new HistogramListReportResult(veh_classes, 24, start_class, 1.0d);
    }
    
    protected boolean doFilter(WimnetTally tally) throws Exception{
      // The loop runs from start_class over numClasses rows, so the row range depends on
      // the classifier minimum.
      for( int row = start_class; row < start_class + numClasses; row++ ) {
        // The same row value serves as the histogram row and as the class index into the tally.
        // For example, with minimum 1 and 13 classes, classes 1 to 13 are read.
        result.add(row, tally.getHour(), tally.getVehClassCount(row));
			}
            
      return false;
    }
    
    public HistogramListReportResult getResult() {
      return result;
    }
  }
}
