package com.wellalin.traffic.common;

/**
 * Represents a tally record that characterises the traffic (count) by length.
 * Note, that this is not the same a vehicle classification because if the length of (speed) of the 
 * vehicle is known, one can construct a length tally for any of the hardware's classification scheme in use. 
 *
 */
public interface LengthTallyRecord{

	/** Sets the number of bins of this tally record. */
	void setNumberOfBins(int numberOfBins);
	
	/** Returns number or bins in this tally record*/
	int getNumberOfBins();
	
	/** adds the counts of the parameter array to this tally */
	void addProperties(int[] properties);
	
	/** directly sets the counts of this tally */
	void setProperties(int[] properties);

	/** returns the count of the specified bin */
	int getCount(int propertyIndex);

	/** directly sets the value of the specified bin */
	void setCount(int propertyIndex, int value);

}
