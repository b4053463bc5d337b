/*
 * Pairs each vehicle class label used on summary rows with the code used in per-vehicle records.
 * An empty string marks a class that has no label or code in that form.
 */
package com.wellalin.traffic.codecs.iss;

public enum RTMSVehClass {
	Sm("SMALL", "Sm"), Med("MED", "Med"), Lrg("LARGE", "Lrg"), Trk("TRUCK", "Trk"), Reg("", "Reg"), M_1("MID SIZE 1", "M_1"), M_2("MID SIZE 2", "M_2"), LN("LONG VEH", ""), L_1("LONG VEH 1", "L_1"), L_2("LONG VEH 2", "L_2"), Xlg("XLONG VEH", "Xlg");

	public final String summaryID;

	public final String pvID;

	RTMSVehClass(String summaryID, String pvID) {
		this.summaryID = summaryID;
		this.pvID = pvID;
	}

	public boolean matches(String pvClassStr) {
		return pvClassStr.equalsIgnoreCase(pvID);
	}

}
