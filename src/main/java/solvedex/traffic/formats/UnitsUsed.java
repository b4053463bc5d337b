package solvedex.traffic.formats;

import solvedex.formats.units.EnumMassUnit;
import solvedex.formats.units.EnumShortLengthUnit;
import solvedex.formats.units.EnumSpeedUnit;
import solvedex.formats.units.UnitConverter;

/**
 * The units in which a file writes its values. Values are held in metric units in memory (km/h,
 * meters, kilometers, kilograms) and converted to these units only in the file.
 */
public class UnitsUsed {

	/**
	 * Units of long lengths (road distances). The metric unit is the kilometer.
	 */
	public enum LongLengthUnit implements UnitConverter {
		km(1.0),
		mile(1.609344);

		/** kilometers in one unit */
		public final double kmPerUnit;

		private LongLengthUnit(double kmPerUnit) {
			this.kmPerUnit = kmPerUnit;
		}

		@Override
		public double toMetric(double nativeValue) {
			// A file value times the kilometers in one unit; e.g. 10 miles gives 16.09344 km.
			return nativeValue * kmPerUnit;
		}

		@Override
		public double toNative(double metricValue) {
			// The inverse of toMetric, so a value converted to metric and back returns the same
			// unit value apart from rounding.
			return metricValue / kmPerUnit;
		}
	}

	/**
	 * The two systems of units, each setting all the units at once.
	 */
	public enum SystemOfUnits {
		metric(EnumSpeedUnit.kph, EnumShortLengthUnit.meter, LongLengthUnit.km, EnumMassUnit.kg),
		uscustomary(EnumSpeedUnit.mph, EnumShortLengthUnit.foot, LongLengthUnit.mile, EnumMassUnit.lb);

		private final EnumSpeedUnit speed;
		private final EnumShortLengthUnit lengthShort;
		private final LongLengthUnit lengthLong;
		private final EnumMassUnit mass;

		private SystemOfUnits(EnumSpeedUnit speed, EnumShortLengthUnit lengthShort, LongLengthUnit lengthLong,
				EnumMassUnit mass) {
			this.speed = speed;
			this.lengthShort = lengthShort;
			this.lengthLong = lengthLong;
			this.mass = mass;
		}

		/** Sets every unit of the target to this system. */
		public void set(UnitsUsed target) {
			// All four units are replaced together, so any unit of the target that differed from
			// this system is lost.
			target.speed = speed;
			target.lengthShort = lengthShort;
			target.lengthLong = lengthLong;
			target.mass = mass;
		}

		/** @return new units of this system */
		public UnitsUsed createDefault() {
			// Each call returns a new object, so a caller may change its units without affecting
			// other callers.
			UnitsUsed result = new UnitsUsed();
			set(result);
			return result;
		}
	}

	/**
	 * The defaults match SystemOfUnits.metric, so a new UnitsUsed leaves values metric in the
	 * file.
	 */
	private EnumSpeedUnit speed = EnumSpeedUnit.kph;
	private EnumShortLengthUnit lengthShort = EnumShortLengthUnit.meter;
	private LongLengthUnit lengthLong = LongLengthUnit.km;
	private EnumMassUnit mass = EnumMassUnit.kg;

	public EnumSpeedUnit getSpeed() {
		return speed;
	}

	public void setSpeed(EnumSpeedUnit value) {
		speed = value;
	}

	/** @return the unit of vehicle lengths and axle spacings */
	public EnumShortLengthUnit getLengthShort() {
		return lengthShort;
	}

	/** @return the unit of road distances */
	public LongLengthUnit getLengthLong() {
		return lengthLong;
	}

	public EnumMassUnit getMass() {
		return mass;
	}

	/**
	 * Copies all four units; later setters on other leave this object unchanged.
	 */
	public void setFrom(UnitsUsed other) {
		speed = other.speed;
		lengthShort = other.lengthShort;
		lengthLong = other.lengthLong;
		mass = other.mass;
	}
}
