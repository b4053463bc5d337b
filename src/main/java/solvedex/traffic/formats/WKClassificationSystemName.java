package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * Well-known classification systems: vehicle class systems (for the TC record) and speed
 * binnings (for the TS record). The name of a system, as files and stations give it, is the
 * constant's name without the leading underscore, e.g. "fhwaschemef".
 */
public enum WKClassificationSystemName {
	/** FHWA Scheme F: 13 classes by axles, and 14 and 15 for errors */
	_fhwaschemef(0L, 15, "solvedex.traffic.formats.operators.usa.SchemeFClassifier", "FHWA Scheme F"),
	/** Ixdalin 94: 12 classes by axles and axle groups */
	_ixdalin94(1462772971356L, 12, "solvedex.traffic.formats.operators.aus.Ixdalin94Classifier", "Ixdalin 94"),
	/** Ixdalin 94 extended: the 12 classes, an error class, motorcycles and bicycles */
	_ixdalin94x(1462771861580L, 15, null, "Ixdalin 94 extended"),
	/** Ixdalin by length: 4 length classes */
	_ixdalin4bin(1462771861581L, 4, "solvedex.traffic.formats.operators.aus.IxdalinLength4Classifier", "Ixdalin 4 length bins"),
	/**
	 * HPMS vehicle summary with pedestrians and bicycles: 1 motorcycles, 2 cars, 3 light trucks,
	 * 4 buses, 5 single unit trucks, 6 combination trucks, 7 pedestrians, 8 bicycles
	 */
	_hpmsvehsumpbp(0L, 8, null, "HPMS vehicle summary, pedestrians and bicycles"),
	/** 1 cars, 2 trucks */
	_cartruck(0L, 2, null, "Cars and trucks"),
	/** 1 cars, 2 trucks, 3 pedestrians */
	_cartruckped(0L, 3, null, "Cars, trucks and pedestrians"),
	/** 1 cars, 2 trucks, 3 buses, 4 pedestrians */
	_cartruckbusped(0L, 4, null, "Cars, trucks, buses and pedestrians"),
	/** 1 cars, 2 trucks, 3 bicycles, 4 pedestrians */
	_cartruckbikeped(0L, 4, null, "Cars, trucks, bicycles and pedestrians"),
	/** 1 motorcycles, 2 cars, 3 trucks */
	_motorcyclecartruck(0L, 3, null, "Motorcycles, cars and trucks"),
	/** volumes only, no classes */
	_volume(0L, 0, null, "Volume"),
	/** speed bins 5 mph wide, up to 125 mph */
	_5mph(25, 8.04672, 8.04672, "5 mph speed bins"),
	/** speed bins 5 km/h wide, up to 200 km/h */
	_5kph(40, 5.0, 5.0, "5 km/h speed bins"),
	/** speed bins 10 km/h wide, up to 200 km/h */
	_10kph(20, 10.0, 10.0, "10 km/h speed bins");

	/** the ID of a vehicle class system in the classifier registry; 0 when it has none */
	public final long WKID;
	private final EnumHeaderRecords relatesTo;
	private final int highIndex;
	private final String ruleClassname;
	private final int numberOfBins;
	private final double otherBinStepKph;
	private final double firstBinStepKph;
	private final String description;

	/** a vehicle class system */
	private WKClassificationSystemName(long wkid, int highIndex, String ruleClassname, String description) {
		this.WKID = wkid;
		// Vehicle class systems belong to TC; set and getRelatesTo branch on this.
		this.relatesTo = EnumHeaderRecords.TC;
		this.highIndex = highIndex;
		this.ruleClassname = ruleClassname;
		// Class systems have no bins or bin steps.
		this.numberOfBins = 0;
		this.otherBinStepKph = 0;
		this.firstBinStepKph = 0;
		this.description = description;
	}

	/** a speed binning */
	private WKClassificationSystemName(int numberOfBins, double otherBinStepKph, double firstBinStepKph, String description) {
		this.WKID = 0L;
		this.relatesTo = EnumHeaderRecords.TS;
		// The last bin index, e.g. 25 bins give 24. For _5mph the step is 5 × 1.609344 = 8.04672
		// km/h.
		this.highIndex = numberOfBins - 1;
		this.ruleClassname = null;
		this.numberOfBins = numberOfBins;
		this.otherBinStepKph = otherBinStepKph;
		this.firstBinStepKph = firstBinStepKph;
		this.description = description;
	}

	/** @return the name as files and stations give it, e.g. "fhwaschemef" */
	public String getName() {
		// Drops the leading underscore, so every constant name must start with one or the first
		// letter is lost.
		return name().substring(1);
	}

	/** @return the highest class ID, or the index of the last speed bin */
	public int getHighIndex() {
		return highIndex;
	}

	/**
	 * @return the class name of the observation classifier that applies the system's rules to
	 *         vehicles; null when there is none
	 */
	public String getRuleClassname() {
		return ruleClassname;
	}

	/** Sets the tally records to count by this system. */
	public void set(TallyRecordsDef T) {
		if (relatesTo == EnumHeaderRecords.TS) {
			// The speed steps are held in km/h, so a binning in mph is stored already converted.
			T.TS.setFrom(getName(), numberOfBins, otherBinStepKph, firstBinStepKph);
		} else {
			T.TC.setAll(getName(), highIndex, 0);
		}
	}

	/** @return the systems for the header record, e.g. the speed binnings for TS */
	public static List<WKClassificationSystemName> getRelatesTo(EnumHeaderRecords record) {
		List<WKClassificationSystemName> result = new ArrayList<WKClassificationSystemName>();
		for (WKClassificationSystemName n : values()) {
			if (n.relatesTo == record) {
				result.add(n);
			}
		}
		return result;
	}

	/**
	 * @return the system with the name or the description (the name a vehicle classifier gives
	 *         itself, e.g. "FHWA Scheme F"), in any case, or with a synonym of it (see
	 *         {@link FORMAT_VERSION#addWKClassificationSystemNameSynonym}); null when there is
	 *         none
	 */
	public static WKClassificationSystemName fromName(String name) {
		if (name == null) {
			return null;
		}
		for (WKClassificationSystemName n : values()) {
			// Matches the name without the underscore, the constant name with it, or the
			// description, ignoring case. The first match in declaration order wins; synonyms are
			// checked only after that.
			if (n.getName().equalsIgnoreCase(name) || n.name().equalsIgnoreCase(name)
					|| n.description.equalsIgnoreCase(name)) {
				return n;
			}
		}
		return FORMAT_VERSION.getWKClassificationSystemNameSynonym(name);
	}

	/** @return the system with the registry ID, or null */
	public static WKClassificationSystemName fromID(long wkid) {
		// 0 is shared by every system without a registry ID, so it never selects one.
		if (wkid == 0L) {
			return null;
		}
		for (WKClassificationSystemName n : values()) {
			if (n.WKID == wkid) {
				return n;
			}
		}
		return null;
	}
}
