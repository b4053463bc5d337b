/*
 * Defines a fixed numeric road classification system whose constructor fills a ten-slot table
 * indexed by class ID. ID 0 is "undefined", IDs 1 to 5 are rural and IDs 6 to 9 are urban, and
 * each entry is built by add with a back-reference to this system. Lookups by ID return the table
 * entry, or null for any ID outside 0 to 9.
 */
package org.ixdalin.wimnet;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationImpl;
import com.wellalin.traffic.common.RoadClassificationSystemType;

public class RoadClassificationSystem implements com.wellalin.traffic.common.RoadClassificationSystem {
	/**
	 * Indexed directly by class ID, so the array length fixes the highest valid ID, and add with
	 * an ID of 10 or more would throw.
	 */
	private RoadClassification[] data = new RoadClassification[10];
	private String[] categories = {"rural", "urban"};
	
	public RoadClassificationSystem() {
	  add(0, "undefined");
    add(1, "rural");
    add(2, "rural");
    add(3, "rural");
    add(4, "rural");
    add(5, "rural");
    add(6, "urban");
    add(7, "urban");
    add(8, "urban");
    add(9, "urban");
	}
	
	public String getId() {
	  return "naasrarfc";
	}
	
	private void add(int id, String category) {
		RoadClassificationImpl rfc = new RoadClassificationImpl(); 
		// The label is the upper-cased category plus the ID, for example add(6, "urban") gives
		// "URBAN Class 6".
		rfc.setup(id, null, category.toUpperCase() + " Class " + id, category, this);
		data[id] = rfc; 
	}
	
	public String[] getCategories() { return categories; }
	
	@Override
	public String getDescription() {
		return "NAASRA classification system";
	}
	
	/**
	 * Derived from the array length: 10 - 1 = 9.
	 */
	public int getMaxID() { return data.length-1; }
	
	public long getGCID() { return 0; }
	
	public RoadClassification getRoadClass(int index) {
		// Out-of-range IDs, negatives included, give null instead of an exception.
		try {
			return data[index];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}
	
	public boolean isNumeric() { return true; }

	public RoadClassificationSystemType getType() {
		return RoadClassificationSystemType.functional;
	}

	public final String getExtensionName() { return "RFC System"; }

	public final String getExtensionDescription() { return getDescription(); }

	public final boolean isExtended() { return true; }
	
	public String getReference() {
    return "http://www.icsm.gov.au/icsm/roads/Assessing_Feasibility_National_Road_Classification_draft3.pdf";
	}
	
}
