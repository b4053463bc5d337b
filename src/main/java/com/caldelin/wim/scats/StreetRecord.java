/*
 * Parses a street record whose data holds one or two street entries separated by '%'. Each entry
 * is an arm-index character followed by the street name.
 */
package com.caldelin.wim.scats;

class StreetRecord extends ScatsPcIntgrfRecord {
	int Index_First_Street_Arm;
	public String First_street_name;
	int Index_Second_Street_Arm;
	public String Second_street_name;

	@Override
	protected void setupFromData(String otherData) throws Exception {
		int start = 0;
		// Moves start past the first entry and its separator. With data Xmain%Ybay, start becomes
		// 6 and the second entry is Ybay. With no separator, start passes the end of the data,
		// which leaves the second entry empty.
		String firstHalf = parse(otherData, start); start = start + firstHalf.length() + 1;
		String secondHalf = start > otherData.length() ? "" : parse(otherData, start);
		
		// The arm index is the character code minus 95 (its sixel value minus 32), so 'a' gives 2;
		// empty data makes charAt throw.
		this.Index_First_Street_Arm = super.sixelToDec(firstHalf.charAt(0)) - 32;
		this.First_street_name      = firstHalf.substring(1);
		
		// When there is no second entry, Index_Second_Street_Arm keeps its default of 0.
		if (secondHalf.length() < 1) this.Second_street_name = "";
		else {
			this.Index_Second_Street_Arm = super.sixelToDec(secondHalf.charAt(0)) - 32;
			this.Second_street_name      = secondHalf.substring(1);
		}
	}
	
	public String toString() {
		return "STREET: [" + Index_First_Street_Arm + "] " + First_street_name + "  [" + Index_Second_Street_Arm + "] " + Second_street_name;
	}
}
