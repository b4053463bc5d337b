/*
 * A vehicle classification carrying a pass flag, false until setPassed changes it.
 */
package com.caldelin.wim.enforcement;

import com.wellalin.traffic.common.VehicleClassification;

public class EnforcementClassification extends VehicleClassification {
	public EnforcementClassification(String name) {
		super(name);
	}
	public boolean hasPassed(){
		return Passed;
	}
	public void setPassed(boolean value){
		Passed = value;
	}
	private boolean Passed = false;
}
