/*
 * Describes a local government area as a region definition carrying its state, an ACLG
 * classification, a URL, an optional organization code and an icon. The ASGC number is stored in
 * the parent's public information under the key "ASGC" rather than in a field, and getASGC reads
 * it back.
 */
package gov.quavenor.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RegionalHierarchy;

public class LGA extends RegionalHierarchy.RegionDefinition {

	public final AUSStates state;
	public LGACode code; // Locality
	public final ACLG aclg = new ACLG();
	public final String url;
	public String imgIcon;
	 
	public int getASGC() {
		// The value is stored as a boxed Integer by the constructor, so the cast holds; if the key
		// is absent, 0 is returned.
		Object result = super.getPublicInformation("ASGC");
		return result != null ? ((Integer) result).intValue() : 0;
	}

	/**
	 * Create an LGA entity.
	 */
	public LGA(RegionalHierarchy parent, int levelIndex, int regionId,
			String name, int parentRegionId, AUSStates state, int asgc,
			String url) {
		super.setup(parent, levelIndex, regionId, name, parentRegionId);
		this.state = state;
		this.url = url;
		// setup runs first so the definition is initialized before public information is added.
		super.addPublicInformation("ASGC", asgc);
	}

	@Override
	public NameDescriptionInterface getRegionOrganizationType() {
		// Returns null until code is assigned, since the constructor does not set it.
		return code;
	}

	/**
	 * Codes are not unique: Rural_City and Regional_City both use "RC", so getId alone cannot tell
	 * them apart, while getDescription can.
	 */
	public static enum LGACode implements NameDescriptionInterface {

	    // City and Rural City
	    City("C", "City"),
	    Rural_City("RC", "Rural City"),

	    // Shire and District Council
	    Shire("S", "Shire"),
	    District_Council("DC", "District Council"),

	    // Community Government
	    Community_Government("CG", "Community Government"),

	    // Municipal
	    Municipal("M", "Municipal"),

	    // Town and Borough
	    Town("T", "Town"),
	    Borough("B", "Borough"),

	    // Regional City, Regional and Board
	    Regional_City("RC", "Regional City"),
	    Regional("R", "Regional"),
	    Board("Bd", "Board");

		public String code;
		public String name;

		LGACode(String code, String name) {
			this.code = code;
			this.name = name;
		}
		
		@Override
		public String getId() {
			return code;
		}

		@Override
		public String getDescription() {
			return name;
		}
		
	}
}
