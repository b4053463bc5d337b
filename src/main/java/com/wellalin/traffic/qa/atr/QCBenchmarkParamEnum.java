/*
 * Lists every QC parameter with its metric and US default, its off value, its storage unit and
 * flags for test versus observation and integer versus decimal. getValue reads a station's QA
 * property keyed by the constant's name and falls back to one of the two defaults. isOn tells
 * callers whether a value disables the parameter, and niceFormat turns the station value into
 * display text, as a percentage for fraction parameters or through a UnitFormatter for mass and
 * distance.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.MeasurementUnits;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * Test and observation parameters, regardless of whether used in a test.
 * Each has a metric and a US default value and an off value.
 * 
 */
public enum QCBenchmarkParamEnum implements NameDescriptionInterface {
    
    /**
     * Both defaults are stored in kg, the storage unit. The override treats any value above 0 as
     * on, so 0 or a negative value disables the check.
     */
    avgsteermass(false, false, "Average steer weight", MeasurementUnits.DerivedUnitType.kg, 5800.0D, 4535.14739229025D, 0) {
        @Override
        public boolean isOn(double value) {
            return value > this.OffValue;
        }
    },
    /**
     * Built with the second constructor, so metric and US share 0.1, there is no unit, and since
     * the whole-or-fraction flag is false the value is shown as a percentage, 0.1 giving 10 %.
     */
    avgsteermasstol(false, false, "Average steer weight tolerance", false, 0.1D, -1) {
        @Override
        public boolean isOn(double value) {
            return value > this.OffValue;
        }
    },
    
    /**
     * The US default is computed from feet when the class loads; a NaN off value means no plain
     * number matches it.
     */
    maxaxlelength(false, false, "Maximum axle length", MeasurementUnits.DerivedUnitType.m, 12.0D, USCustomaryUnitFormatter.convertFeetToMeters(40, 0), Double.NaN),
    minaxlelength(false, false, "Minimum axle length", MeasurementUnits.DerivedUnitType.m, 0.3D, USCustomaryUnitFormatter.convertFeetToMeters(1, 0), Double.NaN),
    minaxlemass(false, false, "Minimum axle weight", MeasurementUnits.DerivedUnitType.kg, 450, 453.51473922902494D, Double.NaN),
    maxaxlemass(false, false, "Maximum axle weight", MeasurementUnits.DerivedUnitType.kg, 16000, 15873.015873015873D, Double.NaN),
    mintruckmass(false, false, "Minimum truck weight", MeasurementUnits.DerivedUnitType.kg, 0.0D, 0.0D, Double.NaN),  
    
    /**
     * Default and off value are both -1, so under the default isOn these stay off until a station
     * sets another value.
     */
    volhourdroptol(true, true, "Volume drop tolerance (station)", true, -1, -1),
    volhourdroptolloc(true, true, "Volume drop tolerance (location)", true, -1, -1),
    /**
     * Default 0 differs from the off value -1, so the base is on by default.
     */
    volhourdroptolbase(true, true, "Volume drop tolerance (station) base", true, 0, -1),
    volhourdroptollocbase(true, true, "Volume drop tolerance (location) base", true, 0, -1),
    
    
    /**
     * A fraction parameter, so 0.6 is displayed as 60 %; setting 0 turns it off.
     */
    maxdirsplit(true, false, "Maximum direction split (Entered as decimal)", false, 0.6D, 0),  
    
    ratiolane2to1NE(true, true, "Ratio Inside Lane to Outside Lane in North or East (Entered as whole number ratio)", false, -1, -1),
    ratiolane2to1SW(true, true, "Ratio Inside Lane to Outside Lane in South or West (Entered as whole number ratio)", false, -1, -1),
    
    noontomidnightratiomax(true, false, "Maximum noon to midnight ratio (Entered as whole number ratio)", true, -1, -1),
    noontomidnightratiomin(true, false, "Minimum noon to midnight ratio (Entered as whole number ratio)", true, -1, -1),
    peakhourtodailyratio(true, false, "Maximum peak hour to daily count (Entered as decimal) (location)", false, -1, -1),
    
    max_veh_lane_hour(true, true, "Maximum vehicles (location) per hour", true, -1, -1),
    min_veh_lane_hour(true, true, "Minimum vehicles (location) per hour", true, -1, -1),
    min_veh_lane(true, true, "Minimum vehicles (location)", false, -1, -1),

    /**
     * The off value is 0 and only values above it count as on, so negative settings are also off,
     * unlike the default isOn.
     */
    maxconsecutiveidenticalnonzerohours(true, true, "Maximum consecutive identical nonzero hours (location)", true, 0, 0) {
        @Override
        public boolean isOn(double value) {
            return value > this.OffValue;
        }
    },
    
    /**
     * Default -1 is not above the off value -1, so this benchmark is off unless a station sets a
     * positive step.
     */
    max_zero_boundary_step(true, true, "Check the step to and from a zero hour", true, -1, -1) {
        @Override
        public boolean isOn(double value) {
            return value > this.OffValue;
        }
    },
    
    vollasttol(true, false, "Comparison of volumes with previous year", false, 0.1D, -1) {
        @Override
        public boolean isOn(double value) {
            return value > this.OffValue;
        }
    },
    trucklasttol(true, false, "Comparison of trucks with previous year", false, 0.5D, -1),
    fracminaxle(true, false, "Minimum axle threshold", false, 0.05D, -1),
    fracmaxaxle(true, false, "Maximum axle threshold", false, 0.05D, -1),
    
    /**
     * Metric and US defaults differ but both are stored in metres and match DEFAULT_AUS_BC_SPACING
     * and DEFAULT_USA_BC_SPACING; any positive value is on.
     */
    avgbcspace(true, false, "Average B-C spacing", MeasurementUnits.DerivedUnitType.m, 1.328928D, 1.319784D, -1) {
        @Override
        public boolean isOn(double value) {
            return value > this.OffValue;
        }
    },
    /**
     * Not overridden, so it is on unless exactly -1; the default 0.1 m applies to both systems.
     */
    avgbcspacetol(true, false, "Average B-C spacing tolerance", MeasurementUnits.DerivedUnitType.m, 0.1D, 0.1D, -1),
    fracmaxwbase(true, false, "Maximum wheelbase threshold", false, 0.05D, -1),
    /**
     * The default 0 equals the off value and the check needs a value above 0, so this limit starts
     * off.
     */
    lt2axletol(true, true, "Maximum number of vehicles with less than 2 axles", true, 0, 0) {
        @Override
        public boolean isOn(double value) {
            return value > this.OffValue;
        }
    },
    gt9axletol(true, true, "Maximum number of vehicles with more than 9 axles", true, 0, 0) {
        @Override
        public boolean isOn(double value) {
            return value > this.OffValue;
        }
    },
    mcyclecarratio(true, false, "Maximum motorcycle to car ratio", false, 0.02D, 0),
    class13class9ratio(true, false, "Maximum class 13 to class 9 ratio", false, 1D, 0),
    lngshorttruckratio(true, false, "Maximum long to short truck ratio", false, 0.4D, 0),
    conseczhd(true, true, "Maximum consecutive hours of zero volume - day", true, 2, -1),
    conseczhn(true, true, "Maximum consecutive hours of zero volume - night", true, 3, -1),
    /**
     * Hours of the day, 0-23; with defaults 7 and 19 these bound the day used by the day and night
     * zero-hour limits.
     */
    daybeginhour(true, true, "The hour that day begins (0-23)", true, 7, -1),
    dayendhour(true, true, "The hour that day ends (0-23)", true, 19, -1),
    nonconseczhd(true, true, "Maximum non-consecutive hours of zero volume - day  (location)", true, -1, -1),
    conseczha(true, true, "Maximum consecutive hours of zero volume", true, 7, -1), 
    conseczha_lane(true, true, "Maximum consecutive hours of zero volume  (location)", true, 7, -1),
    
    errorratio(true, false, "Maximum errors to vehicles ratio", false, 0.02D, 0);
	
	/**
	 * Null for every constant built with the second constructor; niceFormat only converts units
	 * when this is kg or m.
	 */
	public final MeasurementUnits.DerivedUnitType storageUnit;
	public final boolean testOrObservation;
	private String description;
	private boolean intOrDouble;
	private Number bmMetric, bmUSA; // benchmarks either in metric or US
	/**
	 * Stays true unless the second constructor sets it to false, which marks the value as a
	 * fraction shown in percent.
	 */
	private boolean Whole_Or_Fraction = true;
	
	QCBenchmarkParamEnum(boolean testOrObservation, boolean intOrDouble, String desc, MeasurementUnits.DerivedUnitType unit, Number bmMetric, Number bmUSA, double bmOffValue) {
		this.testOrObservation = testOrObservation;
		this.intOrDouble = intOrDouble;
		this.description = desc;
		this.bmMetric = bmMetric;
		this.bmUSA = bmUSA;
		this.storageUnit = unit;
    	// OffValue is final, so this constructor is the only place it is set.
    	OffValue = bmOffValue;
	}
	
	QCBenchmarkParamEnum(boolean testOrObservation, boolean intOrDouble, String desc, boolean Whole_Or_Fraction, Number bmMetric, double bmOffValue) {
		// The chained call must come first, so the whole-or-fraction flag is set afterwards,
		// overriding its field default.
		this(testOrObservation, intOrDouble, desc, null, bmMetric, bmMetric, bmOffValue);
		this.Whole_Or_Fraction = Whole_Or_Fraction;
	}
	
	
    @Override
	public String getId() {
		return this.name();
	}

	@Override
	public String getDescription() {
		return description;
	}	

	public boolean isInteger() {
		return this.intOrDouble;
	}
	
	final public Number getBenchmarkDefaultValue(boolean metricOrUS) {
	    // true selects the metric default, false the US one.
	    return metricOrUS ? bmMetric : bmUSA;
	}
	
	/** Get the default or station setting value, using default to metric. */
	public double getValue(TrafficMonitoringStation station) {
	    return getValue(station, true);
	} 
	
	/**
	 * Returns "%" only for fraction parameters; null tells niceFormat to use the unit or integer
	 * formatting instead.
	 */
	public String getUnitLabel(){
		
		if(Whole_Or_Fraction != true){
			return "%";
		}
		return null;
		
	}
	
	final public String niceFormat(TrafficMonitoringStation station, UnitFormatter uf){
		double d = this.getValue(station);
		
		if(Whole_Or_Fraction != true){
			// A fraction is scaled to percent before rounding, so 0.05 becomes 5.
			d=d*100;
		}
		
		DataFormatting rounding = DataFormatting.RoundingTypes.THREE_SIG_FIG.create();
		
		String lbUnit = getUnitLabel();
		
		if(lbUnit!=null){
			return rounding.format(d) + " " + lbUnit;
		}
		
		// Only constants from the first constructor carry a unit, and those keep the whole flag
		// true, so they never reach the percent branch.
		if(storageUnit == MeasurementUnits.DerivedUnitType.kg){
			return uf.convertMass(d, 3);
		}else if(storageUnit == MeasurementUnits.DerivedUnitType.m){
			return uf.convertDistance(d, 3);
		} else {
			if(this.Whole_Or_Fraction==true){
				// The cast truncates, so a stored 2.9 shows as "2".
				return Integer.toString((int)d);
			}
			return rounding.format(d);
		}
	}
	
    /** Get the default or station setting value, using a benchmark default if the station setting is not present. */
    public double getValue(TrafficMonitoringStation station, boolean metricOrUSForDefault) {
        // Without a station the default for the requested system is returned.
        if (station == null) return this.getBenchmarkDefaultValue(metricOrUSForDefault).doubleValue();
        // The station setting is looked up under the enum name, the same id getId returns, with
        // the chosen default as fallback.
        return station.getQAProperty(getId(), this.getBenchmarkDefaultValue(metricOrUSForDefault).doubleValue());
    }
	
	/** If this enum is an on/off benchmark then what picks out the off value.
	 * Default is that it is on unless the value equals the off value. */
	public boolean isOn(double value) {
	    if (this.OffValue == Double.NaN) return true;
	    return value != this.OffValue;
	}

    public final double OffValue;
	
}
