package org.bralevan.wimnet;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetComment;

import java.io.ByteArrayOutputStream;

public class HeaderBlock {

	

	/*set default parameters for record 21*/
	public static final int DEFAULT_21_BIN_START = 60;
	public static final int DEFAULT_21_BIN_WIDTH = 10;
		
	
	/**
	 * Header Block contains S0,S1,L1, D3
	 * @param populate Populate data records for data analysis
	 */
	public HeaderBlock(boolean populate){
		
		// H0_description is set in every constructor, populated or not.
		H0_description = "RSA Data Format Version 2.00";
		
		if(populate){
			// Without populate, every record slot stays null and the getRecordNN methods return
			// null.
			addDefaultRecords();
		}
	}
	
	/**
	 * Initialize record 13, 21, 30, 51 and 70
	 * records are null by default
	 */
	public void addDefaultRecords() {

		addRecord(13, new Record13());
		addRecord(21, new Record21());
		
		//default record 21 spacing from 60
		getRecord21().H_Speed_Bin_Boundaries[0] = DEFAULT_21_BIN_START;
		// Builds evenly spaced bin boundaries: 60, 70, 80 and so on, each 10 above the previous
		// one.
		for(int i = 1; i <  getRecord21().H_Speed_Bin_Boundaries.length; ++i)
			getRecord21().H_Speed_Bin_Boundaries[i] = getRecord21().H_Speed_Bin_Boundaries[i-1] + DEFAULT_21_BIN_WIDTH;
		
		addRecord(30, new Record30());
		addRecord(51, new Record51());
		addRecord(70, new Record70());
	}
	
	/**
	 * Get tally start time, if not set get the first timestampe in array
	 * @return Tally start
	 */
	public long getTime(){
		
		// Long.MAX_VALUE marks an unset start, so D3_start wins when set, then the first D3 entry,
		// then 0.
		if(D3_start != Long.MAX_VALUE)
			return D3_start;
		
		else if( D3.length>0)
			return D3[0];
		
		return 0;
	}
	
	/**
	 * @param time Tally start date
	 */
	public void setTime(long time){
		//TODO: set D3
		D3_start = time;
	}
	
	
	/**
	 * Create WimnetComment object
	 * @return WimnetComment representation of header file
	 */
	public WimnetComment toComment(){
		
		StringBuilder str = new StringBuilder();
		
		// Any writer failure is ignored and an empty comment is returned; its time is still set.
		try{
		final BRALEVANWriter w = new BRALEVANWriter();
		
		w.setOptions(false, false, false);

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		w.setAddress(bos);
		w.doInit();

		w.printHeader(this);

		w.close();
		str.append(bos.toString());
		}catch(Exception x){}

		final WimnetComment c = new WimnetComment(str.toString());
		c.setTime(getTime());
		
		return c;
	}
	
	/* Config section */

	/**
	 * Version*100. e.g. 410 is version 4.10. Default is 200 
	 */
	public int H0_version = 200;
	
	/**
	 * Format description of the vendor software deployed
	 */
	public String H0_description; // *RSA Data Format...
		
	/** weight units C=kg, L =Ibs*/ 
	public char D0_units;
	
	/**
	 * 'D'= Drive on the right
	 * 'L' = Drive on the left
	 * 'C' = No Preference, RSA units should not change.
	 */
	
	public char D0_drive;
	public long[] D3 = new long[0];
	public boolean isMetric;
	public final S0 s0 = new S0();
	
	class S0 {
		public String Sanralid;
		public String Userid;
		public String Surveyid;
		public String SiteName;
	}
	
	public final S1 s1 = new S1();

	class S1 {
		public String Route;
		public double Distance_Location;
		public String Type_Of_Site;
		public String Law_Enforcement_Activity;
		public String Location_Description;
	}
	
	public String I0; 
	
	public int L0_logicalLanes;
	
	private int L0_physicalLanes;
	public int L0_getphysicalLanes(){
		return L0_physicalLanes;
	}
	
	public void L0_setphysicalLanes(int value){
		
		L0_physicalLanes = value;
		// Setting the lane count replaces every L1 entry with a new RecordL1, so earlier lane
		// settings are lost.
		L1_lane_configuration = new RecordL1[value];
		
		for(int i=0; i<value; ++i)
			L1_lane_configuration[i] = new RecordL1();
	}
	
	private RecordL1 L1_lane_configuration[];
	/**
	 * Lane is zero-based and must be below the physical lane count, or the array access throws.
	 */
	public RecordL1 L1(int lane){
		return  L1_lane_configuration[lane];
	}
	
	/*cache min max tally start end dates
	 * records  makes it difficult to get min-max dates. 
	 * maintain a simple D3_start/D3_end configuration field.
	 */	
	public long D3_start = Long.MAX_VALUE;
	public long D3_end = Long.MIN_VALUE;
	
	public boolean hasDates(){
		return D3_start != Long.MAX_VALUE;
	} //End of hasDates
	
	public long D3_setup;
	/**
	 * Historical start
	 */
	public long D3_historicStart = Long.MAX_VALUE;
	
	/**
	 * Historical end
	 */
	public long D3_historicEnd = Long.MIN_VALUE;

	/*data records array */
	
	private RecordTraffic records[] = new RecordTraffic[100];
	public int[] recCounter = new int[100];
	
	/**
	 * Record 13 - Detailed Record
	 * @return returns null if no record exists
	 */
	public Record13 getRecord13(){return (Record13)records[13];}
	
	/**
	 * Record 20 - Individual Axle Weight
	 * @return returns null if no record exists
	 */
	public Record20 getRecord20(){return (Record20)records[20];}
	
	/**
	 * Record 21 - Speed Bin
	 * @return returns null if no record exists
	 */
	public Record21 getRecord21(){return (Record21)records[21];}
	
	/**
	 * Record 30 - Class Bin
	 * @return returns null if no record exists
	 */
	public Record30 getRecord30(){return (Record30)records[30];}
	
	/**
	 * Record 50 - Class-Speed Bin
	 * @return returns null if no record exists
	 */
	public Record50 getRecord50(){return (Record50)records[50];}
	
	/**
	 * Record 51 - Class-Headway bins
	 * @return returns null if no record exists
	 */
	public Record51 getRecord51(){return (Record51)records[51];}
	
	/**
	 * Record 70
	 * @return returns null if no record exists
	 */
	public Record70 getRecord70(){return (Record70)records[70];}
	
	public void removeRecord(final int recordcode){records[recordcode] = null;}
	
	public void addRecord(final int recordcode, RecordTraffic rec){records[recordcode] = rec;}
	
	public boolean hasRecord(final int recordcode){
		return records[recordcode] != null;
	}
	/**
	 * Checks the vehicle-by-vehicle records 10 to 14
	 * @return True if header block has any of these entries
	 */
	public boolean hasVBVRecord() {
	
		// Checks codes 10 to 14 inclusive.
		for(int i=10; i<15; i++) {
		
			if(hasRecord(i))
				return true;
		}
		return false;
	}
	
	public void updateFromSite(TrafficMonitoringStation spn)
	{
		s0.Userid = Integer.toString(spn.getId());
		s0.Sanralid = spn.getClientID();
		s0.SiteName = spn.getRoad();
		L0_setphysicalLanes(spn.getLoggingPositions().size());
		L0_logicalLanes = spn.getMonitoredPositions().size();
	}
	public String getSiteId()
	{
		// Prefers a non-empty Sanralid, then a non-empty Userid, otherwise returns "".
		if (s0.Sanralid != null && s0.Sanralid.length()>0)
			return s0.Sanralid;
		else
			if (s0.Userid != null && s0.Userid.length()>0)
				return s0.Userid;
			else
				return "";
	}

	public TrafficMonitoringStation toSite()
	{
		TrafficMonitoringStation spn = 
				new TrafficMonitoringStation(L0_getphysicalLanes());
		spn.setClientID(getSiteId());
		spn.setRoad(s1.Route);
		spn.setDefaultPrimaryRegion(s0.SiteName);
		spn.setDescription(s1.Location_Description);
		spn.setFileFormatReader("bralevan");
		spn.setVolClassWIM(true, true, true, hasVBVRecord());

		spn.setSurveyId(s0.Surveyid);
		if (hasVBVRecord())
			spn.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		else
			spn.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
		ClassificationSchemes cs = new ClassificationSchemes();
		// getRecord30 returns null when record 30 is absent; the exception is ignored and no
		// classifier is set.
		try{
			spn.setVehicleClassifier(cs.getKey(getRecord30().H_Vehicle_Class_Scheme));
		}catch(Exception x){}
		// Assumes spn has no more positions than the L1 array, since L1(i) is read for each one.
		for(int i=0; i<spn.size(); ++i)		{
			LoggingPosition lp = spn.getPosition(i);
			lp.setId(lp.getChannel());
			Compass c = Compass.fromString(Character.toString(L1(i).Direction_Code));
			lp.setDirection(c);
			lp.setLane(L1(i).Physical_Lane_Number);
		}
		//TODO check this
		spn.setSpeedLimit(isMetric?100:104.60736);
		return spn;
	}
}
