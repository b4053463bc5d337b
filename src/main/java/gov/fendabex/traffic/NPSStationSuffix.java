package gov.fendabex.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * The one-letter suffix of a National Park Service counter id ("n4803n"): the direction of the
 * traffic the counter gives when one location is counted in separate directions. The letter is
 * the constant's name, lower case, as {@link NPSStationNamingConvention} writes and reads it.
 */
public enum NPSStationSuffix implements NameDescriptionInterface {
	n("Northbound"),
	s("Southbound"),
	e("Eastbound"),
	w("Westbound"),
	i("Inbound"),
	o("Outbound");

	private final String description;

	private NPSStationSuffix(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		// The id is the suffix letter itself, e.g. "n", so renaming a constant changes the letter
		// written and read.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}
}
