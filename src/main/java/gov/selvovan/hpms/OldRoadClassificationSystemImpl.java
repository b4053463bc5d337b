/*
 * Builds a numeric functional-class system from the 2001 classification options. It holds an
 * "Undefined" class at id 0 and stores each option in the array slot equal to its code. Codes
 * below 10 are rural and the rest are urban, and maxID tracks the largest code added.
 */
package gov.selvovan.hpms;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;

public class OldRoadClassificationSystemImpl implements RoadClassificationSystem {
	private int maxID = 0;
	/**
	 * Has 20 slots, so codes must lie from 0 to 19 for add to store them.
	 */
	private RoadClassification[] data = new RoadClassification[20];
	private String[] categories = { "rural", "urban" };

	public OldRoadClassificationSystemImpl() {
		this.add(0, "Undefined", "undefined");
		int[] fields = StationRecordFieldEnum.Functional_Classification_Code.get2001Options();
		for (int i = 0; i < fields.length; i++) {
			add(fields[i], StationRecordFieldEnum.Functional_Classification_Code.get2001Label(fields[i]),
					(fields[i] < 10) ? "rural" : "urban");
		}
	}

	@Override
	public String getId() {
		return "tmgrfc";
	}

	@Override
	public long getGCID() {
		return 0;
	}

	private void add(int id, String description, String category) {
		RoadClassificationImpl rfc = new RoadClassificationImpl();
		rfc.setup(id, null, description, category, this);
		this.data[id] = rfc;
		// Tracks the highest id seen, since options need not arrive in ascending order.
		if (rfc.getIdAsInt() > this.maxID) {
			this.maxID = rfc.getIdAsInt();
		}
	}

	@Override
	public String[] getCategories() {

		return this.categories;
	}

	@Override
	public String getDescription() {
		return "2001 TMG Functional System";
	}

	@Override
	public RoadClassificationSystemType getType() {
		return RoadClassificationSystemType.functional;
	}

	@Override
	public int getMaxID() {

		return this.maxID;
	}

	@Override
	public RoadClassification getRoadClass(int index) {

		// An out-of-range index gives null, and so does an in-range slot that was never filled.
		try {
			return this.data[index];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}

	}

	@Override
	public boolean isNumeric() {

		return true;
	}

	@Override
	public final String getExtensionName() {
		return "RFC System";
	}

	@Override
	public final String getExtensionDescription() {
		return this.getDescription();
	}

	@Override
	public final boolean isExtended() {
		return true;
	}

	@Override
	public String getReference() {
		return null;
	}

}
