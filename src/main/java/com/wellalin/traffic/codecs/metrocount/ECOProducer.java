/*
 * Reads the 16-line text header of a Metrocount EC0 file and turns it into station, header and
 * tabular metadata, without decoding any vehicle records. loadHeader pulls the header lines and
 * ReadableData.convert parses them by fixed entry position into fields. createStation, toHeader
 * and getTabularMetaData each build their output from that parsed ReadableData. Direction comes
 * from a Dataset built from the parsed direction index, and each of these consumers skips
 * direction when no compass results.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

public class ECOProducer  extends TrafficFileDecoder {
  /**
   * Advertises the format: no tallies, IVR, weight or speed data, binary input and tabular
   * metadata extraction, registered under the key metro_eco.
   */
  public ECOProducer() {
    super.getInfo().dataTypes.hasTallies=false;
    super.getInfo().dataTypes.setIVR(false, false);
    super.getInfo().dataTypes.hasWeight=false;
    super.getInfo().dataTypes.hasSpeed=false;
    super.getInfo().key="metro_eco";
    super.getInfo().description="Metrocount EC0 (meta only)";
    super.getInfo().setVendor(EquipmentVendor.Metrocount);
    super.getInfo().device="5600/5700";
    super.getInfo().setFormatAsBinary();
    super.getInfo().canExtractTabularMetaData=true;
    super.getInfo().setChannel(1, 1);
  }

  @Override
  public void doProduce(String address) throws Exception{
    // Only header metadata can be read from this format, so record production is not available and
    // any call throws.
    throw new NoSuchMethodError("ECOProducer.doProduce(String)");
  }

  @Override
  public TrafficMonitoringStation createStation(File file ) throws Exception{
    ReadableData headerData=loadHeader(file);

    // A direction index below 5 gives one position and anything else gives two; the second
    // position is set to face opposite the first.
    TrafficMonitoringStation result=new TrafficMonitoringStation(headerData.dirIndex<5? 1: 2);
    result.setClientID(headerData.clientID);
    result.setDescription(headerData.desc);
    Dataset.Dataset_Direction dsd=headerData.getDataset_Direction();
    if (dsd!=null){
      result.getPosition(0).setDirection(dsd.mcCompass.AB_Compass);
      if(result.size()>1){
        result.getPosition(1).setDirection(dsd.mcCompass.AB_Compass.getOppositeDirectionCompass());
      }
    }
    return result;
  }

  /**
   * Reads 16 header lines in file order, then reads one more line and discards it. If the file is
   * shorter, readLine yields null entries and convert throws when it reaches one. The reader is
   * closed in finally even when parsing fails.
   */
  static public ReadableData loadHeader(File file ) throws Exception{
    LineNumberReader reader= new LineNumberReader(new FileReader(file));
    try{
      String[] header=new String[16];
      for(int i=0;i<16;i++){
        header[i]=reader.readLine();
      }
      reader.readLine();
      ReadableData result=ReadableData.convert(header);
      result.srcFile=file.getName();
      return result;
    }finally{
      reader.close();
    }
  }

  static public class ReadableData{
    public String srcFile;
    public int dirIndex;
    public String clientID;
    public String attribute;
    public int runTimeMins;
    public   int detSpacingMM;
    public int status;
    public String signature;
    /**
     * Upper and lower halves of used memory, parsed as hex from header entries 4 and 5.
     */
    public int memHI;
    public int memLO;
    public String desc;
    public String operator;
    public String serial;
    public String memoryTotal;
    
    /**
     * Picks a unit by size: up to 240 minutes stays in minutes, up to 4320 becomes whole hours,
     * and anything beyond becomes whole days; e.g. 1440 gives "24 hrs" and 5000 gives "3 days"
     * (5000/60=83, 83/24=3).
     */
    public String toRuntimeString() {
      if(runTimeMins<=240){
        return runTimeMins+" mins";
      }
      if(runTimeMins<=4320){
        return runTimeMins/60+" hrs";
      }
      return runTimeMins/60/24+" days";

    }
    public long getMemUsed() {
      // Joins the halves as memHI*65536+memLO, computed in int and then widened to long; e.g.
      // memHI=2, memLO=16 gives 131088.
      return memHI*65536+memLO;
    }
    public long getMemTotal() {
      return -1;
    }
    /**
     * Start time in the order year, month (1-based), day, hour, minute, as filled by convert.
     */
    public int[] startTime_yyyyMMdd_HHmm=new int[5];
    public double batteryM;
    public double batteryR;

    /**
     * Builds the header from the source file and station ID, one or two direction channels, start
     * and end time, and the attribute as a label, then copies the remaining values through the
     * ECField setters.
     */
    public RawTrafficDataHeader toHeader(){
      RawTrafficDataHeader result=new RawTrafficDataHeader();
      result.F.FV.addSource(srcFile);
      result.S.SI.set(clientID);
      // A failure while deriving direction is swallowed so the header is still produced, only
      // without channels.
      try{
        Dataset.Dataset_Direction dsd=getDataset_Direction();
        if(dsd!=null) {
          result.S.addChannel(1).setToDir(dsd.mcCompass.AB_Compass.code());
          if(dsd.mcCompass.has2Directions()) {
            result.S.addChannel(2).setToDir(dsd.mcCompass.BA_Compass.code());
          }
        }
      }catch(Exception e){

      }
      result.S.SR.setStartTime(getStartTime());
      result.S.SR.setEndTime(getEndTime());
      // Attributes longer than 6 characters become a group-name label; shorter non-empty ones are
      // stored as a survey ID label.
      if(attribute!=null && attribute.length()>0){
        if(attribute.length()>6) {
          result.S.SL.addStationLabel(StationLabelElementField.groupname, attribute);
        }else{
          result.S.SL.addOtherSystemStationLabel(WellalinPRNData.TrafficServerSystemLabels.tssurveyid.name(), attribute);
        }
      }
      ECFieldReader.ECField.ST.setFromReadableData(result, this);
      ECFieldReader.ECField.description.setFromReadableData(result, this);
      ECFieldReader.ECField.counterid.setFromReadableData(result, this);
      ECFieldReader.ECField.sensorspacing.setFromReadableData(result, this);
      ECFieldReader.ECField.memoryu.setFromReadableData(result, this);
      ECFieldReader.ECField.memoryt.setFromReadableData(result, this);
      ECFieldReader.ECField.batterym.setFromReadableData(result, this);
      ECFieldReader.ECField.batteryr.setFromReadableData(result, this);
      ECFieldReader.ECField.signature.setFromReadableData(result, this);
      return result;
    }

    public long getStartTime() {
      // Month is stored 1-based but passed as month-1 to match a calendar's 0-based month; seconds
      // and milliseconds are zero.
      return TimeUtils.newCalendar(startTime_yyyyMMdd_HHmm[0], startTime_yyyyMMdd_HHmm[1]-1, startTime_yyyyMMdd_HHmm[2], startTime_yyyyMMdd_HHmm[3], startTime_yyyyMMdd_HHmm[4], 0,0).getTimeInMillis();
    }
    public long getEndTime() {
      // runTimeMins*60 is int and the 1000L makes the rest long; e.g. 90 minutes adds 5400000 ms.
      return getStartTime()+runTimeMins*60*1000L;
    }

    /**
     * Builds a fresh Dataset and lets it decode dirIndex; returns null when no compass results, so
     * callers can skip direction.
     */
    public Dataset.Dataset_Direction getDataset_Direction() throws Exception{
      Dataset ds=new Dataset();
      ds.Direction.setFromEC0(dirIndex);
      if(ds.Direction.mcCompass!=null){
        return ds.Direction;
      }
      return null;
    }
    /**
     * Parses by fixed entry index; entries 0, 2, 7, 8 and 10 are not read. Status, memory and
     * runtime are hex, and direction index and spacing are decimal.
     */
    static public ReadableData convert(String[] header) {
      ReadableData result=new ReadableData();

      // Serial is the 8 characters after the first space, trimmed; memoryTotal is everything after
      // the last '='.
      int posSp=header[1].indexOf(' ')+1;
      result.serial = header[1].substring(posSp, posSp+8).trim();

      int posEq=header[1].lastIndexOf('=');
      result.memoryTotal = header[1].substring(posEq+1);

      // Status is the hex text before '+' minus the character just before it, and signature is the
      // rest; e.g. "1F +AB" gives status 31 and signature "AB". Without '+', the whole entry is
      // the status.
      int pos0 = header[3].indexOf('+');
      if(pos0>-1){
        result.status=Integer.parseInt(header[3].substring(0, pos0-1), 16);
        result.signature=header[3].substring(pos0+1);
      }else{
        result.status=Integer.parseInt(header[3], 16);
      }
      result.memHI=Integer.parseInt(header[4], 16);
      result.memLO=Integer.parseInt(header[5], 16);
      // Runtime is the hex text up to the first space; e.g. "5A0 x" gives 1440 minutes.
      String runTime=header[6];
      if(header[6].indexOf(' ')>-1){
        runTime=runTime.substring(0, header[6].indexOf(' '));
      }
      result.runTimeMins=Integer.parseInt(runTime, 16);

      // The start time is taken from between '(' and ')', dropping the character just before ')'.
      // It is read by position: hour at 0-1, minute 3-4, day 6-7, month 9-10, year 12-15.
      // Separators are not checked.
      int pos1 = header[9].indexOf('(');
      int pos2 = header[9].indexOf(')',pos1);
      String startTime = header[9].substring(pos1+1, pos2-1).trim();

      result.startTime_yyyyMMdd_HHmm[3]=Integer.parseInt(startTime.substring(0,2)); //hr
      result.startTime_yyyyMMdd_HHmm[4]=Integer.parseInt(startTime.substring(3,5)); //mins
      result.startTime_yyyyMMdd_HHmm[2]=Integer.parseInt(startTime.substring(6,8)); //day
      result.startTime_yyyyMMdd_HHmm[1]=Integer.parseInt(startTime.substring(9,11)); //month
      result.startTime_yyyyMMdd_HHmm[0]=Integer.parseInt(startTime.substring(12,16));

      // Optional battery readings follow ')' as "+(M=" value 'V', then "R=" value 'V'. A value
      // that fails to parse or has no closing 'V' leaves its field at 0.0.
      final String MSTR="+(M=";
      int posM = header[9].indexOf(MSTR, pos2);
      if(posM>-1){
        int posMV=header[9].indexOf('V', posM);
        try{
          result.batteryM=Double.parseDouble(header[9].substring(posM+MSTR.length(), posMV).trim());
        }catch(Exception e2){

        }
        final String RSTR="R=";
        int posR = header[9].indexOf(RSTR, posMV);
        if(posR>-1){
          int posRV=header[9].indexOf('V', posR+RSTR.length());
          try{
            result.batteryR=Double.parseDouble(header[9].substring(posR+RSTR.length(), posRV).trim());
          }catch(Exception e2){

          }
        }
      }

      // Direction index and detector spacing are the decimal numbers before the first space of
      // their entries; an entry with no space makes substring throw.
      pos1 = header[11].indexOf(' ');
      result.dirIndex=Integer.parseInt(header[11].substring(0, pos1));

      pos1 = header[12].indexOf(' ');
      result.detSpacingMM=Integer.parseInt(header[12].substring(0, pos1).trim());

      // Client ID and attribute are split at the first '+' only when it lies past position 0. A
      // leading '+', or no '+', leaves the whole trimmed entry as the client ID and the attribute
      // null.
      String clientIDInfo=header[13].trim();
      int pos3=clientIDInfo.indexOf('+');
      if(pos3>0){
        result.clientID=clientIDInfo.substring(0, pos3).trim();
        result.attribute=clientIDInfo.substring(pos3+1).trim();
      }else{
        result.clientID=clientIDInfo;
      }
      result.operator=header[14];
      result.desc=header[15];
      return result;
    }
  }

  @Override
  public String[] getTabularMetaDataHeader(String language){
    // Column order here is the index scheme used by getTabularMetaData's setField and key field
    // calls.
    return new String[]{"Station ID", "Description", "Dir", "Runtime", "Date", "Serial", "Attrib", "Operator", "Spacing MM", "Mem"};
  }

  @Override
  public MetaDataFieldList getTabularMetaData( TabularMetaDataSession session) throws Exception{
    ReadableData headerData=loadHeader(session.getCurrentFile());
    MetaDataFieldList result=new MetaDataFieldList(headerData.clientID, -1, 9);
    // Key fields point description, collection date and serial number at table columns 1, 4 and 5.
    result.getKeyFields().set(MetaDataKeyFieldEnum.description, 1);
    result.getKeyFields().set(MetaDataKeyFieldEnum.collectionDate, 4);
    result.getKeyFields().set(MetaDataKeyFieldEnum.serialNo, 5);

    result.set(MetaDataKeyFieldEnum.description, headerData.desc);
    Dataset.Dataset_Direction dsd=headerData.getDataset_Direction();
    if(dsd!=null) {
      result.setField(2, dsd.mcCompass.AB_Compass.toString());
    }
    result.setField(3, headerData.toRuntimeString());

    result.set(MetaDataKeyFieldEnum.collectionDate, headerData.getStartTime());
    result.set(MetaDataKeyFieldEnum.serialNo, headerData.serial);

    result.setField(6, headerData.attribute);
    result.setField(7, headerData.operator);
    result.setField(8, headerData.detSpacingMM);
    // Spacing other than 1000 mm is marked as an issue on the spacing column.
    if(headerData.detSpacingMM!=1000){
      result.addFieldIssue(8, 1, true);
    }

    // Column 9 receives getMemTotal, which returns -1 for every file.
    result.setField(9, headerData.getMemTotal());
    return result;
  }


}
