/*
 * A histogram of axle group loads tagged with a group type, where kilogram inputs are scaled
 * before binning. Bin bounds are derived from the first bin's width.
 */
package com.wellalin.traffic.report.impl;

import com.ixnovia.math.Histogram;

public class _AxleGroupLoadDistribution extends Histogram {
	public static final int DEFAULT_MAX_BINS = 30;
	public static final double DEFAULT_INTERVAL_WEIGHT = 10;
	public static final double KG_TO_KN = 9.81;
	/**
	 * 10 / 9.81 is about 1.019, the default interval expressed in the mass unit.
	 */
	public static final double DEFAULT_INTERVAL_MASS = DEFAULT_INTERVAL_WEIGHT / KG_TO_KN;


	private int m_GroupType; 
	
	public _AxleGroupLoadDistribution(int grouptype, int bins, double interval_weight) {
		// The histogram starts at 0, with `bins` bins of width interval_weight.
		super(0, bins, interval_weight);
		
		m_GroupType = grouptype;
	}
	
	public _AxleGroupLoadDistribution(int grouptype) {
		this(grouptype, DEFAULT_MAX_BINS, DEFAULT_INTERVAL_WEIGHT);
	}
	
	public int getGroupType() {
		return m_GroupType;
	}

	/**
	 * Both addKg overloads multiply by 9.81 before adding, so the bins are in the scaled unit.
	 */
	public void addKg(int value) {
		super.add(value * KG_TO_KN);
	}
	
	public void addKg(double value) {
		super.add(value * KG_TO_KN);
	}
	
	 /**
	  * Assumes every bin has the first bin's width. For example, with width 10, p = 2 gives a
	  * lower bound of 20 and an upper bound of 30.
	  */
	 public double getLowerBoundKn(int p) {
		 return (p) * super.getCategory(0).getWidth();
	}
	 
	 public double getUpperBoundKn(int p) {
		 return (p + 1) * super.getCategory(0).getWidth();
	 }

	 public void merge(_AxleGroupLoadDistribution dist) {
		 super.merge(dist);
	 }
	 
}
