/*
 * Lists Georgia DOT route system codes as road classifications, each with a numeric id and a
 * description; the constant name serves as both id and public id. fromIndex maps the numeric digit
 * used in LRS ids and road class lookups back to a constant. The ids skip values, so fromIndex
 * returns null for digits such as 5 or 7.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadSystemCode;

public enum GaDOTRouteSystemTypes implements RoadClassification {

    SR(1, "State Route"),
    CR(2, "County Road"),
    CS(3, "City Street"),
    CL(4, "County Line Road"),
    RP(6, "Ramp"),
    PR(8, "Public Off System Roads"),
    CD(9, "Collector-Distributor");
    private final String desc;
    /**
     * Ids must rise with declaration order, because the route numbering convention's getMaxID
     * reads the last constant.
     */
    private final int ID;

    private GaDOTRouteSystemTypes(int id, String d) {
        ID = id;
        desc = d;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getPublicId() {
        return name();
    }

    @Override
    public String getDescription() {
        return desc;
    }

    public RoadSystemCode toCode() {
        // The route numbering convention's init uses this to build its route code list.
        return new RoadSystemCode(getId(), getDescription());
    }

    @Override
    public String getId() {
        return name();
    }

    @Override
    public String getExtendedDescription(boolean addCategory) {
        return getDescription();
    }

    @Override
    public int getIdAsInt() {
        return ID;
    }

    public static GaDOTRouteSystemTypes fromIndex(int index) {
        switch (index) {
            case 1:
                return SR;
            case 2:
                return CR;
            case 3:
                return CS;
            case 4:
                return CL;
            case 6:
                return RP;
            case 8:
                return PR;
            case 9:
                return CD;
        }
        return null;
    }
}
