/*
 * Base for station-specific interpretation of Peek file headers. Subclasses must supply the
 * station id and channel ids. They may override hooks for lane counts, lane layout, coordinates,
 * region, extra configuration switches, line-two decoding and extra metadata columns. The class
 * also builds the tabular metadata view of a header: a column-name list and a field list whose
 * positions must stay in step. init must be called first, or getDecoderConfig returns null.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.MataDataLaneInfo;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class PeekHeaderReader
{
  
  public final void init(DecoderConfigurationData dc)
  {
    this.decoderConfig = dc;
  }
  
  protected DecoderConfigurationData getDecoderConfig()
  {
    return decoderConfig;
  }
  
  protected void addConfigurationSwitches(List<DecoderConfigurationSwitch> result)
  {
  }
  
  public int decodeNumberOfLanes(char headerLaneChar, TDPDailyDataFileHeader header)
  {
    // Expects a single digit; any other character throws NumberFormatException.
    return Integer.parseInt(Character.toString(headerLaneChar));
  }
  
  public int convertLaneLayout(int laneLayout, TDPDailyDataFileHeader header)
  {
    return laneLayout;
  }
  
  public double[] getLatLng(TDPDailyDataFileHeader header) throws Exception
  {
    return null;
  }
  
  public String getPrimaryRegion(TDPDailyDataFileHeader header)
  {
    return header.county;
  }
  
  public abstract String getStationId(TDPDailyDataFileHeader header) throws Exception;
  
  public abstract int[] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception;
  
  /**
   * With -1, all lanes are numbered from 1, so 4 lanes give {1,2,3,4}; otherwise the zero-based
   * header channel is shifted to one-based, so 2 gives {3}.
   */
  protected static final int[] getDefaultChannelIds(TDPDailyDataFileHeader header, int headerChannelId)
  {
    if (headerChannelId == -1)
    {
      int[] result = new int[header.getNumberOfLanes()];
      for (int i = 0; i < result.length; ++i)
        result[i] = i + 1;
      return result;
    }
    return new int[]{headerChannelId + 1};
  }
  
  public int getTMGDirection(TDPDailyDataFileHeader header, int headerChannelId)
  {
    return header.getTMGDirectionTo(headerChannelId);
  }
  
  protected int[] getChannelIdArray(LoggingPositionList positions)
  {
    int[] result = new int[positions.size()];
    for (int i = 0; i < positions.size(); ++i)
      result[i] = positions.getPosition(i).getChannel();
    return result;
  }
  
  /**
   * Column positions must match the cells filled in getTabularMetaData: 17 standard columns
   * (00-16), 4 more when binOrPRN is set, then the subclass extras.
   */
  protected final ArrayList<String> getTabularMetaDataHeader(boolean binOrPRN)
  {
    ArrayList<String> headers = new ArrayList<>();
    headers.add("Station Number"); // 00
    headers.add("Id Number"); // 01
    headers.add("Lanes"); // 02
    headers.add("Start Date"); // 03
    headers.add("Start Time"); // 04
    headers.add("Int Min"); // 05
    headers.add("End Date"); // 06
    headers.add("End Time"); // 07
    headers.add("Ct Type"); // 08
    headers.add("Ct Ratio"); // 09
    headers.add("Ln Lyt"); // 10
    headers.add("Recs"); // 11
    headers.add("City"); // 12
    headers.add("County"); // 13
    headers.add("Desc1"); // 14
    headers.add("Desc2"); // 15
    headers.add("Studies"); // 16
    if (binOrPRN)
    {
      headers.add("Sensor Arrays"); // 17
      headers.add("ESN"); // 18
      headers.add("Firmware"); // 19
      headers.add("Struct Issue"); // 20
    }
    String[] extraFields = extraHeaderFieldHeaders();
    for (int i = 0; i < extraFields.length; ++i)
      headers.add(extraFields[i]);
    return headers;
  }

  protected String[] extraHeaderFieldHeaders()
  {
    return new String[0];
  }

  protected final MetaDataFieldList getTabularMetaData(boolean binOrPRN, TDPDailyDataFileHeader header) throws Exception
  {
    // The field count covers columns 01-16, plus 17-20 when binOrPRN is set, plus the extras. That
    // gives 16 or 20 before any extras.
    int STANDARD_FIELDS = 16;
    if (binOrPRN)
      STANDARD_FIELDS += 4;
    String[] extraFields = extraHeaderFieldHeaders();
    MetaDataFieldList result = new MetaDataFieldList(getStationId(header), 2, STANDARD_FIELDS + extraFields.length);
    result.getKeyFields().set(MetaDataKeyFieldEnum.description, 14);
    // set lane info
    for (int ch = 0; ch < header.getNumberOfLanes(); ++ch)
    {
      MataDataLaneInfo mdli = new MataDataLaneInfo();
      mdli.channelId = ch;
      mdli.laneId = ch;
      mdli.toDir = header.getTMGDirectionTo(ch);
      result.addLaneInfo(mdli);
    }
    // get GPS
    try
    {
      double[] ll = getLatLng(header);
      // Any exception is swallowed, including the failure from indexing the null that the default
      // getLatLng returns, so the GPS is then left unset.
      result.setGPS(ll[0], ll[1]);
    } catch (Exception e)
    {
    }
    // set all fields
    int cell = 1;
    result.setField(cell++, header.siteID); // 01
    result.setField(cell++, header.getNumberOfLanes()); // 02
    result.setField(cell++, new Date(header.getStartDateTime())); // 03
    result.setField(cell++, TimeUtils.AM_PM_Time(header.getStartHour(), header.getStartMinute())); // 04
    result.setField(cell++, header.mainIntervalMinutes); // 05
    result.setField(cell, new Date(header.getEndDate())); // 06
    // Issue code 1 flags an end date earlier than the start date; the value is still stored.
    if (header.getEndDate() < header.getStartDate()) result.addFieldIssue(cell, 1, true);
    ++cell;
    result.setField(cell, TimeUtils.AM_PM_Time(header.getEndHour(), header.getEndMinute())); // 07
    // Issue code 2 flags an end hour outside 0-23 or an end minute outside 0-59.
    if (header.getEndHour() < 0 || header.getEndHour() >= 24 || header.getEndMinute() < 0 || header.getEndMinute() >= 60)
      result.addFieldIssue(cell, 2, true);
    ++cell;
    result.setField(cell++, getStudyDimString(header)); // 08
    result.setField(cell++, header.countRatio); // 09
    result.setField(cell++, header.getLaneLayout().getDescription() + ": " + header.getLaneLayout().getDiagram()); // 10
    result.setField(cell++, header.numberOfRecordsInFile); // 11
    result.setField(cell++, header.city); // 12
    result.setField(cell++, header.county); // 13
    // The description goes in through key field 14, declared above, so the cell counter is
    // advanced by hand rather than by setField.
    result.set(MetaDataKeyFieldEnum.description, header.description); // 14
    ++cell;
    result.setField(cell++, header.description2); // 15
    result.setField(cell++, header.getNumberOfStudies()); //16      
    if (binOrPRN)
    {
      result.getKeyFields().set(MetaDataKeyFieldEnum.firmwareVn, 19);
      result.setField(cell++, header.binOnly.getNumberSensorArrays()); // 17
      result.setField(cell++, header.esn); // 18
      // The firmware version is stored through the key field mapped to column 19, and the counter
      // is again advanced by hand.
      result.set(MetaDataKeyFieldEnum.firmwareVn, header.firmwareVersion); // 19
      ++cell;
      // Column 20 is filled and flagged with issue code 3 only when the end date equals this fixed
      // value; otherwise it stays empty.
      if (header.getEndDate() == 909701940000L)
      {
        result.setField(cell, "File ends unexpectedly"); // 20
        result.addFieldIssue(cell++, 3, true);
      }
    }
    if (extraFields.length > 0)
      addExtraMetaDataFields(result, header, STANDARD_FIELDS + 1); // add extra fields after the standard ones
    return result;
  }

  protected void addExtraMetaDataFields(MetaDataFieldList result, TDPDailyDataFileHeader header, int pos)
  {
  }

  protected boolean decodeLine2(String line2, TDPDailyDataFileHeader result) throws Exception
  {
    return false;
  }

  protected void throwException(TDPDailyDataFileHeader header, String msg, Object param) throws Exception
  {
    PEEKBinaryReader.throwException(header, msg, param);
  }

  private DecoderConfigurationData decoderConfig;

  private String getStudyDimString(TDPDailyDataFileHeader header)
  {
    StringBuilder sb = new StringBuilder();
    // A study whose definition throws still gets its separator, so three studies with the second
    // failing give "A, , C".
    for (int idx = 0; idx < header.getNumberOfStudies(); ++idx)
    {
      if (idx > 0) sb.append(", ");
      try
      {
        sb.append(header.getStudyDef(idx).getDimString());
      } catch (Exception e)
      {
      }
    }
    return sb.toString();
  }
}
