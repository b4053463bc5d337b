/*
 * Describes which kinds of traffic data a recording site produces, as public flags plus the
 * per-vehicle record type held in IVR. The three preset methods apply fixed flag combinations.
 * toString and fromString turn the flags into an eleven-character code and back, with one position
 * per flag and '-' where a flag is off.
 */
package com.wellalin.traffic.common;

public class RecordedDataTypes {

	public static final int TALLIES_FIFTEEN_MINUTE= 1000*60*15;
	public static final int TALLIES_HOURLY = 1000*60*60;
	
	public int tallytimeresolution;
	
	public static final int RESOLUTION_MILLISECOND = 1;
	public static final int RESOLUTION_CENTISECOND = 100;
	public static final int RESOLUTION_SECOND = 1000;
	public static final int RESOLUTION_HOUR = 1000 * 60 * 60;

	public int vehicletimeresolution;

	public static final char NA = '-';
	/**
	 * Each position pairs with one flag in toString and fromString, and the array's length fixes
	 * the code length at eleven.
	 */
	public static final char[] HAS = new char[] { 'b', 'v', 'm', 'c', 's', 'h', 'e', 't', 'i', 'y', 'm'};

	public int bytesPerVBVRecord = 0;
	public int bytesPerTallyRecord = 0;
	
	public enum IVRType { none, noaxles, hasaxles };
	public IVRType IVR = IVRType.hasaxles;
	
	/**
	 * Without per-vehicle data the axle argument is ignored and IVR becomes none.
	 */
	public void setIVR(boolean hasVBV, boolean hasAxles) {
		if (!hasVBV) {
			IVR = IVRType.none;
			return;
		}

		if (hasAxles)
			IVR = IVRType.hasaxles;
		else
			IVR = IVRType.noaxles; 
	}
	
	public boolean hasVBV() { 
		return IVR != IVRType.none;
	}
	
	public boolean hasVBVAxles() { 
		return IVR == IVRType.hasaxles;
	}
	
	public boolean isAxleVolumeCounter = false;

	public boolean hasVolume;
	public boolean hasWeight = true, hasClass, hasSpeed = true, hasHeadway, hasHeight,
			hasTravelTime, hasVideo;
	public boolean hasTallies = false, hasTemperature = false;

	/**
	 * Leaves hasVolume, hasClass and the remaining flags as they were.
	 */
	public void setWIMStandardProperties(boolean createsTallies) { 
		
		hasTallies = createsTallies;
		IVR = IVRType.hasaxles;
		hasWeight = true;
		hasSpeed = true;
	}
	
	public void setClassVolumeStandardProperties() { 
		
		hasTallies = true;
		IVR = IVRType.none;
		hasWeight = false;
		hasSpeed = false;
	}

	public void setAxleCountStandardProperties() { 
		
		hasTallies = true;
		IVR = IVRType.none;
		hasWeight = false;
		hasSpeed = false;
		isAxleVolumeCounter = true;
	}
	
	@Override
	public String toString() {
		char[] result = new char[HAS.length];

		result[0] = hasVBV() ? HAS[0] : NA;
		result[1] = hasVolume ? HAS[1] : NA;
		result[2] = hasWeight ? HAS[2] : NA;
		result[3] = hasClass ? HAS[3] : NA;
		result[4] = hasSpeed ? HAS[4] : NA;
		result[5] = hasHeadway ? HAS[5] : NA;
		result[6] = hasHeight ? HAS[6] : NA;
		result[7] = hasTravelTime ? HAS[7] : NA;
		result[8] = hasVideo ? HAS[8] : NA;
		result[9] = hasTallies ? HAS[9] : NA;
		result[10] = hasTemperature ? HAS[10] : NA;
		
		return new String(result);
	}

	/**
	 * Reads positions 1 to 10 in order, so a code shorter than eleven characters updates only the
	 * flags before the first missing position: a six-character code sets hasVolume through
	 * hasHeadway. A null value changes nothing, because the exception is swallowed.
	 */
	public void fromString(String value){

		try {
			// note that hasVBV() is NOT set here
			hasVolume = value.charAt(1) == HAS[1];
			hasWeight = value.charAt(2) == HAS[2];
			hasClass = value.charAt(3) == HAS[3];
			hasSpeed = value.charAt(4) == HAS[4];
			hasHeadway = value.charAt(5) == HAS[5];
			hasHeight = value.charAt(6) == HAS[6];
			hasTravelTime = value.charAt(7) == HAS[7];
			hasVideo = value.charAt(8) == HAS[8];
			hasTallies = value.charAt(9) == HAS[9];
			hasTemperature = value.charAt(10) == HAS[10];
		} catch (Exception e) {
			// remaining data types are left unchanged
		}
	}
}
