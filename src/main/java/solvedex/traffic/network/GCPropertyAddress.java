package solvedex.traffic.network;

import solvedex.gcfuri.protocol.GCFDomain;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A property's street address as a point: building, street number, street (path), place and
 * postcode, in the region and state it lies in.
 */
public class GCPropertyAddress extends GCAbstractPoint {

	/** the state domain, e.g. "vic.au" */
	public final GCFDomain state = new GCFDomain();
	public String regionname;
	/** unit or building part, e.g. "UNIT 4" */
	public final AddressText buildingInfo = new AddressText();
	public final AddressText streetNumber = new AddressText();
	public final PathInfo path = new PathInfo();
	public final PlaceInfo place = new PlaceInfo();

	public GCPropertyAddress(long ID) {
		super(ID);
	}

	/**
	 * @return true when the other address has the same postcode, street and street number (case
	 *         ignored), as addresses in one building do
	 */
	public boolean matchesStreetAddress(GCPropertyAddress other) {
		// This address needs a non-blank street number. A null postcode or street name on this
		// side never matches.
		return other != null
				&& equalsIgnoreCase(place.postCode, other.place.postCode)
				&& equalsIgnoreCase(path.name, other.path.name)
				&& streetNumber.isSet()
				&& equalsIgnoreCase(streetNumber.toString(), other.streetNumber.toString());
	}

	private static boolean equalsIgnoreCase(String a, String b) {
		// Null on the left is never equal, even to null, so two addresses without postcodes do not
		// match.
		return a != null && a.equalsIgnoreCase(b);
	}

	/**
	 * @return e.g. "UNIT 4 12 MAIN ST, SUBURB 3000", leaving out the parts not set
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// A separator goes before a part only when text already comes before it. Null parts are
		// skipped, but empty strings are not.
		append(result, buildingInfo.toString(), " ");
		append(result, streetNumber.toString(), " ");
		append(result, path.name, " ");
		// ", " sets the place apart, e.g. "4 MAIN ST, SUBURB 3000".
		append(result, place.name, ", ");
		append(result, place.postCode, " ");
		return result.toString();
	}

	private static void append(StringBuilder sb, String value, String separator) {
		if (value == null) {
			return;
		}
		if (sb.length() > 0) {
			sb.append(separator);
		}
		sb.append(value);
	}

	/**
	 * A free text part of an address; null when not set.
	 */
	public static class AddressText {
		private String value;

		public void set(String value) {
			this.value = value;
		}

		public boolean isSet() {
			// Text of only spaces counts as unset, but toString still returns it.
			return value != null && value.trim().length() > 0;
		}

		public String toUpperCase() {
			return value != null ? value.toUpperCase() : null;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * The street of an address.
	 */
	public static class PathInfo {
		public String name;

		public void set(String value) {
			name = value;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A place (suburb or town) and its postcode.
	 */
	public static class PlaceInfo {
		public String name;
		public String postCode;

		@Override
		public String toString() {
			// Null parts print as "null".
			return name + " " + postCode;
		}
	}

	public static class PlaceInfoList extends ArrayList<PlaceInfo> {
		private static final long serialVersionUID = 1L;

		/**
		 * Sorts by place name, ignoring case, unnamed places last, then by postcode.
		 *
		 * @return this list
		 */
		public PlaceInfoList sortByName() {
			// nullsLast stops null names or postcodes from throwing and sorts them to the end.
			sort(Comparator.comparing((PlaceInfo p) -> p.name, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
					.thenComparing(p -> p.postCode, Comparator.nullsLast(Comparator.naturalOrder())));
			return this;
		}
	}
}
