/*
 * Stores daily quality metrics in the veh_filesqc table, one row for each named property. Each row
 * carries the file ID, date, type "qc", location ID, a total value and 24 hourly columns.
 * writeDSQCFile writes the site-wide values under location 0, then each lane's values under that
 * lane's ID. It does this by reusing one prepared statement through flush overloads that fill the
 * name, total and hourly parameters and run the insert.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * daily quality stats, held in a database table
 *
 */
public class StandardPsQualityDB extends PsBase {

  public void init(WimnetServiceImpl s) throws Exception {
    super.service = s;
  }

  // map out the intended MongoDB structure
  private String mong =
      "veh_filesqc (" +
          "file_id " +
          "loc_id " +
          "prop_date prop_year prop_name " +
          "prop_value " +
          "prop_type)";

  /**
   * Not implemented for the database store.
   */
  public void changeStationId(User user, String oldStationId, String newStationId)
      throws Exception {
  }

  public String[] getStationsWithDSQCFiles(Calendar gc) throws Exception {
    // TODO
    return null;
  }

  public String[] getStationsWithDSQCFilesInYear(int year) throws Exception {
    // TODO
    return null;
  }

  /**
   * how many days within a year have DQ
   */
  public int countDaysWithDSQCFiles(final int siteId, String stationId, int year) throws Exception {
    // TODO
    return 0;
  }

  public StandardDailyQualityMetrics getDSQCMetrics(final int siteId, String stationId, final Calendar gc) throws Exception {
    // TODO
    return null;
  } // end getDSQCMetrics()

  public void deleteDSFile(User user, int siteId, String stationId, long firstDate, String fileName) throws Exception {
    // TODO
  }

  public void deleteDay(User user, int siteId, String stationId, long time) throws Exception {
    // TODO
  }

  public StandardDailyQualityMetrics readDSQCFile(final int siteId, String stationId, final Calendar gc, String fileName)
      throws Exception {
    // TODO
    return null;
  }

  public ArrayList<StandardDailyQualityMetrics> readDSQCFiles(final int siteId, String stationId, final Calendar gc)
      throws Exception {
    // TODO
    return null;
  }

  /**
   * For a station with two lanes, this inserts 6 site rows plus 39 rows per lane: 17 counts and
   * sums, 2 hourly volume rows and 20 class-volume rows, making 84 rows in all.
   */
  public void writeDSQCFile(User user, String fileName, StandardDailyQualityMetrics todaysProps) throws Exception {

    PooledConnection conn = super.getHomeConnection(user);
    PreparedStatement ps = null;

    try {
      // One statement is reused for every row. Parameters 1 to 3 stay fixed, parameter 4 changes
      // per lane, and each flush sets parameters 5 to 30 before executing.
      ps = conn.prepareStatement("INSERT INTO veh_filesqc (file_id, prop_date, prop_type, loc_id, prop_name, prop_value, h00, h01, h02, h03, h04, h05, h06, h07, h08, h09, h10, h11, h12, h13, h14, h15, h16, h17, h18, h19, h20, h21, h22, h23) VALUES (?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

      ps.setInt(1, (int) todaysProps.fileId);  //SET file_id=?,
      ps.setLong(2, todaysProps.fromDate);  //prop_date=?,
      ps.setString(3, "qc");  //prop_type=?,
      // Location 0 marks the site-wide rows written before the lane loop.
      ps.setInt(4, 0);  //loc_id=?,

      // global/site values
      flush(ps, "lastsplit", todaysProps.lastSplit);
      // Which flush overload runs depends on the declared type of each metrics field: a single
      // value, a double array or an int array.
      flush(ps, "lastvolumemonth", todaysProps.lastVolumeMonth);
      flush(ps, "lastvolume", todaysProps.lastVolumeDayForMonth);
      flush(ps, "lastvolumehour", todaysProps.lastVolume24);
      flush(ps, "lasttrucktotalmonth", todaysProps.lastTruckMonth);
      flush(ps, "lasttrucktotal", todaysProps.lastTruckDayForMonth);

      // loop and write 1.. n rows
      for (int j = 0; j < todaysProps.numberOfLanes(); j++) {
        StandardDailyQualityMetrics.LocationDailyQualityMetrics qp = todaysProps.getLaneCheck(j);
        // From here on, every row written for this lane carries the lane's own location ID.
        ps.setInt(4, qp.getId());  //loc_id=?,
        flush(ps, "vbvcount", qp.vbvCount);
        flush(ps, "vbvtagged", qp.vbvTagged);
        flush(ps, "l2ac", qp.VehiclesLessThan2Axles);
        flush(ps, "g9ac", qp.VehiclesMoreThan9Axles);
        flush(ps, "minaxlefailures", qp.numberOfMinAxleFailures);
        flush(ps, "maxaxlefailures", qp.numberOfMaxAxleFailures);
        flush(ps, "minaxlelengthfailures", qp.numberOfMinAxleLengthFailures);
        flush(ps, "maxaxlelengthfailures", qp.numberOfMaxAxleLengthFailures);
        flush(ps, "minaxleweightfailures", qp.numberOfMinAxleWeightFailures);
        flush(ps, "maxaxleweightfailures", qp.numberOfMaxAxleWeightFailures);
        flush(ps, "wheelbasefailures", qp.numberOfWheelbaseMinFailures);
        flush(ps, "wheelbasefailuresmax", qp.numberOfWheelbaseMaxFailures);
        flush(ps, "class9_sumsteer", qp.sumSteerWeightClass9);
        flush(ps, "class9_sumgvw", qp.sumGrossWeightClass9);
        flush(ps, "class9_sumbcspacing", qp.sumBCAxleSpaceClass9);
        flush(ps, "class9_vol", qp.class9s);
        flush(ps, "tallies", qp.tallies);

        // volumes...
        flush(ps, "volume_hour", qp.volumes);
        flush(ps, "volume_trucks_hour", qp.trucks);
        // classVols must have at least 20 entries, or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (int vehclass = 0; vehclass < 20; vehclass++) {
          flush(ps, "volume_classes." + vehclass, qp.classVols[vehclass]);
        }
      }

    } finally {
      // Released in finally, so the connection and statement are returned even when an insert
      // fails partway through.
      super.release(conn, ps, null);
    }
  } // end writeDSQCFile()

  /**
   * Writes one scalar property as a row with the value as its total.
   */
  private void flush(PreparedStatement ps, String name, double totalValue) throws Exception {
    ps.setString(5, name);  //prop_name=?,
    ps.setDouble(6, totalValue);  //prop_value=?
    // zero-fill the hour entries...
    for (int i = 0; i < 24; i++) {
      // Prepared-statement parameters keep their last values, so the hours are zeroed to stop a
      // previous array row's hourly figures from being carried into this row.
      ps.setDouble(7 + i, 0.0);  //hXX...
    }
    ps.executeUpdate();
  }

  /**
   * The array must hold at least 24 entries. The total stored is the sum of the first 24; for
   * example, 24 hours of 2.5 each gives 60.0.
   */
  private void flush(PreparedStatement ps, String name, double[] hourlyValues) throws Exception {
    double totalValue = 0.0;
    ps.setString(5, name);  //prop_name=?,
    // fill the hour entries...
    for (int i = 0; i < 24; i++) {
      ps.setDouble(7 + i, hourlyValues[i]);  //hXX...
      totalValue += hourlyValues[i];
    }
    ps.setDouble(6, totalValue);  //prop_value=?
    ps.executeUpdate();
  }

  /**
   * Integer form of the hourly row. The total is summed as an int and stored with setInt.
   */
  private void flush(PreparedStatement ps, String name, int[] hourlyValues) throws Exception {
    int total = 0;
    ps.setString(5, name);  //prop_name=?,
    // fill the hour entries...
    for (int i = 0; i < 24; i++) {
      ps.setInt(7 + i, hourlyValues[i]);  //hXX...
      total += hourlyValues[i];
    }
    ps.setInt(6, total);  //prop_value=?
    ps.executeUpdate();
  }

} // end class StandardPsQualityDB
