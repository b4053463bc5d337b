/*
 * Turns one operating mode's brackets into counts or hourly tallies and vehicles, and supplies an
 * end-of-file checker.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.Vehicle;

import java.util.List;

public interface RTCBracketProcessor
{
  EndOfFileCheck getEndOfFileChecker(RTCHeader header); 
  void convertToTallies(RTCFile rtc, List<HourlyTallyRecord> result, List<Vehicle> vehData) throws Exception; 
  List<RTCBracketCountData> toCounts(RTCFile pFile);
}
