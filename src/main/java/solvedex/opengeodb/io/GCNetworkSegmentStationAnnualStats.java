/*
 * Accumulates traffic counts for one station and one year, keyed by segment ID. AADT is summed
 * into the inherited value field and truck AADT into aadtt. add may be called repeatedly for the
 * same segment, and getSegmentData derives the truck percentage before it returns the entry.
 */
package solvedex.opengeodb.io;

import solvedex.traffic.network.GCNetworkSegmentTrafficAnnualSummary;

import java.util.HashMap;
import java.util.Map;

// store counts related to one station across many segments for one year
// station linked to many segments
public class GCNetworkSegmentStationAnnualStats {
  public final String stationID;
  public final int year;  
  private final Map<Long,GCNetworkCountInfoPlusTrucks> bySegment = new HashMap<>();
  public GCNetworkSegmentStationAnnualStats(String sid, int year) {
    this.stationID = sid;
    this.year = year;
  }
  public int getYear() {
    return year;
  }
  /**
   * Returns null for an unknown segment. pctcv is computed on read from the current sums: value
   * 2000 and aadtt 300 give 15.0. When value is not positive, pctcv is left unchanged. The stored
   * object itself is returned, so later adds affect it.
   */
  public GCNetworkSegmentTrafficAnnualSummary getSegmentData(long segmentID) {
    GCNetworkCountInfoPlusTrucks p = bySegment.get(segmentID);
    if (p == null) return null;
    else {
      if (p.value > 0) {
        p.pctcv = 100.0 * p.aadtt / p.value;
      }
      return p;
    }
  }
  /**
   * The first add for a segment creates an entry dated from this object's year; later adds only
   * increase the sums.
   */
  public void add(long segmentID, double aadt, double aadtt) {
    GCNetworkCountInfoPlusTrucks g = bySegment.get(segmentID);
    if (g == null) {
      g = new GCNetworkCountInfoPlusTrucks(year);
      bySegment.put(segmentID, g);
    }
    g.value += aadt;
    g.aadtt += aadtt;      
  }
  static class GCNetworkCountInfoPlusTrucks extends GCNetworkSegmentTrafficAnnualSummary {
    private double aadtt; // in addition to the attributes of GCNetworkSegmentTrafficAnnualSummary    
    public GCNetworkCountInfoPlusTrucks(int year) {
      super.setDateFromYear(year);
    }
  }  
}
