/*
 * Reads lidar files whose header starts with "Intime:", with comma-separated fields that each
 * carry a label before a colon. The options use VehTrackID as the vehicle id and the length-based
 * classifier. VehNo, merger type and AxleNum are never parsed and keep their defaults, so AxleNum
 * stays 0 and toRTD drops the axle column.
 */
package com.wellalin.traffic.codecs.vanjee;

/** decoder for comma separated lidar files whose fields are prefixed with a label and a colon */
public class OtherLidarDecoder extends MLFFVehicleInfoDecoder {
	
	public static boolean matches(String firstLine) {		
		return firstLine.startsWith("Intime:");
	}	
	
	public OtherLidarDecoder() {
		options.DELIM=',';
		options.ID_is_VehNo_Or_VehTrackID=false;
		
		options.TC=MLFFVehicleInfoDecoderVehClassEnum.ixdalin23length;
		
	}


	@Override
	protected MLFFVehicleInfoRec toMLFFVehicleInfoRec(String[] fields) throws Exception {
		MLFFVehicleInfoRec result=new MLFFVehicleInfoRec();
		result.inTime=options.sdf.parse(split(fields[0])).getTime();
		result.outTime=options.sdf.parse(split(fields[1])).getTime();
		result.VehTrackID=Long.parseLong(split(fields[2]));
		// Field 9 holds the 485 id, read out of column order.
		result.Veh485ID=Integer.parseInt(split(fields[9]));				
		result.VehicleLength=Double.parseDouble(split(fields[3]));
		result.VehicleWidth=Double.parseDouble(split(fields[4]));
		result.VehicleHeight=Double.parseDouble(split(fields[5]));
		result.VehicleSpeed=Double.parseDouble(split(fields[6]));
		result.inLaneNo=Integer.parseInt(split(fields[7]));
		result.outLaneNo=Integer.parseInt(split(fields[8]));		
		return result;
	}

	/**
	 * Keeps the text after the first colon, so "Speed:42.5" gives "42.5"; a value with no colon is
	 * returned whole.
	 */
	String split(String value) {
		int pos = value.indexOf(':');
		if (pos>-1) {
			return value.substring(pos+1);
		} else {
			return value;
		}	
	}

}
