/*
 * Decodes a TrafficVision vehicle log CSV, one vehicle per line. load fills a caller's lists with
 * VLogRecord entries and restart times; doProduce here uses it alone, and the binned-file decoder
 * uses it for its matching log. Each VLogRecord turns itself into a Vehicle, taking the axle
 * count, class ID and length from the TrafficVision class table.
 */
package com.caldelin.wim.trafficvision;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.util.List;

public class TrafficVisionVLogCSVDecoder extends TrafficFileDecoder {

	
	public TrafficVisionVLogCSVDecoder(){
		super.getInfo().key             = "tv_tmcv";
		super.getInfo().description     = "TrafficVision TMC - PVR Data";
		super.getInfo().dataTypes       .setWIMStandardProperties(false);
		super.getInfo().dataTypes       .hasWeight   = false;
		super.getInfo().setVendor       (EquipmentVendor.TrafficVision);
		super.getInfo().device          = "Traffic Vision TMC";
		super.getInfo().setFormatAsText (true);
		super.getInfo().setChannel      (1, 8);
	}

	
	
	
	@Override
	public void doProduce(String rawFile) throws Exception {
		TVDailyArchivedDataFile fileData = new TVDailyArchivedDataFile();
		load(new File(rawFile), fileData.vrecs, fileData.restartEvents);
		super.goForwardVehicleRecordBuilder(fileData.vrecs, LocationBindingMethod.ChannelOnly);
	}// doProduce


	
	
	public void load(File rawFile, List<VLogRecord> result, List<Long> restartEvents) throws Exception {
		TrafficTextFileReader reader = new TrafficTextFileReader(rawFile, 1);                 // first line contains headers
		try {
			VLogRecord vlogRec  = null;
			
			while (reader.ready()){
				String vlog = reader.readLine();
				
				// Every line needs at least one character, because charAt(0) throws on an empty
				// line.
				if (vlog.charAt(0) != TVCodes.COMMENT){        // this is a vehicle event
					String[] fields     = StringTool.split(vlog, ',' );  
					
					// Records are marked non-metric, so toVehicle converts their speed from mph.
					vlogRec = new VLogRecord(false);
					vlogRec.date    = fields[0].trim();
					vlogRec.time    = fields[1].trim();
					vlogRec.direction = fields[2].trim();
					// Lane and speed must be whole numbers; other text throws
					// NumberFormatException.
					vlogRec.lane    = Integer.parseInt(fields[3].trim());
					vlogRec.speed   = Integer.parseInt(fields[4].trim());
					vlogRec.vclass  = fields[5].trim();
					
					result.add(vlogRec);
				}
				else {
					// a comment line marks a restart, timed by the last vehicle seen
					if (restartEvents != null && vlogRec != null){
						restartEvents.add(vlogRec.getTime());
					}
				}
			}
		}
		finally {
			reader.close();
		}
	}


	
	// holds a record from a CSV file
	public class VLogRecord implements VehicleRecordBuilder{
		boolean metricOrUSC;
		String  date;
		String  time;
		String  direction;
		int     lane;
		int     speed;
		String  vclass;
		
		
		public VLogRecord(boolean isMetric){
			this.metricOrUSC = isMetric;
		}

		
		
		/**
		 * For date '2010-03-15' and time '07:05:09' the offsets give year 2010, month 3 and day
		 * 15, then hour 7, minute 5 and second 9; day and second take the rest of their strings.
		 */
		public long getTime(){
			// date as yyyy-mm-dd and time as hh:mm:ss, one separator character between parts
			int[] ymd_hms = new int[6];
			
			int pos1 = 0;
			ymd_hms[0] = Integer.parseInt(date.substring(pos1, pos1+4));            // year
			
			pos1 += 5;
			ymd_hms[1] = Integer.parseInt(date.substring(pos1, pos1+2));            // month
			
			pos1 += 3;
			ymd_hms[2] = Integer.parseInt(date.substring(pos1));                    // day
			
			
			pos1 = 0;
			ymd_hms[3] = Integer.parseInt(time.substring(pos1, pos1+2));            // hour
			
			pos1 += 3;
			ymd_hms[4] = Integer.parseInt(time.substring(pos1, pos1+2));            // minute
			
			pos1 += 3;
			ymd_hms[5] = Integer.parseInt(time.substring(pos1));                    // second

			// The month is passed as 3 - 1 = 2 for March, with milliseconds set to 0.
			return TimeUtils.newCalendar(ymd_hms[0], ymd_hms[1]-1, ymd_hms[2], ymd_hms[3], ymd_hms[4], ymd_hms[5], 0).getTimeInMillis();
		}
		
		
		public TVClassificationSystem.TVVehicleClass getVehicleClass() throws Exception {
			// The class text must equal a constant name such as 'TK'; any other text throws
			// IllegalArgumentException.
			return TVClassificationSystem.TVVehicleClass.valueOf(vclass);
		}

		@Override
		public Vehicle toVehicle() throws Exception {
			TVClassificationSystem.TVVehicleClass tvcs = this.getVehicleClass();
			Vehicle result = new Vehicle( tvcs.numberOfAxles() );
			result.setTime         (this.getTime());
			result.setChannel      (this.lane);
			result.setVehicleClass (tvcs.getClassID());
			// The length is the class cutoff, not a measured length, so a TK vehicle gets the
			// 41.9-foot cutoff in meters.
			result.setLength       (tvcs.cutoffLengthMeters);
			// Speed is kept as read when metric; otherwise it is converted from mph to km/h.
			result.setSpeed        (metricOrUSC ? this.speed: USCustomaryUnitFormatter.convertMPHToKPH(this.speed));
			return result;
		}
		
	}  // class VLogRecord
	

	
}
