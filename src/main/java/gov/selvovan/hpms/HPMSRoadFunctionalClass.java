/*
 * Maps the seven HPMS functional system codes into a 15-slot classification table, with rural
 * variants at IDs 1 to 7, urban variants at 8 to 14 and an undefined rural entry at 0, and exposes
 * that table through the RoadClassificationSystem interface. Static helpers convert between these
 * 1 to 14 IDs, two-character codes such as 3R or 3U, and TMG 2001 class numbers.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;

public class HPMSRoadFunctionalClass implements RoadClassificationSystem {
    /**
     * Indexed by class ID: slot 0 is filled in the constructor and slots 1 to 14 by add, so
     * getMaxID returns 14.
     */
    private RoadClassificationImpl data[] = new RoadClassificationImpl[15];
    private String [] categories = {"rural", "urban"};

    public HPMSRoadFunctionalClass() {
        RoadClassificationImpl rfc = new RoadClassificationImpl();
        rfc.setup(0, "OR", "Undefined", "rural", this);
        data[0] = rfc;
        add(1, "Interstate");
        add(2, "Principal Arterial - Other Freeways and Expressways");
        add(3, "Principal Arterial - Other");
        add(4, "Minor Arterial");
        add(5, "Major Collector");
        add(6, "Minor Collector");
        add(7, "Local");
    }

    /**
     * True selects the rural column. Returns 0 for a code outside 1 to 7 and for pairs with no TMG
     * 2001 counterpart, such as rural code 2 or urban code 6.
     */
    public static int getTMG2001(int hpmsID_1_to_7, boolean rural_or_urban) {
            switch(hpmsID_1_to_7) {
                case 1: return rural_or_urban?1:11;
                case 2: return rural_or_urban?0:12;
                case 3: return rural_or_urban?2:14;
                case 4: return rural_or_urban?6:16;
                case 5: return rural_or_urban?7:17;
                case 6: return rural_or_urban?8:0; // there is no equiv urban
                case 7: return rural_or_urban?9:19;
            }
            return 0;
    }

    /**
     * Example: ID 10 is above 7, so it becomes urban code 3 and returns 14.
     */
    public static int getTMG2001(int hpmsID_1_to_14) {
        if (hpmsID_1_to_14 <= 7) return getTMG2001(hpmsID_1_to_14,true);
        return getTMG2001(hpmsID_1_to_14-7, false);
    }

    /**
     * Example: 10 gives 3U and 4 gives 4R.
     */
    public static String getTMASID(int hpmsID_1_to_14) {
        if (hpmsID_1_to_14 <= 7) return hpmsID_1_to_14+"R";
        return hpmsID_1_to_14-7+"U";

    }

    /**
     * Inverse of getTMASID, so 3U gives 10. Any other string, including a plain number, goes to
     * Integer.parseInt, which throws NumberFormatException when the text is not an integer.
     */
    public static int fromTMASID(String twoDigits) {
        if (twoDigits.length()==2) {
            if (twoDigits.charAt(1)=='R') return Integer.parseInt(twoDigits.substring(0,1));
            else if (twoDigits.charAt(1)=='U') return Integer.parseInt(twoDigits.substring(0,1))+7;
        }
        return Integer.parseInt(twoDigits);
    }

    public String getId() {
        return "hpmsfsystem";
    }

    public long getGCID() {
        return 0;
    }
    
    /**
     * Each description is registered twice: as rural at id and as urban at id+7, both using the
     * same code digit with an R or U suffix.
     */
    private void add(int id,String description) {
        RoadClassificationImpl rfc = new RoadClassificationImpl();
        rfc.setup(id,id+"R",description,"rural", this);
        data[id] = rfc;
        rfc = new RoadClassificationImpl();
        rfc.setup(id+7,id+"U",description,"urban", this);
        data[id+7] = rfc;
    }

    public String[] getCategories() {
        return categories;
    }

    public String getDescription() {
        return "F-System: The FHWA approved Functional System";
    }

    public int getMaxID() {
        return data.length-1;
    }

    /**
     * Indices outside 0 to 14 yield null instead of an exception.
     */
    public RoadClassification getRoadClass(int index) {
        try {
            return data[index]; 
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    public boolean isNumeric() {
        return false;
    }

    public RoadClassificationSystemType getType() {
        return RoadClassificationSystemType.functional; 
    }

    public final String getExtensionName() {
        return "RFC System"; 
    }

    public final String getExtensionDescription() {
        return getDescription(); 
    }

    public final boolean isExtended() {
        return true; // showing that this system has an extension to the basic interface
    }

    /**
     * With this class, an rfc outside 0 to 14 makes getRoadClass return null, and the chained call
     * then throws NullPointerException.
     */
    public static boolean isUrban(RoadClassificationSystem roadClassSystem, int rfc) {
        return roadClassSystem.getRoadClass(rfc).getCategory().equalsIgnoreCase("urban");
    }

    public String getReference() {
        return "http://knowledge.fhwa.dot.gov/cops/hcx.nsf/All+Documents/F5157EFDC1A410B5852575C800500990/$FILE/HPMS%20Data%20Specifications%20Final.doc";
    }
}
