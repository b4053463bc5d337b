package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.HistogramList;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Collects day-of-week / time-of-day histograms of included and total vehicles;
 * extend this class for custom processing
 */
class _DailyMassReportResultBridgeImpl extends VehicleFilter {
  
  public HistogramList included;
  public HistogramList total;
  
  /**
   * Hours per bin; 24 divided by timeinc sets the bin count, so 3 gives 8 bins and 0 would throw.
   */
  private int timeinc = 24;
  
  //the rule used to filter (if filtering is requested)
  protected int rule;
  
  public _DailyMassReportResultBridgeImpl(int timeinc, int rule){
    this.timeinc = timeinc;
    this.rule = rule;
  
    included = new HistogramList();
    total = new HistogramList();
		
    // One histogram per weekday for each list, indexed from Sunday at 0.
    for (int i = 0; i < 7; i++){
      included.add(new Histogram(0.0,timeinc,24/timeinc));
      total.add(new Histogram(0.0,timeinc,24/timeinc));
    }
  }
  
  /**
   * Add vehicles to histograms, and to filter included/shown count.
   * @param time the time the vehicle passed
   * @param shouldInclude if the vehicle is filtered or not
   */
  protected void addToTotal(final long time, final boolean shouldInclude) {
    GregorianCalendar gc = TimeUtils.newCalendar(time);
    
    //figure out bins for the day-of-week and time-of-day histograms
		int veh_date_bin = gc.get(Calendar.DAY_OF_WEEK)-1;
		// HOUR_OF_DAY is already 0 to 23; binning by timeinc is left to the histogram.
		int veh_time_bin = (int)Math.floor(gc.get(Calendar.HOUR_OF_DAY));
    
		// Every vehicle reaching this point goes into total, whatever the flag.
		total.get(veh_date_bin).add(veh_time_bin);
    if( shouldInclude ){
      //include vehicle in "shown" collection
      included.get(veh_date_bin).add(veh_time_bin);
    }
  }
  
  /**
   * Get result with the "included" histograms for all days, followed by the totals
   */
  public HistogramListReportResult getResult() {
    // The output holds 14 histograms: indices 0 to 6 are included and 7 to 13 are total, both
    // starting Sunday.
    HistogramList result = new HistogramList();
    
    //first add "shown" histograms
		for (int i = 0; i < 7; i++) {
			result.add(included.get(i));
    }
    
    //then add total histograms
		for (int i = 0; i < 7; i++) {
			result.add(total.get(i));
    }
    
    return new HistogramListReportResult(result);
  }
  
}
