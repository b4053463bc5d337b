package com.wellalin.traffic.codecs.vanjee;

import solvedex.traffic.formats.AxleGroupRec;

/** mapping of typecodes (int value reported in file) VanJee Lidar vehicle data to
 * our more abstract concept of axle group types
 */
public enum AxleGroupTypeEnum {
	group0(AxleGroupRec.AGRecType.UNKNOWN),
	group1(AxleGroupRec.AGRecType.SINGLE_STEER),
	group2(AxleGroupRec.AGRecType.SINGLE_DUAL),
	group5(AxleGroupRec.AGRecType.TANDEM_DUAL),
	group7(AxleGroupRec.AGRecType.TRI_DUAL),
	group53(AxleGroupRec.AGRecType.UNKNOWN),
	group89(AxleGroupRec.AGRecType.UNKNOWN);
	
	public final AxleGroupRec.AGRecType agRecType;
	
	private AxleGroupTypeEnum(AxleGroupRec.AGRecType rt) {
		this.agRecType=rt;
	}

	public static AxleGroupTypeEnum fromCode(int c) {
		// A code with no matching constant, such as 3, throws IllegalArgumentException.
		return AxleGroupTypeEnum.valueOf("group"+c);
	}
	
}
