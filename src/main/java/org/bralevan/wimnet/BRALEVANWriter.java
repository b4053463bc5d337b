/*
 * Turns vehicles and tallies into a fixed-width text stream of two-digit record codes, with a
 * header block first. beforeOpen prints the header held in _header when printHdr is set.
 * doFilter(Vehicle) writes each vehicle as a type 13 record with axle weights, or as a type 11
 * record with spacings only. doFilter(WimnetTally) writes the tally record types that _header
 * enables. All numeric fields go through the pad helpers, and all timestamps go through formatDate
 * or the shared SimpleDateFormat fields. One Record13 instance is reused for every vehicle.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetComment;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BRALEVANWriter extends VehicleConsumer{
	/**
	 * Printed in every tally record as the period field. pad writes it as "60".
	 */
	private int PERIOD = 60;
	private SimpleDateFormat sdf_d_yes_y2k = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat sdf_d_no_y2k = new SimpleDateFormat("yyMMdd");
	private SimpleDateFormat sdf_hh = new SimpleDateFormat("HHmm");
	private SimpleDateFormat sdf_hk = new SimpleDateFormat("kkmm");
	private SimpleDateFormat sdf_hms = new SimpleDateFormat("HHmmss");
	private long firstTime;
	private long lastTime;
	private HeaderBlock _header;

	public BRALEVANWriter(){
		super(3,false);
		_header = new HeaderBlock(true);
	}
// --------------------------------------------------
	// Optional properties
	private boolean printHdr = true; 
	private boolean addHourToTallies = false;
	private boolean CONVERT_LIGHTS_TO_TYPE_11 = false;
	private boolean CHANGE_EDITCODE_AFTER_CONVERTING_TO_TYPE_11 = false;
	
	public void setOptions(boolean printHeader, boolean convertLightsToType11, boolean addHourToTallies){
		this.printHdr = printHeader; 
		this.CONVERT_LIGHTS_TO_TYPE_11 = convertLightsToType11;
		this.addHourToTallies = addHourToTallies;
	}
//--------------------------------------------------

    protected void printHeader(HeaderBlock header) throws Exception{
		// Every block opens with H0 and closes with H9. S0 text fields are left-justified and
		// padded with spaces, while L0 and the record descriptors are right-justified and
		// zero-filled.
		println("H0 "+header.H0_version+" 002 "+header.H0_description);

		// S0: miscellaneous
		print("S0 ");
		pad(header.s0.Sanralid,8,LEFT);
		print(' ');
		pad(header.s0.Userid,12,LEFT);
		print("        ");
		pad(header.s0.SiteName,20,LEFT);
		println();
		//
		print("I0 ");
		print("          ");print(' ');
		print("          ");print(' ');
		print("          ");print(' ');
		pad("Traffic Server Build "+176900,26,LEFT);print(' ');
		println("wellalin.com");
		//
		print("D3 ");
		// The start date is written with midnight as 0000 and the end date with midnight as 2400
		// of the day before. Both use an eight-digit year, and "00" is added after each time.
		if(header.hasDates()){
			print(formatDate(header.D3_start,true,true));print("00 ");
			print(formatDate(header.D3_end,true,false));print("00");
		}
		println();
		print("L0 ");
		pad(header.L0_getphysicalLanes(),2,RIGHT);print(' ');
		pad(header.L0_logicalLanes,2,RIGHT);
		println();
		//
		if(header.hasRecord(13)){
			println("11 08 18 05 05 000000 030 020");
			println("13 08 18 05 05 000000 030 020");
		}
		if (header.hasRecord(21)){
			print("21 ");
			pad(header.getRecord21().H_SmallestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord21().H_LargestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord21().H_HeadwayBin,2,RIGHT,'0');
			for(int i=0; i<header.getRecord21().H_Speed_Bin_Boundaries.length; i++){
				print(' ');
				pad(header.getRecord21().H_Speed_Bin_Boundaries[i],3,RIGHT);
			}
			println();
		}
		if (header.hasRecord(30)){
			print("30 ");
			pad(header.getRecord30().H_SmallestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord30().H_LargestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord30().H_Vehicle_Class_Scheme,2,RIGHT,'0');print(' ');
			pad(header.getRecord30().H_Number_Of_Classes(),2,RIGHT,'0');
			println();
		}
	
		if (header.hasRecord(50)){
			print("50 ");
			pad(header.getRecord50().H_SmallestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord50().H_LargestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord50().H_Number_Of_Bins,2,RIGHT,'0');
			for(int i=0; i<header.getRecord50().H_Number_Of_Bins; i++){
				print(' ');
				pad(header.getRecord50().H_Boundary[i],4,RIGHT,'0');
			}
			println();
		}
		if (header.hasRecord(51)){
			print("51 ");
			pad(header.getRecord51().H_SmallestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord51().H_LargestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord51().H_Number_Of_Bins,2,RIGHT,'0');
			for(int i=0; i<header.getRecord51().H_Number_Of_Bins; i++){
				print(' ');
				pad(header.getRecord51().H_Boundary[i],4,RIGHT,'0');
			}
			println();
		}
		
		if (header.hasRecord(70)){
			print("70 ");
			pad(header.getRecord70().H_SmallestInterval,2,RIGHT,'0');print(' ');
			pad(header.getRecord70().H_LargestInterval,2,RIGHT,'0');print(' ');         
			pad(header.getRecord70().H_Vehicle_Class_Scheme,2,RIGHT,'0');print(' ');    
			pad(header.getRecord70().H_Max_Gap_Follow_Vehicle,3,RIGHT,'0');print(' ');
			pad(header.getRecord70().H_Max_Differential_Speed,3,RIGHT,'0');
			println();
		}
		println("H9");
    }
    /**
     * Any exception is printed and then rethrown, so opening still fails when the header can't be
     * written.
     */
    public void beforeOpen() throws Exception{
        try{
			if (printHdr){
				printHeader(_header);
			}
        }catch(Exception ex){
        	ex.printStackTrace();
        	throw ex;
        }
    }
	/**
	 * One instance is shared by every vehicle. write refills it through fromVehicle before each
	 * record is printed.
	 */
	private  Record13 record13 = new Record13();

	public boolean doFilter(Vehicle vehicle) throws Exception {
		// The logging position's channel is used as both the logical lane and the physical lane.
		LoggingPosition pos = getSite().getPositionById(vehicle.getLocId());
		write(vehicle, pos.getChannel(), pos.getChannel());
		return true;
	}
	public void write(Vehicle vehicle, int log_lane, int phys_lane) throws Exception{
			record13.fromVehicle(vehicle);
			record13.Logical_Lane_Number = (byte)log_lane;						//FIXME confirm that these are the same???
			record13.Physical_Lane_Number = (byte)phys_lane;
			// shouldWriteAs11 prints the type 11 record itself when it returns true. The type 13
			// record is printed only when it returns false.
			if (! shouldWriteAs11(record13, vehicle)){
				Record13(record13);
			}
	}
		
	private boolean shouldWriteAs11(Record13 record, Vehicle vehicle) throws Exception{
		// With conversion on, classes 3 and below go out as type 11. Otherwise a vehicle with
		// positive gross mass stays type 13, and one with zero or negative mass falls back to type
		// 11, because it has no weights to report.
		if ( CONVERT_LIGHTS_TO_TYPE_11 && vehicle.getVehicleClass()<=3){
			if (CHANGE_EDITCODE_AFTER_CONVERTING_TO_TYPE_11){
				record13.Edit_Code  = 1;
			}
			Record11(record13);
			return true;
		}
		else if (vehicle.grossMass()>0){
			return false;
		}
		else{
			Record11(record13);
			return true;
		}
	}

	public boolean doFilter(Throwable exception) throws Exception {
		return true;
	}

	public boolean doFilter(WimnetTally tally) throws Exception {
		LoggingPosition pos = getSite().getPositionById(tally.getLocId());
		write(tally, pos.getLaneAsInt());
		return true;
	}

	public void write(WimnetTally tally, int lane) throws Exception{
		// Each record type enabled in _header is written in the fixed order 21, 30, 50, 51, 70. A
		// HeaderBlock that arrives through doFilterOther is printed but does not change these
		// flags.
		if (_header.hasRecord(21)) Record21(tally,lane);
		if (_header.hasRecord(30)) Record30(tally,lane);
		if (_header.hasRecord(50)) Record50(tally,lane);
		if (_header.hasRecord(51)) Record51(tally,lane);
		if (_header.hasRecord(70)) Record70(tally,lane);
	}
	
	
// **********************************************************
// ########### Complete WIMNET file implementation
	public boolean doFilterOther(Object whoKnows) throws Exception {
		if (whoKnows instanceof HeaderBlock)
			printHeader((HeaderBlock)whoKnows);
		else if (whoKnows instanceof WimnetComment)
			doFilter((WimnetComment)whoKnows);
		return true;
	}
	public boolean doFilter(WimnetComment comment) throws Exception{
		// The comment text is printed exactly as given, and no line break is added after it.
		print(comment.toString());
		return true;
	}

// ########### Helper methods

	private void pad(int data, int length, int justify) throws Exception{
		// Integers are always zero-filled. For example, pad(7,2,RIGHT) prints "07".
		pad(Integer.toString(data),length,justify,'0');
	}
	private void pad(String data, int length, int justify){
		pad(data,length,justify,' ');
	}
	private int LEFT=0, RIGHT=1;
	private void pad(int data, int length, int justify, char PADCHAR){
		pad(Integer.toString(data), length, justify, PADCHAR);
	}

	/**
	 * A null value is treated as empty, and text longer than length is cut to fit. For example,
	 * pad("ABCDEFG",4,LEFT,' ') prints "ABCD", and pad("AB",4,LEFT,' ') prints "AB  ". If justify
	 * is neither LEFT nor RIGHT, only the fill characters are printed.
	 */
	private void pad(String data, int length, int justify, char PADCHAR){
		if (data==null) data="";
		if (data.length()>length){
		  data = data.substring(0,length);
		}
		if (justify==LEFT) print(data);
		for(int i=0; i<length-data.length(); i++) print(PADCHAR);
		if (justify==RIGHT) print(data);
	}

	private int cm(double metres){
	  return (int)(Math.round(metres*100))/100;        // to round off floating point error
	}
	
    
	protected void beforeClose(){}
    
    
    public void updateHeaderFromSite(TrafficMonitoringStation spn){
    	_header.updateFromSite(spn);
    }

    public void setHeader(HeaderBlock value){
        _header=value;
    }
    public HeaderBlock getHeader(){
        return _header;
    }
    
// ########### BRALEVAN Type 13 records
    private void printBasicVehicleRecord(Record13 vehicle) throws Exception {
		// These are the fields shared by types 10, 11 and 13, each followed by one space. The
		// caller then adds the axle data and the line break.
		print(vehicle.Record_Code);
		print(' ');
		print(vehicle.Edit_Code);
		print(' ');
	    // Date/time
		Date d = new Date(vehicle.Date_Time);
	    print(sdf_d_no_y2k.format(d));
	    print(' ');
	    print(sdf_hms.format(d));
	        // The time is followed by hundredths of a second taken from the milliseconds. For
	        // example, 347 ms becomes 34, printed as "34".
	        int ms = TimeUtils.newCalendar(vehicle.Date_Time).get(Calendar.MILLISECOND) / 10;
		pad(ms,2,RIGHT);
		print(' ');
		pad(vehicle.Logical_Lane_Number,2,RIGHT);
		print(' ');
		pad(vehicle.Physical_Lane_Number,2,RIGHT);
		print(' ');
		print(vehicle.Direction_Code);
		print(' ');
		pad(vehicle.Speed,3,RIGHT);
		print(' ');
		pad(vehicle.Length,4,RIGHT);
		print(' ');
		pad(vehicle.Bumper_to_1st_Axle_spacing,3,RIGHT);
		print(' ');
		print(vehicle.Chassis_Height_Code);
		print(' ');
		print(vehicle.Tag_Code);
		print(' ');
		print(vehicle.Following_Vehicle_Code);
		print(' ');
		print(vehicle.Failure_Code);
		print(' ');
		pad(vehicle.Vehicle_Class_Code_I,2,RIGHT);
		print(' ');
		pad(vehicle.Vehicle_Class_Code_II,2,RIGHT);
		print(' ');
		pad(vehicle.Number_of_Axles,2,RIGHT);
		print(' ');
    }
    private void Record10(Record13 vehicle) throws Exception{
    	vehicle.Record_Code = 10;
    	printBasicVehicleRecord(vehicle);
		// no axles
		println();                      
    }
    private void Record11(Record13 vehicle) throws Exception{
    	vehicle.Record_Code = 11;
    	printBasicVehicleRecord(vehicle);
		// Axle Spacings
		for (int i=1; i<vehicle.Number_of_Axles; i++){
			if (i>1) print(' ');
			pad(vehicle.Axle_Spacing[i],4,RIGHT);
		}
      println();      
    }
    private void Record13(Record13 vehicle) throws Exception{
    	printBasicVehicleRecord(vehicle);
		// Each axle weight is followed by the spacing to the next axle, except after the last
		// axle. A three-axle vehicle therefore prints W0, S1, W1, S2, W2, and any weight that is
		// not positive is written as 000.
		for (int i=0; i<vehicle.Number_of_Axles; i++){
			if ( vehicle.Axle_Weight[i] > 0 ){
				pad(vehicle.Axle_Weight[i],3,RIGHT);
			}
			else{
				pad(0,3,RIGHT);
			}
			if (i<vehicle.Number_of_Axles-1){
				print(' ');
				pad(vehicle.Axle_Spacing[i+1],4,RIGHT);
				print(' ');
			}
		}
		println();                      
    }
    



    private void Record21(WimnetTally tally, int lane) throws Exception{
        /* Number of rows.  I think these sould both be the same. */
        int numSpeedTallies = tally.getProperty("numspdtal",0);
        int speedTallyBin = tally.getProperty("spdl",0);
        if (numSpeedTallies==0 || speedTallyBin==0) return;
        printStandardFields(tally,lane,21);
        // Speed bin boundaries  already printed from header - program!

        if (numSpeedTallies != 10) numSpeedTallies = 10;
        Record21 rec21 = new Record21();
        rec21.fromTally(tally);
        
		for (int i=0; i<numSpeedTallies; i++){
			print(' '); 
			 pad(Integer.toString(rec21.Number_of_Vehicles_in_Speed_Bin[i]),4,RIGHT,'0');
		}
		
		//T.Sumspcls
		print(' ');pad(Integer.toString(rec21.Sum_of_heavy_vehicle_speeds),6,RIGHT,'0');
		print(' ');pad(Integer.toString(rec21.Number_of_short_heavy_vehicles),3,RIGHT,'0');
		print(' ');pad(Integer.toString(rec21.Number_of_medium_heavy_vehicles),3,RIGHT,'0');
		print(' ');pad(Integer.toString(rec21.Number_of_long_heavy_vehicles),3,RIGHT,'0');
		print(' ');pad(Integer.toString(rec21.Number_of_Headway_shorter_than_2_seconds),4,RIGHT,'0'); 
		print(' ');pad(Integer.toString(rec21.Number_of_Headway_shorter_the_programmed_headway),4,RIGHT,'0');  //Todo: adapt no. of bins
        println();
	}


	private void Record30(WimnetTally tally, int laneid) throws Exception{
		int vehclass;
		int numClassTallies = tally.getNumberOfClassTallies();
		// A tally with no class counts produces no type 30 line.
		if (numClassTallies==0) return;

		printStandardFields(tally, laneid, 30);

		// The classes come in numerical order starting from 0
		for(vehclass=0; vehclass < numClassTallies; vehclass++){
	        print(' ');
			pad(tally.getVehClassCount(vehclass),4,RIGHT);
		}
		println();
	}
    private void Record50(WimnetTally tally, int laneid) throws Exception{
        Record50 rec50 = new Record50();
        rec50.fromTally(tally);
        
    }
    private void Record51(WimnetTally tally, int laneid) throws Exception{
        Record51 rec51 = new Record51();
        rec51.fromTally(tally);
        
    }
     
	private void Record70(WimnetTally tally, int laneid) throws Exception{
        // A missing "rsatffl" property reads as -1, and then no type 70 line is written.
        if (tally.getProperty("rsatffl",-1)==-1) return;
		printStandardFields(tally, laneid, 70);

		// Each group is printed in the order: free flowing lights, following lights,
		// free flowing heavies, following heavies
		Record70 rec70 = new Record70();
		// Each of the four groups prints its four values in the order listed above. Totals use
		// width 4, travel times 8, speed sums 6 and squared speeds 9.
		rec70.fromTally(tally);
		print(' ');
		
		// Totals
        pad(rec70.Total_Free_Flowing_Lights,4,RIGHT);
        print(' ');pad(rec70.Total_Following_Lights,4,RIGHT);
        print(' ');pad(rec70.Total_Free_Flowing_Heavies,4,RIGHT);
        print(' ');pad(rec70.Total_Following_Heavies,4,RIGHT);
		print(' ');
		
		// Travel times
        pad(rec70.Sum_Travel_Times_Free_Flowing_Lights,8,RIGHT);
        print(' ');pad(rec70.Sum_Travel_Times_Following_Lights,8,RIGHT);
        print(' ');pad(rec70.Sum_Travel_Times_Free_Flowing_Heavies,8,RIGHT);
        print(' ');pad(rec70.Sum_Travel_Times_Following_Heavies,8,RIGHT);
		print(' ');
		
		// Speeds
        pad(rec70.Sum_Speeds_Free_Flowing_Lights,6,RIGHT);
        print(' ');pad(rec70.Sum_Speeds_Following_Lights,6,RIGHT);
        print(' ');pad(rec70.Sum_Speeds_Free_Flowing_Heavies,6,RIGHT);
        print(' ');pad(rec70.Sum_Speeds_Following_Heavies,6,RIGHT);
		print(' ');

		// Squared speeds
		pad(rec70.Sum_Squared_Speeds_Free_Flowing_Lights,9,RIGHT);
		print(' ');pad(rec70.Sum_Squared_Speeds_Following_Lights,9,RIGHT);
		print(' ');pad(rec70.Sum_Squared_Speeds_Free_Flowing_Heavies,9,RIGHT);
		print(' ');pad(rec70.Sum_Squared_Speeds_Following_Heavies,9,RIGHT);
		println();
	}

   
	// Prints: Record code, Wellalin Tag, Date, Period, Lane
	private void printStandardFields(WimnetTally tally, int laneid, int recId) throws Exception {
		print(recId);
		print(" ");
		// The tag field is 2 for a tally with a positive Wellalin tag and 0 otherwise.
		if (tally.getTransmetrictag() > 0) {
			print("2 ");
		} else {
			print("0 ");
		}
		// The date uses a two-digit year, and midnight is written as 2400 of the day before.
		print(formatDate(tally.getTime()+(addHourToTallies?TimeUtils.MSEC_IN_HOUR:0),false,false));
		print(' ');
		pad(PERIOD, 2, RIGHT);
		print(' ');
		pad(laneid, 2, RIGHT);
	}

	// Date/time
	private String formatDate(long time, boolean Y2KCompliant, boolean midnight_as_00_Or_24){
		// Choosing Y2KCompliant picks a yyyyMMdd date over a yyMMdd one. Hours 1 to 23 print the
		// same with "kk" as with "HH".
		GregorianCalendar gc = TimeUtils.newCalendar(time);
		StringBuffer result = new StringBuffer();
		Date t = gc.getTime();
		SimpleDateFormat sdf_d = Y2KCompliant ? sdf_d_yes_y2k : sdf_d_no_y2k;
		// The whole hour after midnight takes this branch. With midnight_as_00_Or_24 false, 00:30
		// on day D is written as day D-1 followed by "2430", because "kk" renders hour 0 as 24.
		// With it true, the same time is written as day D followed by "0030".
		if (gc.get(Calendar.HOUR_OF_DAY)==0){
			if (midnight_as_00_Or_24){
				result.append(sdf_d.format(gc.getTime()));
				result.append(' ');
				result.append(sdf_hh.format(t));
			}
			else{
				// midnight is written as hour 24 of the previous day
				gc.add(Calendar.DAY_OF_MONTH,-1);
				result.append(sdf_d.format(gc.getTime()));
				result.append(' ');
				// The previous day has been applied only to gc. The time is still formatted from
				// t, which was captured before the shift.
				result.append(sdf_hk.format(t));
			}
		}else{
			result.append(sdf_d.format(gc.getTime()));
			result.append(' ');
			result.append(sdf_hk.format(t));
		}
		return result.toString();
	}
}
