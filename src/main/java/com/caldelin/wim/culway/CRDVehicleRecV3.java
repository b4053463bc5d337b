package com.caldelin.wim.culway;

/**
 * A parser for version 3 vehicle records.
 *
 */
public class CRDVehicleRecV3 extends CRDVehicleRec {

	/**
	 * Create 
	 * @param aStr a CRD record to parse
	 * @throws Exception on format error
	 */
	public CRDVehicleRecV3(String aStr)  throws Exception {

		// Version 3 records are 2 characters shorter than the base layout, so all later offsets
		// shift down by 2.
		super();
		rawstring = aStr;
		int Min = Decode64(aStr.substring(1,2),1);
		int Sec = Decode64(aStr.substring(2,3),1);
 		// There is no millisecond field, so the time resolves only to whole seconds.
 		LoggerTime = Min*60000 + Sec*1000;

 		getStatus(aStr.charAt(3));

		// The axle count is one decimal digit, not base 64, so at most 9 axles fit.
		NumberOfAxles = Integer.parseInt(aStr.substring(4,5));
		AverageTime = Decode64(aStr.substring(5,7),2);
		
		int count=0;
		
		for (count=0;count<NumberOfAxles;count++) {
			StrainValue[count] = Decode64(aStr.substring(7+4*count,7+4*count+2),2);
		}
		
		for (count=0;count<NumberOfAxles-1;count++){
			InterAxleTime[count]=Decode64(aStr.substring(9+4*count,9+4*count+2),2);
		}
	  }
	
}
