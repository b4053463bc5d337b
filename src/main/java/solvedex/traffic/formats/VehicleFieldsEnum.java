package solvedex.traffic.formats;

import solvedex.formats.units.UnitConverter;

/**
 * The values a per-vehicle record may hold (the fields of the VV header record). Numbers are read
 * and written in the file's units and held in metric units.
 */
public enum VehicleFieldsEnum implements IdDesc {
	vehicleid(0, "Vehicle ID"),
	vclass(0, "Vehicle class"),
	speed(1, "Speed"),
	length(2, "Length"),
	width(2, "Width"),
	height(2, "Height"),
	/** from the first to the last axle */
	wbase(2, "Wheelbase"),
	/** from the side of the lane to the middle of the vehicle */
	center(2, "Position in lane"),
	naxles(0, "Axles"),
	ngroups(0, "Axle groups"),
	/** the number of axles of each group, one digit a group, e.g. "125" */
	gpattern(0, "Axle group pattern"),
	mass(0, "Gross mass"),
	masslegal(0, "Legal mass"),
	masstare(0, "Tare mass"),
	qc(0, "Quality code"),
	tempair(0, "Air temperature"),
	tempsurf(0, "Surface temperature"),
	chassiscode(0, "Chassis code"),
	/** the license plate */
	idtag(0, "License plate"),
	imgfile(0, "Image file"),
	lat(6, "Latitude"),
	lng(6, "Longitude");

	private final int decimals;
	private final String description;

	private VehicleFieldsEnum(int decimals, String description) {
		this.decimals = decimals;
		this.description = description;
	}

	@Override
	public String getId() {
		// The ID is the constant's name, so renaming a constant changes the field name read and
		// written in files.
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return the converter between the file's unit for this field and the metric unit; null for
	 *         a field that has no unit
	 */
	public UnitConverter getUnitConverter(UnitsUsed units) {
		// Fields not listed here, such as the class, the counts, the temperatures and the
		// coordinates, are never converted; temperatures stay in Celsius in either system.
		switch (this) {
		case speed:
			return units.getSpeed();
		case length:
		case width:
		case height:
		case wbase:
		case center:
			return units.getLengthShort();
		case mass:
		case masslegal:
		case masstare:
			return units.getMass();
		default:
			return null;
		}
	}

	/**
	 * @return the metric value of the vehicle; null for a text field or a temperature not read
	 */
	public Number getNumber(VehicleRec v) {
		switch (this) {
		case vehicleid:
			return v.id;
		case vclass:
			return v.getTCValue();
		case speed:
			return v.speedKph;
		case length:
			return v.lengthMeters;
		case width:
			return v.widthMeters;
		case height:
			return v.heightMeters;
		case wbase:
			return v.wheelbaseMeters;
		case center:
			return v.centerMeters;
		case naxles:
			return v.naxles();
		case ngroups:
			return v.ngroups();
		case mass:
			return v.massKg;
		case masslegal:
			return v.massLegalKg;
		case masstare:
			return v.massTareKg;
		case qc:
			return v.otherClassifications.qc;
		case tempair:
			// A reading never set gives null rather than 0, so the field is written blank instead
			// of as 0 °C.
			return v.getTemperature().air.isSet() ? v.getTemperature().air.C : null;
		case tempsurf:
			return v.getTemperature().surface.isSet() ? v.getTemperature().surface.C : null;
		case chassiscode:
			return v.chassisCode;
		case lat:
			return v.coordinate.latitude;
		case lng:
			return v.coordinate.longitude;
		default:
			return null;
		}
	}

	/**
	 * @param units the units the text gives the value in; null for metric
	 * @return the value as written in a file: a number with this field's decimals, or the text;
	 *         null when the vehicle has no value
	 */
	public String getText(VehicleRec v, UnitsUsed units) {
		switch (this) {
		case idtag:
			return v.getLicensePlateValue();
		case imgfile:
			return v.imgfile;
		case gpattern: {
			StringBuilder result = new StringBuilder();
			// With no group records the pattern is empty, even when only the ngroups count is
			// known.
			if (v.axleGroups != null) {
				for (AxleGroupRec g : v.axleGroups) {
					result.append(g.naxles());
				}
			}
			return result.toString();
		}
		default:
			Number n = getNumber(v);
			if (n == null) {
				return null;
			}
			double value = n.doubleValue();
			// Null units, or a field with no unit, leave the metric value as it is.
			UnitConverter uc = (units != null) ? getUnitConverter(units) : null;
			if (uc != null) {
				value = uc.toNative(value);
			}
			// The decimals come from the constant, e.g. 6 for lat and lng and 0 for the masses.
			return RawFmtUtils.formatDecimals(value, decimals);
		}
	}

	/**
	 * Sets the vehicle's value from text as written in a file; blank text sets nothing.
	 *
	 * @param units the units the text gives the value in; null for metric
	 * @throws NumberFormatException when a number field's text is not a number
	 */
	public void set(String text, UnitsUsed units, VehicleRec target) {
		// Blank text leaves the target unchanged, so an empty column keeps 0 or an unset
		// temperature.
		if (text == null || text.trim().length() == 0) {
			return;
		}
		String t = text.trim();
		switch (this) {
		case idtag:
			// Only the plate is replaced; the region already on the vehicle is kept.
			target.setLicensePlate(target.getLicensePlateRegion(), t);
			return;
		case imgfile:
			target.imgfile = t;
			return;
		case gpattern: {
			// One group per character; e.g. "125" gives groups of 1, 2 and 5 axles, which are
			// axles 0, 1-2 and 3-7.
			int[] groups = new int[t.length()];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = Character.digit(t.charAt(i), 10);
			}
			target.setGroups(groups);
			return;
		}
		default:
			// Whole-number fields are parsed as doubles too, so "3.0" is accepted for a count.
			double value = Double.parseDouble(t);
			UnitConverter uc = (units != null) ? getUnitConverter(units) : null;
			if (uc != null) {
				value = uc.toMetric(value);
			}
			setNumber(value, target);
		}
	}

	private void setNumber(double value, VehicleRec v) {
		// Math.round rounds halves up, e.g. 2.5 gives 3 and -2.5 gives -2.
		int whole = (int) Math.round(value);
		switch (this) {
		case vehicleid:
			// The ID is a long, so it is rounded without going through the int value.
			v.id = Math.round(value);
			break;
		case vclass:
			v.setTCValue(whole);
			break;
		case speed:
			v.speedKph = value;
			break;
		case length:
			v.lengthMeters = value;
			break;
		case width:
			v.widthMeters = value;
			break;
		case height:
			v.heightMeters = value;
			break;
		case wbase:
			v.wheelbaseMeters = value;
			break;
		case center:
			v.centerMeters = value;
			break;
		case naxles:
			// Only the count field changes; naxles() still returns the number of axle records when
			// there are any.
			v.naxles = whole;
			break;
		case ngroups:
			v.ngroups = whole;
			break;
		case mass:
			v.massKg = value;
			break;
		case masslegal:
			v.massLegalKg = value;
			break;
		case masstare:
			v.massTareKg = value;
			break;
		case qc:
			v.otherClassifications.qc = whole;
			break;
		case tempair:
			// Setting the reading marks it as set, so getNumber returns it instead of null.
			v.getTemperature().air.set(whole);
			break;
		case tempsurf:
			v.getTemperature().surface.set(whole);
			break;
		case chassiscode:
			v.chassisCode = whole;
			break;
		case lat:
			v.coordinate.latitude = value;
			break;
		case lng:
			v.coordinate.longitude = value;
			break;
		default:
			break;
		}
	}
}
