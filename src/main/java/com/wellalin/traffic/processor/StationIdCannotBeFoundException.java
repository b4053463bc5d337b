/*
 * Checked exception that keeps only the given reason as its cause; the file argument is accepted
 * but not stored.
 */
package com.wellalin.traffic.processor;

public class StationIdCannotBeFoundException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public StationIdCannotBeFoundException(FileInfo file, Exception reason) {
		super(reason);		
	}

	
}
