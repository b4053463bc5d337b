/*
 * Decodes binary iSINC weigh-in-motion files into vehicles. It reads a 16-byte header, then hands
 * each record to a subclass to parse until the stream reports no bytes available, and counts good,
 * axle-less, error and recovered records as it goes. The records are then converted into Vehicle
 * objects using a shared time offset and the WEIGHT_FACTOR divisor, which configSet or
 * switchToMetric may change. Vehicles on channels outside 0 to 16 are dropped, and the rest are
 * sorted by date and forwarded. Subclasses supply newVehicleRecord, readVehicle and readAxles,
 * which define the record layout.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class IRD50XFileReader extends TrafficFileDecoder {
  //if lbs entered in the axle weight field then this is the factor
  // which converts to kgs.
  private double WEIGHT_FACTOR = 2200;

  public IRD50XFileReader() {
    super();
    getInfo().dataTypes.setWIMStandardProperties(false);
    getInfo().dataTypes.hasTemperature = true;
    getInfo().setVendor(EquipmentVendor.IRD);
    getInfo().device = "iSINC";
    getInfo().setFormatAsBinary();
    getInfo().setChannel(1, 16);

    // Boolean switch M, default true, which configSet reads back to choose the weight divisor.
    DecoderConfigurationSwitch weightSwitch = DecoderConfigurationSwitch
        .createAsBoolean("M", true);
    weightSwitch.heading = "Use metric weights";
    weightSwitch.description = "If set to false axle weights will be decoded as lbs";
    getInfo().addDecoderSwitch(weightSwitch);
    super.addKludgeHourSwitch();
  }

  @Override
  public final void doProduce(String address) throws Exception {
    // Long.MIN_VALUE is a sentinel that tells convertVehicles to work out the offset from the
    // kludge-hour switch or the local zone.
    long timeOffsetMSec = Long.MIN_VALUE;
    VehicleEventCounter counter = load(new File(address), timeOffsetMSec);
    counter.vehicles.sortByDate(true);
    goForward(counter.vehicles);
  }

  public VehicleEventCounter load(File f, long timeOffsetMSec) throws Exception {
    // The stream is closed in the finally block even when parsing throws.
    FileInputStream reader = new FileInputStream(f);
    try {
      return doProduce(f, reader, getStationUnclassifiedId(), timeOffsetMSec);
    } finally {
      reader.close();
    }
  }

  @Override
  public void configSet(DecoderConfigurationData value) {

    // M true gives 1000 and M false gives 2200.
    WEIGHT_FACTOR = value.getSimpleBooleanSwitch('M', true) ? 1000
        : 2200.0;
  }

  public void switchToMetric() {
    WEIGHT_FACTOR = 1000;
  }

  /**
   * Any Throwable, for example when no classifier is available, falls back to class id 0.
   */
  private int getStationUnclassifiedId() {
    try {
      return getClassifier().getUnclassified();
    } catch (Throwable e) {
      return 0;
    }
  }

  /**
   * Needs at least 16 bytes, or arraycopy throws. Header bytes are signed, so the accepted range
   * is system type 1 or 2, version 10, and fewer than 9 lanes, which includes negative lane
   * counts.
   */
  public boolean canRead(byte[] data) {
    IRD50XHeader header = new IRD50XHeader();
    System.arraycopy(data, 0, header.headerBytes, 0, header.headerBytes.length);
    System.arraycopy(data, header.headerBytes.length, header.Not_Assigned, 0,
        header.Not_Assigned.length);
    header.init();

    return ((header.systemType == 1 || header.systemType == 2)
        && (header.version == 10) && (header.Included_lanes < 9));
  }

  protected boolean printDebug = false;
  protected IRD50XVehicleRecord lastGoodVehicle = null;

  protected long readBytes = 0;

  /**
   * Adds the whole array length to readBytes.
   */
  protected void read(InputStream reader, byte[] result) throws IOException {
    reader.read(result);
    this.readBytes += result.length;

  }

  protected int read(InputStream reader) throws IOException {
    int value = reader.read();
    readBytes++;
    return value;
  }

  /**
   * Each record is numbered from 1 and is added to the list before it is parsed. A record that
   * throws part-way is therefore still converted. The exception is kept in dead, reading stops and
   * the method does not rethrow. Conversion errors are counted afterwards from each record's
   * errorInConvertingToVehicle.
   */
  private VehicleEventCounter doProduce(File originalFile,
      InputStream reader, int vehicleClassUnknown,
      long timeOffsetMSec) throws Exception {
    VehicleEventCounter vehicleEvents = new VehicleEventCounter();
    read(reader, vehicleEvents.header.headerBytes);
    read(reader, vehicleEvents.header.Not_Assigned);
    vehicleEvents.header.init();

    // These are passed to every readVehicle call as false and 0 and are never changed here.
    boolean addByte = false;
    byte byteToAdd = 0;
    ArrayList<IRD50XVehicleRecord> vehs = new ArrayList<IRD50XVehicleRecord>();

    int vehicleIndexInFile = 0;
    while (reader.available() > 0) {
      vehicleIndexInFile++;
      IRD50XVehicleRecord vehicle = newVehicleRecord();
      vehicle.vehicleIndexInFile = vehicleIndexInFile;
      vehs.add(vehicle);
      try {
        readVehicle(reader, vehicle, addByte, byteToAdd);
        if (vehicle.wasRecovered()) {
          vehicleEvents.recordARecovery(vehicle.bytesSkippedInRecovery);
        }
        if (vehicle.getRecordType() == ISincRecordType.Error) {
          vehicleEvents.errorsInCounter++;
        } else {
          if (vehicle.hasAxles()) {
            vehicleEvents.vehiclesWithAxles++;
          } else {
            vehicleEvents.vehiclesWithNoAxles++;
          }
        }
        // Error-type records also become lastGoodVehicle, because only a thrown exception skips
        // this line.
        lastGoodVehicle = vehicle;
      } catch (Exception ex) {
        vehicleEvents.dead = ex;
        break;
      }

    }
    convertVehicles(vehs, vehicleClassUnknown, timeOffsetMSec,
        vehicleEvents.vehicles);

    for (IRD50XVehicleRecord vehicle : vehs) {
      if (vehicle.errorInConvertingToVehicle != null) {
        vehicleEvents.errorsInCreatingVehicle++;
        // Zero marks the time as not set yet, so a failing record whose time is 0 leaves it unset
        // for the next failure.
        if (vehicleEvents.timeOfFirstErrorInCreatingVehicle == 0) {
          vehicleEvents.timeOfFirstErrorInCreatingVehicle = vehicle.getTime();
        }
      }
    }
    return vehicleEvents;
  }

  private void convertVehicles(List<IRD50XVehicleRecord> vehs,
      int vehicleClassUnknown, long timeOffsetMSec,
      VehicleList result) {
    // With the sentinel, the offset is the kludge hours times MSEC_IN_HOUR, so 2 hours gives
    // 7,200,000 ms. If that is zero, the negated local zone offset at the first record's time is
    // used instead. toVehicle subtracts the offset, so a negative value moves times later.
    if ((timeOffsetMSec == Long.MIN_VALUE) && (vehs.size() > 0)) {
      timeOffsetMSec = getKludgeHourSwitch() * TimeUtils.MSEC_IN_HOUR;
      if (timeOffsetMSec == 0L)
        timeOffsetMSec = TimeUtils.getOffsetFromLocal(vehs.get(0).getTime())
            * -1;
    }

    for (IRD50XVehicleRecord vehicle : vehs) {
      Vehicle v = new Vehicle(vehicle.getNaxles());

      try {
        vehicle.toVehicle(timeOffsetMSec, WEIGHT_FACTOR, v);
        // An axle-less record with class 0 gets the station's unclassified id.
        if (!vehicle.hasAxles()
            && (v.getVehicleClass() == 0)) {
          v.setVehicleClass(vehicleClassUnknown);
        }
      } catch (Exception ex) {
        vehicle.errorInConvertingToVehicle = ex;
      }
      // A vehicle whose conversion threw is still added when its channel was set before the
      // failure. Lane byte 0 maps to channel 1 through getLane.
      if (v.getChannel() > -1 && v.getChannel() <= 16) {
        result.add(v);
      }
    }
  }

  /**
   * Result of one load: the parsed header, the record counts, the converted vehicles and the
   * exception that stopped reading, if any.
   */
  public static class VehicleEventCounter {
    public final IRD50XHeader header = new IRD50XHeader();
    public int vehiclesWithAxles;
    public int vehiclesWithNoAxles;
    public int errorsInCounter;
    public int numberOfRecoveries;
    public int bytesSkipped;
    public int errorsInCreatingVehicle = 0;
    public long timeOfFirstErrorInCreatingVehicle = 0;

    public final VehicleList vehicles = new VehicleList();
    public Exception dead;

    public int getTotalRecords() {
      // Recoveries are not counted separately, because a recovered record already falls into one
      // of the three counts.
      return vehiclesWithAxles + vehiclesWithNoAxles + errorsInCounter;
    }

    public void recordARecovery(int bytesSkippedInRecovery) {
      this.numberOfRecoveries++;
      this.bytesSkipped += bytesSkippedInRecovery;
    }

    /**
     * Uses the first vehicle in the list, which is the earliest only after sortByDate has run, and
     * leaves the elements empty when there are no vehicles.
     */
    public TimeUtils.DateTimeElements createDateTimeElements() {
      TimeUtils.DateTimeElements result = new TimeUtils.DateTimeElements();
      if (vehicles.size() > 0) {
        Vehicle v = vehicles.getVehicle(0);
        result.setYMDH(TimeUtils.newCalendar(v.getTime()));
      }
      return result;
    }
  }

  protected String bytesToHexString(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      if (i > 0) {
        result.append(' ');
      }
      result.append(byteToHex(bytes[i]));
    }
    return result.toString();
  }

  /**
   * Bytes are treated as unsigned and padded to two upper-case digits, so -1 becomes FF and 10
   * becomes 0A.
   */
  protected String byteToHex(byte value) {
    String s = Integer.toHexString(ByteUtils.signedToUnsigned(value));
    if (s.length() < 2) {
      return ('0' + s).toUpperCase();
    }
    return s.toUpperCase();
  }

  /**
   * Signed decimal values, each followed by a space, so -1 prints as "-1 ".
   */
  protected String toString(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for (byte b : bytes) {
      result.append(Byte.toString(b));
      result.append(' ');
    }
    return result.toString();
  }

  protected abstract IRD50XVehicleRecord newVehicleRecord();

  /**
   * Must fill the given record from the stream. A thrown exception stops the file loop and is kept
   * in dead.
   */
  protected abstract void readVehicle(InputStream reader,
      IRD50XVehicleRecord vehicle, boolean addByte, byte byteToAdd)
      throws Exception;

  protected abstract void readAxles(InputStream reader,
      IRD50XVehicleRecord vehicle) throws Exception;

  /**
   * Always ends decoding with a fatal error that gives the number of records counted so far and
   * the original message.
   */
  protected final void getBackOnRails(File f, VehicleEventCounter events,
      Exception orig, InputStream reader,
      IRD50XVehicleRecord result, int attempt)
      throws Exception {
    TrafficFileDecoder.throwFatalError(events.getTotalRecords(), f,
        "Non-recoverable error in this file: " + orig.getMessage());
  }

}
