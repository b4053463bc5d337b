/*
 * Defines a fixed road functional classification table of fifteen entries built in the
 * constructor: slot 0 holds an undefined entry, and slots 1 to 14 hold numbered classes, each
 * stored with its code as a string and a rural, urban or other category. getRoadClass looks
 * entries up by slot index and getMaxID reports the highest slot.
 */
package gov.fenriria.traffic;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;

public class MaineRFC implements RoadClassificationSystem {

    
    public MaineRFC () {
        RoadClassificationImpl rfc = new RoadClassificationImpl();
        // Slot 0 is filled directly with code O and the rural category; the field initializers for
        // data and categories run before this body, so both arrays are ready here even though they
        // are declared further down.
        rfc.setup(0, "O", "Undefined", categories[0],this);
        data [0] = rfc;
        
        // Ids run 1 to 14 with no gaps across the fourteen add calls, exactly filling the array of
        // 15; one more call would throw ArrayIndexOutOfBoundsException here.
        int id = 1;
                
        // rural
        add  (id++,  1, "RURAL PRINCIPAL ARTERIAL-INTERSTATE", true); 
        add  (id++,  2, "RURAL PRINCIPAL ARTERIAL-OTHER", true);
        add  (id++,  6, "RURAL MINOR ARTERIAL", true); 
        add  (id++,  7, "RURAL MAJOR COLLECTOR", true); 
        add  (id++,  8, "RURAL MINOR COLLECTOR" , true); 
        add  (id++,  9, "RURAL LOCAL SYSTEM", true); 
         
        // urban
        add  (id++,  11, "URBAN PRINCIPAL ARTERIAL-INTERSTATE", false);
        add  (id++,  12, "URBAN PRINCIPAL ARTERIAL-OTHER FREEWAYS OR EXPRESSWAYS", false );
        add  (id++,  14, "URBAN PRINCIPAL ARTERIAL-OTHER", false );
        add  (id++,  16, "URBAN MINOR ARTERIAL", false );
        add  (id++,  17, "URBAN COLLECTOR", false );
        add  (id++,  19, "URBAN LOCAL SYSTEM", false );
        add  (id++,  20, "URBAN LOCAL SYSTEM", false);
     
        // other
        add  (id++,  21, "PRIVATE WAY");
    
    }
    
    /**
     * true selects the rural category and false the urban one; the numeric code is stored as a
     * string such as "11".
     */
    private void add (int id, int code, String description, boolean ruralOrUrban) {
        RoadClassificationImpl rfc = new RoadClassificationImpl();
        rfc.setup(id, Integer.toString(code), description, ruralOrUrban ? categories[0] : categories[1], this);
        data [id] = rfc;
    }
    
    /**
     * Entries added without a rural/urban flag fall in the other category.
     */
    private void add (int id, int code, String description) {
        RoadClassificationImpl rfc = new RoadClassificationImpl();
        rfc.setup(id, Integer.toString(code), description, categories[2], this);
        data [id] = rfc;
    }


    private final RoadClassificationImpl [] data = new RoadClassificationImpl [15];

    
    
    @Override
    public String getId() {
        return "mainerfc";
    }

    @Override
    public String getDescription() {
        return "Maine Road Classification System";
    }

    @Override
    public RoadClassification getRoadClass(int index) {
        // Indexes outside 0 to 14, including negatives, return null instead of throwing; e.g.
        // index 3 returns the entry with code 6, RURAL MINOR ARTERIAL.
        try {
        return data[index];
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    @Override
    public boolean isNumeric() {
        return false;
    }

    @Override
    public RoadClassificationSystemType getType() {
        return RoadClassificationSystemType.functional;
    }

    @Override
    public final String getExtensionName() {
        return "RFC System";
    }
    
    @Override
    public final String getExtensionDescription() {
        return getDescription();
    }

    @Override
    public final boolean isExtended() {
        return true;
    }
    
    private final String [] categories = new String [] {"rural", "urban", "other"};

    @Override
    public int getMaxID() {
        return data.length-1;
    }

    @Override
    public String[] getCategories() {
        return categories;
    }

    @Override
    public String getReference() {
        return "";
    }
    
    @Override
    public long getGCID() {
        return 0;
    }

}
