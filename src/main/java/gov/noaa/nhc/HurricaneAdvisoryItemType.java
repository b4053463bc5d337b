package gov.noaa.nhc;

/**
 * The kinds of product the NHC issues for a storm, as its feed names them after the storm, e.g.
 * "Hurricane Milton Public Advisory Number 15".
 */
public enum HurricaneAdvisoryItemType {
	TYPE_SUMMARY("Summary"),
	TYPE_PUBLIC_ADVISORY("Public Advisory"),
	TYPE_FORECAST_ADVISORY("Forecast Advisory"),
	TYPE_FORECAST_DISCUSSION("Forecast Discussion"),
	TYPE_WIND_SPEED_PROBABILITIES("Wind Speed Probabilities"),
	TYPE_GRAPHICS("Graphics"),
	/** any other product, such as a tropical cyclone update */
	TYPE_OTHER("Other");

	private final String name;

	HurricaneAdvisoryItemType(String name) {
		this.name = name;
	}

	/**
	 * @param product the product part of an item title, e.g. "Public Advisory Number 15"
	 */
	static HurricaneAdvisoryItemType fromProduct(String product) {
		for (HurricaneAdvisoryItemType t : values()) {
			// Names are matched as a case-insensitive prefix, and the first match in declaration
			// order wins. For example, "public advisory number 15" gives TYPE_PUBLIC_ADVISORY.
			// TYPE_OTHER is skipped because it is the fallback.
			if (t != TYPE_OTHER && product.regionMatches(true, 0, t.name, 0, t.name.length())) {
				return t;
			}
		}
		return TYPE_OTHER;
	}
}
