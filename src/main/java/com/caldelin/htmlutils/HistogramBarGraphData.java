/*
 * Adapts one Histogram to BarGraphData as a single series with one bar per category. The x value
 * comes from a category's low bound and the y value from its count. A time series is first
 * converted to a histogram, and its x values are then formatted as dates.
 */
package com.caldelin.htmlutils;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.TimeSeries;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Date;

public class HistogramBarGraphData implements BarGraphData {
	private Histogram hist;
	/**
	 * Chooses how getXValueAsString formats x: as a number or as a date.
	 */
	private Class XdataType;
	private Format Xformat;
	private Format Yformat;
	private String YAxisLabel;
  private String[] xValueLabels;

	public HistogramBarGraphData( Histogram data, String yAxis) {
		hist = data; 
	    XdataType = Double.class;
	    Xformat = new DecimalFormat("0");
	    Yformat = new DecimalFormat("0");
	    YAxisLabel = yAxis;		
	}

	public HistogramBarGraphData( TimeSeries data, String yAxis) {
	  hist = data.toHistogram(); 
	    XdataType = Date.class;
	    Xformat = TimeUtils.simpleDateFormat("yyyy/MMM/dd");
	    Yformat = new DecimalFormat("0");
	    YAxisLabel = yAxis;		
	}

	public void setXValueLabels(String[] labels) {
	  xValueLabels = labels;
	}

	@Override
	public int numberOfSeries() {
		return 1;
	}

	@Override
	public int numberOfBars() {
		return hist.size();
	}

	

	@Override
	public double getXValue(int bar) {
		
		return hist.getCategory(bar).getLow();
	}

	@Override
	public String getXValueAsString(int bar) {
	  // Explicit labels win only for bars inside the array; with 3 labels, bar 4 falls back to the
	  // formatted x value.
	  if (xValueLabels != null && bar < xValueLabels.length) {
	    return xValueLabels[bar];
	  } else if (XdataType == Date.class) {
			// The x value is treated as epoch milliseconds.
			return Xformat.format(new Date((long)getXValue(bar)));
		} else {
			return Xformat.format(getXValue(bar));
		}
	}

	@Override
	public String getYValueAsString(int series, int bar) {		
		
			return Yformat.format(getYValue(series, bar));
		
	}

	@Override
	public double getYValue(int series, int bar) {
		// The series argument is ignored because numberOfSeries is 1.
		return hist.getCategory(bar).getNumber();
	}

	

	
	@Override
  public String getDataLabel(int series, int bar) {
      // Turns the category's temp value into text by string concatenation.
      return ""+hist.getCategory(bar).getTempValue();
  }

	public void setYAxisLabel(int series, String newYAxisLabel) {
		// The series argument is ignored; one label serves the single series.
		this.YAxisLabel = newYAxisLabel;
	}
	
	@Override
	public String getSeriesLabel(int series) {
		return YAxisLabel;
	}


	@Override
	public String getLegendName(int series) {
		return "";
	}

}
