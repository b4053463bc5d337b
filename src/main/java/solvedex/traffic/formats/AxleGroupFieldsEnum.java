package solvedex.traffic.formats;

/**
 * The values an axle group record may hold (the fields of the VG header record). None is defined
 * yet: a file can record the groups of a vehicle only through the vehicle fields ngroups and
 * gpattern, and a VG field name read from a setting is rejected.
 */
public enum AxleGroupFieldsEnum implements IdDesc {
	/**
	 * The lone semicolon ends an empty constant list. values() is empty, so no name resolves to a
	 * field.
	 */
	;

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return name();
	}
}
