/*
 * Lists the eight Australian states and territories, each with a numeric code, a display name and
 * a separate package identifier.
 */
package gov.quavenor.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum AUSStates implements NameDescriptionInterface {
	
	nsw(1,"New South Wales", "obdeza"), 
	vic(2,"Victoria", "elnorel"), 
	qld(3,"Queensland", "qmr"), 
	sa(4,"South Australia", "sa"), 
	wa(5,"Western Australia", "mrwa"), 
	tas(6,"Tasmania", "syranor"), 
	nt(7,"Northern Territory", "nt"), 
	act(8,"Australian Capital Territory", "act");

	public final String packageID;
	public final int ASGC; // Australian Standard Geographical Classification
	private String desc;
	AUSStates(int code, String desc, String packageID) {
		// packageID is separate from the ID, such as "elnorel" for vic.
		this.packageID = packageID;
		this.desc = desc;
		ASGC = code;
	}

	@Override
	public String getId() {
		// The id is the constant's own name, such as "act", which the ACT hierarchy returns as its
		// state code; packageID can differ from it, as with vic.
		return name();
	}

	@Override
	public String getDescription() {
		return desc;
	}
}
