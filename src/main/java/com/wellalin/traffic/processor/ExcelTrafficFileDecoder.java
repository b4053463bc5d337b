package com.wellalin.traffic.processor;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Spreadsheet-based decoder: each entry point opens the file, hands the open Spreadsheet to a
 * subclass hook, and closes it afterwards.
 */
public abstract class ExcelTrafficFileDecoder extends TrafficFileDecoder {
  public interface SpreadsheetHeader extends TrafficFileHeader {
    long getDate();
  }
  public interface SpreadsheetNormalTallyData {
    void toHourlyTallyRecords(final List<HourlyTallyRecord> dest)
      throws Exception;
  }
  public interface SpreadsheetNormalVehicleData {
    void toVehicleRecords(final List<Vehicle> dest)
      throws Exception;
  }
  /**
   * Binding used for normal tallies; turning-movement tallies always bind by LocID instead.
   */
  protected LocationBindingMethod binding
    = LocationBindingMethod.DirAndPurpose;
  @Override
  public final void doProduce(final String rawFile) throws Exception {
    // Turning-movement data takes priority: when present, normal tallies and vehicle records are
    // not read at all.
    final Spreadsheet ss = Spreadsheet.create(new File(rawFile), true);
    try {
    // if we have a turning movement file, then it will be read and returned
    // as individual classes
    if (!doProduceTurningMovement(ss)) {
      // try to load the normal info
      final SpreadsheetNormalTallyData tallies = doProduceNormal(ss);
      final SpreadsheetNormalVehicleData vehicles = doProduceVehicles(ss);
      // process the tallies
      if (tallies != null) {
        final List<HourlyTallyRecord> list = new ArrayList<HourlyTallyRecord>();
        tallies.toHourlyTallyRecords(list);
        // Both normal tallies and vehicle records may be forwarded from the same file when both
        // hooks return data.
        super.goForward(list, this.binding);
      }
      // process the vehicle records
      if (vehicles != null) {
        final List<Vehicle> list = new ArrayList<Vehicle>();
        vehicles.toVehicleRecords(list);
        super.goForward(list);
      }
    }
    }
    finally {
      // Closed in finally, so the spreadsheet is released even if any hook or goForward throws.
      ss.close();
    }
  }
  private boolean doProduceTurningMovement(final Spreadsheet ss)
    throws Exception {
    // A null classifier is passed on to toTallies when getClassifier throws anything, including
    // Errors.
    VehicleClassifier vc = null;
    try {
      vc = getClassifier();
    }
    catch (Throwable e) {
      // Decoders that don't implement getClassifier continue without a classifier
    }
    // A null result means the file is not turning movement, and the caller falls back to the
    // normal hooks.
    final TurningMovementData tmd = doProduceTM(ss);
    if (tmd == null) {
      return false;
    }
    else {
      final List<HourlyTallyRecord> tallies = tmd.toTallies(super.getSite(), vc);
      super.goForward(tallies, LocationBindingMethod.LocID);
      return true;
    }
  }
  /** Override this method if producing turning movement data */
  public TurningMovementData doProduceTM(final Spreadsheet spreadSheet)
    throws Exception {
    return null;
  }
  @Override
  public final String[] getTabularMetaDataHeader(final String language) {
    return getTabularMetaDataHeader();
  }
  /**
   * Read the file's header.
   */
  public final TrafficFileHeader decodeHeader(final File rawFile)
    throws Exception
  {
    // The spreadsheet is closed in finally even when the subclass header decoder throws.
    final Spreadsheet ss = Spreadsheet.create(rawFile, true);
    try {
      return decodeHeader(ss);
    }
    finally {
      ss.close();
    }
  }
  @Override
  public String getStationId(final File file) throws Exception {
    return decodeHeader(file).getStationID();
  }
  /** {@inheritDoc} */
  @Override
  public long getDate(final File file) throws Exception {
    // Throws ClassCastException if decodeHeader(File) ever returns a header that is not a
    // SpreadsheetHeader.
    final SpreadsheetHeader header
      = (SpreadsheetHeader)decodeHeader(file);
    return header.getDate();
  }
  /**
   * Read the file normal data. Return null if it's in a different format.
   */
  public SpreadsheetNormalTallyData doProduceNormal(Spreadsheet spreadSheet)
    throws Exception {
    return null;
  }
  /**
   * Read the file normal vehicle data. Return null if it's in a different format.
   */
  public SpreadsheetNormalVehicleData doProduceVehicles(Spreadsheet spreadSheet)
  throws Exception {
    return null;
  }
  public abstract SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet)
    throws Exception;
  public abstract MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet)
    throws Exception;
  public abstract String[] getTabularMetaDataHeader();
  @Override
  public final MetaDataFieldList getTabularMetaData(TabularMetaDataSession session)
    throws Exception
  {
    final Spreadsheet ss = Spreadsheet.create(session.getCurrentFile(), true);
    try {
      return getTabularMetaData(ss);
    }
    finally {
      ss.close();
    }
  }
  /**
   * Read the file's header and create a TrafficMonitoringStation object.
   */
  @Override
  public final TrafficMonitoringStation createStation(final File rawFile)
    throws Exception
  {
    final Spreadsheet ss = Spreadsheet.create(rawFile, true);
    try {
      return createStation(ss);
    }
    finally {
      ss.close();
    }
  }
  /** Create the station data from a spreadsheet */
  public TrafficMonitoringStation createStation(Spreadsheet spreadSheet)
  throws Exception
{
  // Subclasses that can create stations must override this; the default reports the method as not
  // implemented.
  ThrowWimnetException.methodNotImplemented(this, "createStation");
  return null;
}
}
