package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

/**
 * List of rules.
 * Also acts as a factory for creating {@link QualityAlert} implementations.
 * 
 * The id of each enum value must be the same as the name of a class
 * in this package.
 * 
 */
public enum PermanentQCRule implements NameDescriptionInterface {
    inactive       (true),
    no_data        (true),
    vol_last	   (),
    vol_split	   (),
    conservation_flow(),
    vol_step	   (),
    no_trucks	   (),
    truck_last	   (),
    min_hrs		   (),
    min_hrs_lane   (),
    zero_hrs_allday(),
    zero_hrs_66_d	   (),
    zero_hrs_66_n	   (),
    nonconsec_zero_hrs_77_d (),
    vol_step_lane	   (),
    negative_veh_hr_lane(),
    ratio_noon_to_midnight	(),
    ratio_peak_hour_to_daily         (),
    max_vehicles_hour_lane (),
    min_vehicles_hour_lane (),
    min_vehicles_lane	   (),
    consecutive_identical_nonzero_hour(),
    min_classhrs        (),
    ratio_class1_class2 () {
        @Override
        public boolean isValid(TrafficServerLicense lic) {
            // A null licence counts as valid, so the rule stays available when no licence is
            // given.
            if (lic == null) return true;
            return lic.hasFHWA();
        }
    },
    
    ratio_class13_class9(),
    ratio_classlong_short(),
    zero_shortclass(),
    zero_longclass(),
    errorratio(),
    no_trucks_ln(),
    class9bcspacing(),
    class9sawa(),
    minaxlecount(),
    maxaxlecount(),
    maxwheelbase(),    
    lt2axles(),
    gt9axles();
    
	private final boolean fatalIfTriggered;
	private QualityAlert hiddenRef;
	
	private PermanentQCRule(boolean fatal) {
		this.fatalIfTriggered = fatal;
		// Every constant builds a throwaway alert instance by reflection while the enum loads, so
		// each name must match a class with a public no-arg constructor.
		try {
			// If the class is missing or fails to build, hiddenRef stays null and the delegating
			// getters below throw NullPointerException.
			this.hiddenRef = newAlertInstance();	// we need this so that later we can query fields of the object without knowing the type of object
		} catch (Exception e) {
			// ok, if the class cannot be instantiated there is no instance to keep
		}
	}

	private PermanentQCRule() {
		this(false);
	}
    
	/** If this rule is restricted to a station (vs. location). */
	public boolean checksStation() {
        // Depends on hiddenRef, which is null when the alert class could not be created.
        return hiddenRef.checksStation();
	}

	public boolean checksLocation() {
        return hiddenRef.checksLocation();
	}

    public boolean affectsStation() {
        return hiddenRef.affectsStation();
	}

    public boolean affectsLocation() {
        return hiddenRef.affectsLocation();
	}
	
    @Override
	public String getId() {
		// The id is the constant name, and newAlertInstance uses that same name to find the class.
		return this.name();
	}

	@Override
	public String getDescription() {
		return this.hiddenRef.getDescription();
	}
	
	/** What data does this alert effect  */
	public AlertAffectedData affectsData() {
		return this.hiddenRef.getAffectedData();
	}
	
    @SuppressWarnings("unchecked")
    public QualityAlert newAlertInstance() throws Exception {
        // Renaming a constant or its class alone breaks the lookup, which shows up as a
        // ClassNotFoundException.
        final String className = "com.wellalin.traffic.qa.atr." + this.name();
        Class<QualityAlert> claz = (Class<QualityAlert>) Class.forName(className);
        QualityAlert result = claz.newInstance();
        // Fatality is decided by the rule, not by the alert class, and is copied onto each new
        // instance.
        result.fatalIfTriggered = this.fatalIfTriggered;    // a value is not set inside the class
        return result;
    }
    
    public boolean isValid(TrafficServerLicense lic) {
        return true;
    }

}
