package com.caldelin.wim.scats;

/**
 * The enum order is the ordinal order; reordering changes any stored ordinals.
 */
public enum SiteOperatingMode {
	Isol,        // Isolated 
	Flexi,       // Flexilink (Mlink partial)
	Mlink,       // Multilink (Full)
	HCall,       // Central hc
	Maint,       // Maintenance Mode
	PoliceOff,   // Police - No Greens
	PoliceManual,   // Police - Manual
	PoliceRed,      //           All Red
	blank;
}
