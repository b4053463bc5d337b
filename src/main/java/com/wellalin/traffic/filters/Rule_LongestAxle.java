package com.wellalin.traffic.filters;

/** 
 * An {@link VehicleRecognitionRule} that determines the separation between two vehicles in the <CODE>AxleCache</CODE> (if any).
 * 
 * This is the separation based on the maximum axle spacing allowed within a vehicle.
 */
class Rule_LongestAxle extends VehicleRecognitionRule{
	/** The maximum separation between two axles */
	private double LONGEST_AXLE_LENGTH = 12.0d;
	
	/**
	 * Searches the AxleCache to determine if any two vehicles are separated by a distance greater
	 * than the maximum in this vehicle. In this case, the rule has been triggered.
	 * 
	 * @return the index of an axle that forms the boundary between the front and the 
	 * back vehicles or <CODE>RULE_NOT_TRIGGERED</CODE> if there is no evidence
	 * that more than one vehicle exists in the cache.
	 */
	@Override
	public int evaluate(){
		
		// A spacing above the limit means that axle starts a new vehicle, so the axle before it
		// ends the front vehicle.
		AxleItem axle = null;
		
		// Starts at 1 because the first axle's spacing has no axle in front of it within the
		// cache.
		for (int i=1; i<cache.numberOfAxles(); i++){
			axle=cache.getAxleFromIndex(i);
			if (axle.spacing > LONGEST_AXLE_LENGTH){
				// Only the first oversized gap is reported; later ones are found on later
				// evaluations.
				return i-1;
			}			
		}

		return RULE_NOT_TRIGGERED;
	}
}
