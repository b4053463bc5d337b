/*
 * Special vehicle class IDs, each with an axle count and an optional MAGIC_CLASS_NON_MT_Enum
 * category (null when none applies).
 */
package com.caldelin.wim.hitrac;

public enum MAGIC_CLASS {
	
	 	/**
	 	 * For the unclassified axle entries, ID equals 108 plus the axle count, from 110 up to
	 	 * 118. LAST_UC also uses 118, so an ID alone does not identify a single constant.
	 	 */
	 	CYCLE_CLASSES			(70, 0, null)
		,LOOP_CLASSES			(80, 10, null)
		,LAST_ACTUAL			(109, 0, null)
		
		,UNCLASSIFIED_2AXLE		(110, 2, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_3AXLE		(111, 3, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_4AXLE		(112, 4, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_5AXLE 	(113, 5, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_6AXLE 	(114, 6, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_7AXLE 	(115, 7, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_8AXLE 	(116, 8, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_9AXLE 	(117, 9, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_10AXLE	(118, 10, MAGIC_CLASS_NON_MT_Enum.UC)
		,LAST_UC				(118, 0, null)
		
		,UNCLASSIFIED_LOOP		(119, 10, MAGIC_CLASS_NON_MT_Enum.UC)
		,UNCLASSIFIED_ABNORMAL	(120, 25, MAGIC_CLASS_NON_MT_Enum.UC)
		,GPS_VEHICLE			(121, 0, null)
		,PEDESTRIAN				(123, 0, MAGIC_CLASS_NON_MT_Enum.PED)
		,AQM					(124, -1, null)
		,BICYCLE_LOOP			(125, 2, MAGIC_CLASS_NON_MT_Enum.CYCLE)
		,BICYCLE				(126, 2, MAGIC_CLASS_NON_MT_Enum.CYCLE)
		,TEMPERATURE			(127,0, null)
		;
	 
	public final MAGIC_CLASS_NON_MT_Enum NON_MT ;
	public final int ID;
	public final int axles;
	
	private MAGIC_CLASS(int id, int axles,  MAGIC_CLASS_NON_MT_Enum nonMt) {
		this.ID = id;
		this.axles = axles;
		this.NON_MT = nonMt;
	}
}
