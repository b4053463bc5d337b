package solvedex.gctraffic.segmentcomp;

import java.util.Collection;

/**
 * contains methods and station IDs used for a segment
 */
public interface GCTrafficSegmentProcessData {
    
    public int getVolumeMethod();

    /**
     * The station IDs used for the volume result.
     */
    public Collection<? extends String> getVolumeStationIDs();

    public int getClassMethod();
    
    public Collection<? extends String> getClassStationIDs();
    
    public String getComment();
    
}
