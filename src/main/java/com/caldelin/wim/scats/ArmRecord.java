/*
 * Decodes an arm entry from record text, reading only the first two characters into the arm number
 * and street name index; every other field keeps its default.
 */
package com.caldelin.wim.scats;

class ArmRecord extends ScatsPcIntgrfRecord {

	int ArmNumber;
	int Street_name_index;
	int Angle_of_arm;
	int Offset;
	String Lane_configuration;
	String Pedestrian_type;
	String Median_type;
	String Break;
	String Side_1;
	String Side_2;
	String Entry;
	String Exit;
	String Exit_arm;
	String Slip_lane_pedestrian_crossing;
	String Pedestrian_crossing_position;
	String Lane_arrows;
	String Next_intersection_along_arm;
	
	protected void setupFromData(String otherData) throws Exception {
		ArmNumber=super.sixelToDec(otherData.charAt(0));
		// The second character is shifted down by 32 before conversion, so it is read from a
		// different character range than the first.
		Street_name_index=super.sixelToDec((char)(otherData.charAt(1)-32));

	}

	public String toString() {
		return "ARM: "+ArmNumber+" "+Street_name_index;
	}
}
