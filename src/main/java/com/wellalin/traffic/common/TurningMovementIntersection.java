package com.wellalin.traffic.common;

/**
 * Used to format information for a turning movement count of an intersection. All
 * methods work in the following order: from first to second road/lane
 */
public class TurningMovementIntersection
{
	/**
	 * Arrays are indexed by direction 0..8, where 1..8 come from charToIndex and 0 is the blank
	 * direction, so every direction array is nine long.
	 */
	private static int ARRAY_LEN=9;
		
	/**
	 * Summing loops start here, so flows stored under direction 0 are never counted in the totals.
	 */
	private static int ARRAY_DIR_START=1;
	
	private final LoggingPositionList roadLocs=new LoggingPositionList();
	private final LoggingPositionList crossingLocs=new LoggingPositionList();
	
	/**
	 * Gets a list of the ways that cars or monitored objects interact at an intersection.
	 * These positions often are at exits and entries of an intersection -- for a two-way road,
	 * there will be two road positions.
	 * @return
	 */
	public LoggingPositionList getRoadwayLocations() {return roadLocs;}
	
	/**
	 * Gets a list of the ways that pedestrians or other non-car objects cross an intersection.
	 * These areas are often separate crossings.
	 * @return
	 */
	public LoggingPositionList getCrossingLocations() {return crossingLocs;}
		
	public double rotation;
	public TurningMovementIntersection(){
		setup(new LoggingPositionList());
	}
	
	/** Create this from the site definition! */
	public TurningMovementIntersection(TrafficMonitoringStation site){
		setup(site.getMonitoredPositions());
		rotation = site.getRotation();
	}
	public TurningMovementIntersection(String roadwayDataEncoding) {
		RoadwayLayoutEncoding enc = new RoadwayLayoutEncoding();
		LoggingPositionList lpl = enc.decode(roadwayDataEncoding);
		setup(lpl);
	}

	/**Prepare for data entry */
	private void setup(LoggingPositionList lps){
		// Every from/to cell holds its own TMClassData, so set() and getData() never see null for
		// directions 0..8.
		manualTotalFlows = new int[ARRAY_LEN];
		all_flows = new TMClassData[ARRAY_LEN][ARRAY_LEN];
		for (int i=0;i<ARRAY_LEN;i++){
			for (int j=0;j<ARRAY_LEN;j++){
				all_flows[i][j] = new TMClassData();
			}
		}
		roadLocs.clear();
		crossingLocs.clear();
		// Positions whose purpose is cross go to the crossing list and all others to the road
		// list; the lists are cleared first so a repeated setup does not keep old entries.
		for (LoggingPosition lp:lps){
			if (lp.getMFR() == LanePurpose.cross)
				crossingLocs._addPosition(lp);
			else
				roadLocs._addPosition(lp);
		}
		for (LoggingPosition lp:roadLocs){
			int dirFrom = lp.getDirection(false);
			int dirTo = lp.getDirection(true);
			// An out-of-range direction throws inside setRoadFrom/setRoadTo and is dropped here,
			// so one bad position still lets the others be named.
			try{
				if (dirFrom > 0) setRoadFrom(dirFrom, lp.getDescription());
				if (dirTo > 0) setRoadTo(dirTo, lp.getDescription());
			}catch(Exception e){}
			
		}
	}
	
	private boolean showTotalsOrInfo = true;
	public void setShowTotals(){
		showTotalsOrInfo = true;
	}
	
	public void setShowInfo(){
		showTotalsOrInfo = false;
	}
	
	public boolean getShowTotalsOrInfo(){
		return showTotalsOrInfo;
	}
	
	private String[] roadsTo = new String[ARRAY_LEN];
	private String[] roadsFrom = new String[ARRAY_LEN];
	private String[] lanesTo = new String[ARRAY_LEN];
	private String[] lanesFrom = new String[ARRAY_LEN];
	private TMClassData [][] all_flows;
	private int[] manualTotalFlows;
	
	/**Set the roads that route to/from. You can then add GC data to it. User-friendly  */
	public void setRoads(String N, String E, String S, String W){
		try{
			setRoadFrom(1,N);
			setRoadFrom(3,E);
			setRoadFrom(5,S);
			setRoadFrom(7,W);
			setRoadTo(5,N);
			setRoadTo(7,E);
			setRoadTo(1,S);
			setRoadTo(3,W);
		}catch(Exception e){}
	}
	
	private void setRoadFrom(int fromDir, String value){
		roadsFrom[fromDir]=notNull(value);
	}
	private void setRoadTo(int toDir, String value){
		roadsTo[toDir]=notNull(value);
	}
	public String getRoadFrom(int fromDir){
		return roadsFrom[fromDir];
	}
	public String getRoadTo(int toDir){
		return roadsTo[toDir];
	}
	
	private String notNull(String value){
		if (value==null) return "";
		return value;
	}
	
	/**
	 * Checks if the named directions are being used (have a name) and therefore
	 * can be written to. This indicates if a road goes FROM the first and TO the second direction.
	 * @param fromDir
	 * @param toDir
	 * @return
	 */
	public boolean hasRoadFromTo(int fromDir, int toDir){
		return hasRoadFrom(fromDir) && hasRoadTo(toDir);
	}
	
	/**
	 * Checks if this road ultimately goes FROM the input direction
	 * @param fromDir
	 * @return
	 */
	public boolean hasRoadFrom(int fromDir){
		// A direction outside 0..8 counts as having no road rather than throwing. Null means the
		// direction was never set, while notNull turns a given null into "" so it still counts as
		// set.
		try{
			return getRoadFrom(fromDir) != null;
		}catch(Exception ex){return false;}
	}
	
	/**
	 * Checks if this road ultimately goes TO the input direction
	 * @param toDir
	 * @return
	 */
	public boolean hasRoadTo(int toDir){
		try{
			return getRoadTo(toDir) != null;
		}catch(Exception ex){return false;}
	}
	
	/** before anything, set the roads! */
	public void setAll(int classIndex, 
			int SW, int SN, int SE,
			int WN, int WE, int WS,
			int NE, int NS, int NW,
			int ES, int EW, int EN)
	{
		try{
		set(classIndex,5,7,SW); //south to west
		set(classIndex,5,1,SN); //south to north
		set(classIndex,5,3,SE); //south to east
		
		set(classIndex,7,1,WN); //west to north
		set(classIndex,7,3,WE); //west to east
		set(classIndex,7,5,WS); //west to south
		
		set(classIndex,1,3,NE); //north to east
		set(classIndex,1,5,NS); //north to south
		set(classIndex,1,7,NW); //north to west
		
		set(classIndex,3,5,ES); //east to south
		set(classIndex,3,7,EW); //east to west
		set(classIndex,3,1,EN); //east to north
		}catch(Exception e){}
	}
	
	private void set(int classIndex, int fromDir, int toDir, int count) throws Exception
	{
		all_flows[fromDir][toDir].setValueForClass(classIndex, count);
	}
	
	public TMClassData getData(int fromDir, int toDir) throws Exception{
		return all_flows[fromDir][toDir];
	}
	
	public void setManualTotal(int toDir, int value) throws Exception {
		manualTotalFlows[toDir] = value;
	}
		
	public int getManualTotalsTo(int toDir) throws Exception
	{
		return manualTotalFlows[toDir];
	}
	
	public TMClassData getCalculatedVehicleTotalsTo(int toDir) throws Exception
	{
		TMClassData result = new TMClassData();
		// This assignment changes the static start index shared by every instance, and
		// getCalculatedTotalsFrom reads it; both loops skip direction 0.
		ARRAY_DIR_START = 1;
		for (int i=1;i<ARRAY_LEN;i++){
			result.add(all_flows[i][toDir]);
		}		
		return result;
	}
	
	public TMClassData getCalculatedTotalsFrom(int fromDir) throws Exception
	{
		TMClassData result = new TMClassData();
		for (int i=ARRAY_DIR_START;i<ARRAY_LEN;i++){
			result.add(all_flows[fromDir][i]);
		}		
		return result;
	}
	
	/**
	 * A space maps to direction 0; letters are case-insensitive, and the even digits 2, 4, 6 and 8
	 * have no letter.
	 */
	public static int charToIndex(char c) throws Exception
	{
		if (c == ' ') return 0;
		c=Character.toUpperCase(c);
		if (c=='N' || c=='1') return 1;
		else if (c=='2') return 2;
		else if (c=='E' || c=='3') return 3;
		else if (c=='4') return 4;
		else if (c=='S' || c=='5') return 5;
		else if (c=='6') return 6;
		else if (c=='W' || c=='7') return 7;
		else if (c=='8') return 8;
		else throw new Exception("No such direction: "+c);
	}
	
	public class TMClassData{
		private int vehVolume;
		public int trucks;
		public int bikes;
		public int peds;
		
		public int getVehicleVolume() {return vehVolume;}
		/**
		 * NMT is bikes plus pedestrians; trucks are tracked alongside and are not part of it.
		 */
		public int getNMT() {return bikes + peds;}
		
		private void add(TMClassData data){
			add(data.vehVolume,data.trucks,data.bikes,data.peds);
		}
		
		public void add(int vol, int trucks, int bikes, int peds){
			this.vehVolume += vol;
			this.trucks += trucks;
			this.bikes += bikes;
			this.peds += peds;
		}
		
		public void setAll(int vol, int trucks, int bikes, int peds){
			this.vehVolume = vol;
			this.trucks = trucks;
			this.bikes = bikes;
			this.peds = peds;
		}
		
		public void setValueForClass(int classID, int count){
			switch(classID){
			case 0:
				vehVolume = count; break;
			case 1:
				trucks = count; break;
			case 2:
				bikes = count; break;
			case 3:
				peds = count; break;
			}
		}
		
	}
}
