/*
 * Holds bar graph data, titles and style, and hands HTML output to a renderer chosen by
 * setChartType. The setData overloads turn arrays, histograms or time series into
 * HistogramBarGraphData. The renderer is only set by setChartType, so that call must come before
 * write.
 */
package com.caldelin.htmlutils;

import com.ixnovia.math.Histogram;
import com.ixnovia.math.TimeSeries;

import java.io.File;
import java.io.PrintWriter;

public class HTMLVerticalBarGraph extends HTMLDynamicObject {
  private BarGraphData _data;
  private BarGraphRenderer renderer;
  private BarGraphTitles titles;
  private BarGraphStyle style;
  
  public HTMLVerticalBarGraph() {
    this.titles = new BarGraphTitles();
    this.style = new BarGraphStyle();
  }
  
  public HTMLVerticalBarGraph(Histogram ahistogram, String yAxis) {
    this();    
    setData(ahistogram, yAxis);
  }

  public void setData(double[] values, String[] xValueLabels, String yAxis) {
    // Each input index i becomes one histogram category filled with that value; values are cast to
    // int, so 2.7 counts as 2.
    Histogram h = new Histogram(0.0, values.length,1.0);
    for (int i = 0; i < values.length; i ++) {
      h.getCategory(i).add((int)values[i]);
    }
    HistogramBarGraphData d = new HistogramBarGraphData(h, yAxis);
    setData(d);
    // The labels are set after setData, but _data refers to the same object, so they still take
    // effect.
    d.setXValueLabels(xValueLabels);
  }

  public void setData(int[] values, String yAxis) {
    Histogram h = new Histogram(0.0, values.length,1.0);
    for (int i = 0; i < values.length; i ++) {
      h.getCategory(i).add(values[i]);
    }
    setData(new HistogramBarGraphData(h, yAxis));
  }

  public void setData(Histogram ahistogram, String yAxis) {
    setData(new HistogramBarGraphData(ahistogram, yAxis));
  }

  public void setData(TimeSeries series, String yAxis) {
    setData(new HistogramBarGraphData(series, yAxis));
  }

  public void setData(BarGraphData value) {
    _data = value;
  }

  public BarGraphTitles getTitles() {
    return this.titles;
  }

  public BarGraphStyle getStyle() {
    return this.style;
  }

  public void init(File imgTempFolder, String imgUrlOffset) {
  }

  // 0 = HTML table, 1 = VML, 3 = Google chart
  public void setChartType(int style) throws Exception {
	  String className = null;
    // Any other code leaves className null, so Class.forName fails and the previous renderer is
    // kept.
    switch (style) {
	    case 0:
	    	className = "com.caldelin.htmlutils.HTMLTableBarGraphRenderer"; break;
	    case 1:
	    	className = "com.caldelin.htmlutils.VMLVerticalBarGraph"; break;
	    case 3:
	    	className = "com.caldelin.htmlutils.GoogleBarChartRenderer"; break;
    }
    // Reflective creation needs each renderer class to have a public no-argument constructor.
    this.renderer = (BarGraphRenderer)Class.forName(className).newInstance();
  }
  
	@Override
	public void write(PrintWriter out) throws Exception {
    renderer.write(_data, titles, style, out);
	}
}
