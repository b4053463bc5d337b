package solvedex.traffic.formats;

/**
 * The vehicle classification system the tallies count by (the TC header record): its name and
 * its class IDs, from the lowest to the highest. Class 0 stands for unknown vehicles.
 */
public class ClassifiedVehTypeDef {

	private String name;
	/** the highest class ID; -1 when no classes are counted */
	public int HighestClassID = -1;
	/** the lowest class ID */
	public int LowestClassID = 0;
	/** the well-known system, when the classes follow one */
	public WKClassificationSystemName WKID;

	/**
	 * Sets the system; see {@link #setName(String)}.
	 */
	public void setAll(String name, int highestClassID, int lowestClassID) {
		setName(name);
		this.HighestClassID = highestClassID;
		this.LowestClassID = lowestClassID;
	}

	public String getName() {
		return name;
	}

	/**
	 * A name of a well-known system, or its registry ID as a number, also sets {@link #WKID}.
	 */
	public void setName(String value) {
		name = value;
		// A null name also clears WKID, so no system is kept from an earlier name.
		WKID = (value != null) ? WKClassificationSystemName.fromName(value) : null;
		if (WKID == null && value != null) {
			try {
				// trim lets a registry ID padded with spaces still match. A name that is not a
				// number leaves WKID null.
				WKID = WKClassificationSystemName.fromID(Long.parseLong(value.trim()));
			} catch (NumberFormatException ex) {
				// a name of no well-known system
			}
		}
	}

	/**
	 * @return the ID of the system: that of the well-known system, or the name when it is a
	 *         number; 0 when neither
	 */
	public long getID() {
		// A well-known system whose WKID is 0 falls through to parsing the name.
		if (WKID != null && WKID.WKID != 0) {
			return WKID.WKID;
		}
		try {
			return (name != null) ? Long.parseLong(name.trim()) : 0L;
		} catch (NumberFormatException ex) {
			return 0L;
		}
	}

	/** @return true when vehicles are counted in classes */
	public boolean isRecording() {
		// Only the highest class decides: 0 (the unknown class alone) or -1 means no classes are
		// counted.
		return HighestClassID > 0;
	}

	/** @return the highest class ID, the index of the last bin */
	public int getMaximumBin() {
		return HighestClassID;
	}
}
