/*
 * Renders report results as Google Charts markup: each static entry point reshapes its result into
 * a double[][] with one row per series and one column per x point, then pairs it with a
 * ChartLabeling object. chartStack copies the labeling's axis names, size and y range and the
 * caller's page-break and legend choices into a fresh widget's options. It then calls
 * printFrequencyChart, which writes a sized div plus a script defining a draw function, and
 * returns that function's name. The script only defines the function, so nothing is drawn until
 * that name is called. toColumnChartData builds the same header-plus-rows table as JSON text
 * instead of a script.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.BlanketCountReportResult;
import com.wellalin.traffic.report.util.ClassMixDOWResult;
import com.wellalin.traffic.report.util.ClassMixMonthResult;
import com.wellalin.traffic.report.util.MassByMonthReportResult;
import com.wellalin.traffic.report.util.MassSpeedReportResult;
import com.wellalin.traffic.report.util.TallyResultCombined;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.json.SimpleJSONWriter;
import com.ixnovia.math.Histogram;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class GoogleChartWidget {

  /**
   * Supplies every text and size chartStack needs: getCategoryX is called once per column of row 0
   * of the data, and getYAxis once per index below getSeries().
   */
  public interface ChartLabeling {
    public String getTitle(final int titleID);
    public String getYAxisLabel();
    public String getXAxisLabel();
    public String getYAxis(final int seriesID);
    public int getSeries();
    public String getCategoryX(final int catID);
    public int[] getWidthHeightPx();
    public double[] getYAxisMinMax();
  }

  /**
   * Holds the four fixed texts; subclasses set the protected size, range and series fields in
   * their constructors. numSeries starts at 0, so a subclass that never sets it produces a table
   * with no value columns.
   */
  public static abstract class SimpleXYLabels implements ChartLabeling {    
    private final String title, subTitle, xAxis, yAxis;

    protected int widthPx = 600;
    protected double minYValue = Double.NaN, maxYValue = Double.NaN;
    protected int heightPx = 500;
    protected int numSeries;

    public SimpleXYLabels(String ti, String st, String x, String y) {
      this.title = ti;
      this.subTitle = st;
      this.xAxis = x;
      this.yAxis = y;
    }

    @Override
    public String getTitle(int titleID) {
      // Index 0 is the title, 1 the subtitle, and any other index yields null.
      switch(titleID) {
        case 0: return title;
        case 1: return subTitle;
        default: return null;
      }
    }

    @Override
    public String getYAxisLabel() {
      return yAxis;
    }

    @Override
    public String getXAxisLabel() {
      return xAxis;
    }

    @Override
    public String getYAxis(int seriesID) {
      // Every series shares the single y-axis label unless a subclass overrides this.
      return getYAxisLabel();
    }

    @Override
    public final int getSeries() {
      return numSeries;
    }

    @Override
    public final int[] getWidthHeightPx() {
      // Builds a new array on each call, and chartStack calls it twice, once per dimension.
      return new int[]{widthPx,heightPx};
    }

    @Override
    public double[] getYAxisMinMax() {
      return new double[]{minYValue,maxYValue};
    }
  }

  /**
   * DIV_ID is set before print so the rendered element uses the caller's id prefix.
   */
  public static void chartTallyGrid(bias.security.User user, TallyResultCombined reportresult, LocationContext context, String chart_div, Writer out) throws Exception {
    TallyGridGoogleChartDisplay googleChart = new TallyGridGoogleChartDisplay(user);
    googleChart.options.DIV_ID = chart_div;
    googleChart.print(reportresult, context, ConvertWriter.toPW(out));
  }

  public static void volumeSplitDaily(bias.security.User user, VolumeDailyReportResult result, String chart_div, Writer out) throws Exception {
    TallyGridGoogleChartDisplay googleChart = new TallyGridGoogleChartDisplay(user);
    googleChart.options.DIV_ID = chart_div;
    googleChart.print(result, ConvertWriter.toPW(out));    
  }

  /**
   * Twenty series named "RFC 0" to "RFC 19"; x labels are the raw column index with a percent
   * sign, so column 20 reads "20 %".
   */
  static class GrowthChartLabels extends SimpleXYLabels {
    protected final bias.security.User u;
    public GrowthChartLabels (bias.security.User u) {
      super("Growth Factor By Station", null, "Class", LanguageLabel.getMessage(1862, u));
      this.u = u;
      this.widthPx = 1000;
      this.numSeries = 20;
    }
    @Override
    public String getCategoryX(int catID) {
      return catID + " %";
    }
    
    public final String getYAxis(int series) {
      return "RFC " + series;
    }

  }
  /**
   * Each cell is filled separately, and a failed lookup leaves that cell at 0.0. The array has 20
   * rows and 40 columns, so chartStack sees 40 x points.
   */
  public static String growthFactors(bias.security.User user, BlanketCountReportResult result, StandardReportTableFactory.ReportTableFormatOptions options, Writer out) throws Exception {
    double[][] data = new double[20][40];
    for(int rfc = 0; rfc < 20; rfc++) {
      // Slot 0 fills columns 20 to 39 going up, slot 1 fills columns 19 down to 0, mirroring
      // around the centre: freq_id 0 lands in columns 20 and 19, and freq_id 19 in columns 39 and
      // 0.
      for(int freq_id = 0; freq_id < 20; freq_id++) {
        try { 
          data[rfc][20 + freq_id] = result.summary.rfc_by_growth[rfc][0][freq_id];
          data[rfc][19 - freq_id] = result.summary.rfc_by_growth[rfc][1][freq_id];
        } catch (Exception e) { }
      }
    }
    return chartStack(false, data, new GrowthChartLabels(user), options, ConvertWriter.toPW(out));
  }

  /**
   * Seven series named from message ids 205 to 211, one per day of week; x points are labelled by
   * class number.
   */
  static class ClassMixDOWChartLabels extends SimpleXYLabels {
    protected final bias.security.User u;
    public ClassMixDOWChartLabels (bias.security.User u) {
      super("Class Mix By Day Of Week", null, "Class", LanguageLabel.getMessage(1862, u));
      this.u = u;
      this.widthPx = 1000;
      numSeries = 7;
    }
    @Override
    public String getCategoryX(int catID) {
      return "Class " + catID;
    }

    public final String getYAxis(int series) {
      return LanguageLabel.getMessage(205 + series, u);
    }
    
  }
  public static String classMixDOW(bias.security.User user, ClassMixDOWResult result, StandardReportTableFactory.ReportTableFormatOptions options, Writer out) throws Exception {
    double[][] data = new double[7][];
    // Days 1 to 7 map to rows 0 to 6; the number of x points comes from the day 1 row.
    for(int dow = 1; dow <= 7; dow++) {
      data[dow-1] = result.getClassVolumesPerDOW(dow);
    }
    return chartStack(false, data, new ClassMixDOWChartLabels(user), options, ConvertWriter.toPW(out));
  }
  
  /**
   * The y axis is fixed to 0.0 through 2.0, x points are month names from message ids starting at
   * 176, and each series is one class.
   */
  static class ClassMixFractionChartLabels extends SimpleXYLabels {
    protected final bias.security.User u;
    private int numberOfClasses() {
      return numSeries;
    }
    public ClassMixFractionChartLabels (bias.security.User u, int numClasses) {
      super("Class Mix Fraction", null, "Month", LanguageLabel.getMessage(1862, u));
      this.u = u;
      this.minYValue = 0.0;
      this.maxYValue = 2.0;
      this.widthPx = 1000;
      numSeries = numClasses;
    }
    @Override
    public String getCategoryX(int catID) {
      return LanguageLabel.getMessage(176 + catID, u);
    }

    public final String getYAxis(int series) {
      return "Class " + series;
    }
    
  }
  public static String classMixFractionsByMonth(bias.security.User user, ClassMixMonthResult result, StandardReportTableFactory.ReportTableFormatOptions options, Writer out) throws Exception {
    // There is one row per class id from 0 to getMaxClassID() inclusive. The labels are given
    // getMaxClassID() + 1 as their series count.
    double[][] data = new double[result.data.getMaxClassID() + 1][];
    for(int vehClass = 0; vehClass < result.data.getMaxClassID() + 1; vehClass++) {
      data[vehClass] = result.getClassFractions(vehClass);
    }
    return chartStack(false, data, new ClassMixFractionChartLabels(user, result.data.getMaxClassID() + 1), options, ConvertWriter.toPW(out));
  }
  
  /**
   * Twelve series whose names come from message ids 176 to 187, so data rows handed to chartStack
   * must be months 0 to 11 in order.
   */
  abstract static class _ByMonthChartLabels extends SimpleXYLabels {
    protected bias.security.User u;
    private _ByMonthChartLabels (bias.security.User user, String title, String subTitle, String XTitle, int YTitle) {
      super(title, null, XTitle, LanguageLabel.getMessage(YTitle, user));
      this.u = user;
      
      this.numSeries = 12;
    }

    @Override
    public final String getYAxis(int catID) {
      return LanguageLabel.getMessage(176 + catID, u);
    }
    
  }

  static class ClassMixByMonthChartLabels extends _ByMonthChartLabels {
    private final int[] classIDs;
    public ClassMixByMonthChartLabels(bias.security.User user, int[] classIDs) {
      super(user, "Class Mix By Month", null, null, 2148);
      this.widthPx = 1000;
      this.classIDs = classIDs;
    }
  
    /**
     * With classIDs given, the column index is mapped through it, so for {5, 6} column 1 reads "Cl
     * 6"; with null the index itself is shown.
     */
    @Override
    public String getCategoryX(int catID) {
      if (classIDs != null) {
        return "Cl " + classIDs[catID];
      } else {
        return "Cl " + catID;
      }
    }
  }

  public static String classMixVolumePerDayByMonth(bias.security.User user, ClassMixMonthResult result, StandardReportTableFactory.ReportTableFormatOptions options, Writer out) throws Exception {
    double[][] data = new double[12][];
    // Month index 0 to 11 is both the row and the series position, matching the month names in the
    // labels.
    for(int month = 0; month < 12; month++) {
      data[month] = result.getClassVolumePerDay(month);
    }
    return chartStack(false, data, new ClassMixByMonthChartLabels(user,null), options, ConvertWriter.toPW(out));
  }

  public static String truckMixVolumePerDayByMonth(bias.security.User user, ClassMixMonthResult result, StandardReportTableFactory.ReportTableFormatOptions options, Writer out) throws Exception {
    // Starts empty so a failed classifier lookup leaves zero truck classes, which gives rows with
    // no x points.
    int[] truckClasses = new int[]{};
    try { 
      truckClasses = result.getRequest().getVehicleClassifier().getTruckClasses();
    } catch (Exception exignore) { }
    
    double[][] data = new double[12][];
    for(int month = 0; month < 12; month++) {
      try {
        data[month] = result.getClassVolumePerDay(month, truckClasses);
      } catch (Exception ex) {        
        // A failed month becomes zeros of the truck class count, keeping every row as wide as the
        // class list the labels index into.
        data[month] = new double[truckClasses.length];
      }
    }
    return chartStack(false, data, new ClassMixByMonthChartLabels(user, truckClasses), options, ConvertWriter.toPW(out));
  }

  static class MassByMonthChartLabels extends _ByMonthChartLabels {
    private double binKg;
    private final UnitFormatter uf;
    public MassByMonthChartLabels (bias.security.User user, double binKg) {
      super(user, "GVW By Month", null, "Weight", 173);
      this.uf = UnitFormatter.create(user);
      this.binKg = binKg;
      widthPx = 1000;
    }
    
    /**
     * Labels each column by its index times the bin size, formatted in the user's units: with
     * binKg 1000, column 3 shows 3000 kg as the formatter renders it.
     */
    @Override
    public String getCategoryX(int catID) {
      return uf.formatMass(catID * binKg);
    }
    
  }
  public static String massByMonth(bias.security.User user, MassByMonthReportResult result, int vehClass, StandardReportTableFactory.ReportTableFormatOptions options, Writer out) throws Exception {
    double[][] data = new double[12][];
    for(int month = 0; month < 12; month++) {
      // Each month row holds the normalized mass distribution for the one requested vehicle class.
      data[month] = result.getMonthNormalized(vehClass, month);
    }
    return chartStack(false, data, new MassByMonthChartLabels(user, result.getBinKg()), options, ConvertWriter.toPW(out));
  }

  
  /**
   * Series titles come straight from the array, so numSeries always equals its length.
   */
  static class MassBySpeedSplitChartLabels extends SimpleXYLabels {
    private final double binStart, binWidth;
    private String[] seriesTitles;
    public MassBySpeedSplitChartLabels(String[] seriesTitles, double binStart, double binWidth) {
      super("Mass Split", null, "Mass", "Frequency");
      this.widthPx = 1000;
      this.numSeries = seriesTitles.length;
      this.seriesTitles = seriesTitles;
      this.binStart = binStart;
      this.binWidth = binWidth;
    }

    @Override
    public String getCategoryX(int catID) {
      // The value is truncated to an int: with binStart 0.5 and binWidth 2.5, column 3 gives 8.0
      // and shows "8".
      return Integer.toString((int)(binWidth * catID + binStart));
    }

    @Override
    public String getYAxis(int seriesID) {
      return seriesTitles[seriesID];
    }
    
  }

  public static String massBySpeedSplit(ReportCacheItem reporcache, MassSpeedReportResult[] result, StandardReportTableFactory.ReportTableFormatOptions options, Writer out) throws Exception {
    // With no results, or a null first result, nothing is written and null is returned instead of
    // a function name.
    if (result.length == 0 || result[0] == null) {
      return null;
    }
    TrafficMonitoringStation station = result[0].getRequest().getSite();
    LocationContextWidget lcw = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getSiteContextWidget(options.user);
    
    // Row width comes from the first result's row count; each result, one per stream, becomes one
    // series row.
    double[][] data = new double[result.length][result[0].getRows()];
    String[] seriesTitles = new String[result.length];
    for (int col = 0; col < result.length; col++) {
      LoggingPosition lp = station.getPositionById(result[col].getStreamId());
      // Streams with no matching logging position get a 1-based fallback title, so col 0 becomes
      // "Series 1".
      if (lp != null) {
        seriesTitles[col] = lcw.getLocationInfo(lp);
      } else {
        seriesTitles[col] = "Series " + (col + 1);
      }
      for (int row = 0; row < result[col].getRows(); row++) {
        // Each chart value is sumRow(0, row) of that stream's result.
        data[col][row] = result[col].sumRow(0, row);
      }
    }
    return chartStack(false, data, new MassBySpeedSplitChartLabels(seriesTitles, result[0].getRowStart(), result[0].getBinWidth()), options, ConvertWriter.toPW(out));
  }
  
  public static String chart(Histogram result, ChartLabeling labeling, StandardReportTableFactory.ReportTableFormatOptions options, Writer writer) throws Exception {
    int[] data = new int[result.size()];
    for (int i = 0; i < result.size(); i++) {
      // Category numbers are cast to int, so 12.9 becomes 12 before charting.
      data[i] = (int)result.getCategory(i).getNumber();
    }
    return chart(data, labeling, options, writer);
  }  

  /**
   * columnOrLine true draws a ColumnChart and false a LineChart. colData must have at least one
   * row, since its row 0 fixes the number of x points.
   */
  public static String chartStack(boolean columnOrLine, double[][] colData, ChartLabeling labeling, StandardReportTableFactory.ReportTableFormatOptions options, Writer writer) throws Exception {
    final int pointsAlongX = colData[0].length;
    String[] xAxisLabels = new String[pointsAlongX];
    for (int i = 0; i < pointsAlongX; i++) {
      xAxisLabels[i] = labeling.getCategoryX(i);
    }
    GoogleChartWidget chart = new GoogleChartWidget();
    // Without caller options there are no page breaks and the legend is set to none.
    if (options != null) {      
      chart.options.pageBreakBefore = options.addPageBreakBefore;
      chart.options.pageBreakAfter = options.addPageBreakAfter;
      if (options.addChartsLegend) {
        chart.options.addLegend("right");
      }
    }
    
    chart.options.ySeriesName = labeling.getYAxisLabel();
    chart.options.xAxisName = labeling.getXAxisLabel();
    chart.options.setWidthHeightPx(labeling.getWidthHeightPx()[0], labeling.getWidthHeightPx()[1]);
    chart.options.setYAxisMinMax(labeling.getYAxisMinMax());
    // The series count comes from the labeling, not colData.length, and printFrequencyChart reads
    // data[s] for each s below it, so colData needs at least that many rows.
    String[] ySeriesNames = new String[labeling.getSeries()];
    for (int s = 0; s < ySeriesNames.length; s++) {
      ySeriesNames[s] = labeling.getYAxis(s);
    }
    return chart.printFrequencyChart(columnOrLine, ySeriesNames, xAxisLabels, colData, ConvertWriter.toPW(writer));
  }
  
  public static String chart(List<Integer> data, ChartLabeling labeling, StandardReportTableFactory.ReportTableFormatOptions options, Writer writer) throws Exception {
    int[] d = new int[data.size()];
    for (int i = 0; i < data.size(); i++) {
      // Unboxing means a null element throws NullPointerException.
      d[i] = data.get(i);
    }
    return chart(d, labeling, options, writer);
  }
  
  public static String chart(int[] data, ChartLabeling labeling, StandardReportTableFactory.ReportTableFormatOptions options, Writer writer) throws Exception {    
    
    // Wraps the values as one series row and always draws a column chart.
    double[][] colData = new double[1][data.length];
    for (int i = 0; i < data.length; i++) {
      colData[0][i] = data[i];
    }
    return chartStack(true, colData, labeling, options, writer);
  }
  
  
  /**
   * Each widget owns its own mutable options; they are read when the chart is printed, so set them
   * before then.
   */
  public final GoogleChartWidgetOptions options = new GoogleChartWidgetOptions();
  
  
  /**
   * Wraps escaped text in single quotes; a null value becomes the quoted text 'null'.
   */
  private void append(StringBuilder result, String value) {
    result.append("'");
    result.append(toJSString(value));
    result.append("'");
  }

  private static String toJSString(String value) {
    if (value == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/'
          || c < 0x20 || c == 0x2028 || c == 0x2029) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Data rows are series and columns are x points, so the loops transpose them into one table row
   * per x label, with one value per series.
   */
  private String printFrequencyChart(boolean columnOrLine, String[] ySeriesNames, String[] xAxisLabels, double[][] data, PrintWriter out) throws IOException {
    StringBuilder dataArray = new StringBuilder("[");
    dataArray.append('[');
    append(dataArray, options.xAxisName);
    for (int ySeries = 0; ySeries < ySeriesNames.length; ySeries++) {
      dataArray.append(", ");
      append(dataArray, ySeriesNames[ySeries]);
    }
    dataArray.append(']');
    
    for (int idx = 0; idx < xAxisLabels.length; idx++) {
      dataArray.append(", [");
      append(dataArray, xAxisLabels[idx]);
      for (int x = 0; x < ySeriesNames.length; x++) {
        dataArray.append(", ");
        // When there are more x labels than row 0 has columns, the extra cells become null;
        // chartStack passes exactly as many labels as columns.
        if (idx < data[0].length) {
          // Values go through StringBuilder's double formatting, so 128 is written as 128.0.
          dataArray.append(data[x][idx]);
        } else {
          dataArray.append("null");
        }
      }
      dataArray.append(']');
    }
    dataArray.append(']');
    // [['Speed', 'Volume'], ['10', 128]]
    final long chartID = WimnetWebHelper.getWimnetService().uniqueId();
    ArrayList<String> lines = new ArrayList<String>();
    // The div id written here must match the getElementById argument in the draw call below; both
    // are built the same way.
    lines.add(toDIV(options.DIV_ID + chartID));
    lines.add("<script type=\"text/javascript\">");
    lines.add("function draw" + chartID + "() {");
    lines.add("var data" + chartID + " = google.visualization.arrayToDataTable(" + dataArray.toString() + ");");    
    String CHART_TYPE = columnOrLine ? "ColumnChart" : "LineChart";
    lines.add("new google.visualization." + CHART_TYPE + "(document.getElementById('" + options.DIV_ID + chartID + "')).draw(data" + chartID + ", ");    
    lines.add("{");    
    lines.add("curveType: 'none', ");
    lines.add("width: " + options.widthPx + ", ");
    lines.add("height: " + options.heightPx + ", ");
    // The legend is none unless addLegend was called on these options.
    if (options.legend == null) {
      lines.add("legend: 'none', ");
    } else {
      lines.add("legend: {position: '" + options.legend.position + "'}, ");
    }
    lines.add("hAxis: {");
    // Axis titles are emitted only when the names are non-null; otherwise the chart draws that
    // axis without a title.
    if (options.xAxisName != null) {
      lines.add("  title: '" + toJSString(options.xAxisName) + "', ");
    }
    lines.add("  showTextEvery: 1, ");
    lines.add("  slantedText: true, ");
    lines.add("  slantedTextAngle: 90");
    lines.add("}, ");
    lines.add("vAxis: {");
    lines.add("  minorGridlines:{count:2}, ");    
    if (options.ySeriesName != null) {
      lines.add("  title: '" + toJSString(options.ySeriesName) + "', ");
    }
    lines.add("  baseline: 0");
    lines.add("}, ");
    lines.add("backgroundColor: {strokeWidth:1}, ");
    // Tooltip color and size come from the option defaults, black at 10, unless changed before
    // printing.
    lines.add("tooltip:{textStyle:{color: '" + options.tooltipColor + "', fontSize: " + options.tooltipFontSize + "}}");
    lines.add("}");
    lines.add(");");
    lines.add("}");
    lines.add("</script>");
    print(lines, out);
    // Returns the name of the function just defined.
    return "draw" + chartID;
  }

  /**
   * The inline size repeats the width and height used in the draw options; the page-break styles
   * are added only when the options request them.
   */
  private String toDIV(String name) {
    StringBuilder div = new StringBuilder("<div id=\"");
    div.append(name);
    div.append("\" style=\"width: ");
    div.append(options.widthPx);
    div.append("px; height: ");
    div.append(options.heightPx);
    div.append("px; ");
    if (options.pageBreakBefore) {
      div.append("page-break-before: always;");
    }
    if (options.pageBreakAfter) {
      div.append("page-break-after: always;");
    }
    div.append("\"></div>");
    return div.toString();
  }

  /**
   * Builds a single series named by the labels' y-axis text. The nested class's private fields are
   * readable here because it is nested in this class.
   */
  public static String toColumnChartData(SimpleXYLabels labels, Object[] data) {
    Object[][] data2D = new Object[1][data.length];
    for (int i = 0; i < data.length; i++) {
      data2D[0][i] = data[i];
    }
    String[] xAxisLabels = new String[data.length];
    for (int catID = 0; catID < data.length; catID++) {
      xAxisLabels[catID] = labels.getCategoryX(catID);
    }
    return toColumnChartData(new String[]{labels.yAxis}, labels.xAxis, xAxisLabels, data2D);
  }

  /* 
  [
     ['Year', 'Sales', 'Expenses', 'Profit'],
     ['2004',  1000,      400,     200      ],
     ['2005',  1170,      460,     250      ],
     ['2006',  660,       1120,    300      ],
     ['2007',  1030,      540,     350      ]
  ]  
  */
  public static String toColumnChartData(String[] ySeriesNames,     String xAxisName, String[] xAxisLabels, Object[][] data) {
    List<Object> allRows = new ArrayList<>();
    final List<Object> ROW1 = new ArrayList<>();
    ROW1.add(xAxisName);
    for (int ySeries = 0; ySeries < ySeriesNames.length; ySeries++) {      
      ROW1.add(ySeriesNames[ySeries]);
    }
    allRows.add(ROW1);
    for (int idx = 0; idx < xAxisLabels.length; idx++) {
      List<Object> ROWX = new ArrayList<>();
      ROWX.add(xAxisLabels[idx]);
      for (int x = 0; x < ySeriesNames.length; x++) {
        if (idx < data[0].length) {
          ROWX.add(data[x][idx]);
        } else {
          // Missing cells get the string "null", not a null reference.
          ROWX.add("null");
        }
      }
      allRows.add(ROWX);
    }
    return SimpleJSONWriter.writeDataObject(allRows);
  }
  
  /**
   * Writes one line per entry and flushes so the markup reaches the output at once.
   */
  private void print(List<String> lines, PrintWriter out) {
    for (String s : lines) {
      out.println(s);
    }
    out.flush();
  }

  /**
   * Inner class, so it can only be created through a widget instance, as addLegend does.
   */
  public class GoogleChartLegendOptions {
    public String position = "right";
  }
  
  /**
   * Inner options object for one widget; the constructor starts at 600 by 500 pixels.
   */
  public class GoogleChartWidgetOptions {
    public String xAxisName, ySeriesName;
    
    public GoogleChartWidgetOptions() {      
      setWidthHeightPx(600, 500);
    }
    
    public String DIV_ID = "visualization";
    public int widthPx, heightPx;
    public int chartAreaWidthPx, chartAreaHeightPx;
    public double YAxisMin = Double.NaN, YAxisMax = Double.NaN;
    
    public void setWidthHeightPx(int w, int h) {
      this.widthPx = w;
      this.heightPx = h;
      // The chart area is the total size minus fixed margins: 1000 by 500 gives 800 by 350.
      this.chartAreaWidthPx = widthPx - 200;
      this.chartAreaHeightPx = heightPx - 150;
    }
    
    public void setYAxisMinMax(double[] minMax) {
      // Expects at least two entries: index 0 is the minimum, index 1 the maximum, and NaN means
      // not set.
      this.YAxisMin = minMax[0];
      this.YAxisMax = minMax[1];
    }
      
    public int tooltipFontSize = 10;
    public String tooltipColor = "black";
    public GoogleChartLegendOptions legend = null;
    
    public GoogleChartLegendOptions addLegend(String position) {
      // An existing legend object is reused and only its position is overwritten; it is returned
      // for further settings.
      if (legend == null) {
        legend = new GoogleChartLegendOptions();
      }
      legend.position = position;
      return legend;
    }
    
    public boolean pageBreakBefore = false;
    public boolean pageBreakAfter = false;
  }
}
