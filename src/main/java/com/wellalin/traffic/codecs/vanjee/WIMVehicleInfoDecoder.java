/*
 * Converts a CSV export of weigh-in-motion vehicle records into RawTrafficData and writes it as a
 * text file. convert drives the flow: loadCSV turns each data row into a WIMVehicleInfoRec by
 * fixed column position, toRTD builds the header and one VehicleRec per record through toRec, and
 * the result is written under a generated filename. Every field is expected to be wrapped in
 * quotes, which parseString strips before any numeric parsing. All rows share the one
 * SimpleDateFormat field when their pass time is parsed.
 */
package com.wellalin.traffic.codecs.vanjee;

import com.ixnovia.apputils.CopyUtils;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WIMVehicleInfoDecoder {

  /**
   * Recognises the format by the quoted names of the first three header columns; the comparison is
   * exact, so unquoted or reordered headers do not match.
   */
  static public boolean matches(String firstLine){
    return firstLine.startsWith("\"HSData_Id\",\"Lane_Id\",\"HSData_DT\"");
  }

  public List<WIMVehicleInfoRec> loadCSV(File f) throws Exception {
    List<WIMVehicleInfoRec> result = new ArrayList<>();
    List<String> lines = CopyUtils.loadStrings(f);
    // Starts at 1 because the first line holds column names; each later line becomes one record,
    // and a row that fails to parse aborts the whole load.
    for(int i=1; i<lines.size(); i++){
      String[] fields = RawFmtUtils.split(lines.get(i),',');
      result.add(toWIMVehicleInfoRec(fields));
    }
    return result;
  }

  final SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy/M/d HH:mm:ss");

  private WIMVehicleInfoRec toWIMVehicleInfoRec(String[] fields) throws Exception{
    int MAX_AXLES = 8, MAX_GROUPS = 8;
    WIMVehicleInfoRec result = new WIMVehicleInfoRec(MAX_AXLES, MAX_GROUPS);
    int i = 0;
    // The cursor i walks a fixed column layout: 0 to 7 are scalar fields with 3 and 7 skipped, 8
    // to 15 axle weights, 16 to 23 group weights, 24 to 30 the seven gaps between eight axles,
    // then scalars up to the plate colour at 42, 43 to 50 axle speeds and 51 to 58 group types. A
    // row with fewer columns throws ArrayIndexOutOfBoundsException, and extra columns are ignored.
    result.HSData_Id = parseInt(fields[i++]);
    result.Lane_Id = parseInt(fields[i++]);
    result.HSData_DT = sdf.parse(parseString(fields[i++])).getTime();
    i++; //Oper_Direc not read
    result.Axle_Num = parseInt(fields[i++]);
    result.AxleGrp_Num = parseInt(fields[i++]);
    result.Gross_Load = parseInt(fields[i++]);
    i++; //Veh_Type not read
    for(int a=0; a<MAX_AXLES; a++) result.AxleWt[a] = parseInt(fields[i++]);
    for(int a=0; a<MAX_GROUPS; a++) result.AxleGrpWt[a] = parseInt(fields[i++]);
    for(int a=0; a<MAX_AXLES-1; a++) result.AxleDis[a] = parseInt(fields[i++]);
    result.Violation_Id = parseInt(fields[i++]);
    result.OverLoad_Sign = parseInt(fields[i++]);
    result.BeliefValue = parseInt(fields[i++]);
    result.Speed = parseInt(fields[i++]);
    result.Acceleration = parseInt(fields[i++]);
    result.Temperature = parseInt(fields[i++]);
    result.Veh_Length = parseInt(fields[i++]);
    result.Veh_Width = parseInt(fields[i++]);
    result.Veh_Height = parseInt(fields[i++]);
    result.QAT = parseDouble(fields[i++]);
    result.setLicense_Plate(parseString(fields[i++]));
    result.License_Plate_Color = parseString(fields[i++]);
    for(int a=0; a<MAX_AXLES; a++) result.AxleSpeed[a] = parseInt(fields[i++]);
    for(int a=0; a<MAX_GROUPS-1; a++) result.AxleGrpType[a] = AxleGroupTypeEnum.fromCode(parseInt(fields[i++]));
    result.AxleGrpType8 = parseInt(fields[i++]);
    //toDo more fields
    return result;
  }

  int parseInt(String value){
    // For example the field "12", quotes included, becomes 12.
    return Integer.parseInt(parseString(value));
  }
  double parseDouble(String value){
    return Double.parseDouble(parseString(value));
  }
  //strips the surrounding quotes
  String parseString(String value){
    // A value shorter than two characters throws StringIndexOutOfBoundsException.
    return value.substring(1,value.length()-1);
  }

  public RawTrafficData toRTD(File srcFile, List<WIMVehicleInfoRec> records) {
    RawTrafficData result = new RawTrafficData();
    result.header.F.FD = System.currentTimeMillis();
    result.header.F.FV.addSourceFile(srcFile);
    result.header.T.TC.setAll("china8", MergerVehicleTypeEnum.values().length - 1, 0);
    result.header.VV.addField(VehicleFieldsEnum.vehicleid);
    result.header.VV.addField(VehicleFieldsEnum.height);
    result.header.VV.addField(VehicleFieldsEnum.width);
    result.header.VV.addField(VehicleFieldsEnum.length);
    result.header.VV.addField(VehicleFieldsEnum.vclass);
    result.header.VV.addField(VehicleFieldsEnum.speed);
    result.header.VV.addField(VehicleFieldsEnum.naxles);
    result.header.VV.addField(VehicleFieldsEnum.ngroups);
    result.header.VV.addField(VehicleFieldsEnum.mass);
    result.header.VV.addField(VehicleFieldsEnum.tempsurf);
    result.header.VV.addField(VehicleFieldsEnum.idtag);
    result.header.VA.addField(AxleFieldsEnum.amass);
    result.header.VA.addField(AxleFieldsEnum.aspace);
    //add channels
    {
      // Each distinct lane becomes one channel; the set collapses duplicates, and channels are
      // added in set iteration order, not sorted.
      HashSet<Integer> set = new HashSet<>();
      for (WIMVehicleInfoRec v : records) set.add(v.Lane_Id);
      for (Integer ch : set) result.header.S.addChannel(ch);
    }
    //add vehicles
    for(WIMVehicleInfoRec r:records){
      VehicleRec veh = result.header.VV.create(r.Lane_Id, r.HSData_DT);
      // A record whose conversion throws is left out, while the remaining records are still added.
      try{
        toRec(r, veh);
        result.addObservation(veh);
      }catch (Exception ex){}
    }
    result.setStationStartStopFromObservations();
    return result;
  }

  private void toRec(WIMVehicleInfoRec in, VehicleRec result) {
    result.id           = in.HSData_Id;
    // Dimensions arrive in tenths of a metre, so 125 becomes 12.5 m.
    result.heightMeters = in.Veh_Height/10.0;
    result.widthMeters  = in.Veh_Width/10.0;
    result.lengthMeters = in.Veh_Length/10.0;
    // Negative speed readings are stored as their magnitude, e.g. -40 becomes 40 km/h.
    result.speedKph     = Math.abs(in.Speed);
    result.ngroups      = in.AxleGrp_Num;
    // Gross load arrives in tenths of a tonne, e.g. 125 becomes 12500 kg.
    result.massKg       = in.Gross_Load*100;
    result.getTemperature().surface.set(in.Temperature);
    result.setLicensePlate(in.License_Plate_Zone, in.License_Plate_Value);
    // Creates Axle_Num axles. Only the first eight get values because the record holds eight, and
    // the first axle gets no spacing because distances lie between consecutive axles. Distances
    // are divided by 1000 and stored on the later axle, e.g. 3500 in AxleDis[0] becomes 3.5 m on
    // axle 1.
    result.addAxles(in.Axle_Num);
    for(int i=0; i<in.Axle_Num; i++){
      if(i<8){
        result.axles.get(i).amassKg = in.AxleWt[i];
        if(i>0) result.axles.get(i).aspaceMeters = in.AxleDis[i-1]/1000.0;
      }
    }
  }

  public File convert(File input, File outputDir) throws Exception{
    List<WIMVehicleInfoRec> records = loadCSV(input);
    RawTrafficData rtd = toRTD(input, records);
    //write output file
    RawTrafficDataFilename fn = new RawTrafficDataFilename();
    fn.setStationID("wim");
    // The filename's start date comes from the last record's pass time, so an empty CSV makes this
    // get throw IndexOutOfBoundsException.
    fn.setStartDate(RawFmtUtils.newGregorianCalendar(records.get(records.size()-1).HSData_DT));
    File result = new File(outputDir, fn.toString());
    RawTrafficDataFileTXTEncoder.writeData(result, rtd);
    return result;
  }

}
