/*
 * Builds a fixed numeric functional road classification for national parks. The constructor fills
 * a nine-slot table with an Undefined entry at 0 and eight road classes at 1 to 8. Each class is
 * assigned to one of three categories by comparing its id with that category's top id. Lookups
 * index the table directly, and the category names are kept in enum order.
 */
package gov.fendabex.traffic;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;

public class NPSRoadClassificationSystem implements RoadClassificationSystem {

    private final RoadClassificationImpl[] data;
    private final String[] categories;

    /**
     * Each category owns the ids above the previous category's top id, up to its own: Public 1 to
     * 4, Administrative 5 to 6, and Urban Parkways and City Streets 7 to 8.
     */
    private enum NPSRFCCategory {

        PUBLIC("Public", 4),
        ADMIN("Administrative", 6),
        UPACS("Urban Parkways and City Streets", 8);
        private String name;
        private int topID;

        private NPSRFCCategory(String name, int topID) {
            this.name = name;
            this.topID = topID;
        }

        public String getName() {
            return name;
        }

        public int getTopID() {
            return topID;
        }
    };

    public NPSRoadClassificationSystem() {
        data = new RoadClassificationImpl[9];
        categories = new String[]{NPSRFCCategory.PUBLIC.getName(), NPSRFCCategory.ADMIN.getName(), NPSRFCCategory.UPACS.getName()};

        RoadClassificationImpl rfc = new RoadClassificationImpl();
        rfc.setup(0, "0", "Undefined", NPSRFCCategory.PUBLIC.getName(), this);
        data[0] = rfc;

        add(1, "Principal Park Road/Rural Parkway");
        add(2, "Connector Park Road");
        add(3, "Special Purpose Park Road");
        add(4, "Primitive Park Road");

        add(5, "Administrative Access Road");
        add(6, "Restricted Road");

        add(7, "Urban Parkway");
        add(8, "City Street");

    }

    private void add(int id, String description) {
        RoadClassificationImpl rfc = new RoadClassificationImpl();
        // Checks run in ascending top-id order, so id 5 fails the Public test (5 > 4) and lands in
        // Administrative. Ids must lie in 1 to 8 to match a branch and fit the array.
        if (id <= NPSRFCCategory.PUBLIC.getTopID()) {
            rfc.setup(id, Integer.toString(id), description, NPSRFCCategory.PUBLIC.getName(), this);
        }
        else if (id <= NPSRFCCategory.ADMIN.getTopID()) {
            rfc.setup(id, Integer.toString(id), description, NPSRFCCategory.ADMIN.getName(), this);
        }
        else if (id <= NPSRFCCategory.UPACS.getTopID()) {
            rfc.setup(id, Integer.toString(id), description, NPSRFCCategory.UPACS.getName(), this);
        }
        data[id] = rfc;
    }

    @Override
    public String getId() {
        return "npsfsystem";
    }

    @Override
    public String getDescription() {
        return "National Parks Functional Classification System";
    }

    @Override
    public long getGCID() {
        return 0;
    }

    @Override
    public final String getExtensionName() {
        return "RFC System";
    }

    @Override
    public String getExtensionDescription() {
        return getDescription();
    }

    @Override
    public boolean isExtended() {
        return false;
    }

    @Override
    public int getMaxID() {
        // With nine slots this is 8.
        return data.length - 1;
    }

    @Override
    public RoadClassification getRoadClass(int rfc) {
        try {
            // A negative or too-large id, such as 9, is caught and returns null.
            return data[rfc];
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    @Override
    public String[] getCategories() {
        // The field itself is returned, so writing into the array changes this system's
        // categories.
        return categories;
    }

    @Override
    public boolean isNumeric() {
        return true;
    }

    @Override
    public RoadClassificationSystemType getType() {
        return RoadClassificationSystemType.functional;
    }

    @Override
    public String getReference() {
        return null;
    }
    
}
