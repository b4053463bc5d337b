package com.wellalin.traffic.qa;

import com.wellalin.traffic.qa.atr.PermanentQCRule;

public class PermanentQCChecklist {
	/**
	 * One flag per rule indexed by ordinal; every rule starts off.
	 */
	private boolean[] isOn = new boolean[PermanentQCRule.values().length];
	
	public PermanentQCChecklist(){
		
	}

	public boolean has(PermanentQCRule rule){
		return isOn[rule.ordinal()];
	}

	public void set(PermanentQCRule rule, boolean toValue){
		isOn[rule.ordinal()] = toValue;
	}
	
	/**
	 * Set station level checks so to be on only if data field is relevant.<br>If this
	 * station has monitored flow data, vol must be set to true and control all checks
	 * belonging to this data field.<br>If monitored flow for classification and weight
	 * {@link PermanentQCChecklist} should control which level of checking is preferable.
	 * For instance weight won't be true if class is false and so on. 
	 * @param vol specifies if this station has monitored volume or not
	 * @param cls specifies if this station has monitored classification data or not
	 * @param wim specifies if this station has monitored weight data or not
	 */
	public void setStationLevel(boolean vol, boolean cls, boolean wim){
		// Levels are nested: no volume forces class off, and no class forces weight off.
		if (!vol)
			cls = false;
		if (!cls)
			wim = false;
		for (PermanentQCRule rule:PermanentQCRule.values()){
			// Only station-level rules are touched; location-level flags keep their values.
			if (rule.checksStation()){
				switch (rule.affectsData()){
				case VOLUME:
					this.set(rule,vol);
					break;
				case CLASS:
					this.set(rule,cls);
					break;
				case WIM:
					this.set(rule,wim);
					break;
				}
			}
		}
	}

	/**
	 * Set location level checks so to be on only if data field is monitored then.<br>If this
	 * station has monitored flow data, vol must be set to true and control all checks
	 * belonging to this data field.<br>If monitored flow for classification and weight
	 * {@link PermanentQCChecklist} should control which level of checking is preferable.
	 * For instance weight won't be true if class is false and so on. 
	 * 
	 * @param vol specifies if this station has monitored volume or not
	 * @param cls specifies if this station has monitored classification data or not
	 * @param wim specifies if this station has monitored weight data or not
	 */
	public void setLocationLevel(boolean vol, boolean cls, boolean wim){
		if (!vol)
			cls = false;
		if (!cls)
			wim = false;
		for (PermanentQCRule rule:PermanentQCRule.values()){
			// Only location-level rules are touched; a rule that checks both levels is set by both
			// methods, the later call winning.
			if (rule.checksLocation()){
				switch (rule.affectsData()){
				case VOLUME:
					this.set(rule,vol);
					break;
				case CLASS:
					this.set(rule,cls);
					break;
				case WIM:
					this.set(rule,wim);
					break;
				}
			}
		}
	}
	
	/**
	 * Set all QC to true or false
	 * @param value true if all QC tests should be activated, false otherwise
	 */
	public void setAll(boolean value){
		// A rule checked at both levels ends with the location-level setting, though both get the
		// same value here.
		setStationLevel(value, value, value);
		setLocationLevel(value, value, value);
	}
}
