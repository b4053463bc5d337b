package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * One vehicle observed on a channel (a per-vehicle record). Measures are metric: km/h, meters
 * and kg; a measure of 0 is not known.
 */
public class VehicleRec extends ObservationRec implements CoordinateObject {

	/** A temperature reading in whole degrees Celsius, which may be missing. */
	public static class TemperatureReading {
		/** degrees Celsius */
		public int C;
		/**
		 * Tells a reading of 0 °C apart from no reading.
		 */
		private boolean set;

		public void set(int celsius) {
			C = celsius;
			set = true;
		}

		public boolean isSet() {
			return set;
		}
	}

	/** The temperatures at the time a vehicle passed. */
	public static class Temperatures {
		public final TemperatureReading air = new TemperatureReading();
		public final TemperatureReading surface = new TemperatureReading();
		/** inside the counter's cabinet */
		public final TemperatureReading cabinet = new TemperatureReading();
	}

	/** a number the device gave the vehicle */
	public long id;
	public double speedKph;
	public double lengthMeters;
	public double widthMeters;
	public double heightMeters;
	/** from the first to the last axle */
	public double wheelbaseMeters;
	/** from the last axle to the rear */
	public double overhangRearMeters;
	/** from the side of the lane to the middle of the vehicle */
	public double centerMeters;
	public double massKg;
	/** the most the vehicle may legally weigh */
	public double massLegalKg;
	/** the weight of the vehicle unladen */
	public double massTareKg;
	/** equivalent standard axle loads */
	public double esal;
	/** number of axles, when the axles themselves are not recorded */
	public int naxles;
	/** number of axle groups, when the groups themselves are not recorded */
	public int ngroups;
	/** the kind of chassis, as the device codes it */
	public int chassisCode;
	/** name of an image of the vehicle */
	public String imgfile;
	public final List<AxleRec> axles = new ArrayList<AxleRec>();
	/** the axle groups; null while none is recorded (ngroups then tells how many there are) */
	public List<AxleGroupRec> axleGroups;
	public final WKObservationClassifications otherClassifications = new WKObservationClassifications();
	/** where the vehicle was, for a moving counter */
	public final LatLongCoordinate coordinate = new LatLongCoordinate();

	private String licensePlateRegion;
	private String licensePlate;
	private Temperatures temperature;

	/**
	 * @param time the local time held as UTC, used as it is with no time zone applied
	 */
	public static VehicleRec createNoTZ(int channelID, long time) {
		// The time is stored exactly as given, with no time zone conversion.
		VehicleRec result = new VehicleRec();
		result.channelID = channelID;
		result.time = time;
		return result;
	}

	public double getSpeedKph() {
		return speedKph;
	}

	/** @return the class of the file's TC system */
	public int getTCValue() {
		return otherClassifications.vclassType[0];
	}

	public void setTCValue(int classID) {
		otherClassifications.vclassType[0] = classID;
	}

	/** @return the number of axles: of the axle records when there are any */
	public int naxles() {
		// Once any axle record exists, the records count takes precedence over the naxles field.
		return axles.isEmpty() ? naxles : axles.size();
	}

	/** @return the number of axle groups: of the group records when they are recorded */
	public int ngroups() {
		// A group list that is present but empty gives 0, even if the ngroups field holds another
		// number.
		return axleGroups == null ? ngroups : axleGroups.size();
	}

	/** @return a new axle added behind the others */
	public AxleRec addAxle() {
		AxleRec result = new AxleRec();
		axles.add(result);
		// Keeps the count field equal to the number of records.
		naxles = axles.size();
		return result;
	}

	/** Adds that many axles behind the others. */
	public void addAxles(int count) {
		for (int i = 0; i < count; i++) {
			addAxle();
		}
	}

	/**
	 * @param firstAxle position of the group's first axle, from 0
	 * @param lastAxle position of its last axle
	 * @return the group, added behind the others
	 */
	public AxleGroupRec addGroup(int firstAxle, int lastAxle) {
		AxleGroupRec result = new AxleGroupRec(firstAxle, lastAxle);
		// The list is created on first use, so null keeps meaning that no groups are recorded.
		if (axleGroups == null) {
			axleGroups = new ArrayList<AxleGroupRec>();
		}
		axleGroups.add(result);
		ngroups = axleGroups.size();
		return result;
	}

	/**
	 * Replaces the groups by consecutive groups of the given numbers of axles, from the front;
	 * e.g. 1, 2, 3 gives axles 0, 1-2 and 3-5.
	 */
	public void setGroups(int[] axlesPerGroup) {
		// A new list is made first, so addGroup appends to an empty list and not to the old
		// groups.
		axleGroups = new ArrayList<AxleGroupRec>();
		int first = 0;
		for (int n : axlesPerGroup) {
			addGroup(first, first + n - 1);
			// first is the index of the next group's first axle.
			first += n;
		}
		// Also covers an empty array, where addGroup is never called and the old count would
		// otherwise remain.
		ngroups = axleGroups.size();
	}

	/**
	 * @param region the state or country that issued the plate, null when not known
	 */
	public void setLicensePlate(String region, String plate) {
		licensePlateRegion = region;
		licensePlate = plate;
	}

	/** @return the plate, or null */
	public String getLicensePlateValue() {
		return licensePlate;
	}

	/** @return the state or country that issued the plate, or null */
	public String getLicensePlateRegion() {
		return licensePlateRegion;
	}

	/** @return the temperatures, made empty on first use */
	public Temperatures getTemperature() {
		// Created on first call; later calls return the same object, so reading temperatures also
		// creates it.
		if (temperature == null) {
			temperature = new Temperatures();
		}
		return temperature;
	}

	@Override
	public LatLongCoordinate getCoordinate() {
		return coordinate;
	}

	@Override
	public String toString() {
		return channelID + " " + RawFmtUtils.ISO8601_MSECS_format(time) + " class " + getTCValue() + " "
				+ speedKph + "km/h";
	}
}
