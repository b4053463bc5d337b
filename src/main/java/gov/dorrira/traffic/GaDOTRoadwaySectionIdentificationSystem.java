/*
 * Parses a Georgia DOT LRS id string into county, route system, route number and suffix, and
 * serves these through the roadway section id interface as a single four-component variant.
 * fromLRSId stores its result in the instance, and the component and toString methods read that
 * stored value. So fromLRSId must run first, each call replaces the previous id, and until then,
 * or after a null id, those methods return null.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;

import java.text.ParseException;

public class GaDOTRoadwaySectionIdentificationSystem extends RoadwaySectionIdentificationSystem {

    @Override
    public String getId() {
        return "galrs";
    }

    @Override
    public String getDescription() {
        return "Georgia DOT LRS";
    }

    class GaDOTLrsID {

        int county; // FIPS county code, resolved via GeorgiaRegionalHierarchy
        GaDOTRouteSystemTypes routeType;
        int route;
        int suffixOther;
        GaDOTStateRouteTypes suffixState;
        String text; // the LRS id as parsed
    }

    private GaDOTLrsID lrsID;

    @Override
    public void fromLRSId(String lrsId) throws ParseException {
        // Cleared first, so an exception from a malformed id leaves no earlier id behind.
        lrsID = null;
        if (lrsId == null) {
            return;
        }

        GaDOTLrsID result = new GaDOTLrsID();
        result.county = Integer.parseInt(lrsId.substring(0, 3));
        result.routeType = GaDOTRouteSystemTypes.fromIndex(Integer.parseInt(lrsId.substring(3, 4)));
        result.route = Integer.parseInt(lrsId.substring(4, 8));
        // Columns 8-9 hold either a number or a state route suffix name. For example "12110075BU"
        // gives county 121, type SR, route 75 and suffix BU, while "0671000100" gives county 67,
        // SR, route 1 and numeric suffix 0. A suffix that is neither makes valueOf throw.
        try {
            result.suffixOther = Integer.parseInt(lrsId.substring(8, 10));
        } catch (Exception ex) {
            result.suffixState = GaDOTStateRouteTypes.valueOf(lrsId.substring(8, 10));
        }
        result.text = lrsId;
        lrsID = result;
    }

    @Override
    public Object getComponentValue(int variant, int index) {
        if (lrsID == null) {
            return null;
        }
        // Indexes follow the component order County, Route Type, Route, Suffix declared in
        // getVariant.
        switch (index) {
            case 0:
                return lrsID.county;
            case 1:
                return lrsID.routeType;
            case 2:
                return lrsID.route;
            case 3:
                // A state suffix takes precedence over the numeric suffix, which stays 0 when the
                // suffix was a name.
                return (lrsID.suffixState != null) ? lrsID.suffixState : lrsID.suffixOther;
            default:
                return null;
        }
    }

    @Override
    public String getComponentMeaning(int variant, int index) {
        if (lrsID == null) {
            return null;
        }
        switch (index) {
            case 0:
                return GeorgiaRegionalHierarchy.instance.getCountyFromFIPSCode(lrsID.county).getName();
            case 1:
                return lrsID.routeType != null ? lrsID.routeType.getDescription() : null;
            case 2:
                return "" + lrsID.route;
            case 3:
                return lrsID.suffixState != null ? lrsID.suffixState.getDescription() : "" + lrsID.suffixOther;
            default:
                return null;
        }
    }

    @Override
    public int numberOfVariants() {
        return 1;
    }

    @Override
    public RoadwaySectionIdVariant getVariant(int variant) {
        RoadwaySectionIdVariant result = new RoadwaySectionIdVariant("LRS Id", "County", "Route Type", "Route", "Suffix");
        result.components[1].items = null;
        return result;
    }

    @Override
    public String toString() {
        return lrsID != null ? lrsID.text : null;
    }

}
