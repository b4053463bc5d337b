/*
 * Tally-interleaving DCD writer that writes two-digit years in the header and in every record.
 */
package com.caldelin.wim.culway;

public class DCDWriter_Old extends DCDWithTallyWriter {
	
	@Override
	protected boolean get2DigitYear() {
		return true;
	}
	
}
