package com.wellalin.traffic.common;

/**
 * Abstract vehicle status flag, described by description and name.
 */
public interface VehicleStatusRecordEnum extends NameDescriptionInterface {
    /**
     * Matches the 32 bits of the int code used by VehicleStatusRecord.
     */
    public final static int MAX_CODES = 32;

    /** the bit position, used for computing the flag */
    int getBit();
    
    /** true is activity is likely to indicate vehicle is in reverse */
	public boolean isReverse();
	/** true if activity matters for straddle calculations. false is undocumented. */
	boolean isStraddling();
	/** true if activity indicates that weight/axle error occurred. */
	boolean isWeightIssue();
	/** true if activity indicates that vehicle classification error occurred.
	 * false is undocumented. */
	boolean isClassIssue();

	/** get all possible values of this interface 
	 * @return array of values
	 */
	VehicleStatusRecordEnum[] getAll();
	
}
