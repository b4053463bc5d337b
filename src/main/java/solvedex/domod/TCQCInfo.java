/*
 * Result of one quality-control check, identified by a fixed check ID, with time, user, note and a
 * none/pass/fail status parsed from text.
 */
package solvedex.domod;

public class TCQCInfo {

    public TCQCInfo(String cID) {
        checkID = cID;
    }

    public long time;
    public long userid;
    public String note;

    private TCQCInfoStatus status = TCQCInfoStatus.none;

    public enum TCQCInfoStatus {
        none,
        pass,
        fail;

        /**
         * Case-insensitive: null gives none, "TRUE" gives pass, "false" gives fail, enum names map
         * directly, and other text makes valueOf throw IllegalArgumentException.
         */
        public static TCQCInfoStatus getStatus(String value) {
            if (value == null) return none;
            value = value.toLowerCase();
            if (value.equals("true")) return pass;
            if (value.equals("false")) return fail;
            return valueOf(value);
        }
    }

    public TCQCInfoStatus getStatus() {
        return status;
    }

    public void setStatus(String value)
    {
        status = TCQCInfoStatus.getStatus(value);
    }

    public final String checkID;
}
