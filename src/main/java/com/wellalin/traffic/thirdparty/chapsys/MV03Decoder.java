/*
 * Decodes a monthly hourly-volume spreadsheet report into an MV03ReportData and exposes it as a
 * header, a tabular metadata row and hourly tally records. decode reads title and site cells from
 * fixed positions on the first sheet and works out how many day rows the month has. Only when
 * asked does it also fill the total, negative and positive volume grids. decodeHeader and
 * getTabularMetaData call it without data, while doProduceNormal decodes the data and pins the
 * site's monitored positions to a positive and a negative slot. MonthlyTallyData then turns the
 * grids into one record per hour, with positive counts on channel 1 and negative counts on channel
 * 2.
 */
package com.wellalin.traffic.thirdparty.chapsys;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MV03Decoder extends ExcelTrafficFileDecoder
{
  public MV03Decoder()
  {
   super();
   super.getInfo().dataTypes.setClassVolumeStandardProperties();
   // The report holds only vehicle counts, so class data is switched off.
   super.getInfo().dataTypes.hasClass = false;
   super.getInfo().key = "csmv03x";
   super.getInfo().description = "Tradas MV03 Report";
   super.getInfo().setVendor(EquipmentVendor.Other);
   super.getInfo().device = "Tradas";
   super.getInfo().setFormatAsSpreadsheet();
   super.getInfo().setChannel(1,2);
   super.getInfo().canExtractTabularMetaData = true;
  }

  @Override
  public SpreadsheetNormalTallyData doProduceNormal(Spreadsheet xlsx) throws Exception
  {
   MonthlyTallyData result = new MonthlyTallyData(decode(xlsx,true));
   for (LoggingPosition lp : super.getSite().getMonitoredPositions())
   {
    // Positions are sorted by direction only; if two share a direction, the later one in the list
    // replaces the earlier one.
    if (lp.getDirection().positiveDirection())
      result.pos_neg_locids[0] = lp;
    else
      result.pos_neg_locids[1] = lp;
   }
   return result;
  }

  @Override
  public SpreadsheetHeader decodeHeader(Spreadsheet xlsx) throws Exception
  {
    return new MVO3Header(decode(xlsx,false));
  }

  private MV03ReportData decode(Spreadsheet xlsx, boolean decodeData) throws Exception
  {
    final MV03ReportData reportData = new MV03ReportData();
    reportData.header.title1 = xlsx.getSheet(0).asString('A',2);
    reportData.header.title2 = xlsx.getSheet(0).asString('A',4);
    reportData.header.Site_Names = xlsx.getSheet(0).asString('D',6);
    reportData.header.County = xlsx.getSheet(0).asString('D',7);
    reportData.header.Funct_Class = xlsx.getSheet(0).asString('D',8);
    reportData.header.Location = xlsx.getSheet(0).asString('D',9);
    reportData.header.FG_Seasonal = xlsx.getSheet(0).asString('R',6);
    reportData.header.FG_Daily = xlsx.getSheet(0).asString('R',7);
    reportData.header.FG_Axle = xlsx.getSheet(0).asString('R',8);
    reportData.header.FG_Growth = xlsx.getSheet(0).asString('R',9);
    // Probes for the creation date two rows below the last row of the totals block, which starts
    // at row 12: DAYS 31 reads row 45, DAYS 30 reads row 44, and so on down to 28 at row 42. The
    // first cell that yields a nonzero date fixes DAYS. If none does, DAYS falls back to 31 and
    // created stays 0, so DAYS always ends between 28 and 31 and fits the 31-day grid.
    int DAYS = 32;
    while (reportData.header.created==0L)
    {
     DAYS--;
     if (DAYS==27) { DAYS=31; break; }// short-circuit
     try
     {
      reportData.header.created = xlsx.getSheet(0).asDate(1,14+DAYS).getTime();
     } catch (Exception ex) { }
    }
    if (decodeData)
      for (int hour=0; hour<24; hour++)
        for (int day=0; day<DAYS; day++)
        {
         // Each block starts 15+DAYS rows below the previous one, with one row per day and one
         // column per hour from column 2. For a 30-day month, totals occupy rows 12-41, negative
         // counts rows 57-86 and positive counts rows 102-131.
         reportData.volumes[day][hour].total =
           xlsx.getSheet(0).asInteger(2+hour,(12+day));
         reportData.volumes[day][hour].neg =
            xlsx.getSheet(0).asInteger(2+hour,(27+1*DAYS+day));
         reportData.volumes[day][hour].pos =
            xlsx.getSheet(0).asInteger(2+hour,(42+2*DAYS+day));
        }                                                                                   
    return reportData;
  }

  @Override
  public MetaDataFieldList getTabularMetaData(Spreadsheet xlsx) throws Exception
  {
   // The fields set here line up with getTabularMetaDataHeader: the station name, then the date,
   // then title, county and location as fields 2 to 4.
   final MVO3Header ssheader = (MVO3Header)decodeHeader(xlsx);
   final MetaDataFieldList result = new MetaDataFieldList(ssheader.getStationID(),1,4);
   result.setDateField(ssheader.getDate());
   result.setField(2,ssheader.reportData.header.title1);
   result.setField(3,ssheader.reportData.header.County);
   result.setField(4,ssheader.reportData.header.Location);
   return result;
  }

  @Override
  public String[] getTabularMetaDataHeader()
  {
   return new String[]{"Station Names","Date","Title","County","Location"};
  }


  /* ABSTRACTION */
  public class MonthlyTallyData implements SpreadsheetNormalTallyData
  {
    private MV03ReportData reportData;
    public final LoggingPosition[] pos_neg_locids = new LoggingPosition[2];

    private MonthlyTallyData(MV03ReportData reportData)
    {
      this.reportData = reportData;
    }

    @Override
    public void toHourlyTallyRecords(List<HourlyTallyRecord> mvs) throws Exception
    {
      final int ym[] = reportData.header.getYearMonth();
      final int monthDays = TimeUtils.newCalendar(ym[0],ym[1],1,0,0,0,0).getActualMaximum(Calendar.DAY_OF_MONTH);
      // Walks the day rows of the report's month; rows that decode did not fill keep zero counts.
      for (int day=0; day<monthDays; day++)
      {
       for (int hour=0; hour<24; hour++)
       {
        GregorianCalendar gc = TimeUtils.newCalendar(ym[0],ym[1],(day+1),hour,0,0,0);
        HourlyTallyRecord tally = new HourlyTallyRecord(gc.getTimeInMillis(),1,2);
        // A record is added for every hour even when neither slot is set; a channel gets a
        // direction and a count only when its slot holds a position.
        if (pos_neg_locids[0]!=null)
        {
          tally.getHourlyChannelTally(1).setDirection(pos_neg_locids[0].getDirection().code(),
                                                      -1,pos_neg_locids[0].getMFR());
          tally.getHourlyChannelTally(1).getHourlySummary().setVehCount(reportData.volumes[day][hour].pos);
        }
        if (pos_neg_locids[1]!=null)
        {
          tally.getHourlyChannelTally(2).setDirection(pos_neg_locids[1].getDirection().code(),
                                                      -1,pos_neg_locids[1].getMFR());
          tally.getHourlyChannelTally(2).getHourlySummary().setVehCount(reportData.volumes[day][hour].neg);
        }
        mvs.add(tally);
       }
      }
    }
  }

  public class MVO3Header implements SpreadsheetHeader
  {
    private MV03ReportData reportData;

    private MVO3Header(MV03ReportData reportData)
    {
      this.reportData = reportData;
    }

    @Override
    public String getStationID()
    {
      return reportData.header.Site_Names;
    }
    
    @Override
    public boolean isMetricOrUSC()
    {
      return true;// unsure
    }

    @Override
    public long getDate()
    {
      return reportData.header.getDate();
    }
  }
}
