/*
 * Carries no codes of its own: LaneConfiguration picks a constant by the stored value minus one,
 * so reordering the constants changes decoding.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumLCRawBinnedAndWIMStorage{

	AXLE_AXLE,
	PRES_PRES,
	AXLE_PRES_AXLE,					
	PRES_AXLE_PRES,
	Paired_PRES_PRES,
	Paired_PRES_AXLE_PRES,				
	LOOP_CLASS_PRES_PRES,
	LOOP_CLASS_PRES_Axle_PRES,
	PAIR_AND_CLASS_PRES_PRES,
	PAIR_AND_CLASS_PRES_AXLE_PRES,		
	PRES_AXLE_AXLE,
	PRES_AXLE_AXLE_PRES,
	PRES_AXLE_PRES_AXLE,
	PAIRED_PRES_AXLE_AXLE_PRES,
	PAIRED_PRES_AXLE_PRES_PRES;

}
