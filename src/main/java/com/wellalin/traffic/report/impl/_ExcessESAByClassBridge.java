/*
 * Acts as a vehicle filter that accumulates excess ESA by vehicle class. Each vehicle is regrouped
 * if needed, tested against the enforcement limits and passed to the StandardAxle accumulator.
 * Overloaded vehicles also have their excess ESA summed over axle groups, and every vehicle is
 * added to an ExcessESAByClassResult read back through getResult. doFilter returns false for every
 * vehicle.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.StandardAxle;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.ExcessESAByClassResult;

class _ExcessESAByClassBridge extends VehicleFilter {

private EnforcementFilter overload;
private StandardAxle esal;
private ExcessESAByClassResult result;
private VehicleClassifier vc;

	/**
	 * The result is sized to the classifier's class range, and commercial flags are stored by
	 * zero-based index; with a minimum class of 1, index 0 holds class 1.
	 */
	public _ExcessESAByClassBridge(VehicleClassifier classifier, StandardAxle esal, EnforcementFilter overload) throws Exception {
		this.vc=classifier;
		this.overload=overload;
		this.esal=esal;
		this.result=new ExcessESAByClassResult();
		this.result.setNumClasses(classifier.getMinimum(), classifier.getMaximum());
		for (int i=0;i<classifier.getNumberOfClasses();i++)
			this.result.setIsCV(i, classifier.isCommercial(i + classifier.getMinimum()));
	}

	protected boolean doFilter(Vehicle vehicle) throws Exception {
		//if not grouped, pass through group assignment
		if (vehicle.numberOfGroups()==0) 
			vc.reGroup(vehicle);
		//detect overload
		//pass it to ESA graph
		boolean isOverloaded=!overload.testAll(vehicle);
		// Every vehicle reaches the ESA accumulator, overloaded or not, and it does so before
		// getExcessESAByGroups lowers any group masses.
		this.esal.consume(vehicle);
		//if overloaded pass it to group analysis
		double excessESA=0;
		// Non-overloaded vehicles are still added to the result, with zero excess.
		if (isOverloaded) {
			excessESA=getExcessESAByGroups(vehicle);
		}
		//collate output
		result.add(vehicle, isOverloaded, excessESA);		
		return false; 
	}

    /**
     * For each group heavier than its legal mass, takes the ESA at the actual mass minus the ESA
     * at the legal mass, and sums these differences over the vehicle's groups.
     */
    private double getExcessESAByGroups(Vehicle vehicle) throws Exception {
    	double result=0;
		for (int groupid=0;groupid<vehicle.numberOfGroups();groupid++) {
			//get overload
			double legalMass=overload.getLegalGroupMass(vehicle, groupid);
			AxleGroup grp=vehicle.getGroup(groupid);
			//excess? 
			if (grp.getMass()>legalMass) {
				//calculate excess ESAL
				//overloaded
				double ESA_overloaded=StandardAxle.calculateESAValue(grp); //calculate ESAs for this overloaded group
				//loaded 
				grp.setGroupMass(legalMass); 
				// setGroupMass has just lowered the group on the vehicle itself, so the vehicle
				// later passed to result.add carries legal masses for its overloaded groups.
				double ESA_loaded=StandardAxle.calculateESAValue(grp);
				//excess
				double ESA_excess=ESA_overloaded-ESA_loaded;
				result+=ESA_excess;
			}
		}
		return result;
	}

	public ExcessESAByClassResult getResult() {  return result; }



}
