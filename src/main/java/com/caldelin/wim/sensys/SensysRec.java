package com.caldelin.wim.sensys;

import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.TimedObject;

import java.util.HashMap;

public class SensysRec implements TimedObject {

    public final TimeUtils.DateTimeElements ymd_hms = new TimeUtils.DateTimeElements();
    
    @Override public long getTime() { return ymd_hms.getTimeInMillis(); }

//# AccessPointID field is an identifier of the equipment used to
//# measure traffic (Count Station)
    
    public String accessPointID;

//# Pair of line-wise fields repeated by each separate Lane of the same
//# AccessPointID (measuring station).
    
    private int _numberOfLanes = 0;
    public int numberOfLanes() { return _numberOfLanes; }
    /**
     * Fixed capacity of 16 lanes; a seventeenth addLane call throws
     * ArrayIndexOutOfBoundsException.
     */
    public final SensysLaneRec[] lanes = new SensysLaneRec[16];
    public final HashMap<String,SensysLaneRec> lanesByID = new HashMap<String,SensysLaneRec>();
    
    /**
     * A null ID adds nothing and returns null. A repeated ID takes a new slot in lanes but
     * replaces the earlier entry in lanesByID.
     */
    public SensysLaneRec addLane(String LaneID) {
        if (LaneID == null) return null;
        SensysLaneRec result = new SensysLaneRec(LaneID);
        lanes[_numberOfLanes] = result;
        lanesByID.put(LaneID, result);
        _numberOfLanes++;
        return result;
    }
    
    @Override public String toString() { return getTime() + ":" + numberOfLanes(); }
}
