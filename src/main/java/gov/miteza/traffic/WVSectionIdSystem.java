/*
 * Splits a linear-referencing section id into components, choosing the layout by string length:
 * under 14 characters as county, route and milepoint; exactly 14 as route, road type, direction
 * and one more field; longer as those plus a trailing part. fromLRSId must run before components
 * are read, since it clears every field, keeps the raw id for toString and fills the fields that
 * getComponentValue returns by variant and index. getVariant describes the three layouts with
 * labels and sample ids.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;

import java.text.ParseException;

public class WVSectionIdSystem extends RoadwaySectionIdentificationSystem {
	private String lrsId = "";
	/* variant 0 */
	public int countyId;
	public String	routeId;
	public double milePoint;
	/* variant 1 */
	public String roadType;
	public String direction;
	public String otherField1;
	public String otherField2;
	
	@Override
	public void fromLRSId(String _lrsId) throws ParseException {
		this.lrsId = _lrsId;
		this.countyId = 0;
		this.routeId  = null;
		this.milePoint = 0;
		this.roadType = null;
		this.direction = null;
		this.otherField1 = null;
		this.otherField2 = null;
		if (_lrsId.length() < 14) {
			parse0(_lrsId);
		} else if (_lrsId.length()==14) {
			parse1(_lrsId);
		} else if (_lrsId.length()>14) {
			parse2(_lrsId);
		}
	}

	private void parse0(String _lrsId) {
		// Reads the stored field, which holds the same id: "0512345678" gives county 5, route
		// "12345" and milepoint 678 / 100 = 6.78, while an id shorter than 7 characters throws
		// StringIndexOutOfBoundsException.
		countyId = Integer.parseInt(lrsId.substring(0,2));
		routeId = lrsId.substring(2,7);
		if (lrsId.length()> 7) {
			milePoint = Double.parseDouble(lrsId.substring(7)) / 100.0;
		}
	}

	private void parse1(String _lrsId) {
		routeId = _lrsId.substring(0,7);
		// Character 7 is skipped as a separator: "1006400-MLEB00" gives route "1006400", type
		// "ML", direction "EB" and "00".
		roadType = _lrsId.substring(8,10);
		direction = _lrsId.substring(10,12);
		otherField1 = _lrsId.substring(12,14);
	}

	private void parse2(String _lrsId) {
		parse1(_lrsId);
		// For "1006400-06EB170006B" the tail from index 14 is "0006B".
		otherField2 = _lrsId.substring(14);
	}
	
	@Override
	public Object getComponentValue(final int variant, final int index) {
		switch (variant) {
		case 0:
			return getComponentValue_0(index);
		case 1:
			// Variants 1 and 2 share one component order; any other variant returns null.
			return getComponentValue_1_2(index);
		case 2:
			return getComponentValue_1_2(index);
		}
		return null;
	}

	public Object getComponentValue_0(final int index) {
		switch (index) {
		case 0:
			return countyId;
		case 1:
			return routeId;
		case 2:
			return milePoint;
		}
		return null;
	}
	
	public Object getComponentValue_1_2(final int index) {
		switch (index) {
		case 0:
			return routeId;
		case 1:
			return roadType;
		case 2:
			return direction;
		case 3:
			return otherField1;
		case 4:
			return otherField2;
		}
		return null;
	}


	@Override
	public String toString() {
		return lrsId;
	}
	
	@Override
	public String getId() {
		return "wvdohlrsid";
	}

	@Override
	public String getDescription() {
		return "WV Section ID System";
	}

	@Override
	public String getSegmentTerm() {
		return "WV Segment";
	}

	@Override
	public String getLRSIDTerm(int variant) {
		return "LRS ID";
	}
	
	@Override
	public int numberOfVariants() {
		return 3;
	}

	@Override
	public RoadwaySectionIdVariant getVariant(final int variant) {
		switch (variant) {
		case 0: {
			RoadwaySectionIdVariant result = new RoadwaySectionIdVariant("Pre 2015","County ID","Route ID","Milepoint");
			result.example = "CCRRRRR";
			return result;
		}

		case 1: {
			RoadwaySectionIdVariant result = new RoadwaySectionIdVariant(null,"Route ID","Road Type","Direction","Part 2");
			result.example = "1006400-MLEB00";
			return result;
		}
		case 2: {
			RoadwaySectionIdVariant result = new RoadwaySectionIdVariant(null,"Route ID","Road Type","Direction","Part 2","Part 3");
			result.example = "1006400-06EB170006B";
			return result;
		}
		}
		return null;
	}
	
}
