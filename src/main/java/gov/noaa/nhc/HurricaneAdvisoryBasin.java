package gov.noaa.nhc;

/**
 * The ocean basins the National Hurricane Center issues advisories for, each with its RSS feed of
 * tropical cyclone products.
 */
public enum HurricaneAdvisoryBasin {
	ATLANTIC("Atlantic", "index-at.xml"),
	EASTERN_PACIFIC("Eastern Pacific", "index-ep.xml"),
	CENTRAL_PACIFIC("Central Pacific", "index-cp.xml");

	/** the basin's name, e.g. "Eastern Pacific" */
	public final String name;
	/** the feed's file name on the NHC site */
	final String feed;

	HurricaneAdvisoryBasin(String name, String feed) {
		// This field is separate from Enum.name(), which gives the constant, e.g. EASTERN_PACIFIC.
		this.name = name;
		this.feed = feed;
	}
}
