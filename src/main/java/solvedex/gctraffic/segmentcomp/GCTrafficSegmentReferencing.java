/*
 * Read-only view of a segment's location attributes: key and client ID, road class codes, region,
 * route, direction, linear start/end/length in kilometres and description.
 */
package solvedex.gctraffic.segmentcomp;

public interface GCTrafficSegmentReferencing {
    
    public long getSegmentKey();
    
    public String getClientSegmentID();
    
    public int getRoadFC();
    
    public int getRoadSysID();
    
    public String getRegionID();

    public String getRouteID();

    public int getDirection();
   
    public boolean isOneWay();
    
    public String getLRSID();
    
    public double getStartKm();
        
    public double getEndKm();

    public double getLengthKm();
    
    public String getDescription();

}
