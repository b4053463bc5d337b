package solvedex.traffic.formats;

/**
 * The well-known tally values that come as an array, one value per vehicle class; an element is
 * named by the array's ID followed by the class ID, e.g. "esalcls5".
 */
public enum TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum implements IdDesc {
	/** equivalent standard axle loads of the vehicles of a class */
	esalcls(3, "ESAL of class");

	private final int decimals;
	private final String description;

	private TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum(int decimals, String description) {
		this.decimals = decimals;
		this.description = description;
	}

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** @return the field of the element of this array for the class */
	private TallyCountField get(int classID) {
		// Each call makes a new element, so elements are compared with equals, not ==.
		return new Element(this, classID);
	}

	/**
	 * @return the element field with the ID, e.g. "esalcls5"; null when the ID names no element
	 */
	public static TallyCountField fromID(String id) {
		for (TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum a : values()) {
			String prefix = a.name();
			// The length check means "esalcls" alone names no element.
			if (id.startsWith(prefix) && id.length() > prefix.length()) {
				try {
					// Integer.parseInt accepts "05" and "+5", so "esalcls05" gives class 5, whose
					// ID is "esalcls5".
					int classID = Integer.parseInt(id.substring(prefix.length()));
					// A negative class such as "esalcls-1" is rejected.
					if (classID >= 0) {
						return a.get(classID);
					}
				} catch (NumberFormatException ex) {
					// not an element of this array
				}
			}
		}
		return null;
	}

	/**
	 * One element of an array field. Its value is held by its ID and may be absent.
	 */
	private static final class Element implements TallyCountField {
		private final TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum array;
		private final int classID;

		private Element(TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum array, int classID) {
			this.array = array;
			this.classID = classID;
		}

		@Override
		public String getId() {
			// Class 5 of esalcls gives "esalcls5", the key its value is held under.
			return array.name() + classID;
		}

		@Override
		public String getDescription() {
			return array.getDescription() + " " + classID;
		}

		@Override
		public int getDecimals() {
			return array.decimals;
		}

		@Override
		public Number get(VehicleTallyRec tally, UnitsUsed units) {
			return tally.trafficmonitoring.getValue(getId());
		}

		@Override
		public void set(Number value, UnitsUsed units, VehicleTallyRec tally) {
			tally.trafficmonitoring.setValue(getId(), (value != null) ? value.doubleValue() : null);
		}

		@Override
		public void add(Number value, VehicleTallyRec tally) {
			Double old = tally.trafficmonitoring.getValue(getId());
			tally.trafficmonitoring.setValue(getId(), ((old != null) ? old : 0.0) + value.doubleValue());
		}

		@Override
		public boolean equals(Object obj) {
			// Two elements are equal when they have the same array and class, which matches the
			// ID-based hashCode.
			return (obj instanceof Element) && ((Element) obj).array == array && ((Element) obj).classID == classID;
		}

		@Override
		public int hashCode() {
			return getId().hashCode();
		}

		@Override
		public String toString() {
			return getId();
		}
	}
}
