package com.wellalin.traffic.common;

/**
 * A simple standalone record
 */
public class AnnualPublicationLaneRecord {
	public static final int SUMMARY_REC = -1;
	public int id; // database record ID

	public int year;

	private String stationId;

	/**
	 * A value of -1 marks the all-lanes summary; removeRecord in the station record treats any
	 * locid below 1 as the summary.
	 */
	public int locid; // the actual location ID or SUMMARY_REC (-1) for records reflecting all lanes

	/**
	 *  the property being measured 
	 */
	public String property;

	public double value;

	public double valuenormal;

	public int accuracy; //actual value is defined by enum AnnualPublicationAccuracy index value

	public String comment; // purely informational

	public String jobkey;


	
	
	
	@Override
	public String toString(){
		return stationId+":"+locid+" "+year+" "+property+" = "+value;
	}

	/**
	 * stores the station id in lower case
	 * @param value
	 */
	public void setStationId(String value){
		// This throws NullPointerException on a null id. Lower-casing keeps getStationId
		// comparisons case-insensitive on the stored side only.
		stationId = value.toLowerCase();
	}
	
	public String getStationId(){
		return stationId;
	}

	public boolean isSummaryRec(){
		return locid==SUMMARY_REC;
	}

	public void setAsSummaryRec(){
		locid = SUMMARY_REC;
	}

	/////////////////////////////////////////////////////////////
	// MONTHLY VALUES
	/////////////////////////////////////////////////////////////
	/**
	 * monthly value from 0 to 11
	 */
	private final Double monthValue[] = new Double[12];

	public final boolean hasMonthlyValue(int monthJanEq0){
		if(monthValue[monthJanEq0]==null){
			return false;
		}
		if(monthValue[monthJanEq0].isNaN()){
			return false;
		}
		return true;
	}

	public void setMonthValue(int monthJanEq0, double valueAll){
		if(Double.isNaN(valueAll)){
			this.monthValue[monthJanEq0] = null;
		} else {
			this.monthValue[monthJanEq0] = valueAll;
		}
	}

	public void removeMonthValue(int monthJanEq0) {
		this.monthValue[monthJanEq0] = null;
	}

	/**
	 * @param monthJanEq0 (0 to 11), or any negative value to get annual value
	 * @return monthly value or NaN if not assigned monthly value
	 */
	public double getMonthValue(int monthJanEq0) {

		// A negative month returns the annual value, so callers can pass -1 for the whole year.
		if (monthJanEq0 < 0) {
			return this.value;
		}

		// if the annual record has matching monthly record,
		// return it's value, else return NaN
		if (monthValue[monthJanEq0] != null) {
			return monthValue[monthJanEq0];
		}
		return Double.NaN;
	}
	
}
