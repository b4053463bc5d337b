package com.wellalin.traffic.processor;

import java.util.Collection;
import java.util.HashMap;

public class UserTreatmentFileData {

    public String sourceOfTreatment;

    public String overrideStationId;
    /**
     * Whether a non-empty override station ID is set.
     */
    public boolean hasOverrideStationID() {
        // An empty string counts as no override, which is what save writes for a null station ID.
        return overrideStationId!=null && overrideStationId.length()>0;
    }

    /**
     * The tag status, where 2 == quarantined
     */
    public int tagStatus=0;
    public boolean quarantined() { return tagStatus==2; }

    /**
     * Maps location ID to lane data; adding the same location again replaces its value.
     */
    private final HashMap<Integer,Integer> locMap = new HashMap<Integer, Integer>();

    /**
     * Registers the lane data value for the location ID.
     */
    public void add(int locID, int info) {
        locMap.put(locID, info);
    }

    /**
     * Gets the lane data value assigned to the locID, or null if none.
     */
    public Integer getLaneData(int locID) {
        return locMap.get(locID);
    }

    /**
     * Returns the location IDs, not the lane values.
     */
    public Collection<Integer> getLaneData() { return locMap.keySet(); }

}
