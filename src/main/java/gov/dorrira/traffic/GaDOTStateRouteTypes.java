/*
 * Enumerates Georgia state route suffixes as road classifications whose two-letter names double as
 * their ids. The LRS parser looks suffixes up with valueOf, so each name must match the suffix
 * text in the id exactly.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.common.RoadClassification;

/**
 *  Suffixes of Georgia state route identifiers.
 */
public enum GaDOTStateRouteTypes implements RoadClassification {

    AL("Alternate"),
    BU("Business"),
    BY("Bypass"),
    CO("Connector"),
    CW("Connector West"),
    DU("Dual Mileage"),
    EA("East"),
    EC("East Connector"),
    LO("Loop"),
    NO("North"),
    SO("South"),
    SP("Spur"),
    SB("South Business"),
    SE("Spur East"),
    WE("West");

    private final String desc;

    private GaDOTStateRouteTypes(String d) {
        desc = d;
    }

    @Override
    public String getId() {
        return name();
    }

    @Override
    public String getPublicId() {
        return getId();
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public String getExtendedDescription(boolean addCategory) {
        return getDescription();
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public int getIdAsInt() {
        // Numeric ids run from 1 for AL to 15 for WE in declaration order, so inserting or
        // reordering constants changes them.
        return ordinal() + 1;
    }
}
