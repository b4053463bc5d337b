package com.wellalin.traffic.ps;

import java.util.List;

/**
 * Read-only summaries over the stored time filter events, plus one duplicate cleanup.
 */
public interface PsTimeFilterReports {

    public static class TFCount {
        public String tfname;
        public int count;
    }

    /**
     * @return List of filter group names and event counts
     */
    List<TFCount> getEventCountsByFiltername() throws Exception;

    public static class TFObjectCount {
        public int object_id;
        public int count;
    }

    /**
     * @return object_id and count
     */
    List<TFObjectCount> getEventCountsByObject(String tfname) throws Exception;

    public static class TFDateCount {
        public long date;
        public int count;
        /**
         * minID and maxID are filled only by getMinMaxID; getEventCountsByDate leaves them at
         * zero.
         */
        public int minID;
        public int maxID;
    }
    /**
     * @return date and count
     */
    List<TFDateCount> getEventCountsByDate(String tfname, int objID, int minCount) throws Exception;

    /**
     * @return min and max id and count
     */
    public TFDateCount getMinMaxID(String tfname, int objID, long date_starting) throws Exception;

    /**
     * Deletes every event for the group, object and date except the one kept, returning the number
     * removed.
     */
    int removeDuplicates(String tfname, int objID, long date_starting, int event_id_to_keep) throws Exception;

}
