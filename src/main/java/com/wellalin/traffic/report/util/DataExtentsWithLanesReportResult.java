/*
 * Builds a station-by-day grid of data availability for one calendar year from traffic tallies,
 * and answers questions about the fraction of data present per station, channel, day, month and
 * overall. addStation and addTally create rows, day columns and cells on demand. Each cell is
 * stored in stationDayMatrix under a station-and-day key and also registers itself in its row's
 * and its column's lists, so one cell is reachable three ways. Tallies are grouped by their day
 * start, and addTally tracks the earliest and latest such days in min_max to define the reported
 * date range. updateYear makes the first dated input fix the year and rejects any input from a
 * different year.
 */
package com.wellalin.traffic.report.util;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.VehicleTallyRec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The data availability of monitoring stations per day and channel within one year
 *
 */
public class DataExtentsWithLanesReportResult {
  /**
   * A public class for containing data for each station for each day
   */
  public class StationDayCell {

    public final DayCol col;
    public final StationRow row;
    public HashSet<String> timeFilters = new HashSet<String>();
    /**
     * Holds one entry per channel the station reports when the cell is made, so add rejects
     * tallies for any other channel ID.
     */
    public HashMap<Integer, ChannelCounts> channelData = new HashMap<Integer, ChannelCounts>();

    /**
     * Pre-fills an empty counter for each of the station's channels and adds the cell to the row
     * and column lists. Each station-day cell must therefore be created only once, through the
     * matrix lookups, or it would be counted twice in row and day totals.
     */
    private StationDayCell(StationRow row , DayCol col)
    {
      this.row = row;
      this.col = col;
      for (ChannelData ch: row.station.getAllChannels())
      {
        this.channelData.put(ch.getChannelID() , new ChannelCounts());
      }

      col.cells.add(this);
      row.cells.add(this);
    }

    /**
     * Sums the motorized counts over every channel of this station-day.
     */
    public int motorized()
    {
      int result = 0;
      for (ChannelCounts c: this.channelData.values())
      {
        result += c.totalMotorized;
      }
      return result;
    }

    public void addTimeFilters(String[] filters)
    {
      for (String tf : filters)
        timeFilters.add(tf);
    }

    public String toTimeFilters()
    {
      if (this.timeFilters.size() > 0 )
        return "YES";
      return null;
    }



    /**
     * Returns false and records nothing when the tally's channel is not one of this station's
     * channels.
     */
    public boolean add(VehicleTallyRec tally)
    {
      ChannelCounts c = channelData.get(tally.channelID);
      if (c == null)
        return false;
      c.addCount(tally.trafficmonitoring.totalMotorized);
      return true;
    }

    /**
     * Gives the share of the station's channels that received at least one tally on this day; for
     * example, 3 of 4 channels with data gives 0.75.
     */
    public double getFractionAvailable()
    {
      int count = 0;
      for (ChannelCounts c : this.channelData.values())
        if (c.hasData()) count ++;
      return ((double) count) / row.station.getNumberOfChannels();
    }

    public boolean hasDataInChannel(int channelID)
    {
      ChannelCounts c = channelData.get(channelID);
      if (c == null)
        return false;
      return c.hasData();
    }

    public String toString()
    {
      return row.stationID + " " + motorized();
    }
  }

  /**
   * The counts for a day
   *
   */
  public class ChannelCounts {

    public int totalMotorized;
    public int countTallies;
    /**
     * Adds one tally's motorized volume and counts the tally itself, so a tally of zero vehicles
     * still marks the channel as having data.
     */
    public void addCount(long motorized)
    {
      this.totalMotorized += motorized;
      this.countTallies ++;
    }

    public boolean hasData()
    {
      return (this.countTallies > 0);
    }
  }

  /**
   * Holds a day (column) data.<br>
   * Note that a day column contains rows for every
   * station on that day
   *
   */
  public class DayCol {

    public final long date;

    private DayCol(long d) {
      this.date = d;
    }

    private ArrayList<StationDayCell> cells = new ArrayList<StationDayCell>();

    /**
     * Adds up each station's per-day channel fraction on this day, giving a value in station-days;
     * for example, two stations at 1.0 and 0.5 give 1.5. Only stations that have a cell on this
     * day contribute.
     */
    public double getStationDaysAvailable()
    {
      double result = 0;
      for (StationDayCell c : cells)
        result += c.getFractionAvailable();
      return result;
    }

  }

  /**
   * Holds one stations data.<br>
   * Note that a station row contains a cell for every day
   *
   */
  public class StationRow {

    public String stationID;
    public RawTrafficDataStation station;
    private ArrayList<StationDayCell> cells = new ArrayList<StationDayCell>();
    private DataExtentsWithLanesReportResult parent;

    /**
     * Returns a sum rather than a ratio: the per-day fractions of the station's cells are added,
     * so days at 1.0, 0.5 and 1.0 give 2.5 station-days.
     */
    public double getFractionAvailable()
    {
      double result = 0;
      for (StationDayCell c : cells)
        result += c.getFractionAvailable();
      return result;
    }

    private StationRow(DataExtentsWithLanesReportResult p) {
      this.parent = p;
    }

    /**
     * Counts the days on which the channel had any tally and divides by the length of the whole
     * reported date range, not by this station's own days; for example, 20 days with data in a
     * 40-day range gives 0.5. Returns 0 before any tally has been added.
     */
    public double getFractionAvailableChannel(int channelID) {
      int days = parent.numberOfDays();
      if (days == 0) return 0.0;
      double result = 0;
      for (StationDayCell c : cells)
        result += c.hasDataInChannel(channelID) ? 1 : 0;
      return result / parent.numberOfDays();
    }

  }

  /**
   * Keyed by toIndex(stationID, dayStartMillis); the same cells are also held in the row and
   * column lists.
   */
  private final HashMap<String, StationDayCell> stationDayMatrix = new HashMap<String, DataExtentsWithLanesReportResult.StationDayCell>();
  private final HashMap<String, StationRow> rows = new HashMap<String, DataExtentsWithLanesReportResult.StationRow>();
  private final HashMap<Long, DayCol> cols = new HashMap<Long, DayCol>();
  /**
   * Holds the earliest and latest tally day start. The MAX and MIN sentinels mean no tally has
   * been added yet, and only addTally updates this array.
   */
  private final long[] min_max = new long[] { Long.MAX_VALUE , Long.MIN_VALUE };
  /**
   * Stays zero until the first dated input sets it.
   */
  private int year;
  public int getYear()
  {
    return this.year;
  }

  public GregorianCalendar getStartOfYear()
  {
    // Month argument 0 is January in Calendar numbering, so this is the first day of the tracked
    // year.
    return RawFmtUtils.newGregorianCalendar(this.year , 0, 1, 0);
  }

  private String toIndex(String stationID , long day)
  {
    return stationID + "_" + day;
  }

  /**
   * Returns the existing row for the ID or creates a new one. When the row already exists, the
   * given station object is ignored, so the first one passed wins.
   */
  private StationRow getStationRow(String stationID , RawTrafficDataStation S)
  {
    StationRow result = rows.get(stationID);
    if (result == null)
    {
      StationRow row = new StationRow(this);
      row.stationID = stationID;
      row.station = S;
      rows.put(stationID, row);
      result = row;
    }
    return result;
  }

  private DayCol getDayCol(long date)
  {
    DayCol col = cols.get(date);
    if (col == null)
    {
      col = new DayCol(date);
      cols.put(date, col);
    }
    return col;
  }

  /**
   * Gets or creates the cell for a station and day start, creating its row and column when needed.
   */
  private StationDayCell getCell(String stationID , RawTrafficDataStation S , long day)
  {
    StationRow row = getStationRow(stationID, S);
    DayCol col = getDayCol(day);
    String idx = toIndex(stationID, day);
    StationDayCell cell = stationDayMatrix.get(idx);
    if (cell == null)
    {
      cell = new StationDayCell(row, col);
      this.stationDayMatrix.put(idx, cell);
    }
    return cell;
  }

  public int getNumberOfChannels(String stationID)
  {
    StationRow result = rows.get(stationID);
    return result == null ? 0 : result.station.getNumberOfChannels();
  }

  public int getNumberOfChannels()
  {
    int result = 0;
    for (StationRow row : rows.values())
      result += row.station.getNumberOfChannels();
    return result;
  }

  public StationRow addStation(String stationID , RawTrafficDataStation S) {
    return getStationRow(stationID, S);
  }

  /**
   * A year of 0 or less means unset, so the first call adopts the given year; any later call with
   * a different year throws.
   */
  private void updateYear(GregorianCalendar gc) throws Exception
  {
    int tallyYear = gc.get(Calendar.YEAR);
    if (this.year <= 0)
      this.year = tallyYear;
    else if (tallyYear != this.year)
      throw new Exception("Data cannot span more than one year "+this.year + " - "+tallyYear);
  }

  /**
   * Unlike addTally, this requires the station row to exist already and does not widen min_max. A
   * filter on a day outside the tally range therefore creates a cell and a day column that toDates
   * and numberOfDays leave out.
   */
  public void addTimeFilter(String stationID , long date , String[] timeFilters) throws Exception
  {
    StationRow row = rows.get(stationID);
    if (row == null)
      throw new Exception("No data found for station "+stationID);
    // Uses the day start for both the column key and the matrix key, so filters and tallies for
    // the same day land in the same cell.
    GregorianCalendar gc = RawFmtUtils.trimDay(date);
    updateYear(gc);

    DayCol col = getDayCol(gc.getTimeInMillis());
    String idx = toIndex(stationID, gc.getTimeInMillis());
    StationDayCell cell = stationDayMatrix.get(idx);
    if (cell == null)
    {
      cell = new StationDayCell(row, col);
      this.stationDayMatrix.put(idx, cell);
    }
    cell.addTimeFilters(timeFilters);
  }

  /**
   * Files one tally under its station and day, creating the cell if needed and widening the date
   * range before counting the tally. Throws if the tally's year differs from that of earlier
   * input.
   */
  public void addTally(String stationID , RawTrafficDataStation S , VehicleTallyRec tally)  throws Exception
  {
    GregorianCalendar gc = RawFmtUtils.trimDay(tally.getTime());
    updateYear(gc);

    StationDayCell cell = getCell(stationID, S, gc.getTimeInMillis());
    if (gc.getTimeInMillis() < min_max[0])
      min_max[0] = gc.getTimeInMillis();
    if (gc.getTimeInMillis() > min_max[1])
      min_max[1] = gc.getTimeInMillis();
    cell.add(tally);
  }

  public int numberOfStations()
  {
    return rows.size();
  }

  /**
   * Counts days inclusively from the first to the last tally day, so both end days are counted.
   */
  public int numberOfDays()
  {
    if (min_max[0] == Long.MAX_VALUE)
      return 0;
    return RawFmtUtils.daysDifference(min_max[0], min_max[1]) + 1;
  }

  /**
   * Returns a sorted copy of the station IDs.
   */
  public Collection<String> toStationIDs()
  {
    ArrayList<String> result = new ArrayList<String>();
    result.addAll(rows.keySet());
    Collections.sort(result);
    return result;
  }

  public Iterable<ChannelData> getChannels(String stationID)
  {
    StationRow result = rows.get(stationID);
    if (result == null)
      return new ArrayList<ChannelData>();
    return result.station.getAllChannels();
  }

  /**
   * Lists every calendar day from the first to the last tally day, including days with no data, as
   * day-start millis.
   */
  public List<Long> toDates()
  {
    ArrayList<Long> result = new ArrayList<Long>();
    if (this.stationDayMatrix.size() == 0)
      return result;
    GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(min_max[0]);
    while (gc.getTimeInMillis() <= min_max[1])
    {
      result.add(gc.getTimeInMillis());
      // step one calendar day
      gc.add(Calendar.DAY_OF_MONTH, 1);
    }
    return result;
  }

  /**
   * Returns null when the station has no cell on that day or the channel is unknown for the
   * station.
   */
  public ChannelCounts getCell(String stationID , Long day , int channelID)
  {
    StationDayCell cell = stationDayMatrix.get(toIndex(stationID, day));
    if (cell == null)
      return null;
    return cell.channelData.get(channelID);
  }

  public double getFractionAvailableChannel(String stationID , int channelID)
  {
    StationRow row = rows.get(stationID);
    if (row == null) return 0;
    return row.getFractionAvailableChannel(channelID);
  }

  public double getFractionAvailable(String stationID , Long day)
  {
    StationDayCell cell = stationDayMatrix.get(toIndex(stationID, day));
    if (cell == null)
      return 0;
    return cell.getFractionAvailable();
  }

  public double getFractionAvailable(String stationID)
  {
    StationRow row = rows.get(stationID);
    return row != null ? row.getFractionAvailable() : 0;
  }

  /**
   * Produces one value per month from January of the tracked year, stopping at the first month
   * that starts after the current time or at the end of the year. Each month uses its actual
   * length, and a month with no data column gives a null entry.
   */
  public Double[] getFractionPerMonth()
  {
    long now = System.currentTimeMillis();
    ArrayList<Double> result = new ArrayList<Double>();
    GregorianCalendar gc = getStartOfYear();
    while (gc.getTimeInMillis() < now)
    {
      long start = gc.getTimeInMillis();
      int days = gc.getActualMaximum(Calendar.DAY_OF_MONTH);
      result.add(getFractionAvailable(start, days));
      gc.add(Calendar.MONTH , 1);
      if (gc.get(Calendar.YEAR) != this.year)
        break;
    }
    Double[] r = new Double[result.size()];
    for (int i = 0; i < result.size() ; i ++)
      r[i] = result.get(i);
    return r;
  }

  /**
   * Gives the mean availability across all stations on one day, with stations lacking a cell
   * counting as zero; for example, 1.5 station-days over 3 stations gives 0.5.
   */
  public double getFractionAvailable(long date)
  {
    if (this.numberOfStations() == 0)
      return 0;
    DayCol col = cols.get(date);
    if (col == null)
      return 0.0;
    return col.getStationDaysAvailable() / this.numberOfStations();
  }

  /**
   * Divides the available station-days by days times all stations, so days without a column count
   * as zero; for example, 45 station-days over 30 days and 2 stations gives 0.75. Returns null
   * when there are no stations, no days, or no column in the span.
   */
  public Double getFractionAvailable(long from , int days)
  {
    if (this.numberOfStations() == 0 || days < 1)
      return null;
    double totalStationDays = 0;
    GregorianCalendar f = RawFmtUtils.newGregorianCalendar(from);
    int dayCols = 0;
    for (int day = 0 ; day < days ; day ++)
    {
      DayCol col = cols.get(f.getTimeInMillis());
      if (col != null)
      {
        totalStationDays += col.getStationDaysAvailable();
        dayCols ++;
      }
      f.add(Calendar.DAY_OF_MONTH, 1);
    }
    if (dayCols == 0)
      return null;
    return totalStationDays / (days * this.numberOfStations());
  }

  /**
   * Divides the available station-days by every station-day in the grid (stations times day
   * columns); for example, 4.5 over 2 stations and 3 days gives 0.75. Day columns created only by
   * addTimeFilter also enlarge the denominator.
   */
  public double getFractionAvailable()
  {
    if (this.stationDayMatrix.size() == 0) return 0;
    double totalStationDays = 0;
    for (StationDayCell s : this.stationDayMatrix.values())
    {
      totalStationDays += s.getFractionAvailable();
    }
    return totalStationDays / this.getTotalAvailableStationDays();
  }

  public int getTotalAvailableStationDays()
  {
    return this.rows.size() * this.cols.size();
  }

  /**
   * Returns "YES" when the cell has any time filter, and null when it has none or when no cell
   * exists.
   */
  public String getTimeFilters(String stationID , Long day)
  {
    StationDayCell cell = stationDayMatrix.get(toIndex(stationID, day));
    if (cell == null)
      return null;
    return cell.toTimeFilters();
  }
}
