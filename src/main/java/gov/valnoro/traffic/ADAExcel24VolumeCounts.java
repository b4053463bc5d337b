/*
 * Decodes a two-worksheet traffic count spreadsheet, with one sheet per travel direction, into
 * hourly tallies, a monitoring station and a row of tabular metadata. The header class reads fixed
 * cells and the file name. The private schema maps each of five day blocks to its date cell and
 * quarter-hour rows. doProduceNormal fills day and hour objects that toHourlyTallyRecords later
 * turns into records with one channel per direction. Each public entry point parses the header
 * again from the spreadsheet instead of sharing one instance.
 */
package gov.valnoro.traffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ADAExcel24VolumeCounts extends ExcelTrafficFileDecoder
{
  /**
   * Shared by the decoder and its inner header class, which reads the first day's date through it.
   */
  private SpreadsheetSchema SCHEMA = new SpreadsheetSchema();
  public ADAExcel24VolumeCounts()
  {
    super.getInfo().key="ada_24vc";
    super.getInfo().description="ADA 24 Hour Auto Volume";
    super.getInfo().dataTypes.setClassVolumeStandardProperties();
    super.getInfo().setVendor(EquipmentVendor.KSAADA);
    super.getInfo().device="Various";
    super.getInfo().setFormatAsSpreadsheet();
    super.getInfo().setChannel(1,2);
    super.getInfo().canExtractTabularMetaData=true;
  }
  
  public SpreadsheetNormalTallyData doProduceNormal(Spreadsheet spreadSheet) throws Exception
  {
    ADAExcel24VolumeCountsHeader header = new ADAExcel24VolumeCountsHeader();
    header.fromSpreadsheet(spreadSheet);
    ADAExcel24VolumeCountData allData = new ADAExcel24VolumeCountData(header);
    // Always reads five day blocks. A day is added before its date is read, so a day whose date
    // cell fails to parse keeps a null date and is skipped when records are built.
    for (int dayIndex=0;dayIndex<5;dayIndex++)
    {
      DailyHours dayData = allData.newDay();
      try
      {
        // Dates are read only from the first sheet; the second sheet's date cells are not used.
        dayData.date=spreadSheet.getSheet(0).asDate(SCHEMA.getDateCol(dayIndex),SCHEMA.getDateRow(dayIndex));
      }
      catch(Exception e){}   // skip date
      for (int sheetDir=0;sheetDir<2;sheetDir++)
      {
        for (int hr=0;hr<24;hr++)
        {
          HourlyVol count= dayData.getCount(hr);
          for (int period15=0;period15<4;period15++)
          {
            // Hours run across columns, with hour 0 in column 1, and quarters run down rows; for
            // day 1, quarter 3 the row is 13+3+35 = 51.
            count.periodsByDir[sheetDir][period15]=spreadSheet.getSheet(sheetDir).asInteger(hr+1,SCHEMA.getPeriodRow(dayIndex,period15));
          }
        }
      }
    }
    return allData;
  }


  @Override
  public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception
  {
    ADAExcel24VolumeCountsHeader result = new ADAExcel24VolumeCountsHeader();
    result.fromSpreadsheet(spreadSheet);
    return result;
  }

  /**
   * Places values by field index: 1 map number, 2 date, 3 road, 4 description, then direction and
   * tab pairs at 5 to 8 and the project at 9. This matches the column titles from
   * getTabularMetaDataHeader.
   */
  public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception
  {
    ADAExcel24VolumeCountsHeader header = new ADAExcel24VolumeCountsHeader();
    header.fromSpreadsheet(spreadSheet);
    MetaDataFieldList result = new MetaDataFieldList(header.getStationID(),2,9);
    result.getKeyFields().set(MetaDataKeyFieldEnum.road,3);
    result.getKeyFields().set(MetaDataKeyFieldEnum.description,4);
    result.setDateField(header.date);
    result.set(MetaDataKeyFieldEnum.road,header.Road[0]);
    result.set(MetaDataKeyFieldEnum.description,header.DirectionInfo[0]);
    result.setField(1,header.mapNumber);
    int c=5;
    Compass[] compass = header.getDirections();
    for (int d=0;d<2;d++)
    {
      result.setField(c++,compass[d].toString());
      result.setField(c++,header.TabNames[d]);
    }
    result.setField(c++,header.Project);
    return result;
  }

  @Override
  public String[] getTabularMetaDataHeader()
  {
    return new String[]{"Station No","Map No","Date","Road","Description 1","Direction 1","Tab 1","Direction 2","Tab 2","Project"};
  }

  public TrafficMonitoringStation createStation(Spreadsheet spreadSheet) throws Exception
  {
    ADAExcel24VolumeCountsHeader header = new ADAExcel24VolumeCountsHeader();
    header.fromSpreadsheet(spreadSheet);
    return header.toStation();

  }

  /**
   * Header values come from fixed cells in column D (rows 3 to 6), the day-0 date cell, each
   * sheet's name and the file name; both sheets are read for direction and road text.
   */
  public class ADAExcel24VolumeCountsHeader implements SpreadsheetHeader
  {
    public Integer StationNo;
    public int mapNumber;
    public Date date;
    public String Project;
    public String[] Road= new String[2];
    public String[] DirectionInfo= new String[2];
    public String[] Directions= new String[2];
    public String[] TabNames= new String[2];
     
    public void fromSpreadsheet(Spreadsheet spreadSheet)
    {
        
      Directions[0]=spreadSheet.getSheet(0).asString('D',5);
      Directions[1]=spreadSheet.getSheet(1).asString('D',5);
      WorkSheet sheet1 = spreadSheet.getSheet(0);
      StationNo= sheet1.asInt('D',6);
      // The map number is the leading integer of the file name, cut at the first space or else at
      // the first dot: "123 North.xls" gives 123 and "45.xls" gives 45. A non-numeric prefix
      // throws inside the try and leaves the map number at 0.
      int pos=spreadSheet.rawFile.getName().indexOf(' ');
      try
      {
        if  (pos>-1)
        {
          mapNumber= Integer.parseInt(spreadSheet.rawFile.getName().substring(0,pos));
        }
        else
        {
          pos=spreadSheet.rawFile.getName().indexOf('.');
          if  (pos>-1)
          {
            mapNumber= Integer.parseInt(spreadSheet.rawFile.getName().substring(0,pos));
          }
        }
      }
      catch(Exception e)
      {
      }

      try
      {
          date = sheet1.asDate(SCHEMA.getDateCol(0),SCHEMA.getDateRow(0));
      }
      catch(Exception e){}   // skip date
      Project=sheet1.asString('D',3);
      for (int dir=0;dir<2;dir++)
      {
        WorkSheet sheet=spreadSheet.getSheet(dir);
        String RoadAndInfo;
        this.TabNames[dir]=sheet.getSheetName();
        RoadAndInfo= sheet.asString('D',4);
        try
        {
          // Splits text such as "Ring Road - Eastbound" into road and direction info, dropping one
          // character on each side of the dash. A dash at index 0 makes substring throw, which
          // leaves Road null, so the whole text is used below.
          pos=RoadAndInfo.indexOf('-');
          if (pos>-1)
          {
            this.Road[dir]=RoadAndInfo.substring(0,pos-1).trim();
            this.DirectionInfo[dir]=RoadAndInfo.substring(pos+2).trim();
          }
        }
        catch(Exception e){}
        if (this.Road[dir]==null) this.Road[dir]=RoadAndInfo;
      }
    }

    public String getStationID()  {return  Integer.toString(StationNo.intValue());}
    public boolean isMetricOrUSC() { return true;}

    /**
     * Returns 0 when the date cell could not be parsed.
     */
    public long getDate()  {return  (date!=null ? date.getTime() : 0); }

    /**
     * Index 0 and 1 follow sheet order, which is also the tally channel order (channel = index +
     * 1).
     */
    public Compass[] getDirections() throws Exception
    {
      Compass[] result = new Compass[2];
      result[0]= Compass.fromString(Directions[0]);
      result[1]= Compass.fromString(Directions[1]);
      return result;
    }

    public LanePurpose getPurposes()[]
    {
      LanePurpose [] result = new LanePurpose[2];
      result[0]=LanePurpose.mainlane;
      result[1]=LanePurpose.mainlane;
      return result;
    }

    /**
     * Builds a two-position station with one lane for each position; the road and description come
     * from the first sheet only.
     */
    public TrafficMonitoringStation toStation() throws Exception
    {
      Compass[] compass=getDirections();
      LanePurpose[] p=getPurposes();
      TrafficMonitoringStation result = new TrafficMonitoringStation(2);
      result.setVolClassWIM(false,true,false,false);
      result.setClientID(getStationID());
      // Pads the map number to at least three digits: 7 becomes "007", 42 becomes "042", and 1234
      // stays "1234".
      if (mapNumber<10) result.setLoggerSiteId("00"+mapNumber);
      else
      {
        if (mapNumber<100) result.setLoggerSiteId("0"+mapNumber);
        else result.setLoggerSiteId(Integer.toString(mapNumber));
      }
      result.setRoad(Road[0]);
      result.setDescription(DirectionInfo[0]);
      for (int d=0;d<2;d++)
      {
        result.getPosition(d).setLane(1);
        result.getPosition(d).setDirection(compass[d]);
        result.getPosition(d).setMainFrontRamp(p[d]);
      }
      return result;
    }
  }

  /**
   * Each day occupies 35 rows. Its date is in column 14 at row 7 + 35×day (day 2 gives row 77),
   * and its four quarter-hour rows start at row 13 of the block.
   */
  private class SpreadsheetSchema
  {

    int ROWS_PER_DAY=35;

    public int getDateCol(int dayIndex) { return 14;}
    public int getDateRow(int dayIndex) { return 7+(ROWS_PER_DAY*dayIndex);}
    public int getPeriodRow(int dayIndex,int period)
    {
      return 13+period + (ROWS_PER_DAY*dayIndex);
    }
  }

  private class ADAExcel24VolumeCountData implements SpreadsheetNormalTallyData
  {

    public ArrayList<DailyHours> days = new ArrayList<ADAExcel24VolumeCounts.DailyHours>();
    private ADAExcel24VolumeCountsHeader header;

    public ADAExcel24VolumeCountData(ADAExcel24VolumeCountsHeader header)
    {
      this.header = header;
    }

    public DailyHours newDay()
    {
      DailyHours dayData = new DailyHours();
      days.add(dayData);
      return dayData;
    }

    /**
     * Emits one record for each day and hour that has counts, timed at the day's date plus hr
     * hours; days with a null date are skipped entirely. Each direction goes to channel dir+1 with
     * its hour total and, because use15MinSummaries is fixed to true, its four quarter-hour
     * counts.
     */
    public void toHourlyTallyRecords(List<HourlyTallyRecord> list)  throws Exception
    {
      boolean use15MinSummaries=true;
      Compass[] c= header.getDirections();
      LanePurpose[] p = header.getPurposes();
      for (DailyHours day: days)
      {
        if (day!=null)
        if (day.getDate()!=null)
        for (int hr=0;hr<24;hr++)
        {
          long time = day.getDate().getTime()+TimeUtils.MSEC_IN_HOUR*hr;
          if (day.counts[hr]!=null)
          {
            HourlyTallyRecord rec = new HourlyTallyRecord(time, 1, 2, 15);
            list.add(rec);
            for (int dir=0;dir<2;dir++)
            {
              HourlyTallyRecord.HourlyChannelTally hct = rec.getHourlyChannelTally(dir+1);
              hct.setDirection(c[dir].code(),-1,p[dir]);
              hct.getHourlySummary().setVehCount(day.getHourlyVolume(dir,hr));
              if (use15MinSummaries)
              {
                for (int fm=0;fm<4;fm++)
                {
                  hct.getSubperiod(fm).setVehCount(day.counts[hr].periodsByDir[dir][fm].intValue());
                }
              }
            }
          }
        }
      }
    }
  }

  private class DailyHours
  {
    public Date date;
    public Date getDate() { return date;}
    /**
     * Filled lazily by getCount; doProduceNormal touches all 24 hours, so none stay null after a
     * full read.
     */
    public final HourlyVol[] counts = new HourlyVol[24];

    public HourlyVol getCount(int hr)
    {
      if (counts[hr]==null) counts[hr]=new HourlyVol();
      return counts[hr];
    }

    public int getHourlyVolume(int dir,int hr)
    {
      return counts[hr]!=null ? counts[hr].getHourlyVolume(dir) : 0;
    }

  }

  public class HourlyVol
  {
    public Integer[][] periodsByDir = new Integer[2][4];

    /**
     * Sums the four quarters by unboxing, so every quarter for this direction must have been read
     * as a non-null value or this throws.
     */
    public int getHourlyVolume(int dir)
    {
      int result=0;
      for (int period15=0;period15<4;period15++) result+=this.periodsByDir[dir][period15].intValue();
      return result;
    }

  }
}
