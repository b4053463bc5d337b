/*
 * Describes Georgia DOT route numbering as both a route numbering convention and an ownership-type
 * road classification system, backed by GaDOTRouteSystemTypes. init fills the route code list that
 * getRouteCodes returns. parse accepts only six-character numbers and keeps their first four
 * characters. toURL links interstates to their English Wikipedia article.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;
import com.wellalin.traffic.common.RoadSystemCode;
import com.wellalin.traffic.common.RouteIdType;
import com.wellalin.traffic.common.RouteNumber;
import com.wellalin.traffic.common.RouteNumberingConvention;
import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import java.util.ArrayList;
import java.util.List;

public class GaDOTRouteNumberingConvention extends RouteNumberingConvention implements RoadClassificationSystem {

    @Override
    public String getExtensionDescription() {
        return "GDOT Routes";
    }

    @Override
    public RoadClassificationSystemType getType() {
        return RoadClassificationSystemType.ownership;
    }

    @Override
    public String getReference() {
        return "http://www.dot.ga.gov/informationcenter/statistics/Documents/AADTDefinitions.pdf";
    }

    @Override
    public void init(String stateId, String formatTokens) {
        // Appends one code per route system in declaration order to the initially empty list that
        // getRouteCodes returns as is, so each further call to init appends the codes again.
        for (GaDOTRouteSystemTypes gart : GaDOTRouteSystemTypes.values()) {
            rt.add(gart.toCode());
        }
    }

    @Override
    public int getMaxID() {
        // Reads the id of the last declared constant (CD, 9), which is the largest only while the
        // constants stay in ascending id order.
        return GaDOTRouteSystemTypes.values()[GaDOTRouteSystemTypes.values().length - 1].getIdAsInt();
    }

    @Override
    public RoadClassification getRoadClass(int rfc) {
        // Route system ids are not contiguous, so look them up by id
        return GaDOTRouteSystemTypes.fromIndex(rfc);
    }

    @Override
    public String[] getCategories() {
        return null;
    }

    @Override
    public String getSystemName() {
        return "Georgia DOT standard route definitions";
    }

    @Override
    public RouteParseSuccessType parse(String number, RouteNumber result) throws Exception {
        if (number == null) {
            return RouteParseSuccessType.nomatch;
        }

        // Only six-character numbers match; for example "007500" sets the number to "0075" and
        // drops the last two characters.
        if (number.length() != 6) {
            return RouteParseSuccessType.nomatch;
        }

        // Any exception from setNumber becomes nomatch instead of propagating.
        try {
            result.setNumber(number.substring(0, 4));
            return RouteParseSuccessType.perfect;
        } catch (Exception ex) {
            return RouteParseSuccessType.nomatch;
        }
    }

    @Override
    public String format(RouteNumber rn) throws Exception {
        return null;
    }
    private ArrayList<RoadSystemCode> rt = new ArrayList<RoadSystemCode>();

    @Override
    public List<RoadSystemCode> getRouteCodes() {
        return rt;
    }

    @Override
    public String toURL(RouteNumber rn) {
        if (rn.getType() == null) {
            return null;
        }
        // For example number 75 gives the article name "Interstate_75"; no other route type gets a
        // link.
        if (rn.getType() == RouteIdType.interstate) {
            Wikipedia wiki = new Wikipedia();
            return wiki.getEnglishURL("Interstate_" + rn.getNumber());
        }
        return null;
    }

    @Override
    public String getId() {
        return "gdotrc";
    }

    @Override
    public String getDescription() {
        return getSystemName();
    }

    @Override
    public long getGCID() {
        return 0L;
    }

    @Override
    public boolean isNumeric() {
        return true;
    }
}
