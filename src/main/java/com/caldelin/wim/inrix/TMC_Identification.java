/*
 * Holds one row of a TMC identification file and turns it into a traffic monitoring station. The
 * code's fourth character selects a CodeDirSequenceInfo, whose pos_neg flag decides whether the
 * station sits at the segment's start or end coordinates.
 */
package com.caldelin.wim.inrix;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/*
Schema of file:
tmc_code,road,direction,intersection,state,county,zip,start_latitude,start_longitude,end_latitude,end_longitude,miles
 */

public class TMC_Identification {
	public final TMC_Code tmc_code = new TMC_Code();
	public String road;
	public String direction;
	public String intersection;
	public String state;
	public String county;
	public String zip;
	public final StationCoordinates start = new StationCoordinates();
	public final StationCoordinates end = new StationCoordinates();
	public double miles;

	public enum CodeDirSequenceInfo {
		PS(true, true, '+'), PE(true, false, 'P'),
		NS(false, true, '-'), NE(false, false, 'N');
		
		public final boolean segStartEnd, pos_neg;
		public final char ID;
		
		/**
		 * Arguments arrive as (pos_neg, segStartEnd, id), not in field order, so PE is positive
		 * with segStartEnd false.
		 */
		private CodeDirSequenceInfo(boolean pN, boolean segStartEnd, char id) {
			this.pos_neg = pN;
			this.ID = id;
			this.segStartEnd = segStartEnd;
		}
		
		/**
		 * Returns null for any character other than '+', 'P', '-' and 'N', and toStation then
		 * throws a NullPointerException when it reads pos_neg.
		 */
		public static CodeDirSequenceInfo fromID(char c) {
			for(CodeDirSequenceInfo cI:values())
				if (cI.ID == c)
					return cI;
			return null;
		}
	};

	public TrafficMonitoringStation toStation() {
		TrafficMonitoringStation result = new TrafficMonitoringStation(1);
		// Only the numeric part of the code becomes the client ID, so "110+04567" and "110P04567"
		// both give "4567".
		result.setClientID( Integer.toString( this.tmc_code.codeValue ) );
		result.setRoad(this.road);
		result.setDescription(this.intersection);
		result.setMethodOfTrafficVolumeClassCounting(3, false);
		result.setDefaultPrimaryRegion(this.county);
		result.setMapRef("zipcode", this.zip);
		// Positive-direction codes ('+' or 'P') use the start point; negative codes ('-' or 'N')
		// use the end point.
		if (this.tmc_code.dirSeq.pos_neg) {
			result.setLatLng(this.start.latitude, this.start.longitude);
		} else {
			result.setLatLng(this.end.latitude, this.end.longitude);			
		}
		result.setLRS_TrafficSegment(0., USCustomaryUnitFormatter.convertMPHToKPH(this.miles));
	      result.getPosition(0).setDirection( Compass.fromString(this.direction) );

		return result;
	}
}
