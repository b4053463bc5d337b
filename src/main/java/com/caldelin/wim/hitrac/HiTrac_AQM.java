/*
 * Holds the hour given at construction and a raw byte array. It reports NO2 and PM10 from its own
 * EPACriteriaPollutantRecord.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.EPACriteriaPollutantRecord;

public class HiTrac_AQM{

    private int hour;
    private EPACriteriaPollutantRecord CP = new com.wellalin.traffic.common.EPACriteriaPollutantRecord();
	
	public void setnO2String(String nO2String) {
	}
	public void setpM10String(String pM10String) {
	}
	private byte[] unknown;
	
	public byte[] getUnknown() {
		return unknown;
	}
	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getUnknown.
	 */
	public void setUnknown(byte[] unknown) {
		this.unknown = unknown;
	}
	public HiTrac_AQM(int hour){
		this.hour = hour;
	}
	public int getHour() {
		return hour;
	}
	public int getNO2() {
		return CP.NO2;
	}
	public int getPm10() {
		return CP.PM10;
	}	
}
