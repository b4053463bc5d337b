/*
 * Groups the MIRE data elements into three contiguous, inclusive ranges of element numbers. A
 * group is expanded into its MIREDataElements constants by looking each number up in that enum's
 * declaration order.
 */
package gov.selvovan.mire;

import java.util.ArrayList;
import java.util.List;

public enum MIREDataElementGroups {
    
    ROADWAY_SEGMENT_DESCRIPTORS("ROADWAY SEGMENT DESCRIPTORS", 1, 106),
    ROADWAY_ALIGNMENT_DESCRIPTORS("ROADWAY ALIGNMENT DESCRIPTORS", 107, 119),
    ROADWAY_JUNCTION_DESCRIPTORS("ROADWAY JUNCTION DESCRIPTORS", 120, 202)
    ;
    
    public final String desc;
    private int fromID;
    private int toID;
    
    private MIREDataElementGroups(String d,int _fromID, int _toID) {
        desc = d;
        fromID = _fromID;
        toID = _toID;
    }   
    
    public List<MIREDataElements> getElements() {
        ArrayList<MIREDataElements> result = new ArrayList<>();
        // element ids are 1-based, the enum ordinals 0-based
        for (int i=fromID;i<=toID;i++) {
           // Relies on the elements being declared in number order with no gaps, so group 107..119
           // yields E_107 through E_119.
           result.add(MIREDataElements.values()[i-1]);
        }
        return result;
    }
  
}
