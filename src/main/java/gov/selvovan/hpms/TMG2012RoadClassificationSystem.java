/*
 * Builds the seven 2013 functional classes, ids 1 to 7, each stored at index id minus 1 with its
 * decimal id as the code string and no category. getMaxID returns the array length, which equals
 * the highest id. getRoadClass returns null for any id outside 1 to 7, and getCategories returns
 * null.
 */
package gov.selvovan.hpms;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;

public class TMG2012RoadClassificationSystem implements RoadClassificationSystem {

	/**
	 * Slot i holds the class with id i plus 1.
	 */
	private final RoadClassificationImpl[] data = new RoadClassificationImpl[7];

	public TMG2012RoadClassificationSystem() {
		
		this.add(1, StationRecordFieldEnum.Functional_Classification_Code.get2013Label(1));
		this.add(2, StationRecordFieldEnum.Functional_Classification_Code.get2013Label(2));
		this.add(3, StationRecordFieldEnum.Functional_Classification_Code.get2013Label(3));
		this.add(4, StationRecordFieldEnum.Functional_Classification_Code.get2013Label(4));
		this.add(5, StationRecordFieldEnum.Functional_Classification_Code.get2013Label(5));
		this.add(6, StationRecordFieldEnum.Functional_Classification_Code.get2013Label(6));
		this.add(7, StationRecordFieldEnum.Functional_Classification_Code.get2013Label(7));
	}

	@Override
	public long getGCID() {
		return 1469981837715L;
	}

	private void add(int id, String description) {
		RoadClassificationImpl rfc = new RoadClassificationImpl();
		// The code string is the decimal id, such as "3", and the category is null.
		rfc.setup(id, Integer.toString(id), description, null, this);
		this.data[id - 1] = rfc;
	}

	@Override
	public boolean isExtended() {
		return false;
	}

	@Override
	public String getId() {
		return "tmg2013";
	}

	@Override
	public String getDescription() {
		return "2013 TMG Functional System";
	}

	@Override
	public int getMaxID() {

		// Returns 7, the array length, which matches the highest id because ids start at 1.
		return this.data.length;
	}

	@Override
	public RoadClassification getRoadClass(int rfc) {

		try {
			// An rfc of 0 maps to index -1 and an rfc of 8 overflows, and both return null through
			// the catch.
			return this.data[rfc - 1];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}

	@Override
	public String[] getCategories() {
		// Returns null rather than an empty array, so callers must check for null.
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

		return "http://www.fhwa.dot.gov/policyinformation/tmguide/tmg_2013/traffic-monitoring-formats.cfm#VEHICLE-CLASSIFICATION";
	}

	@Override
	public String getExtensionName() {

		return null;
	}

	@Override
	public String getExtensionDescription() {

		return this.getDescription();
	}


}
