package gov.renvorio.traffic;

import com.caldelin.wim.ird.IRDTCCBinaryReader;
import com.caldelin.wim.ird.ubf.TCCStationHeader;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/** UBF header reader for Montana
 */
public class MDTUBFHeaderReader implements IRDTCCBinaryReader.UBFHeaderReader
{
   public String getStationId(TCCStationHeader header) throws Exception
   {
      /* Station ID is based on only the first 5 characters of the description1 string. */
      return header.header.description1.substring(0, 5);
   }

   /**
    * Returns null for every header, so no channel ids are supplied by this reader.
    */
   public int[] getChannelIds(TCCStationHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception
   {
      return null;
   }

   /**
    * No custom metadata columns; both metadata methods always return null.
    */
   public String[] getCustomMetaDataFieldHeaders()
   {
      return null;
   }

   public Object[] getCustomMetaDataFields(TCCStationHeader stationSetup)
   {
      return null;
   }
}
