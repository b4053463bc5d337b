/*
 * Defines the vehicle rejection rules, each testing one Vehicle against thresholds held in a
 * RejectionParameters object. A constant's set parses a configuration string into its matching
 * parameter field, and its hasTriggered tests a vehicle against that field. A constant that
 * overrides neither uses the base methods, which ignore the value and never trigger. Each rule
 * carries an explicit message ID for MessageLabel and a flag for whether it looks at axle groups.
 */
package com.caldelin.wim.culway.report;

import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.Vehicle;

/**
 * Vehicle rejection rules, each with its message label.
 */
public enum RejectionClass implements  MessageLabel {

	MinVehicleMass(104, false) {
		public void set(String value,RejectionParameters result)	{ result.MinVehicleMass  = Double.parseDouble(value); }
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			double gvw = vehicle.getMass();
			// A non-positive mass triggers even when the configured minimum is zero or negative.
			return gvw <= 0 || gvw < m_RejParams.MinVehicleMass;
		}
	},
	MaxVehSpeed(105, false) {
		public void set(String value,RejectionParameters result)	{ result.MaxVehSpeed  = Double.parseDouble(value); }
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle){ return vehicle.getSpeed() > m_RejParams.MaxVehSpeed; }
	},
	MinVehSpeed(106, false) {
		public void set(String value,RejectionParameters result){ result.MinVehSpeed  = Double.parseDouble(value);}
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{ return vehicle.getSpeed() < m_RejParams.MinVehSpeed; }
	},
	MaxAxleMass(107, true) {
		public void set(String value,RejectionParameters result){ result.MaxAxleMass  = Double.parseDouble(value); }
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			int numgrps=vehicle.numberOfGroups();
			for(int i=0;i<numgrps;i++) {
				// Compares the mean mass per axle within each group, not any single axle. Example:
				// a two-axle group of 18 averages 9, which triggers only if MaxAxleMass is below
				// 9.
				double averageMass=vehicle.getGroup(i).getGroupMass()/(double)vehicle.getGroup(i).numberOfAxles();
				if(averageMass > m_RejParams.MaxAxleMass) return true;
			}
			return false;
		}
	},
	MinAxleSpacing(108, false) {
		public void set(String value,RejectionParameters result)	{ result.MinAxleSpacing  = Double.parseDouble(value); }
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			// Starts at axle 1, so the spacing stored on axle 0 is never compared, and a
			// single-axle vehicle never triggers.
			for(int i=1;i<vehicle.numberOfAxles();i++)
				if(vehicle.getAxle(i).getSpacing()<m_RejParams.MinAxleSpacing) return true;
			return false;
		}
	},
	MaxAxleSpacing(109, false) {
		public void set(String value,RejectionParameters result)	{ result.MaxAxleSpacing  = Double.parseDouble(value);}
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			// Covers the same axles as MinAxleSpacing, with the comparison reversed.
			for(int i=1;i<vehicle.numberOfAxles();i++)
				if(vehicle.getAxle(i).getSpacing()>m_RejParams.MaxAxleSpacing) return true;
			return false;
		}
	},
	MinAxleCount(110, false) {
		public void set(String value,RejectionParameters result){ result.MinAxleCount  = Integer.parseInt(value);}
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{ return vehicle.numberOfAxles() < m_RejParams.MinAxleCount; }
	},
	MaxSteerAxles(111, true) {
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			// Triggers when the first group has three or more axles; this rule has no value to
			// parse.
			return vehicle.getGroup(0).size()>2;
		}
	},
	FourAxlesInGroup(112, true) {
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			int numgrps=vehicle.numberOfGroups();
			// Starts at group 1 and leaves the first group to MaxSteerAxles. The test is more than
			// four, so a group of exactly four does not trigger.
			for(int i=1;i<numgrps;i++) {
				if(vehicle.getGroup(i).size()>4) return true;
			}
			return false;
		}
	},
	NotCV(113, false) {
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			return !vehicle.isCommercial();
		}
	},
	MaxSteerMass(114, true) {
		public void set(String value,RejectionParameters result){ result.MaxSteerMass  = Double.parseDouble(value); }
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			// Checks only a single-axle first group, and the test is inclusive, so a steer axle
			// exactly at MaxSteerMass triggers.
			if(vehicle.getGroup(0).size() == 1){
				if(vehicle.getAxle(0).getMass() >= m_RejParams.MaxSteerMass) return true;
			}
			return false;
		}
	},
	NonZeroTag(115, false) {
		public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			return vehicle.getTransmetrictag() != 0;
		}
	},
	AssignClass10QuadDogsTo9(116, false) {
		// Never triggered, but records that rigid quad dogs will be forced to Class 9
	},
	UseCarsInGroupReport(117, false) {
		// Never triggered, but records that short vehicles are used in the group report
	},
	NonZeroVendorCode(1340, false) {
		 public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle)	{
			return vehicle.getVendorstatus() != 0;
		}
	};

	/**
	 * The message ID returned by getMessageID; unlike getCode, it does not depend on declaration
	 * position.
	 */
	private int labelID;
	public final boolean examinesGroups;	// useful property for report to consider groups

	RejectionClass(int labelID, boolean examinesGroups){
		this.labelID = labelID;
		this.examinesGroups = examinesGroups;
	 }

	/**
	 * Derived from declaration order, with the first constant giving 1, so inserting or reordering
	 * constants changes every later code.
	 */
	public int getCode()           { return ordinal()+1; }
	public String getDecription()  { return name(); }
	public int getMessageID()	   { return labelID;}
	// Defaults for rules that take no value or never trigger
	public void set(String value,RejectionParameters result){}
	public boolean hasTriggered(RejectionParameters m_RejParams, Vehicle vehicle) { return false; }

}
