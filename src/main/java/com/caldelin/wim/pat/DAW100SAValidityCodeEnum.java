/*
 * Lists the fault and validity flags of DAW 100 South African records as a 16-bit status mask,
 * exposed through VehicleStatusRecordEnum. The first eight flags use the low byte, and lanes 1 to
 * 8 use the hi byte.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum DAW100SAValidityCodeEnum implements VehicleStatusRecordEnum {

    Fault_in_a_axle_sensor   (0x01 ,0 , "Fault_in_a_axle_sensor"),
    Fault_in_a_loop_sensor   (0x02 ,0 , "Fault_in_a_loop_sensor"),
    System_power_restored	 (0x04 ,0 , "System_power_restored"),
    Cabinet_door_opened		 (0x08 ,0 , "Cabinet_door_opened"),
	unknown_1				 (0x10 ,0 , "unknown_1"),
	unknown_2				 (0x20 ,0 , "unknown_2"),
	Faulty_sensor_in_lane_9	 (0x40 ,0 , "Faulty_sensor_in_lane_9"),
	Faulty_sensor_in_lane_10 (0x80 ,0 , "Faulty_sensor_in_lane_10"),
	Faulty_sensor_in_lane_1	 (0x00 ,1 , "Faulty_sensor_in_lane_1"),
	Faulty_sensor_in_lane_2	 (0x00 ,2 , "Faulty_sensor_in_lane_2"),
	Faulty_sensor_in_lane_3	 (0x00 ,4 , "Faulty_sensor_in_lane_3"),
	Faulty_sensor_in_lane_4	 (0x00 ,8 , "Faulty_sensor_in_lane_4"),
	Faulty_sensor_in_lane_5	 (0x00 ,16, "Faulty_sensor_in_lane_5"),
	Faulty_sensor_in_lane_6	 (0x00 ,32, "Faulty_sensor_in_lane_6"),
	Faulty_sensor_in_lane_7	 (0x00 ,64, "Faulty_sensor_in_lane_7"),
	Faulty_sensor_in_lane_8	 (0x00 ,128, "Faulty_sensor_in_lane_8")
	;
	
	
	private int code;
	private String desc;

	DAW100SAValidityCodeEnum(int low, int hi, String name)
	{
		// The hi byte is passed first, the order the readers use for a field's higher-indexed
		// byte, so each constant ends up with exactly one bit set across hi and low.
		code = ByteUtils.convertMotorolaToIntel((byte) hi, (byte) low);
		desc = name;
	}
	
	
	public int getStatusRecord()    	{	return code;	}
	public String getId() 				{ 	return name();  }
	public String getDescription() 		{ 	return desc; 	}	
    
	/**
	 * The bit number is the declaration position, so reordering the constants changes it.
	 */
	public int getBit() 				{ return ordinal(); }
	public boolean isReverse() 			{ return false; 	}
	public boolean isStraddling() 		{ return false; 	}
	public boolean isWeightIssue() 		{ return false; 	}
	public boolean isClassIssue() 		{ return false; 	}
	
	public VehicleStatusRecordEnum[] getAll() {	return null; 	}
	

}
