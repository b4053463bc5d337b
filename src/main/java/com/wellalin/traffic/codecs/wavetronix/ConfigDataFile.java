/*
 * Reads a properties-format device configuration and copies it into a RawTrafficDataHeader. load
 * sorts each property by its key: lane-scoped keys go to a LaneConfigData created on first use at
 * its lane number, and all others go to the single StationConfigData. setHeader then sets units,
 * producer version, station labels and equipment, speed and length bins, tally duration and one
 * channel for each lane present. load must run before setHeader, which reads only what load
 * stored.
 */
package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.PropertiesIO;

import solvedex.formats.units.EnumShortLengthUnit;
import solvedex.formats.units.EnumSpeedUnit;
import solvedex.traffic.formats.ClassifiedLengthDef;
import solvedex.traffic.formats.ClassifiedSpeedDef;
import solvedex.traffic.formats.Equipment;
import solvedex.traffic.formats.EquipmentStationElementField;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.UnitsUsed;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigDataFile {

  /**
   * Indexed directly by lane number, so lane numbers must be 0 to 15; a larger one makes load
   * throw.
   */
  public final LaneConfigData[] lanes = new LaneConfigData[16];
  public final StationConfigData station = new StationConfigData();

  public void load(File dataFile) throws IOException {
    load(PropertiesIO.load(dataFile));
  }

  public void load(Properties p) {
    // Properties iterate in hash order, not file order, so the set methods must not depend on the
    // order of keys; the bin maxima are kept as running maximums for this reason.
    for (Map.Entry<Object, Object> e : p.entrySet()) {
      int laneID = getLaneID(e.getKey().toString());
      if (laneID > -1) {
        if (lanes[laneID] == null) {
          lanes[laneID] = new LaneConfigData(laneID);
        }
        lanes[laneID].set(trimProperty(laneID, e.getKey().toString()), e.getValue().toString());
      } else {
        station.set(e.getKey().toString(), e.getValue().toString());
      }
    }
  }

  /**
   * Removes "LaneN." from the key, e.g. Lane1.NearRange gives NearRange and 1.Lane1.ClassEight
   * gives 1.ClassEight. A zero-padded key such as Lane01.NearRange also gives NearRange.
   */
  private String trimProperty(int laneID, String name) {
    // Leading zeros in the lane number are allowed; with no match the plain "LaneN." form is
    // searched, and a key without it is returned unchanged.
    Matcher m = Pattern.compile("Lane0*" + laneID + "\\.").matcher(name);
    String propName = m.find() ? m.group() : "Lane" + laneID + ".";
    int i = name.indexOf(propName );
    if (i < 0) {
      return name;
    } else if (i == 0) {
      return name.substring(propName.length());
    } else {
      return name.substring(0, i) + name.substring(i + propName.length());
    }
  }

  private int getLaneID(String key) {
    //Lane01.NearRange
    //1.Lane1.ClassEight.GroupBoundary.high
    int p = key.indexOf('.');
    // First form: the key starts with "Lane" and its first dot is at index 6 or less, e.g.
    // "Lane01.NearRange" gives "01", which parses to 1; a non-numeric part falls through to the
    // second form.
    if (key.startsWith("Lane") && p > -1 && p <= 6) {
      String l = key.substring(4, p);
      try {
        return Integer.parseInt(l);
      } catch (Exception ex) {
        //not a lane number, try the other form
      }
    }

    // Second form: ".LaneN." anywhere, e.g. "1.Lane1.ClassEight" finds ".Lane" at 1 and reads
    // index 6 up to the dot at 7, giving 1; here a non-numeric part throws NumberFormatException
    // out of load.
    final int laneMidPoint = key.indexOf(".Lane");
    if (laneMidPoint > -1) {
      p = key.indexOf('.', laneMidPoint + 5);
      if (p > -1) {
        final String l = key.substring(laneMidPoint + 5, p);
        if (l.length() > 0) {
          return Integer.parseInt(l);
        }
      }
    }

    // -1 marks a station-level key.
    return -1;
  }

  public void setHeader(RawTrafficDataHeader header) throws Exception {
    // Units are set first because the bin methods below convert with header.F.FU; "English"
    // switches to US customary, and any other value leaves the units unchanged.
    if (station.Units != null) {
      if (station.Units.equalsIgnoreCase("English")) {
        UnitsUsed.SystemOfUnits.uscustomary.set(header.F.FU);
      }
    }
    if (station.FileVersion != null) {
      header.F.FV.producerVersion = station.FileVersion;
    }
    station.setStation(header.S);
    station.setSpeedBins(header.F.FU.getSpeed(), header.T.TS);
    station.setLengthBins(header.F.FU.getLengthShort(), header.T.TL);

    // Seconds are turned into minutes by integer division, e.g. 900 gives 15; an absent or zero
    // interval keeps the header's existing duration.
    if (station.DataIntervalSec > 0) {
      header.T.TD = TallyDurationEnum.fromMinutes(station.DataIntervalSec / 60);
    }

    // Channels are added in ascending lane order, only for lanes that appeared in the file.
    for (int laneID = 0; laneID < lanes.length; laneID++) {
      if (lanes[laneID] != null) {
        header.S.addChannel(laneID);
        lanes[laneID].setEquipment(header.S.SE);
        lanes[laneID].setLabels(header.S.SL);
      }
    }
  }

  public class StationConfigData {

    public int DataIntervalSec;
    public String SerialNumber;
    public String Units;
    public String ID;
    public String FileVersion;
    public String Description;
    public String Location;
    public final double[] latLng = new double[2];
    private int maxSpeedBin = 0;
    /**
     * 0x20 gives 32 slots, so bin numbers run from 0 to 31.
     */
    private final double[] speedBins = new double[0x20];
    private int maxLengthBin = 0;
    private final double[] lengthBins = new double[0x20];
    public final Properties props = new Properties();

    public void set(String name, String value) {
      // DataInterval is matched exactly, ignoring case; the others match by case-sensitive prefix
      // in this order, and unmatched keys are kept in props and later written out as station
      // records.
      if (name.equalsIgnoreCase("DataInterval")) {
        DataIntervalSec = Integer.parseInt(value);
      } else if (name.startsWith("SerialNumber")) {
        SerialNumber = value;
      } else if (name.startsWith("Units")) {
        Units = value;
      } else if (name.startsWith("FileVersion")) {
        FileVersion = value;
      } else if (name.startsWith("Description")) {
        setDescriptionField(value);
      } else if (name.startsWith("Location")) {
        Location = value;
      } else if (name.startsWith("ID")) {
        ID = value;
      } else if (name.startsWith("SpeedBin")) {
        int p = name.indexOf(".UpperBound");
        if (p > -1) {
          // "SpeedBin" is 8 characters and "Class" is 5, so SpeedBin12.UpperBound gives bin 12 and
          // Class3.UpperBound gives bin 3; a key without ".UpperBound" is dropped.
          String bin = name.substring(8, p);
          int b = Integer.parseInt(bin);
          if (b > maxSpeedBin) {
            maxSpeedBin = b;
          }
          speedBins[b] = Double.parseDouble(value);
        }
      } else if (name.startsWith("Class")) {
        int p = name.indexOf(".UpperBound");
        if (p > -1) {
          String bin = name.substring(5, p);
          int b = Integer.parseInt(bin);
          if (b > maxLengthBin) {
            maxLengthBin = b;
          }
          lengthBins[b] = Double.parseDouble(value);
        }
      } else {
        props.setProperty(name, value);
      }
    }

    private void setDescriptionField(String d) {
      try {
        // A description of two space-separated numbers is stored as latitude and longitude instead
        // of text; any failure, including fewer than two numbers, keeps it as the description.
        double[] ll = RawFmtUtils.splitDouble(d, ' ');
        latLng[0] = ll[0];
        latLng[1] = ll[1];
      } catch (Exception ex) {
        Description = d;
      }
    }

    public void setStation(RawTrafficDataStation S) {
      // A latitude of exactly 0 is treated as no position.
      if (latLng[0] != 0) {
        S.SG.setLatLng(latLng);
      }
      if (Description != null) {
        S.SL.addStationLabel(StationLabelElementField.description, Description);
      }
      if (Location != null) {
        // Location is added as a second description label after Description.
        S.SL.addStationLabel(StationLabelElementField.description, Location);
      }
      S.SN.add(SerialNumber);
      if (FileVersion != null) {
        S.SE.addStationRec(EquipmentStationElementField.counterversion, FileVersion);
      }
      for (Map.Entry<Object, Object> e : props.entrySet()) {
        S.SE.addStationRecXX(e.getKey().toString(), e.getValue().toString());
      }
    }

    /**
     * Only bins 0 to 2 are read: bin 0 gives the start, bin2 minus bin1 gives the width, and
     * maxSpeedBin gives the count, e.g. 8.05 and 16.10 give a width of 8.05 before conversion to
     * metric.
     */
    public void setSpeedBins(EnumSpeedUnit units, ClassifiedSpeedDef TS) {
      if (maxSpeedBin == 0) {
        return;
      }
      //0 km/h
      //SpeedBin1.UpperBound 8.05
      //SpeedBin31.UpperBound 256.41 (last)
      TS.setFrom(null, maxSpeedBin,
              units.toMetric(speedBins[2] - speedBins[1]),
              units.toMetric(speedBins[0]));
    }

    public void setLengthBins(EnumShortLengthUnit units, ClassifiedLengthDef TL) {
      if (maxLengthBin == 0) {
        return;
      }
      // Copies bins 0 through maxLengthBin-1, each converted to metric.
      double[] l = new double[maxLengthBin];
      for (int i = 0; i < l.length; i++) {
        l[i] = units.toMetric(lengthBins[i]);
      }
      TL.setFrom(null, l);
    }
  }

  public class LaneConfigData {

    public final int laneID;
    public String Description;
    public String Direction;
    public double NearRange;
    public double FarRange;

    public LaneConfigData(int l) {
      laneID = l;
    }

    /**
     * Names are compared ignoring case; NearRange and FarRange are parsed and also kept in props
     * so they reach the equipment records, while Description and Direction go only to the labels.
     */
    public void set(String name, String value) {
      if (name.equalsIgnoreCase("Description")) {
        Description = value;
      } else if (name.equalsIgnoreCase("Direction")) {
        Direction = value;
      } else if (name.equalsIgnoreCase("NearRange")) {
        NearRange = Double.parseDouble(value);
        props.setProperty(name, value);
      } else if (name.equalsIgnoreCase("FarRange")) {
        FarRange = Double.parseDouble(value);
        props.setProperty(name, value);
      } else {
        props.setProperty(name, value);
      }
    }
    /**
     * Initialised when the lane is built, before any set call, even though it is declared after
     * set.
     */
    public final Properties props = new Properties();

    public void setEquipment(Equipment E) {
      for (Map.Entry<Object, Object> e : props.entrySet()) {
        // Each stored property becomes a channel record for this lane.
        E.addChannelRecXX(e.getKey().toString(), laneID, e.getValue().toString());
      }
    }

    public void setLabels(StationLabels SL) {
      if (Description != null) {
        // E.g. Description "Far Lane" with ranges 10.0 and 25.5 gives "Far Lane (10.0 to 25.5)"; a
        // range that was never set shows as 0.0.
        SL.addChannelLabel(laneID, StationLabelElementField.description, Description + " (" + NearRange + " to " + FarRange + ")");
      }
      if (Direction != null) {
        SL.addChannelLabel(laneID, StationLabelElementField.to, Direction);
      }
    }
  }
}
