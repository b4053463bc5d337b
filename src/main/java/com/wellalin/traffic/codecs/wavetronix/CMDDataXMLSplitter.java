package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;

/**
 * <?xml version="1.0" encoding="utf-8" ?>
 * <CMDData>
 *     <Sensor>
 *         <Id>20036</Id>
 *         <SensorInterval>60</SensorInterval>
 *         <CustomId />
 *         <Type>SS_125</Type>
 *         <Location />
 *         <Description />
 *         <Address />
 *         <ClassDefinitionList>
 *             <ClassName>VC01</ClassName>
 *             <Boundary>20</Boundary>
 *             <ClassDefinition>
 *                 <ClassName>VC02</ClassName>
 *                 <Boundary>75</Boundary>
 *             </ClassDefinition>
 *             <ClassDefinition>
 *                 <ClassName>VC03</ClassName>
 *                 <Boundary>140</Boundary>
 *             </ClassDefinition>
 *             <ClassDefinition>
 *                 <ClassName>VC04</ClassName>
 *                 <Boundary>270</Boundary>
 *             </ClassDefinition>
 *             <ClassDefinition>
 *                 <ClassName>VC05</ClassName>
 *                 <Boundary>600</Boundary>
 *             </ClassDefinition>
 *             <ClassDefinition>
 *                 <ClassName>VC06</ClassName>
 *                 <Boundary>1000</Boundary>
 *             </ClassDefinition>
 *             <ClassDefinition>
 *                 <ClassName>VC07</ClassName>
 *                 <Boundary>LongerThanAnyVeh</Boundary>
 *             </ClassDefinition>
 *         </ClassDefinitionList>
 *         <DataList>
 *             <Entry>
 *                 <Time>1/27/2015 2:00:00 PM</Time>
 *                 <Lane>1</Lane>
 *                 <LaneDescription>Far Lane</LaneDescription>
 *                 <Speed>0</Speed>
 *                 <Volume>0</Volume>
 *                 <Occupancy>0</Occupancy>
 *                 <Speed85>0</Speed85>
 *                 <Headway>0</Headway>
 *                 <Gap>0</Gap>
 *             </Entry>
 *             <Entry>
 *                 <Time>1/27/2015 2:00:00 PM</Time>
 *                 <Lane>2</Lane>
 *                 <LaneDescription>Near Lane</LaneDescription>
 *                 <Speed>0</Speed>
 *                 <Volume>0</Volume>
 *                 <Occupancy>0</Occupancy>
 *                 <Speed85>0</Speed85>
 *                 <Headway>0</Headway>
 *                 <Gap>0</Gap>
 *             </Entry>
 *             <Entry>
 *                 <Time>1/27/2015 2:01:00 PM</Time>
 *                 <Lane>1</Lane>
 *                 <LaneDescription>Far Lane</LaneDescription>
 *                 <Speed>0</Speed>
 *                 <Volume>1</Volume>
 *                 <Occupancy>0.127</Occupancy>
 *                 <Speed85>0</Speed85>
 *                 <Headway>0</Headway>
 *                 <Gap>0</Gap>
 *             </Entry>
 *             <Entry>
 *                 <Time>1/27/2015 2:01:00 PM</Time>
 *                 <Lane>2</Lane>
 *                 <LaneDescription>Near Lane</LaneDescription>
 *                 <Speed>0</Speed>
 *                 <Volume>0</Volume>
 *                 <Occupancy>0</Occupancy>
 *                 <Speed85>0</Speed85>
 *                 <Headway>0</Headway>
 *                 <Gap>0</Gap>
 *             </Entry>             
 *         </DataList>
 *     </Sensor>
 *     <DataSummary>
 *         <TotalExpectedEntries>17424</TotalExpectedEntries>
 *         <TotalDataEntries>17424</TotalDataEntries>
 *         <TotalSensors>1</TotalSensors>
 *         <TotalSensorsWithoutData>0</TotalSensorsWithoutData>
 *         <TotalSensorsWithPartialEntries>0</TotalSensorsWithPartialEntries>
 *         <TotalSensorsWithAllEntries>1</TotalSensorsWithAllEntries>
 *     </DataSummary>
 * </CMDData>
 *
 */
public class CMDDataXMLSplitter extends MultiStationTrafficFileDecoder  {

  /**
   * A new info object is built on every call, so changes made to the returned value are not kept
   * between calls.
   */
  @Override
  public TrafficFileDecoderInfo getInfo() {
    TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);
    result.device = "WX Various";
    result.setVendor(EquipmentVendor.WaveTronix);
    result.key = "wxsscmddata";
    result.setFormatAsText(true);
    result.hasGPS = false;
    // Declared as class/volume data, with comment codes and no GPS.
    result.hasCommentCodes = true;
    result.dataTypes.setClassVolumeStandardProperties();
    result.description = "SmartSensor HD 125";
    return result;
  }

  @Override
  public int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
    // Reports 0 files split; the destination folder and meter are not used.
    return 0;
  }

  @Override
  public StationList readStations(File rawTrafficDataFile) throws Exception {
    // Returns null rather than an empty list, so callers get no station list from this decoder.
    return null;
  }

  
}
