/*
 * Counts vehicles and sums their weights per vehicle class for one pattern; toString gives the
 * counts separated by spaces.
 */
package com.wellalin.traffic.report.impl;

class PatternResultValue {

	String pattern;
	int[] classes;
	double[] sumWeights;

	/**
	 * 
	 * @param numClasses
	 *            howmany vehicle class to account for
	 */
	public PatternResultValue(int numClasses) {
		classes = new int[numClasses];
		sumWeights = new double[numClasses];
	}

	public void addVehicle(int vehClass, double weight) {

		// out-of-range classes are counted in class 0
		try {
			// Example with 14 classes: class 20 or -1 overflows the array, so it is counted and
			// weighted in class 0.
			this.classes[vehClass]++;
			this.sumWeights[vehClass] += weight;
		} catch (ArrayIndexOutOfBoundsException e) {
			this.classes[0]++;
			this.sumWeights[0] += weight;
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(classes[0]);
		for (int i = 1; i < classes.length; i++) {
			result.append(' ');
			result.append(classes[i]);
		}
		return result.toString();
	}

}
