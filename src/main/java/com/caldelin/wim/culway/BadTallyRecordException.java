package com.caldelin.wim.culway;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.VehicleIOException;

/**
 * Thrown when a bad tally record is found
 *
 */
public class BadTallyRecordException extends VehicleIOException {
 	
	private static final long serialVersionUID = 1L;

	/**
	 * Create
	 * @param source the tally
	 */
	public BadTallyRecordException(String source) {
		// The tally text is kept as the exception's generator, so getTally can hand it back as a
		// String.
		super(WimnetException.TrafficServerExceptionType.VEHIO_CORRUPT_RECORD, source, null);
	}
	
	/**
	 * @return the bad tally
	 */
	public String getTally() {
    	// The cast holds because the constructor always stores a String as the generator.
    	return (String) getGenerator();
    }

}
