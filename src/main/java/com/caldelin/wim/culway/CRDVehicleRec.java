package com.caldelin.wim.culway;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.VehicleIOException;

import solvedex.traffic.formats.TimedObject;

/**
 * Represents a single CRD Vehicle Record.
 * This class represents a single vehicle record from a StrainCRD file.
 *
 */
public class CRDVehicleRec implements TimedObject {

	/**
	 * The time the vehicle entered the axle sensor
	 */
	public long absoluteTime = 0;
	/* (non-Javadoc)
	 * @see solvedex.traffic.formats.TimedObject#getTime()
	 */
	@Override
	public long getTime() {
		return absoluteTime;
	}
	
	/**
	 * The raw string from which this vehicle was constructed
	 */
	protected String rawstring;
	
	
	/**
	 * The time that the Logger receives the vehicle
	 */
	public long LoggerTime = 0;
	
	/**
	 * The number of axles in this vehicle
	 */
	public int NumberOfAxles = 0;
	
	/**
	 * The average time taken for the vehicle to get from one axle to the next
	 */
	public long AverageTime = 0;
	
	/**
	 * The number of intervening vehicles between this one and the next one
	 */
	public int interveningveh;
	
	/**
	 * The strain values for each axle in this vehicle
	 */
	public int StrainValue[] = new int [40];
	
	
	public int[] InterAxleTime = new int[40];
	
	/**
	 * Get a new CRD Vehicle Record
	 */
	protected CRDVehicleRec() {
		
	}

	/**
	 * Create a CRD VehicleRecord from a string
	 * @param aStr string from the CRD file to convert to a CRDVehicleRecord
	 * @exception Exception thrown if the string is not in the expected format. 
	 */
	public CRDVehicleRec( String aStr) throws Exception {
 		

		rawstring = aStr;
		long Hour = 0;
        // This format carries no hour, so LoggerTime is an offset within the hour. Minute and
        // second take one character each, and milliseconds take two.
        long Min = Decode64(aStr.substring(1,2),1);
        long Sec = Decode64(aStr.substring(2,3),1);
        long MSec = Decode64(aStr.substring(3,5),2);
        LoggerTime = (Hour*TimeUtils.MSEC_IN_HOUR)+(Min*60000)+(Sec*1000)+MSec;
        
        // Character 5 holds the status; its low 4 bits are the intervening-vehicle count.
        this.getStatus(aStr.charAt(5));
        
        
        NumberOfAxles = Decode64(aStr.substring(6,7),1);
        AverageTime = Decode64(aStr.substring(7,9),2);
        
        int count=0;
        
        for (count=0;count<NumberOfAxles;count++) {
        	// Each axle takes a 4-character group: 2 for strain, then 2 for the gap to the next
        	// axle. Axle 0 strain is at 9 to 10 and its gap at 11 to 12. More than 40 axles
        	// overflows the arrays.
        	StrainValue[count] = Decode64(aStr.substring(9+4*count,9+4*count+2),2);
        }
        
       
       
        for (count=0;count<NumberOfAxles-1;count++){
        	InterAxleTime[count]=Decode64(aStr.substring(11+4*count,11+4*count+2),2);
	    }
        
	}
	
	/**
	 * Return the raw characters encoding this vehicle record
	 * @return the raw characters encoding this vehicle record
	 */
	@Override
	public String toString() {
		return rawstring;
	}
	
	
	/**
	 * Retrieve the information from the Status Characters
	 * @param P one character
	 * @throws Exception if the status characters are out of range
	 */
	public void getStatus(char P) throws Exception {
    	
		// 1st char
    	int status = Decode64(P);
    	interveningveh = status & 15;
    	return;
    	  	
	}
	 
	/**
	 * Convert a Num Char to Numerical Value Eg "A" to 17
	 * @param TempStr a string with Num Char
	 * @param Size the Size of the String
	 * @return the numeric value represented by the characters
	 * @throws Exception if a non-Num character is encountered
	 */
	public static int Decode64 (String TempStr, int Size)  throws Exception{
		int j = 0;
		int Aresult = 0;

		if (TempStr == null) throw new Exception ("Empty input string");
		for (j=0; j<Size; j++) {
			// Big-endian base 64, for example "10" gives 1*64+0 = 64.
			Aresult = Aresult*64 + Decode64(TempStr.charAt(j));
		}
		return Aresult;
	}
	  
	/**
	 * Convert a Num character to numerical value Eg "a" to 49
	 * @param d the character to convert
	 * @return the numeric value represented by the character.
	 * @throws Exception thrown when the character is not valid
	 */
	public static int Decode64(char d) throws Exception {
		// Valid digits run from '0' to 'o', which is 64 characters and values 0 to 63; any other
		// character raises VEHIO_NOT_BASE64.
		if ((ord(d) >= ord('0')) && (ord(d) <= ord('o'))) {
			return ord(d)-ord('0');
  		}
	 	throw new VehicleIOException(WimnetException.TrafficServerExceptionType.VEHIO_NOT_BASE64, new Exception(), "" + d);
	   
	}
	  
	/**
	 * Convert a character to its ASCII value
	 * @param value the character
	 * @return the character as an integer
	 */
	public static int ord(char value) {
		return value;
	}
}
