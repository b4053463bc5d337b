/*
 * Holds a fixed-length array of factor values with a separate default. An origin tag and optional
 * info text record where the values came from.
 */
package com.wellalin.traffic.common;

public class TrafficFactor {
	public enum TrafficFactorOrigin {
		onone,  oparentpubs,  odefault, otables;
		
		// name without the leading "o"
		@Override
		public String toString() {
			// Drops the first character of the constant name, so oparentpubs prints as
			// "parentpubs".
			return this.name().substring(1);
		}
	}


	private double defaultValue; // default value for item
	private double[] values;
	private String info;
	private TrafficFactorOrigin origin;
	

	public TrafficFactor(int numberOfValues, double defaultValue) {
		this.origin = TrafficFactorOrigin.onone;
		// Values start at 0.0, not at defaultValue.
		this.values = new double[numberOfValues];
		this.defaultValue = defaultValue;
	}
	
	public TrafficFactorOrigin getOrigin() {
		return origin;
	}
	/**
	 * Leaves info as it was. The two-argument overload also replaces info.
	 */
	public void setOrigin(TrafficFactorOrigin newOrigin) {
		this.origin = newOrigin;
	}
	public int size() {
		return this.values.length;
	}
	
	public void setOrigin(TrafficFactorOrigin newOrigin, String info) {
		setOrigin(newOrigin);
		this.info = info;
	}

	public String getInfo() {
		return info;
	}

	
	public double getDefaultValue() {
		return this.defaultValue;
	}
	
	public double getValue(int index){
		// An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
		return	this.values[index];
	}
	public void setValue(int index, double value) {
		this.values[index] = value ;
	}
}
