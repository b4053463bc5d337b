/*
 * Reads and writes Vehicle records in a DayDBFile-based binary day file. doWrite always writes
 * every field, while doRead takes a format version and skips or zeroes the fields that older
 * versions lack. Records without axle info come back as a VehicleSummary holding counts and wheel
 * base. Other records come back as a Vehicle with per-axle spacing, masses and groups.
 * getWriteSize computes a record's byte count from the same layout, and the sort methods copy the
 * file into a new DayVehicleFile ordered by a SortingKey.
 */
package com.wellalin.traffic.dao;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.DataOutput;
import java.io.File;

/** This is a file of Vehicle events.
  * <p>
  * There is no information left out about each vehicle. Axle spacings
  * are given exactly and axles in groups are identified.
  * <p>
  * A float is written after the wheel base. It is always zero and is
  * skipped on reading.
  */
public class DayVehicleFile extends DayDBFile {

  /**
   * Bytes in every record before the axle data: four single bytes (axle count, group count,
   * axle-info flag, channel), five floats (speed, length, tare mass, wheel base, zero pad) and
   * three shorts, so 4 + 20 + 6 = 30.
   */
  private static int LENGTH_OF_FIXED = 30;

  public DayVehicleFile(Addressing address, boolean create, int fileMode) throws Exception {
    super.init(address, address.vehicleFile(), create, fileMode);
  }

  public DayVehicleFile(String filename, boolean readOnly) throws Exception {
    super(filename, readOnly);
  }

  public DayVehicleFile(String filename, int siteid, int locid, boolean readOnly) throws Exception {
    super(filename, siteid, locid, readOnly);
  }

  protected boolean canWrite(WimnetObject obj) throws Exception {
    return obj instanceof Vehicle;
  }

  public WimnetObject doRead(int version) throws Exception {
    // The axle count is a signed byte, and doWrite caps it at 0x7f so it never reads back
    // negative. Group count and wheel base exist only after version 5 and channel only from
    // version 3, so older files leave them zero or unset.
    short numaxles = file.readByte();
    byte numgroups = 0;
    if (version > 5) {
      numgroups = file.readByte();
    }
    boolean hasAxleInfo = file.readBoolean();
    Vehicle result = null;
    VehicleSummary vs = null;
    if (hasAxleInfo) {
      result = new Vehicle(numaxles);
    }
    else {
      vs = new VehicleSummary();
      vs.setNumberOfAxles(numaxles);
      vs.setNumberOfGroups(numgroups);
      result = vs;
    }
    if (version>=3) {
      int channel = file.readByte();
      result.setChannel(channel);
    }
    result.setSpeed(file.readFloat());
    result.setLength(file.readFloat());
    result.setTareMass(file.readFloat());
    result.setVehicleClass(file.readShort());
    result.setVehicleClass2(file.readShort());
    result.setFlowvalue(file.readShort());
    float wbase = 0;
    if (version > 5) {
      wbase = file.readFloat();
      file.readFloat();
    }
    // Only summaries keep the stored wheel base; a full Vehicle does not get this value.
    if (vs!=null) vs.setWheelbase(wbase);
    if (hasAxleInfo) {
      if (numaxles > 0) result.getAxle(0).setMass(file.readFloat());
      for (int i=1; i<numaxles; i++) {
        result.getAxle(i).setSpacing(file.readFloat());
        // Version 7 and later store left and right wheel masses for each axle, while earlier
        // versions store one mass. The first axle has a single mass and no spacing in every
        // version.
        if (version > 6) result.getAxle(i).setMass(file.readFloat(), file.readFloat());
        else result.getAxle(i).setMass(file.readFloat());
      }
      int fromGroup = 0;
      int toGroup = 0;
      // Each stored byte is the number of axles in one group, and running totals turn these into
      // inclusive axle ranges. For example, bytes 2 and 3 give groups 0–1 and 2–4.
      for (int i=0; i<numgroups; i++) {
        toGroup += file.readByte();
        result.addGroup(fromGroup, toGroup - 1);
        fromGroup = toGroup;
      }
    }
    return result;
  }

  public final Vehicle readVehicle() throws Exception {
    return (Vehicle) read();
  }

  public void doWrite(WimnetObject obj) throws Exception {
    doWrite((Vehicle) obj, file);
  }

  public void doWrite(Vehicle veh, DataOutput file) throws Exception {
    // Counts are capped at 127 because the reader reads them back with the signed readByte.
    // Channel, group count, wheel base and two wheel masses are always written, so the records
    // read back correctly only with version 7 or later.
    int naxles = veh.numberOfAxles();
    if (naxles>0x7f) naxles = 0x7f;
    int groups[] = veh.axlesInGroups();
    int ngroups = groups.length;
    if (ngroups>0x7f) ngroups = 0x7f;
    file.writeByte(naxles);
    file.writeByte(ngroups);

    file.writeBoolean(veh.hasAxleInfo());
    file.writeByte(veh.getChannel());
    file.writeFloat((float) veh.getSpeed());
    file.writeFloat((float) veh.getLength());
    file.writeFloat((float) veh.getTareMass());
    file.writeShort(veh.getVehicleClass());
    file.writeShort(veh.getVehicleClass2());
    file.writeShort(veh.getFlowvalue());
    file.writeFloat((float) veh.wheelBase());
    file.writeFloat((float) 0);
    if (veh.hasAxleInfo()) {
      file.writeFloat((float) veh.getAxle(0).getMass());
      for (int i=1; i<naxles; i++) {
        file.writeFloat((float) veh.getAxle(i).getSpacing());
        file.writeFloat((float) veh.getAxle(i).getLeftWheelMass());
        file.writeFloat((float) veh.getAxle(i).getRightWheelMass());
      }
      for (int i=0; i<ngroups; i++) {
        file.writeByte(groups[i]);
      }
    }
  }

  protected void sendToConsumer(WimnetObject obj, VehicleFilter consumer) throws Exception {
    consumer.consume((Vehicle) obj);
  }

  protected WimnetObject createObject() throws Exception {
    return new Vehicle();
  }

  /**
   * Mirrors doWrite: 30 fixed bytes, plus 4 for the first axle's mass, 12 for each further axle
   * (spacing and two wheel masses) and 1 per group. For 3 axles in 2 groups this gives 30 + 4 + 24
   * + 2 = 60.
   */
  public int getWriteSize(WimnetObject obj) throws Exception {
    Vehicle veh = (Vehicle) obj;
    if (!veh.hasAxleInfo()) {
      return LENGTH_OF_FIXED;
    }
    else if (veh.numberOfAxles()>1) {
      return LENGTH_OF_FIXED + 4 +  (veh.numberOfAxles() -1) * 12 + veh.numberOfGroups()*1;
    }
    else if (veh.numberOfAxles() == 0)  {
      return LENGTH_OF_FIXED;
    }
    else {
      return LENGTH_OF_FIXED + 4 + 1;
    }
  }

  /** Sort this file by an arbitrary key and write to another file */
  public void sortBy(File outputFile, DayDBFile.SortingKey s, WimnetProgressMeter.MeterCounter meter) throws Exception {
    // Opens the output as a writable DayVehicleFile so the sorted records keep this format;
    // createSortedFile does the ordering.
    DayDBFile output = new DayVehicleFile(outputFile.getAbsolutePath(), false);
    super.createSortedFile(output, s, meter);
  }

  /** Sort this file by speed and write to another file */
  public void sortBySpeed(File outputFile, WimnetProgressMeter.MeterCounter meter) throws Exception {
    sortBy(outputFile, new _SortBySpeed(), meter);
  }

  /** Sort this file by vehicle class and write the result to a new file */
  public void sortByVehicleClass(File outputFile, WimnetProgressMeter.MeterCounter meter)
      throws Exception {
    sortBy(outputFile, new _SortByVehicleClass(), meter);
  }
}
