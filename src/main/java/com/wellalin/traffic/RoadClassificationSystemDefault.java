/*
 * Fallback road classification system with a single class: every lookup returns the same
 * RoadClassificationImpl, built once in the constructor with id 1 and this system as owner. The
 * scheme reports itself as numeric and functional, with a max ID of 1, and with no categories and
 * no reference.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;

final class RoadClassificationSystemDefault implements RoadClassificationSystem 
{
	private RoadClassificationImpl oneClass = new RoadClassificationImpl();
	
	public RoadClassificationSystemDefault()
	{
		// The class is set up once per instance, and getRoadClass hands out this same object for
		// any rfc, including 0 or negative values.
		oneClass.setup(1, "1", "Road Class", "None", this);
	}
	public final String getExtensionName() {
		return "RFC System";
	}
	public final String getExtensionDescription() {
		return getDescription();
	}
	
	@Override
	public final String getDescription() {
		return "Default RFC System";
	}
	@Override
	public boolean isExtended() {
		return false;
	}
	@Override
	public String getId() {
		return "rfrcd";
	}
	@Override
	public long getGCID() {
		return 0;
	}
	@Override
	public int getMaxID() {
		return 1;
	}
	@Override
	public RoadClassification getRoadClass(int rfc) {
		return oneClass;
	}
	@Override
	public String[] getCategories() {
		// Returns null rather than an empty array, so a caller iterating the categories must check
		// for null first.
		return null;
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
