/*
 * Decodes a workbook of hourly vehicle class counts into two-channel hourly tallies and station
 * metadata. loadFile reads the header from sheet 0 and 48 hourly rows from each of sheets 0 and 1.
 * doProduce pairs the rows at the same index into one HourlyTallyRecord per hour, dates them from
 * the header date, and hands the list to goForward. readHeader tells two sheet layouts apart by
 * cell B4, and the header's setDescription, getDate and parseLLValue turn its free text into
 * county, road, date and coordinates. getStationId, createStation and the tabular metadata methods
 * rely on the header.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.SiteDemangler;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class AVCSiteXLSDecoder extends TrafficFileDecoder{

  public class AVCSiteXLSFile{
    public AVCSiteXLSHeader header_Dir1 = new AVCSiteXLSHeader();
    public AVCSiteXLSHeader header_Dir2 = new AVCSiteXLSHeader();
    public AVCSiteXLSHourRec[] hours_Dir1 = new AVCSiteXLSHourRec[90];
    public AVCSiteXLSHourRec[] hours_Dir2 = new AVCSiteXLSHourRec[90];
  }

  public class AVCSiteXLSHeader implements TrafficFileHeader{
    public String date;
    public String siteId;
    public String prnFileName;
    private String description;
    public String road;
    public String route;
    public String county;
    public String direction;
    public String mp;
    public String lat;
    public String lng;
    @Override
    public String getStationID(){
      try{
        return Integer.toString((int) Double.parseDouble(siteId));
      }catch(Exception ex){
        return siteId;
      }
    }

    /**
     * Splits text of the form road, two spaces, description, two spaces, county name, " County".
     * For "US 50,  NEAR BRIDGE  ADAMS COUNTY" the match is at 26 and the last double space before
     * index 24 is at 19, so county is "ADAMS". The rest, "US 50,  NEAR BRIDGE", splits at its
     * double space at 6 into road "US 50", with the trailing comma dropped, and description "NEAR
     * BRIDGE".
     */
    public void setDescription(String value){
      int endIndex = value.toLowerCase().indexOf(" county");
      if(value.length() > endIndex + 10){
        int nextIndex = value.toLowerCase().indexOf(" county", endIndex + 10);
        if(nextIndex > -1){
          endIndex = nextIndex;
        }
      }
      String roadDesc = null;
      if(endIndex > -1){
        int beginIndex = value.substring(0, endIndex - 2).lastIndexOf("  ");
        if(beginIndex < 0){
          beginIndex = 0;
        }
        county = value.substring(beginIndex, endIndex).trim();
        roadDesc = value.substring(0, beginIndex).trim();
      }else{
        roadDesc = value;
      }

      // Road is everything before the last double space and description everything after it;
      // without a double space the whole text becomes the description and road keeps its previous
      // value.
      int beginIndex = roadDesc.lastIndexOf("  ");
      if(beginIndex > -1){
        road = roadDesc.substring(0, beginIndex).trim();
        if(road != null && road.endsWith(",")){
          road = road.substring(0, road.length() - 1);
        }
        description = roadDesc.substring(beginIndex).trim();
      }else{
        description = roadDesc.trim();
      }

      // When no road was split off, the single field becomes the road. Texts longer than 17
      // characters go to SiteDemangler, whose successful result sets either road or route plus
      // description, all upper-cased; otherwise description stays null.
      if(road == null && description != null){
        //Possible that only a single description field included, de-mangle
        road = description;
        description = null;
        if(road.length() > 17){
          SiteDemangler sd = new SiteDemangler();
          SiteDemangler.RoadOrRouteAndDescription didSomething = sd.deMangleRoadDescription(road, description);
          if(didSomething.result){
            if(didSomething.isRoadOrRoute()){
              road = didSomething.roadOrRoute.toUpperCase();
            }else{
              route = didSomething.roadOrRoute.toUpperCase();
            }
            description = didSomething.description.toUpperCase();
          }
        }
      }
    }
    public String getDescription(){
      return description;
    }

    /**
     * Any parse failure is swallowed, so an unparseable lat gives {0, 0} and an unparseable lng
     * keeps the parsed lat with longitude 0. A longitude strictly between 65 and 125 is negated,
     * so "80.5" becomes -80.5.
     */
    public double[] getLatLng() throws Exception{
      double[] result = new double[2];
      try{
        result[0] = Double.parseDouble(lat);
        result[1] = Double.parseDouble(lng);
        if(result[1] > 65 && result[1] < 125){
          //WV LAT LONG has no '-', normalize
          result[1] = -result[1];
        }
      }catch(Exception ex){}
      return result;
    }

    /**
     * Tries a range of two slash dates, using only the first, then dd-MMM-yyyy, then the slash
     * forms below; the result is epoch milliseconds.
     */
    public long getDate() throws Exception{
      int pos = date.indexOf('-');
      // A hyphen past index 6 is taken as the separator of a range such as "mm/dd/yyyy -
      // mm/dd/yyyy", where it sits at 11; in dd-MMM-yyyy the first hyphen is at 1 or 2.
      if(pos > 6){
//mm/dd/yyyy  - mm/dd/yyyy
        String part = date.substring(0, pos).trim();
        int slashPos1 = part.indexOf('/');
        int slashPos2 = part.indexOf('/', slashPos1 + 1);
        String month = part.substring(0, slashPos1);
        String day = part.substring(slashPos1 + 1, slashPos2);
        String year = part.substring(slashPos2 + 1);

        return TimeUtils.newCalendar(TimeUtils.fixY2K(Integer.parseInt(year)), Integer.parseInt(month) - 1, Integer.parseInt(day)).getTimeInMillis();
      }else if (pos > -1){
        // dd-MMM-yyyy
        int slashPos1 = date.indexOf('-', pos + 1);
        if(slashPos1 > -1){
          return TimeUtils.simpleDateFormat("dd-MMM-yyyy").parse(date).getTime();
        }
      }
      pos = date.indexOf('/');
      // A first slash at index 1 or 2 starts a month/day/year date, e.g. "7/15/2011"; with a single
      // slash it is a compact month/day+year form whose last four characters are the year, e.g.
      // "7/152011" gives July 15 2011.
      if(pos > 0 && pos < 3){
        int slashPos2 = date.indexOf('/', pos + 1);
        if(slashPos2 == -1){
          String month = date.substring(0, pos);
          String day = date.substring(pos + 1, date.length() - 4);
          String year = date.substring(date.length() - 4);

          return TimeUtils.newCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day)).getTimeInMillis();
        }else{
          //mm/dd/yyyy
          String year = date.substring(slashPos2 + 1).trim();
          return TimeUtils.newCalendar(TimeUtils.fixY2K(Integer.parseInt(year)), Integer.parseInt(date.substring(0, pos)) - 1, Integer.parseInt(date.substring(pos + 1, slashPos2))).getTimeInMillis();
        }
      }

      // Reached when neither hyphen form matched and the first slash is missing, at index 0, or at
      // index 3 or later.
      return 0;//Unrecognized format
    }

    @Override
    public boolean isMetricOrUSC(){
      return false;
    }

    /**
     * Builds a station from the header fields. Failures reading coordinates or direction are
     * swallowed, so a station is still returned; position 0 gets the header direction and position
     * 1 its opposite.
     */
    public TrafficMonitoringStation toStation(){
      TrafficMonitoringStation result = new TrafficMonitoringStation(2);

      result.setClientID(getStationID());
      result.setRoad(road);
      result.setPostedRouteNumber(route);
      result.setCheckMass(false);
      result.setCheckSpeed(false);
      result.setDescription(description);
      // The county name must be present in MITEZARegionalHierarchy, or cnty is null and the next
      // line throws.
      CountyDistrictRegionalHierarchy.RegionalHierarchyCounty cnty = MITEZARegionalHierarchy.instance.getCountyFromName(county);
      result.setDefaultPrimaryRegion(cnty.getName());
      result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
      result.setVolClassWIM(false, true, true, false);
      try{
        double[] latlng = getLatLng();
        result.setLatLng(latlng[0], latlng[1]);
      }catch(Exception ex){}
      try{
        Compass compass = Compass.fromString(direction);
        result.getPosition(0).setDirection(compass);
        result.getPosition(1).setDirection(compass.getOppositeDirectionCompass());
      }catch(Exception ex){};
      return result;
    }
  }

  public class AVCSiteXLSHourRec{
    public String hour;
    public int[] classVolumes = new int[13];

    public int getVehCount(){
      int result = 0;
      for(int x: classVolumes){
        result = result + x;
      }
      return result;
    }

    /**
     * Converts a label counted in hundreds to a zero-based hour: "100" gives 0, "2400" gives 23
     * and "1300.0" gives 12. A non-numeric label throws NumberFormatException.
     */
    public int getHour(){
      return (int) (Double.parseDouble(hour) / 100) - 1;
    }

    public void toTally(WimnetTally result, int ch){
      result.setChannel(ch);
      result.setVehCount(getVehCount());
      result.setVehClassCounts(classVolumes, 1);
    }
  }

  @SuppressWarnings("ResultOfObjectAllocationIgnored")
  public AVCSiteXLSDecoder(){
    this.getInfo().key = "wvdotxls";
    this.getInfo().description = "WV DOT Excel Class by Hour";
    this.getInfo().setVendor(EquipmentVendor.MITEZA);
    this.getInfo().device = "N/A";
    this.getInfo().setFormatAsBinary();
    this.getInfo().hasGPS = true;
    this.getInfo().setChannel(1, 1);

    this.getInfo().dataTypes.setClassVolumeStandardProperties();
  }//constructor

  @Override
  public void doProduce(String rawFile) throws Exception{
    AVCSiteXLSFile file = loadFile(new File(rawFile));
    int lastHour = -1;
    final int HOURS_PER_FILE = 48;
    long startDate = file.header_Dir1.getDate();
    List<HourlyTallyRecord> list = new ArrayList<HourlyTallyRecord>();
    for(int hr = 0; hr < HOURS_PER_FILE; hr++){
      if(file.hours_Dir1[hr].getHour() < lastHour){
        startDate = startDate + TimeUtils.MSEC_IN_DAY;
      }
      lastHour = file.hours_Dir1[hr].getHour();
      long time = startDate + TimeUtils.MSEC_IN_HOUR * file.hours_Dir1[hr].getHour();
      HourlyTallyRecord rec = new HourlyTallyRecord(time, 1, 2);
      file.hours_Dir1[hr].toTally(rec.getHourlyChannelTally(1).getHourlySummary(), 1);
      file.hours_Dir2[hr].toTally(rec.getHourlyChannelTally(2).getHourlySummary(), 2);
      list.add(rec);
    }
    super.goForward(list, LocationBindingMethod.ChannelOnly);
  }

  @Override
  public String[] getTabularMetaDataHeader(String language){
    // Column order must match getTabularMetaData, where Site Id is the record key and fields 1 to
    // 4 are County, PRN, Date and Dir in that order.
    String[] result = {"Site Id", "County", "PRN", "Date", "Dir"};
    return result;
  }

  @Override
  public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception{
    AVCSiteXLSFile file = loadFile(session.getCurrentFile());
    MetaDataFieldList result = new MetaDataFieldList(file.header_Dir1.getStationID(), -1, 4);
    double[] ll = file.header_Dir1.getLatLng();
    result.setGPS(ll[0], ll[1]);
    int idx = 1;
    result.setField(idx++, file.header_Dir1.county);
    result.setField(idx++, file.header_Dir1.prnFileName);
    result.setField(idx++, file.header_Dir1.date);
    result.setField(idx++, file.header_Dir1.direction);
    return result;
  }

  public AVCSiteXLSHeader readheader(File file) throws Exception{
    AVCSiteXLSHeader header = new AVCSiteXLSHeader();
    readHeader(Spreadsheet.create(file).getSheet(0), header);
    return header;
  }

  @SuppressWarnings("ResultOfObjectAllocationIgnored")
  private AVCSiteXLSFile loadFile(File file) throws Exception{
    AVCSiteXLSFile result = this.new AVCSiteXLSFile();
    Spreadsheet wb = Spreadsheet.create(file);
    this.readHeader(wb.getSheet(0), result.header_Dir1);
    this.readBody(wb.getSheet(0), result.hours_Dir1);
    this.readBody(wb.getSheet(1), result.hours_Dir2);
    return result;
  }//loadFile

  private void readHeader(WorkSheet sheet, AVCSiteXLSHeader result){
    String evidence = sheet.asString('B', 4);
    if(evidence.startsWith("Site")){
      String siteDesc = sheet.asString('C', 4);
      int pos = siteDesc.indexOf("  ");
      result.siteId = siteDesc.substring(0, pos);
      result.setDescription(siteDesc.substring(pos).trim());
      result.direction = sheet.asString('C', 5);
      result.date = getDate(sheet, true);
    }else{
      result.siteId = sheet.asString('C', 2);
      result.setDescription(sheet.asString('E', 2));
      result.mp = sheet.asString('G',4);
      getLatLng(sheet, result);
      result.date = getDate(sheet, false);
      result.direction = sheet.asString('C',4);
      result.prnFileName = sheet.asString('O',5);
    }
  }//readHeader

  /**
   * The flag is true for the "Site" layout, which reads M4 then H4; the other layout reads N1 then
   * M2. The second cell is used only when the first is empty.
   */
  private String getDate(WorkSheet sheet, boolean oldOrNewStyle){
    String result = null;
    if(oldOrNewStyle){
      result = sheet.asString('M', 4);
      if(result.length() == 0){
        result = sheet.asString('H', 4);
      }
    }else{
      result = sheet.asString('N', 1);  
      if(result.length() == 0){
        result = sheet.asString('M', 2);
      }
    }
    return result;
  }//getDate

  private void getLatLng(WorkSheet sheet, AVCSiteXLSHeader result){
    String lat = sheet.asString('I', 5);
    String lng = sheet.asString('K', 5);
    if(lat.length() == 0){
      lat = sheet.asString('I', 4);
      lng = sheet.asString('K', 4);
    }
    result.lat = parseLLValue(lat);
    result.lng = parseLLValue(lng);
  }//getLatLng

  /**
   * Expects a non-empty cell. A leading digit is returned as is. With a dot, the text after the
   * first space, or after the first character when there is no space, is kept, so "N 39.28" and
   * "W80.5" give "39.28" and "80.5". Without a dot, a point goes after two digits following an
   * optional space, so "N 3928" gives "39.28".
   */
  private String parseLLValue(String value){
    if(Character.isDigit(value.charAt(0))){
      return value;//Already good
    }
    if(value.indexOf('.') > -1){
      int space = value.indexOf(' ');
      if(space == -1) space = 0;
      return value.substring(space + 1);
    }else{
      int space = value.indexOf(' ');
      if(space == -1){
        space = 0;
      }else{
        space = space + 1;
      }
      return value.substring(space, space +2) + "." + value.substring(space +2);//Insert the decimal point after two degree digits
    }
  }//parseLLValue

  private void readBody(WorkSheet sheet, AVCSiteXLSHourRec[] hours){
    // Rows 8 to 55 hold the 48 hours; column B is the hour label and columns C to O fill
    // classVolumes 0 to 12 in order.
    for(int i = 0; i < 48; i++){
      hours[i] = this.new AVCSiteXLSHourRec();
      hours[i].hour = sheet.asString('B', 8 + i);
      hours[i].classVolumes[0] = sheet.asInt('C', 8 + i);
      hours[i].classVolumes[1] = sheet.asInt('D', 8 + i);
      hours[i].classVolumes[2] = sheet.asInt('E', 8 + i);
      hours[i].classVolumes[3] = sheet.asInt('F', 8 + i);
      hours[i].classVolumes[4] = sheet.asInt('G', 8 + i);
      hours[i].classVolumes[5] = sheet.asInt('H', 8 + i);
      hours[i].classVolumes[6] = sheet.asInt('I', 8 + i);
      hours[i].classVolumes[7] = sheet.asInt('J', 8 + i);
      hours[i].classVolumes[8] = sheet.asInt('K', 8 + i);
      hours[i].classVolumes[9] = sheet.asInt('L', 8 + i);
      hours[i].classVolumes[10] = sheet.asInt('M', 8 + i);
      hours[i].classVolumes[11] = sheet.asInt('N', 8 + i);
      hours[i].classVolumes[12] = sheet.asInt('O', 8 + i);
    }
  }//readBody
  
  @Override
  public String getStationId(File file) throws Exception{
    String name = file.getName();
    int from = name.lastIndexOf(' ');
    int to = name.lastIndexOf('.');
    try{
      return name.substring(from + 1, to);
    }catch(Exception ex){
      return this.readheader(file).getStationID();
    }
  }
  
  @Override
  public TrafficMonitoringStation createStation(File file) throws Exception{
    return this.readheader(file).toStation();
  }
  
}//AVCSiteXLSDecoder
