/*
 * Parses a signal-group record by reading its first data character as a sixel value, which is that
 * character's code minus 63.
 */
package com.caldelin.wim.scats;

class SignalGroupRecord extends ScatsPcIntgrfRecord {
	int Signal_group_number; 

	@Override
	protected void setupFromData(String otherData) throws Exception {
		this.Signal_group_number = super.sixelToDec(otherData.charAt(0));
	}
	
	public String toString() {
		return "SIGNALGROUP: " + Signal_group_number;
	}
}
