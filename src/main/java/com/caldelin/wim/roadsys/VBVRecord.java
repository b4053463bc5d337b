/*
 * Groups speed, length, gap, headway and gross-weight fields of a per-vehicle record, most held as
 * fixed-size byte arrays allocated with each instance.
 */
package com.caldelin.wim.roadsys;

public class VBVRecord {

	byte    speed_kph;          
	int     speed_kph2;          
	byte    length_deci;        
	byte    length_cm[] = new byte[2];         
	byte    gap_tenthsec[] = new byte[2];         
	byte    gap_hundsec[] = new byte[2];         
	byte    gap_msec[] = new byte[2];           
	byte    headway_tenthsec[] = new byte[3];     
	byte    headway_hundsec[]  = new byte[3];      
	byte    headway_msec[] = new byte[3];        
	byte    gross_weight_10kg[] = new byte[2];      

	byte gross_weight_kg[] = new byte[4];
	
}
