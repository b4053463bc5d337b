/*
 * Each panel constant pairs a short string key with a flag marking it as system-administration
 * only, a message id for its localized label and an English fallback description. getId and
 * toString both return the key, and fromId maps a key back to its constant, so a panel can
 * round-trip through its string form.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * Enumeration of "secured resource" identifiers, i.e. identifiers of the dashboard panels, which users can be allowed to visit.
 */
public enum TrafficServerSecuredResource implements NameDescriptionInterface, MessageLabel{
    USER_MANAGEMENT("users", true, 1467, "General user management"),
    TRAFFIC_DATA_MANAGEMENT("admin_menu", false, 1468, "General traffic data management"),
    STATIONS("site", false, 1469, "Stations and station groups"),
    SURVEYS("survey", false, 1470, "Surveys and scheduling"),
    TIMEFILTERS("timefilter", false, 1471, "Time filters"),
    DATASOURCES("datasources", false, 1472, "Data loader and datasources"),
    STATISTICS("statistics", false, 1473, "Annual statistics"),
    DATABASE("dba", true, 1474, "PAU, Database and SQL");
    
    private boolean isSystemAdmin;
    private String key;
    private int descId;
    private String englishDesc;

    /**
     * The parameter order differs from the field order: key first, then the system-admin flag,
     * then the message id.
     */
    TrafficServerSecuredResource(String key, boolean isSystemAdmin, int descMsgId, String englishDesc) {
        this.key = key;
        this.descId = descMsgId;
        this.englishDesc = englishDesc;
        this.isSystemAdmin = isSystemAdmin;
    }

    @Override
    public int getMessageID() {
        return descId;
    }

    @Override
    public final String toString() {
        return getId();
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public String getDescription() {
        return englishDesc;
    }
    
    public boolean isSystemAdmin(){
        return isSystemAdmin;
    }
    
    /**
     * Linear, case-sensitive scan over the constants; an unknown or null id gives null rather than
     * an exception, so callers must check the result.
     */
    public static TrafficServerSecuredResource fromId(String id) {
        for (TrafficServerSecuredResource v : values()) {
            if (v.key.equals(id)) {
                return v;
            }
        }
        return null;
    }
}
