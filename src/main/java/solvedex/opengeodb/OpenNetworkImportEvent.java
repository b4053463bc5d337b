package solvedex.opengeodb;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TimedObject;

public class OpenNetworkImportEvent implements TimedObject {

    /**
     * Type of import event
     */
    public final String type;

    /**
     * Application provided identifier
     */
    public String chainID;

    /**
     * Number of records in the chain
     */
    public int records;

    /**
     * Earliest time in the chain
     */
    public long mintime;

    /**
     * Latest time in the chain
     */
    public long maxtime;

    public OpenNetworkImportEvent(String t) {
        type = t;
    }

    @Override
    public String toString() {
        return type + " " + chainID + " " + records + " " + RawFmtUtils.ISO8601_format(mintime) + " "
                + RawFmtUtils.ISO8601_format(maxtime);
    }

    /**
     * Ordering by time uses the earliest record of the chain.
     */
    @Override
    public long getTime() {
        return mintime;
    }
}
