package com.wellalin.traffic.codecs.tpmonitor;

public class TPMonitorURL {

	public class getMeasuresHT {
		
		public String type="station";
		
		/** Id of the station according to TPMonitor.
		 */
		public int id=1;
		
		/** 
		 * 
		 * e.g. volume, avgspeed, ambient_temperature 
		 */
		public String measure="volume";
		public String aggint="5min";
		
		/** start date and time of the period */
		public int[] start_time=new int[6];
		
		/** end date and time of the period */
		public int[] end_time=new int[6];
		
		
		
		
		public int vehschemeclass=1;
		public int vehclass=14;
		
		
		
		
		@Override
		public String toString() {
			// Values are appended without URL encoding.
			StringBuilder result=new StringBuilder("type=");
			result.append(this.type);
			result.append("&id=");
			result.append(this.id);
			result.append("&measure=");
			result.append(this.measure);
			result.append("&aggint=");
			result.append(this.aggint);
			result.append("&start_time=");
			// Because toISODateTime returns nothing, start_time and end_time are always sent as
			// empty.
			result.append(toISODateTime(this.start_time));
			result.append("&end_time=");
			result.append(toISODateTime(this.end_time));
			result.append("&vehschemeclass=");
			result.append(this.vehschemeclass);
			result.append("&vehclass=");
			result.append(this.vehclass);
			return result.toString();
		}
		
		
		/** not implemented, always returns an empty string */
		private String toISODateTime(int[] dt6) {
			StringBuilder result=new StringBuilder();
			return result.toString();
		}
		
	}
	
	public class getLaneTypeList {
		
	}
	
	public class getPollutantList {
		
	}
	
	public class getVehClassSchemeList {
		
	}

	public class getVehClassList {
		
	}	
}
