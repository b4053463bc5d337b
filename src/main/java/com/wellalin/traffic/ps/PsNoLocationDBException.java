/*
 * Raised when no location database is found. The no-argument form reports the location-id case,
 * and the int form reports the file case with the file id as its parameter.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.WimnetException;

public class PsNoLocationDBException extends WimnetException {

	private static final long serialVersionUID = 1L;
	private int m_LocId;
	
	public PsNoLocationDBException() {
		super(TrafficServerExceptionType.noDBFromLocId);
	}
	
	public PsNoLocationDBException(int file_id) {
		super(TrafficServerExceptionType.noDBFromFile);
		setParam("" + file_id);
	}
		
	public void setLocId(int id){
		m_LocId = id;
	}
	
}
