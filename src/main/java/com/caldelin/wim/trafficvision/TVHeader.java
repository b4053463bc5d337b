/*
 * Holds the values parsed from a binned file's comment header, including its column names.
 */
package com.caldelin.wim.trafficvision;

import com.wellalin.traffic.filters.TrafficFileDecoder;

public class TVHeader implements TrafficFileDecoder.TrafficFileHeader {

		public String   Camera_name;		// e.g. 'SOCAL_0003_OVERHEAD_W'
		public String   Station_ID;   	// e.g. 'Existing Lane'
		public String   Near_side;    	// e.g. 1
		public String   Far_side;     	// e.g. 1
		public String[] fields;
		
		public int numberOfLanesFromFields(){
			// Twenty fixed columns come before seven per lane, so 41 column names give (41 - 20) /
			// 7 = 3 lanes.
			return (fields.length - (3+8+9)) / 7;
		}
		
		@Override
		public String getStationID() {
			return Station_ID;
		}

		@Override
		public boolean isMetricOrUSC() {
			return false;
		}

	
}
