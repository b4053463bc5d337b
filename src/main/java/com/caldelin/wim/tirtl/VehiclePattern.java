package com.caldelin.wim.tirtl;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * defines the criteria to decide whether a vehicle matches a vehicle pattern 
 * (note that a vehicle class can be defined by several patterns). Criteria 
 * are total axles, total axle groups and spacing between two consecutive axles. 
 * This is used for classifying a vehicle.
 * 
 */
public class VehiclePattern extends VehicleClassification {

	private int index;

	public VehiclePattern(int index) {
		super("VehiclePattern " + index);
		this.index = index;
		// Every pattern starts as the error super type until a caller sets another.
		this.superType = VehicleClassificationSuperType.error;
	}
	
	public int getIndex() {
		return index;
	}
	
	
	/**
	 * A value of -1 means no limit. Each bound is checked independently.
	 */
	public int minAxles = -1;
	public int maxAxles = -1;
	public int minGroups = -1;
	public int maxGroups = -1;

	@Override
	public boolean matches(Vehicle vehicle) throws Exception {
		int nAxles = vehicle.numberOfAxles();
		int nGroups = vehicle.numberOfGroups();
		if (minAxles > -1 && nAxles < minAxles) {
			return false;
		} 
		if (maxAxles > -1 && nAxles > maxAxles ) {
			return false;
		} 
		if (minGroups > -1 && nGroups < minGroups) {
			return false;
		} 
		if (maxGroups > -1 && nGroups > maxGroups) {
			return false;
		}
		int rules = numberOfSpacingRules();
		for (int i=0; i<rules; i++) {
			Spacing sp = getSpacing(i);
			// The rule is rejected when its axle number is not below the axle count.
			if (sp.number >= nAxles) {
				return false;
			} 
			
			// The spacing read is for axle sp.number, the axle the rule targets.
			// Spacings are in metres on the vehicle, so they are scaled to mm to match min and
			// max.
			double spacing = vehicle.getAxle(sp.number).getSpacing() * 1000.0; //in millimeters

			if (sp.min > -1) {
				if (spacing < sp.min) {return false;}
			} 
			if (sp.max > -1) {
				if (spacing > sp.max) { return false;}
			} 
		}
		return true;
	}
	
	@Override
	public String toString() {
		return toUDVCString();
	}
	
	public String toUDVCString() {
		StringBuffer result = new StringBuffer();
		int operands = 0;

		// Equal min and max bounds collapse to a single equality term, e.g. numaxl = 3.
		if ((minAxles > -1) && (minAxles == maxAxles)) {
			addToCodeString("numaxl", "=", minAxles, operands, result);
			operands++;
		} else {
			if (minAxles > -1) {addToCodeString("numaxl", ">=", minAxles, operands, result);operands++;}
			if (maxAxles > -1) {addToCodeString("numaxl", "<=", maxAxles, operands, result);operands++;}
		}

		if ((minGroups > -1) && (minGroups == maxGroups)) {
			addToCodeString("numgrp", "=", minGroups, operands, result);
			operands++;
		} else {
			if (minGroups > -1) {addToCodeString("numgrp", ">=", minGroups, operands, result);operands++;}
			if (maxGroups > -1) {addToCodeString("numgrp", "<=", maxGroups, operands, result);operands++;}
		} 
		
		DecimalFormat spacingFormat = new DecimalFormat("0.000");
		for (int i=0; i<this.numberOfSpacingRules(); i++) {
			Spacing sp = this.getSpacing(i);

			// Millimetre bounds are written in metres with three decimals, e.g. 1200 becomes
			// "1.200".
			if (sp.min > -1) {addToCodeString("axle[" + sp.number + "].spacing", ">=", spacingFormat.format(sp.min / 1000), operands, result);operands++;} 
			if (sp.max > -1) {addToCodeString("axle[" + sp.number + "].spacing", "<=", spacingFormat.format(sp.max / 1000), operands, result);operands++;}
		}
		
		
		return result.toString();
	}

	private void addToCodeString(String variable, String operator, int value,
			int numberOfOperands, StringBuffer result) {
		addToCodeString(variable, operator, Integer.toString(value), 
				numberOfOperands, result);
	}
	
	private void addToCodeString(String variable, String operator, String value,
			int numberOfOperands, StringBuffer result) {
		// Terms after the first are joined with " and ", which the operand count tracks.
		if (numberOfOperands > 0) {
			result.append(" and ");
		}
		result.append("(vehicle.");
		result.append(variable);
		result.append(' ');
		result.append(operator);
		result.append(' ');
		result.append(value);
		result.append(')');
	}

	private List<Spacing> spacings = new ArrayList<Spacing>();
	
	public class Spacing {
		/** zero-based axle number. This is the axle after the spacing, 
		 * so if (number == 5) then axle[5].spacing > min means that the 
		 * spacing between axles axle[4] and axle[5] must be greater than min mm. */
		public int number = -1;
		/** millimeters */
		public double min = -1;
		/** millimeters */
		public double max = -1;
	}
	
	public Spacing getSpacing(int ruleid) {
		return spacings.get(ruleid);
	}

	/**
	 * The new rule is appended and returned for the caller to fill in. Its number, min and max all
	 * default to -1.
	 */
	public Spacing newSpacing() {
		Spacing result = new Spacing();
		spacings.add(result);
		return result;
	}

	public int numberOfSpacingRules() {
		return spacings.size();
	}

}
