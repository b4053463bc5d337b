package solvedex.traffic.formats;

/**
 * Well-known kinds of traffic data file that cover no particular period. Their file names carry
 * the kind instead of a start date and file ID.
 */
public enum WKTimelessFileID implements IdDesc {
	/** yearly statistics over all the years of a station or segment */
	annualhistory(1, "Annual history"),
	/** the data most recently received */
	recentpacket(2, "Recent packet"),
	/** factors for estimating traffic from short counts */
	trafficfactors(3, "Traffic factors"),
	/** a station header without traffic records */
	headeronly(4, "Header only");

	/** the file ID of files of this kind */
	public final long ID;
	private final String description;

	private WKTimelessFileID(long id, String description) {
		this.ID = id;
		this.description = description;
	}

	@Override
	public String getId() {
		// The ID is the constant's name, so renaming a constant changes the kind read and written
		// in files.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** @return the kind with the file ID, or null */
	static WKTimelessFileID fromID(long id) {
		// IDs 1 to 4 are distinct, so at most one kind matches; an unknown ID gives null.
		for (WKTimelessFileID t : values()) {
			if (t.ID == id) {
				return t;
			}
		}
		return null;
	}
}
