/*
 * Maps each 16-bit record marker to its record kind; fromID scans linearly and returns null for an
 * unknown marker, which ends the decoder's loop.
 */
package com.caldelin.wim.viper.decoder2;

public enum ViperTypes {

	Header 				(0x0100),
	LaneVBV 			(0x0200),
	ClassTable 			(0x0300),
	StorageSettings 	(0x0400),
	Array_Settings 		(0x0500),
	LaneSettingsV1 		(0x0600),
	LaneSettingsV2 		(0x0601),
	SensorSettings 		(0x0700),
	BaseVehicleVersion	(0x0150),
	;

	public final int markerID;
	
	private ViperTypes(int marker) {
		markerID=marker;
	}
	
	public static ViperTypes fromID(int id) {
		for (ViperTypes vt: values()) 
			if (vt.markerID == id) return vt;
		
		return null;
	}
}
