/*
 * Acts both as a route numbering convention and as a road classification system. init picks the
 * list of road system codes from the state id: "wa" and "tas" get their own lists, and any other
 * id, or null, gets the national M, A, B and C types. Parsing never matches, and formatting
 * returns the route's id unchanged. The classification-system methods always describe the national
 * M/A/B/C scheme, whatever state was passed to init.
 */
package gov.quavenor.traffic;

import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;
import com.wellalin.traffic.common.RoadSystemCode;
import com.wellalin.traffic.common.RouteNumber;
import com.wellalin.traffic.common.RouteNumberingConvention;

import java.util.ArrayList;
import java.util.List;

public class AustralianRouteNumberingConvention extends RouteNumberingConvention implements RoadClassificationSystem { 
	
	
	
	
	/**
	 * Null until init runs, and init receives a null id when the no-argument constructor is used;
	 * getSystemName then reports the national system.
	 */
	private String stateId; 
	/**
	 * Filled only by init; the no-argument constructor leaves it empty until init is called.
	 */
	private final ArrayList<RoadSystemCode> routeCodes = new ArrayList<>();
	
public AustralianRouteNumberingConvention() {
	super();
}
	
	public AustralianRouteNumberingConvention(AUSStates state) {
		// The state's id, for example "wa", selects the code list; no format tokens are passed.
		init(state.getId(), null);
	}

	@Override
	public long getGCID() {
		return 0;
	}

	@Override
	public void init(String _stateId, String formatTokens) {
		stateId = _stateId;
		
		if (stateId != null) {
			// The match ignores case, so "WA" and "wa" both select the three MRWA codes, and "tas"
			// selects the five Tasmanian categories.
			if (stateId.equalsIgnoreCase("wa")) {
				addMRWARouteTypes(routeCodes);
				return;
				
			} else if (stateId.equalsIgnoreCase("tas")) {
				addTASRouteTypes(routeCodes);
				return;
				
			} 
		}
		
		// Default processing: national system
		addNationalRouteTypes(routeCodes);
	}

	@Override
	public final String getExtensionDescription() {
		return getSystemName();
	}

	@Override
	public String getSystemName() {
		if (stateId == null)
			return "Australian national system";
		// The id is upper-cased; for example, "vic" gives "VIC system".
		return stateId.toUpperCase() + " system";
	}

	@Override
	public RouteParseSuccessType parse(String number, RouteNumber result)
			throws Exception { 
		// Every input is reported as nomatch, so no route number is ever filled in by this
		// convention.
		return RouteNumberingConvention.RouteParseSuccessType.nomatch;
	}

	@Override
	public String format(RouteNumber rn) throws Exception { 		
		// No reformatting is done; the route's stored id is returned as is.
		return rn.getId(); 
	}

	
	/** The types, prefixes and abbreviations for the Australian national system.
	 * 
	 * @param result	The routeType list where valid codes are added
	 */
	private void addNationalRouteTypes(List<RoadSystemCode> result) {

		result.add(new RoadSystemCode(NationalRouteSystemEnum.M));
		result.add(new RoadSystemCode(NationalRouteSystemEnum.A));
		result.add(new RoadSystemCode(NationalRouteSystemEnum.B));
		result.add(new RoadSystemCode(NationalRouteSystemEnum.C));
				
	}
	
	public enum NationalRouteSystemEnum implements RoadClassification { 
	/* The classification system that forms the backbone for the route numbering system in Australia.*/
 
	M("Divided carriageway - freeway or motorway"),
    A("Principal route within regions that are not of M Road standard"),
	B("Primary connection between major regions not served by A"),
	C("Other route in the arterial network");
	
	private final String description;
	NationalRouteSystemEnum(String desc) {
		description = desc;
	}
	public static NationalRouteSystemEnum fromString(String id) {
		// Only the first character is used, upper-cased: "a23" gives A. The id must be non-empty
		// and start with M, A, B or C, or this throws.
		return valueOf(id.substring(0, 1).toUpperCase());
	}
	@Override
	public String getId() {
		return name();
	}
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public String getExtendedDescription(boolean addCategory) {
		return getDescription();
	}
	@Override
	public String getCategory() {
		return null;
	}
	@Override
	public int getIdAsInt() {
		// Ids are 1-based in declaration order: M is 1, A 2, B 3 and C 4, matching getRoadClass.
		return ordinal() + 1;
	}
	@Override
	public String getPublicId() {
		return name();
	}
}
	
	// Tasmanian Road Hierarchy
		public enum TasRoadHierarchy implements RoadClassification { 
		 
	cat1("Trunk Roads"), 
	cat2("Regional Freight Roads"), 
	cat3("Regional Access Roads"), 
	cat4("Feeder Roads"), 
	cat5("Other Roads");
	
	private String desc;
	TasRoadHierarchy(String d) {
		desc = d;
	}
		@Override
		public String getId() {
			// The id is the numeric rank as text, so cat3 gives "3", while getPublicId gives
			// "cat3".
			return Integer.toString(getIdAsInt());
		}
		@Override
		public String getDescription() {
			return desc;
		}
		@Override
		public String getExtendedDescription(boolean addCategory) {
			return getDescription();
		}
		@Override
		public String getCategory() {
			return null;
		}
		@Override
		public int getIdAsInt() {
			return ordinal() + 1;
		}
		@Override
		public String getPublicId() {
			return name();
		}
		
	}
		
		private void addMRWARouteTypes(List<RoadSystemCode> result) {
			// Western Australia uses three letter codes built from plain strings instead of an
			// enum.
			result.add(new RoadSystemCode("H", "Highway"));
			result.add(new RoadSystemCode("M", "Main Road"));
			result.add(new RoadSystemCode("S", "Secondary Road"));
		}
		
		private void addTASRouteTypes(List<RoadSystemCode> result) {
			// All five categories are added in declaration order, cat1 first.
			for (TasRoadHierarchy trh : TasRoadHierarchy.values()) {
				result.add(new RoadSystemCode(trh));
			}
		}

	@Override
	public List<RoadSystemCode> getRouteCodes() {
		return routeCodes;
	}

	@Override
	public String toURL(RouteNumber route) {
		return null;
	}

	
	
	
	
	// START - RoadClassificationSystem implementation

		@Override
		public int getMaxID() {
			// Equals the number of national classes, the highest id getRoadClass accepts.
			return 4;
		}

		@Override
		public String getId() {
			return "aus_mabc";
		}

		@Override
		public String getDescription() {
			return "Australian National Route Numbering";
		}

		@Override
		public RoadClassification getRoadClass(int id) {
			try {
				// An id of 1 gives M and 4 gives C; 0, 5 or any other id outside 1 to 4 overruns
				// the array and returns null through the catch.
				return NationalRouteSystemEnum.values()[id - 1]; // ids are 1-based
			} catch (ArrayIndexOutOfBoundsException notfound) {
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
			return RoadClassificationSystemType.functional;
		}

		@Override
		public String getReference() {
			return "http://en.wikipedia.org/wiki/Highways_in_Australia#Alphanumeric_Route_Numbering_System";
		}

		// END - RoadClassificationSystem implementation

}
