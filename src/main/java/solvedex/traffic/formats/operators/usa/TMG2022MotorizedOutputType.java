package solvedex.traffic.formats.operators.usa;

/**
 * The motorized traffic files of a TMG 2022 submission, each in its own file with its own
 * extension.
 */
public enum TMG2022MotorizedOutputType {
	/** traffic volume, one record per channel and interval */
	VOL("VOL", false),
	/** vehicle classification, one record per channel and interval */
	CLA("CLA", false),
	/** speed bins, one record per channel and interval */
	SPD("SPD", false),
	/** truck weight, one record per vehicle */
	WGT("WGT", true),
	/** per vehicle raw data, one record per vehicle */
	PVR("PVR", true);

	private final String extension;
	private final boolean ivr;

	/**
	 * Only WGT and PVR set ivr. operate then writes from the vehicle records; every other type is
	 * written from the tallies.
	 */
	private TMG2022MotorizedOutputType(String extension, boolean ivr) {
		this.extension = extension;
		this.ivr = ivr;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * @return true when the records are made from individual vehicle records, not tallies
	 */
	public boolean isIVR() {
		return ivr;
	}
}
