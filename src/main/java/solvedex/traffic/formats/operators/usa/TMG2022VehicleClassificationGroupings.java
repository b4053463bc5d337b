package solvedex.traffic.formats.operators.usa;

/**
 * The vehicle classification system of a TMG 2022 station record, by the number of classes it
 * codes: "01" for total volume only, "13" for the FHWA 13 class system (Scheme F). A classifier
 * that is none of these is OTHER, and its class count is written instead.
 */
public enum TMG2022VehicleClassificationGroupings {
	VOLUME_ONLY("01", "noclassifier"),
	FHWA13("13", "fhwaschemef"),
	/**
	 * OTHER has no code, and getCode returns null for it.
	 */
	OTHER(null, null);

	private final String code;
	private final String tcID;

	private TMG2022VehicleClassificationGroupings(String code, String tcID) {
		this.code = code;
		this.tcID = tcID;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @param tcID the name of a station's vehicle classifier, e.g. "fhwaschemef"
	 * @return the grouping, or OTHER for a null or unknown name
	 */
	public static TMG2022VehicleClassificationGroupings fromTCID(String tcID) {
		for (TMG2022VehicleClassificationGroupings g : values()) {
			// OTHER's null ID is skipped, so a null or unknown name matches nothing and falls
			// through to OTHER.
			if (g.tcID != null && g.tcID.equals(tcID)) {
				return g;
			}
		}
		return OTHER;
	}
}
