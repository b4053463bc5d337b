/*
 * Exposes a fixed set of posted route signing categories as a road classification system of the
 * ownership type, with extended entries. The categories come from the nested enum, and each
 * category's numeric id is its position in that enum. getMaxID reports how many categories exist,
 * and getRoadClass maps an id back to its category.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;

/**
 * 
 * FHWA TMG Field code 37
 * 
 */
public class Field_PostedRouteSigning implements RoadClassificationSystem {
	@Override
	public String getExtensionName() {
		return "HPMS Routes";
	}

	@Override
	public String getExtensionDescription() {
		return null;
	}

	@Override
	public boolean isExtended() {
		return true;
	}

	@Override
	public String getId() {
		return "hpms_routes";
	}

	@Override
	public String getDescription() {
		return "HPMS Routes";
	}

	@Override
	public long getGCID() {
		return 0;
	}

	@Override
	public int getMaxID() {
		// This returns the count, 10, which is one more than the highest valid id, 9.
		return TMG_37_Routes.values().length;
	}

	@Override
	public RoadClassification getRoadClass(int rfc) {
		try{
			// Negative and too-large ids both throw ArrayIndexOutOfBoundsException, which is
			// turned into null. For example, getRoadClass(1) gives Interstate, while
			// getRoadClass(10) and getRoadClass(-1) give null.
			return TMG_37_Routes.values()[rfc];
		} catch(ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public String[] getCategories() {
		return null;
	}

	@Override
	public boolean isNumeric() {
		return false;
	}

	@Override
	public RoadClassificationSystemType getType() {
		return RoadClassificationSystemType.ownership;
	}

	@Override
	public String getReference() {
		return null;
	}
	
	/**
	 * Ids are ordinals, so the declaration order is the code list. Inserting or reordering a
	 * constant changes the id of every constant after it.
	 */
	public enum TMG_37_Routes implements RoadClassification {
		Not_signed("Not signed"),
		Interstate("Interstate"),
		U_S("U.S."),
		State("State"),
		Off_Int_BM("Off-Interstate Business Marker"),
		County("County"),
		Township("Township"),
		Municipal("Municipal"),
		Parkway("Parkway or Forest Route Marker"),
		None("None of the above");
		
		private final String desc; 
		TMG_37_Routes(String d) {
			desc = d;
		}
		
		@Override
		public String getId() {
			// The id is the ordinal in decimal, so State gives "3" and None gives "9".
			return Integer.toString(this.getIdAsInt());
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getExtendedDescription(boolean addCategory) {
			return this.getDescription();
		}

		@Override
		public String getCategory() {
			return null;
		}

		@Override
		public int getIdAsInt() {
			return this.ordinal();
		}

		@Override
		public String getPublicId() {
			return this.getId();
		}
		
	}
	
}
