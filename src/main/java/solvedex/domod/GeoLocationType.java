package solvedex.domod;

/**
 * The kinds of geo locations. legacyID is the numeric type code of the older location files, null
 * for kinds that had none.
 */
public enum GeoLocationType {
	geocounter(1),
	/**
	 * No legacy code: null, not 0, so legacyID must be checked before unboxing.
	 */
	country(null);

	public final Integer legacyID;

	private GeoLocationType(Integer legacyID) {
		this.legacyID = legacyID;
	}

	/**
	 * @return a new location of this kind
	 */
	public GeoLocation create(long geolocid, String name, double latitude, double longitude) {
		// The only place the new location gets its type.
		return new GeoLocation(this, geolocid, name, latitude, longitude);
	}
}
