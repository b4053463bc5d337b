/*
 * Computes, stores and reads back monthly weigh-in-motion QC results for each station, lane and
 * axle group type, all as files under a wimqc folder of the template directory. recomputeStation
 * clears a month and pulls that month's raw data from the service. It then runs a
 * channel_count_agroupmass report for each GroupTypes value and writes a histogram text file plus
 * per-channel metrics properties through MonthlyQCFileIndex. getGroupStatChartData and
 * getSpectraChartData later read those files into NumericReportData charts with one series per
 * group type, while rejectChannel writes a month of daily reject rules into a location time
 * filter. Callers pass zero-based months to the recompute, clear and reject methods and one-based
 * months to the readers.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.qa.wim.GroupTypes;
import com.wellalin.traffic.qa.wim.MonthlyQCFileIndex;
import com.wellalin.traffic.qa.wim.WIMQCStatsEnum;
import com.ixnovia.apputils.CopyUtils;

import solvedex.formats.reports.AxisNumericData;
import solvedex.formats.reports.AxisTimeData;
import solvedex.formats.reports.DimensionScale;
import solvedex.formats.reports.FragmentComputationOptions;
import solvedex.formats.reports.NumericDataSeries;
import solvedex.formats.reports.NumericReportData;
import solvedex.formats.reports.NumericReportDataAndHeader;
import solvedex.formats.reports.NumericReportDataTXTDecoder;
import solvedex.formats.reports.NumericReportDataTXTEncoder;
import solvedex.formats.reports.numeric.WKAxisFieldEnum;
import solvedex.formats.reports.numeric.channel_count_agroupmass;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.operators.ObservationClassifier;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class QCForWIM {
  private final WimnetServiceImpl svc;
  protected QCForWIM(WimnetServiceImpl svc) {
    this.svc = svc;
  }
  /**
   * @return all stations in the properties store with stats 
   */
  public List<RawTrafficDataStation> getStations() {
    return MonthlyQCFileIndex.getAllStations(getRootDir());
  }
  /**
   * Parses dir_lane as a direction code, an underscore and a lane code, so "1_2" gives direction
   * code 1 and lane code 2. Without an underscore, indexOf returns -1 and substring throws
   * StringIndexOutOfBoundsException; a non-numeric part throws NumberFormatException.
   */
  private void setDirLane(String dir_lane, ChannelData result) {
    int pos = dir_lane.indexOf('_');
    ChannelDirEnum dirTo = ChannelDirEnum.fromCode(Integer.parseInt(dir_lane.substring(0, pos))); 
    result.to1.setDir(dirTo);
    result.to1.lane = ChannelLaneData.fromCode(Integer.parseInt(dir_lane.substring(pos + 1)));
  }
  /**
   * Builds the ChannelData through a throwaway RawTrafficDataStation; it is used here to address
   * files through MonthlyQCFileIndex and to label the series.
   */
  private ChannelData toChannel(int channelID, String dir_lane) {
    RawTrafficDataStation S = new RawTrafficDataStation();
    ChannelData result = S.addChannel(channelID);
    setDirLane(dir_lane, result);
    return result;
  }
  public NumericReportData getGroupStatChartData(String stationID, String dir_lane, GroupTypes groupType, WIMQCStatsEnum stat, boolean metricOrUS) throws IOException {
    MonthlyQCFileIndex fileIndex = new MonthlyQCFileIndex(getRootDir(), stationID); 
    ChannelData SC = toChannel(0, dir_lane);
    MonthlyDataAvailability ts = createMonthlyGroupQCTimeSeries(fileIndex, SC, groupType);
    // hasData is false when no metrics file was found, because lastYear then keeps its initial 0.
    if (!ts.hasData()) {
      throw new IOException("No QC metrics stored for station " + stationID + " " + dir_lane + " " + groupType.name());
    }
    // Get historical time series of data to show a chart of sorts
    return getGroupStatistics(SC, fileIndex, stat, ts, metricOrUS);
  }
  /**
   * Reads the channel id that recomputeStation stored under the "channel" key of the sast group's
   * metrics file for that month; a missing key makes parseInt throw NumberFormatException.
   */
  private int getChannelID(MonthlyQCFileIndex fileIndex, String dir_lane, int year, int monthJanEq1) throws IOException {
    ChannelData cd = toChannel(0, dir_lane);
    File f = fileIndex.getMonthlyMetricsProps(cd, GroupTypes.sast.name(), year, monthJanEq1);
    String channelID = CopyUtils.loadProperties(f).getProperty("channel");
    return Integer.parseInt(channelID);
  }
  public NumericReportData getSpectraChartData(String stationID, String dir_lane, int year, int monthJanEq1, boolean metricOrUSC) throws Exception {
    MonthlyQCFileIndex fileIndex = new MonthlyQCFileIndex(getRootDir(), stationID);
    int channelID = getChannelID(fileIndex, dir_lane, year, monthJanEq1);
    ChannelData SC = toChannel(channelID, dir_lane);

    // A group type whose histogram file is missing gets no entry, and a file without an
    // sc_<channel> series stores null; the loop below skips both cases.
    HashMap<GroupTypes, NumericDataSeries> series_by_group = new HashMap<GroupTypes, NumericDataSeries>();
    for (GroupTypes gt: GroupTypes.values()) {
      File f = fileIndex.getAGroupMassHistogramTXT(gt.name(),year, monthJanEq1, metricOrUSC);
      NumericReportDataTXTDecoder dec = new NumericReportDataTXTDecoder();
      NumericReportData spectra = null;
      if (f.exists()) {
        spectra = dec.decode(f);
        NumericDataSeries ser = spectra.getSeriesByKey("sc_" + SC.getChannelID());
        series_by_group.put(gt, ser);
      }
    }
    // The 50 passed here matches the 50 bins read for each series in the loop below.
    AxisNumericData x = new AxisNumericData("Weight " + year + "-" + monthJanEq1, 0.0, 50, 1.0, WKAxisFieldEnum.mass.scale);
    NumericReportData nrd = new NumericReportData("agroup_month", fileIndex.getStationID(), x, DimensionScale.Nominal, GroupTypes.getIDs(), GroupTypes.getDescriptions());
    // seriesID is used both as a position in GroupTypes.getIDs() and as one in
    // GroupTypes.values(), so the two must list the groups in the same order.
    for (int seriesID= 0; seriesID < GroupTypes.getIDs().length; seriesID++) {
      NumericDataSeries seriesvalues = series_by_group.get(GroupTypes.values()[seriesID]);
      if (seriesvalues != null) {
        // Each bin becomes its share of the series total, so bins of 3 and 1 with a total of 4
        // give 0.75 and 0.25; a null or zero total leaves the whole series unset rather than
        // dividing by zero.
        Double total = seriesvalues.sum();
        for (int xIntervalID = 0; xIntervalID < 50; xIntervalID++) {
          Number n = seriesvalues.getValue(xIntervalID);
          if (n != null && total != null && total > 0.0) {
            nrd.setValue(seriesID, xIntervalID, n.doubleValue()/total.doubleValue());
          }
        }
      }
    }
    return nrd;
  }

  /**
   * Each file name must start with a seven-character year-month prefix: characters one to four
   * hold the year and characters six and seven the month. A prefix of 2019, any one character,
   * then 03 therefore adds year 2019, month 3. The returned series records the year range that
   * later sizes the chart axis.
   */
  private MonthlyGroupQCTimeSeries createMonthlyGroupQCTimeSeries(MonthlyQCFileIndex fileIndex, ChannelData SC, GroupTypes axleGroupName) throws IOException {
    MonthlyGroupQCTimeSeries result = new MonthlyGroupQCTimeSeries(fileIndex.getStationID());
    result.label = String.valueOf(SC.to1.getDir()) + " lane " + String.valueOf(SC.to1.lane);
    for (File f : fileIndex.getAllMetrics(SC, axleGroupName.name())) {
      String yr_mn = f.getName().substring(0, 7);
      Properties p = CopyUtils.loadProperties(f);
      result.add(Integer.parseInt(yr_mn.substring(0, 4)), Integer.parseInt(yr_mn.substring(5, 7)), p);
    }
    return result;
  }

  /**
   * Builds one series per group type over every month from January of firstYear to December of
   * lastYear, reloading each month's properties file. xIntervalID restarts at 0 for each series,
   * so with years 2018 to 2019, March 2019 lands at interval 14 of 24. Months with no file, or
   * with no value for stat, stay unset, and a non-numeric value throws NumberFormatException.
   */
  private NumericReportData getGroupStatistics(ChannelData SC, MonthlyQCFileIndex fileIndex, WIMQCStatsEnum stat, MonthlyDataAvailability ts, boolean metricOrUSC) throws IOException {
    AxisTimeData x = new AxisTimeData(TallyDurationEnum.month, ts.getStartTime(), ts.getNumberOfMonths(), null, WKAxisFieldEnum.month.scale);
    NumericReportData nrd = new NumericReportData("agroup_" + stat.name() + "_month", fileIndex.getStationID(), x, DimensionScale.Nominal, GroupTypes.getIDs(), GroupTypes.getDescriptions());
    for (int seriesID = 0; seriesID < GroupTypes.values().length; seriesID++) {
      int xIntervalID = 0;
      for (int year = ts.firstYear; year <= ts.lastYear; year++) {
        for (int month = 1; month <= 12; month++) {
          RawTrafficDataFilename fn = new RawTrafficDataFilename();
          fn.setStationID(fileIndex.getStationID());
          fn.startDateTime[0] = year;
          fn.startDateTime[1] = month;
          fn.startDateTime[2] = 1;
          MonthlyQCFileIndex fi = new MonthlyQCFileIndex (fileIndex.getRoot(), fn.getStationID());
          File propsForMonthFile = fi.getMonthlyMetricsProps(SC, GroupTypes.values()[seriesID].name(), year, month);
          if (propsForMonthFile.exists()) {
            Properties p = CopyUtils.loadProperties(propsForMonthFile);
            String n = stat.getValue(p, metricOrUSC);
            if (n != null) {
              nrd.setValue(seriesID, xIntervalID, Double.parseDouble(n));         
            }
          }
          xIntervalID++;
        }
      }
    }
    return nrd;
  }
  /**
   * Every read, write and clear in this class resolves its files under this folder.
   */
  private File getRootDir() {
    return new File(this.svc.getConfiguration().getTemplateDir(), "wimqc");
  }
  /**
   * Converts the zero-based month to the one-based month that every MonthlyQCFileIndex call here
   * uses.
   */
  public void clearStation(String stationID, int year, int monthJanEq0) throws Exception {
    MonthlyQCFileIndex fileIndex = new MonthlyQCFileIndex(getRootDir(), stationID);
    fileIndex.clearMonth(year, monthJanEq0 + 1);
  }
  /**
   * Tracks only the year range of the added months; firstYear starts at Integer.MAX_VALUE and
   * lastYear at 0, so the first add sets both. The axis always covers whole years, so months in
   * November 2018 and February 2019 give a January 2018 start and 24 months.
   */
  public static class MonthlyDataAvailability {
    public int firstYear = Integer.MAX_VALUE, lastYear;
    public long getStartTime() {
      return RawFmtUtils.newGregorianCalendar(firstYear, 0, 1, 0).getTimeInMillis();
    }
    /**
     * Meaningful only once hasData is true; with nothing added, firstYear is still
     * Integer.MAX_VALUE and the result is not a month count.
     */
    public int getNumberOfMonths() {
      return 12 * (lastYear - firstYear + 1);
    }
    public boolean hasData() { return lastYear > 0; }
    public void add(int year, int monthJanEq1) {
      if (year < firstYear) firstYear = year;
      if (year > lastYear) lastYear = year;
    }
  }
  /**
   * Keeps the loaded properties for each month under the year and one-based month joined by an
   * underscore, such as "2019_3"; get returns an empty string when either the month or the
   * parameter is absent.
   */
  public static class MonthlyGroupQCTimeSeries extends MonthlyDataAvailability {
    public final String stationID;
    public String label;
    private HashMap<String, Properties> allData = new HashMap<String, Properties>();
    private MonthlyGroupQCTimeSeries(String sID) {
      this.stationID = sID;
    }
    public void add(int year, int monthJanEq1, Properties props) {
      super.add(year, monthJanEq1);
      allData.put(year + "_" + monthJanEq1, props);
    }
    public String get(int year, int monthJanEq1, String param) {
      Properties props = allData.get(year + "_" + monthJanEq1);
      if (props == null) return "";
      String result = props.getProperty(param);
      return result != null?result:"";
    }
  }
  /**
   * Looks the site group up by its description, then lists its stations by the group's stored
   * name. A failure on one station goes to meter.error and the loop moves on to the next station.
   */
  public void recomputeGroup(String groupDesc, int year, int monthJanEq0, boolean metricOrUSC, WimnetProgressMeter meter) throws Exception {
    SiteGroup sg = svc.getPs().getPsSitegroup().getSiteGroupByDescription(groupDesc);
    StationList stations = new StationList();
    svc.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), false, false, -1, stations);
    for (String stationID : stations.getClientIds()) {
      try {
        meter.action("Computing station", stationID);
        recomputeStation(stationID, year, monthJanEq0, metricOrUSC, meter);
      } catch (Exception ex) {
        meter.error(stationID, ex);
      }
    }
  }
  public void doFlagChannels() {
  }
  /**
   * Rejects one lane for a whole calendar month in the location-level time filter named by the
   * default WIM report data. The period runs from the first of the month to the first of the next
   * month. An existing filter for the logging position is extended; otherwise a new filter is
   * created for that position.
   */
  public void rejectChannel(User user, String stationID, int dirTo, int lane, int year, int monthJanEq0) throws Exception {
    final String tfWIM = this.svc.getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_WIM();
    TrafficMonitoringStation stn = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
    LoggingPosition lp = stn.getPositionFromDirTo(dirTo, lane);
    
    GregorianCalendar gcStart= RawFmtUtils.newGregorianCalendar(year, monthJanEq0, 1, 0);
    // A second calendar is needed because gcStart is advanced by a month to produce toDate.
    GregorianCalendar gcEachDay= RawFmtUtils.newGregorianCalendar(year, monthJanEq0, 1, 0);
    Date fromDate = gcStart.getTime();
    gcStart.add(Calendar.MONTH, 1);
    Date toDate = gcStart.getTime();
    TimeFilter newRules = this.svc.getPs().getPsTimeFilters().getByNameAndObjectId(tfWIM, Integer.toString(lp.getId()), TimeFilterGroupLevel.LOCATION);
    if (newRules == null) {
      newRules = new TimeFilter(tfWIM,TimeFilterGroupLevel.LOCATION );
      newRules.setObjectId(lp.getId());
    }

    // reject every day of the month
    while (gcEachDay.get(Calendar.MONTH) == monthJanEq0) {
      // Each rule takes the calendar's time for that day, and the surrounding loop stops once
      // Calendar.MONTH no longer equals monthJanEq0, so a 30-day month gets 30 rules.
      newRules.add(gcEachDay.getTimeInMillis(), "reject");
      gcEachDay.add(Calendar.DAY_OF_MONTH, 1);
    }
    // The update is bounded by fromDate and toDate and tied to the logging position's object id.
    this.svc.getPs().getPsTimeFilters().update(user, tfWIM, newRules, fromDate, toDate, newRules.getObjectId());
  }
  public Object getQCFlags(String stationID, String dir_lane, int year, int monthJanEq1) {
   return null;
  }
  /**
   * Clears the month's stored files through clearStation before regenerating them. The raw month
   * is requested in metric units, and US customary output comes only from setUSCustomary on each
   * report below.
   */
  public void recomputeStation(String stationID, int year, int monthJanEq0, boolean metricOrUSC, WimnetProgressMeter meter) throws Exception {
    clearStation(stationID, year, monthJanEq0);
    RawTrafficData rawData = svc.getPs().getGCExport().getMonth(stationID, year, monthJanEq0, 1, true, Configuration.Tally_options.completehours, 
      svc.getConfiguration().getIVRForWIMQC(), UnitsUsed.SystemOfUnits.metric,  null,meter);
    File rootDir = getRootDir();
    // Creates the wimqc folder if it is absent, before any file is written.
    rootDir.mkdirs();
    MonthlyQCFileIndex fileIndex = new MonthlyQCFileIndex(rootDir, stationID);
    ObservationClassifier obsClass = null;
    // The classifier class is named by the raw data's rule classname and built through its
    // no-argument constructor; if loading or construction fails, obsClass stays null and the
    // reports receive a null classifier.
    try {
      obsClass = (ObservationClassifier) Class.forName(rawData.header.T.TC.WKID.getRuleClassname()).getDeclaredConstructor().newInstance();
    } catch (Exception ex) {
      // classifier stays null
    }
    fileIndex.storeStationProperties(rawData.header.S);
    for (ChannelData ch : rawData.header.S.getAllChannels()) {
      fileIndex.storeChannelProperties(ch);
    }
    for (GroupTypes gt : GroupTypes.values()) {
      channel_count_agroupmass agroupmassreport = new channel_count_agroupmass();
      agroupmassreport.options.useAllClasses();
      try {
        agroupmassreport.options.classifier = obsClass;
        agroupmassreport.options.groupTypeID = gt.naxles;
      } catch (Exception ex) {
        // options keep their defaults
      }
      // These fragment properties go to doInit, and toProperties also copies them into each
      // channel's metrics file.
      FragmentComputationOptions opts2 = new FragmentComputationOptions("channel_count_" + gt.name() + "mass");
      opts2.setFragmentProperty("grp_typeid", gt.naxles);
      opts2.setFragmentProperty("grp_minmasskg", gt.minmass_kg);
      opts2.setFragmentProperty("grp_maxmasskg", gt.maxmass_kg);

      RawTrafficDataFilename fileName = new RawTrafficDataFilename();
      fileName.setStationID(stationID);
      fileName.startDateTime[0] = year;
      fileName.startDateTime[1] =  monthJanEq0 + 1;
      fileName.startDateTime[2] = 1;
      // When doInit returns false, this group type writes neither a histogram nor any metrics file
      // for the month.
      if (agroupmassreport.doInit(fileName, rawData, opts2)) {
        if (!metricOrUSC) {
          agroupmassreport.options.setUSCustomary();
        }
        NumericReportData result = agroupmassreport.doCreate(fileName, rawData);
        NumericReportDataTXTEncoder enc2 = new NumericReportDataTXTEncoder();
        File f1 = fileIndex.getAGroupMassHistogramTXT(gt.name(), year, monthJanEq0 + 1, metricOrUSC);
        enc2.encode(new NumericReportDataAndHeader(result, fileName, rawData), null, f1);
        // Writes one metrics properties file for each channel in keyStats, addressed by the
        // channel from the raw header, the group type and the one-based month.
        for (channel_count_agroupmass.KeyQCStats_ChannelX s : agroupmassreport.keyStats) {
          int locID = WellalinPRNData.getLocID(rawData.header, s.channelID);
          Properties monthlyMetrics = toProperties(s, locID, opts2);
          ChannelData SC = rawData.header.getChannel(s.channelID);
          File f2 = fileIndex.getMonthlyMetricsProps(SC, gt.name(), year, monthJanEq0 + 1);
          CopyUtils.storeProperties(monthlyMetrics, f2, null);
        }
      }
    }
  }
  /**
   * Every stat is written twice, once for each value of the boolean flag, which getGroupStatistics
   * later passes as metricOrUSC to read one back. Numbers use the pattern 0.000, so 1.23456 is
   * stored as 1.235, and fragment properties with a null value are left out.
   */
  private Properties toProperties(channel_count_agroupmass.KeyQCStats_ChannelX s, int locID, FragmentComputationOptions opts2) {
    Properties result = new Properties();
    DecimalFormat df3 = new DecimalFormat("0.000");
    result.setProperty("channel", Integer.toString(s.channelID));
    result.setProperty("locid", Integer.toString(locID));
    for (FragmentComputationOptions.FragmentComputationProperty p : opts2.getAll()) {
      if (p.value != null) {
        result.setProperty(p.name, p.value);
      }
    }
    for (WIMQCStatsEnum e: WIMQCStatsEnum.values()) {
      e.setValue(s, true, df3, result);
      e.setValue(s, false, df3, result);
    }
    return result;
  }
}
