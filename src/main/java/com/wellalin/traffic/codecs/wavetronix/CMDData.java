package com.wellalin.traffic.codecs.wavetronix;

import java.util.ArrayList;
import java.util.List;

/**
 * <?xml version="1.0" encoding="utf-8" ?> <CMDData> <Sensor> <Id>20036</Id>
 * <SensorInterval>60</SensorInterval> <CustomId /> <Type>SS_125</Type>
 * <Location /> <Description /> <Address /> <ClassDefinitionList> <ClassName>VC01</ClassName>
 * <Boundary>20</Boundary> <ClassDefinition> <ClassName>VC02</ClassName>
 * <Boundary>75</Boundary> </ClassDefinition> <ClassDefinition>
 * <ClassName>VC03</ClassName> <Boundary>140</Boundary> </ClassDefinition>
 * <ClassDefinition> <ClassName>VC04</ClassName> <Boundary>270</Boundary>
 * </ClassDefinition> <ClassDefinition> <ClassName>VC05</ClassName>
 * <Boundary>600</Boundary> </ClassDefinition> <ClassDefinition>
 * <ClassName>VC06</ClassName> <Boundary>1000</Boundary> </ClassDefinition>
 * <ClassDefinition> <ClassName>VC07</ClassName> <Boundary>LongerThanAnyVeh</Boundary>
 * </ClassDefinition> </ClassDefinitionList> <DataList> <Entry> <Time>1/27/2015
 * 2:00:00 PM</Time> <Lane>1</Lane> <LaneDescription>Far Lane</LaneDescription>
 * <Speed>0</Speed> <Volume>0</Volume> <Occupancy>0</Occupancy>
 * <Speed85>0</Speed85> <Headway>0</Headway> <Gap>0</Gap> </Entry> <Entry>
 * <Time>1/27/2015 2:00:00 PM</Time> <Lane>2</Lane> <LaneDescription>Near
 * Lane</LaneDescription> <Speed>0</Speed> <Volume>0</Volume>
 * <Occupancy>0</Occupancy> <Speed85>0</Speed85> <Headway>0</Headway>
 * <Gap>0</Gap> </Entry> <Entry> <Time>1/27/2015 2:01:00 PM</Time> <Lane>1</Lane>
 * <LaneDescription>Far Lane</LaneDescription> <Speed>0</Speed> <Volume>1</Volume>
 * <Occupancy>0.127</Occupancy> <Speed85>0</Speed85> <Headway>0</Headway>
 * <Gap>0</Gap> </Entry> <Entry> <Time>1/27/2015 2:01:00 PM</Time> <Lane>2</Lane>
 * <LaneDescription>Near Lane</LaneDescription> <Speed>0</Speed> <Volume>0</Volume>
 * <Occupancy>0</Occupancy> <Speed85>0</Speed85> <Headway>0</Headway>
 * <Gap>0</Gap> </Entry> </DataList> </Sensor> <DataSummary>
 * <TotalExpectedEntries>17424</TotalExpectedEntries>
 * <TotalDataEntries>17424</TotalDataEntries>
 * <TotalSensors>1</TotalSensors>
 * <TotalSensorsWithoutData>0</TotalSensorsWithoutData>
 * <TotalSensorsWithPartialEntries>0</TotalSensorsWithPartialEntries>
 * <TotalSensorsWithAllEntries>1</TotalSensorsWithAllEntries> </DataSummary>
 * </CMDData>
 */
public class CMDData {

  /**
   * One Sensor per Sensor element in the CMDData document shown above.
   */
  public final List<Sensor> sensors = new ArrayList<Sensor>();
  public final DataSummary dataSummary = new DataSummary();

  public class Entry {

    /**
     * Time is kept as the raw text, e.g. "1/27/2015 2:00:00 PM", with a 12-hour clock and no
     * leading zeros.
     */
    public String Time;
    public int Lane;
    public String LaneDescription;
    public double Speed;
    public int Volume;
    /**
     * Occupancy can be fractional, e.g. 0.127, so it is held as a double while Volume stays a
     * whole count.
     */
    public double Occupancy;
    public double Speed85;
    public double Headway;
    public double Gap;
  }

  public class DataList {

    public int ExpectedEntryCount;
    public int EntryCount;
    public int DataInterval;
    public final List<Entry> entries = new ArrayList<Entry>();
  }

  public class ClassDefinition {

    /**
     * Boundary is an int, but the last class in the sample uses the text LongerThanAnyVeh as its
     * boundary, which does not fit this field.
     */
    public int Boundary;
    public String Name;
  }

  public class Sensor {

    public final List<ClassDefinition> classDefinitions = new ArrayList<ClassDefinition>();
    public final DataList dataList = new DataList();

    /**
     * SensorInterval is in seconds in the sample: 60 matches the one-minute step between entries.
     */
    public int SensorInterval;
    public String Type;
    public String Location;
    public String Description;
    public String Address;
    public String CustomId;
    public String Id;
  }

  public class DataSummary {

    /**
     * In the sample the expected and actual entry totals are equal (17424), which means no entries
     * are missing.
     */
    public int TotalExpectedEntries;
    public int TotalDataEntries;
    public int TotalSensors;
    public int TotalSensorsWithoutData;
    public int TotalSensorsWithPartialEntries;
    public int TotalSensorsWithAllEntries;
  }
}
