package com.wellalin.traffic.common;

/**
 * Data related to the instance of a single Axle.
 * Parameters include Axle Mass, and Distribution amongst multiple wheels for this axle (if appropriate).
 * Axle objects exist in AxleGroups.
 */
public class Axle
{
	private double massTn = 0; // total on both wheels
	/**
	 * For the first axle of a vehicle this stays 0, since it has no preceding axle.
	 */
	private double spacingM = 0; // ISO: separation (spacing) between preceeding and this axles
	private double wheelDiameter = 0;
    ///
	/// This is the weight distribution between the wheels on an axle.
	/// The percentage is split across the Truck from Left to Right
 	/// This percentage refers to the AMOUNT ON THE RIGHT WHEEL.
    ///
	private double loadDistibution = 0.5; //0.5=50% across Tn axle


	/**
	 * Axle with no associated spacing
	 * @param aMassTn axle mass in tonnes
	 */
	public Axle(double aMassTn){
		massTn = aMassTn;
	}

	/**
	 * @param aMassTn axle mass in tonnes
	 * @param aSpacing distance between this and the precedent axle
	 */
	public Axle(double aMassTn, double aSpacing){
		this(aMassTn);
		spacingM = aSpacing;
	}

	/**
	 * get distance between this and preceding axle (in meters)
	 * @return meters
	 */
	public double getSpacing(){
            return spacingM;
	}

	/**
	 * Note: Spacing defines distance to the preceding axle.
	 * Note that this is distance between axles, rather than Group Length (between first and
	 * last axles of a group).
	 * Values of zero or less are ignored.
	 * @param valueMeters distance to preceding axle in meters
	 */
	public void setSpacing(double valueMeters){
		if(valueMeters <= 0){
			return;
		}
		spacingM = valueMeters;
	}



	/**
	 * Gets total mass on the axle
	 * @return tn
	 */
	public double getMass(){
		return massTn;
	}

	/**
	 * Sets total mass on the axle
	 * @param valueTn tn
	 */
	public void setMass(double valueTn){
		massTn = valueTn;
	}

	public void setMass(double leftWheel, double rightWheel){
		massTn = leftWheel + rightWheel;
		if (massTn > 0){
			// This is only set when the total is positive, so that zero or negative totals never
			// divide by zero. In that case the previous distribution is kept.
			loadDistibution = rightWheel / massTn;
		}
	}

	public void setMassDist(double totalMassTonnes, double distribution) {
		massTn = totalMassTonnes;
		// A distribution of zero or less is ignored and the old share kept, so a right wheel share
		// of exactly 0 cannot be set here.
		if (distribution > 0) {
			loadDistibution = distribution;
		}
	}

	public double getLoadDistribution(){
		return loadDistibution;
	}

	public double getRightWheelMass(){
		return loadDistibution * massTn;
	}

	public double getLeftWheelMass(){
		return massTn * (1 - loadDistibution);
	}

	public double getWheelDiameter(){
		return wheelDiameter;
	}

	public void setWheelDiameter(double value){
		wheelDiameter = value;
	}

}
