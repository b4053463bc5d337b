package solvedex.traffic.formats;

/**
 * The well-known values a tally records (see {@link TallyCountField}). The counts, the average
 * speed and the AADT are held in the fields of {@link VehicleTallyRec#trafficmonitoring}; the
 * other values are held by ID and may be absent. Only the average speed has a unit.
 */
public enum TrafficMonitoringTallyFieldNamespace implements TallyCountField {
	/** motorized vehicles */
	motorized(0, "Motorized vehicles"),
	/** axles of motorized vehicles */
	axles(0, "Axles"),
	/** pedestrians */
	peds(0, "Pedestrians"),
	/** bicycles */
	bike(0, "Bicycles"),
	/** average speed of the motorized vehicles */
	speeda(1, "Average speed"),
	/** the part of the period a detector was occupied, 0 to 1 */
	occupancy(3, "Occupancy"),
	/** annual average daily traffic */
	aadt(0, "AADT"),
	/** change of the AADT from the year before, in percent */
	aadtpctchange(2, "AADT change %"),
	/** trucks, in percent of the traffic */
	truckpct(2, "Trucks %"),
	/** quality code of the value */
	qc(0, "Quality code"),
	/** air temperature in degrees Celsius */
	tempair(1, "Air temperature"),
	/** road surface temperature in degrees Celsius */
	tempsurf(1, "Surface temperature"),
	/** seasonal average daily traffic */
	sadt(0, "SADT"),
	/** the part of the traffic that travels in this direction, 0 to 1 */
	annualsplit(3, "Directional split"),
	/** the 30th highest hourly volume of the year as a part of the AADT */
	k030(3, "K30"),
	/** the part of the 30th highest hourly volume that travels in the peak direction */
	d030(3, "D30");

	private final int decimals;
	private final String description;

	private TrafficMonitoringTallyFieldNamespace(int decimals, String description) {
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

	@Override
	public int getDecimals() {
		return decimals;
	}

	/**
	 * @return the field with the ID, of this namespace or an element of an array field such as
	 *         "esalcls5"; null when there is none
	 */
	public static TallyCountField fromID(String id) {
		// Names match exactly and by case before array elements are tried.
		for (TrafficMonitoringTallyFieldNamespace f : values()) {
			if (f.name().equals(id)) {
				return f;
			}
		}
		return TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum.fromID(id);
	}

	/**
	 * A count, the average speed or the AADT is absent only when it is 0 and the tally's file
	 * does not record the field.
	 */
	@Override
	public Number get(VehicleTallyRec tally, UnitsUsed units) {
		VehicleTallyRec.TrafficMonitoringValues v = tally.trafficmonitoring;
		Number result;
		switch (this) {
		case motorized:
			result = v.totalMotorized;
			break;
		case axles:
			result = v.totalMotorizedAxles;
			break;
		case peds:
			result = v.totalPedestrians;
			break;
		case bike:
			result = v.totalBicycles;
			break;
		case speeda:
			// Only the average speed is converted. It is held in km/h and given in the requested
			// units.
			result = (units != null) ? units.getSpeed().toNative(v.speed.averageKph) : v.speed.averageKph;
			break;
		case aadt:
			result = v.aadt;
			break;
		default:
			// Other values are returned as held, null when absent, without checking what the file
			// records.
			return v.getValue(name());
		}
		// A recorded field reports 0 as 0. An unrecorded field with 0 reports null.
		if (result.doubleValue() == 0 && !tally.records(this)) {
			return null;
		}
		return result;
	}

	/**
	 * A null value sets a count, the average speed or the AADT to 0, and removes the others.
	 */
	@Override
	public void set(Number value, UnitsUsed units, VehicleTallyRec tally) {
		VehicleTallyRec.TrafficMonitoringValues v = tally.trafficmonitoring;
		switch (this) {
		case motorized:
			// Counts are rounded to whole numbers, so 2.5 becomes 3.
			v.totalMotorized = (value != null) ? Math.round(value.doubleValue()) : 0;
			break;
		case axles:
			v.totalMotorizedAxles = (value != null) ? Math.round(value.doubleValue()) : 0;
			break;
		case peds:
			v.totalPedestrians = (value != null) ? Math.round(value.doubleValue()) : 0;
			break;
		case bike:
			v.totalBicycles = (value != null) ? Math.round(value.doubleValue()) : 0;
			break;
		case speeda:
			if (value == null) {
				v.speed.averageKph = 0;
			} else {
				// The speed is stored in km/h whatever units it comes in.
				v.speed.averageKph = (units != null) ? units.getSpeed().toMetric(value.doubleValue()) : value.doubleValue();
			}
			break;
		case aadt:
			v.aadt = (value != null) ? value.doubleValue() : 0;
			break;
		default:
			v.setValue(name(), (value != null) ? value.doubleValue() : null);
		}
	}

	@Override
	public void add(Number value, VehicleTallyRec tally) {
		// This works in metric units. A null old value counts as 0, and a null added value fails
		// on doubleValue().
		Number old = get(tally, null);
		set(((old != null) ? old.doubleValue() : 0) + value.doubleValue(), null, tally);
	}
}
