/*
 * Three axle quality levels exposed through the vehicle status record interface. Each value is
 * reported by its constant name and uses its ordinal as its bit, so GOOD, FAIR and POOR take bits
 * 0, 1 and 2.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

/*
 * Axle status, calculated for each axle, with values of Good, Fair & Poor.
 */

public enum AXLE_STATUS implements VehicleStatusRecordEnum {
	GOOD("Good"),
	FAIR("Fair"),
	POOR("Poor")
	;
	public final String label;
	AXLE_STATUS(String l) { label = l; }
	
	@Override
	public String getId() { return name(); }
	@Override
	public String getDescription() { return name(); }
	@Override
	public int getBit() { return ordinal(); }
	@Override
	public boolean isReverse() {
		return false;
	}

	@Override
	public boolean isStraddling() {
		return false;
	}
	@Override
	public boolean isWeightIssue() {
		return false;
	}	
	/**
	 * Only POOR, with ordinal 2, counts as a class issue.
	 */
	@Override
	public boolean isClassIssue() { return ordinal()>1; }		
	@Override
	public VehicleStatusRecordEnum[] getAll() { return values(); }

	
	/**
	 * Reads the four characters just before the last one, so "axle(Poor)" gives "Poor". Any other
	 * text falls back to GOOD, and input shorter than five characters throws.
	 */
	public static AXLE_STATUS getStatusOld(String info)
	{
		String axledesc = info.substring(info.length()-5,info.length()-1);
		if( GOOD.label.equalsIgnoreCase(axledesc) )
			return GOOD;
		if( FAIR.label.equalsIgnoreCase(axledesc) )
			return FAIR;
		if( POOR.label.equalsIgnoreCase(axledesc) )
			return POOR;
		
		return GOOD;
	}

}
