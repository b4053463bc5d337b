package com.wellalin.traffic.common;

import java.util.Map;
import java.util.Properties;

public class ImportFile extends WimnetObject 
{
	private static final int IX_TRUCKS_SU = 0;
	private static final int IX_TRUCKS_MU = 1;
	private static final int IX_UNCLASSIFIED = 2;
	private static final int IX_PEDS = 3;
	private static final int IX_BIKES = 4;

	/**
	 * -1 means no vehicle records have been stored yet.
	 */
	private long m_StartVehID=-1L; //RIR vehicle record
	private int m_VehDBCount=0;

	/**
	 * -1 means no tally records have been stored yet.
	 */
	private long m_StartTallyID=-1L; //RIR tally record or MCR LoopRecord
	private int m_TallyDBCount=0;

	private int hourlyTallies=0;

	private Map _test;

	private Map _diagnosis;


	private long m_FirstTime;
	private long m_LastTime;

	private TrafficDataFile.EnumLoadStatus importStatus;

	private double[] latlng = new double[2];

	private int laneInfo;
	private int dir;
	
	private int vehsInFile;
	private int trucksInFile;
	public int minHourlyVol, maxHourlyVol;
	
	public final PeakHour.PeakHourSummary peakHour = new PeakHour.PeakHourSummary();
	/**
	 * Indexed by the IX_ constants; unset counts stay 0.
	 */
	private final int[] classesInFile=new int[5];
	//-------------------------------------------------------------------------

	
	public ImportFile()
	{
		// A new instance starts as DB_IMPORTED.
		_setStatus(TrafficDataFile.EnumLoadStatus.DB_IMPORTED);
	}

	

	//-------------------------------------------------------------------------
	
	public TrafficDataFile.EnumLoadStatus _getStatus()
	{
		return importStatus;
	}
	//-------------------------------------------------------------------------
	public void _setStatus(TrafficDataFile.EnumLoadStatus value)
	{
		importStatus=value;
	}
	//-------------------------------------------------------------------------

	/** returns the lat/lng of this import file as a 2 element array. */
	public double[] getCoordinate()
	{
		return latlng;
	}
	//-------------------------------------------------------------------------

	public long getStartVehId(){
		return m_StartVehID;
	}
	//-------------------------------------------------------------------------

	public void setStartVehId(long value)
	{
		m_StartVehID = value;
	}

	//-------------------------------------------------------------------------

	public long getEndVehId()
	{
		// Ids are taken as consecutive from the start id: start 100 with 5 records ends at 104.
		// With no records the start id is returned.
		if (getVehiclesInDatabase()>0)
			return getStartVehId() + getVehiclesInDatabase() -1L;
		return getStartVehId();
	}

	//-------------------------------------------------------------------------

	public int getVehiclesInDatabase()
	{
		return m_VehDBCount;
	}
	//-------------------------------------------------------------------------
	
	public void setRecordsInDatabase(int vehs,
			int tlysIncludingSubRecords)
	{
		m_VehDBCount = vehs;
		m_TallyDBCount = tlysIncludingSubRecords;
	}
	
	/** special/additional stats read from the RIRFile or computed from the MCR file. */
	public void setVehiclesInFile(int vehs,
			int trucks,
			int trucksSU,
			int trucksMU,
			int errors,
			int peds,
			int bikes,
			int minHourlyVol,
			int maxHourlyVol)
	{
		vehsInFile = vehs;
		trucksInFile = trucks;
		classesInFile[IX_TRUCKS_SU] = trucksSU;
		classesInFile[IX_TRUCKS_MU] = trucksMU;
		classesInFile[IX_UNCLASSIFIED] = errors;
		classesInFile[IX_PEDS] = peds;
		classesInFile[IX_BIKES] = bikes;
		this.minHourlyVol = minHourlyVol;
		this.maxHourlyVol = maxHourlyVol;
	}

	public int getVehiclesInFile()
	{
		return vehsInFile;
	}
	public int getTrucksInFile()
	{
		return trucksInFile;
	}
	
	
	

	/**
	 * Returns the number of single unit (truck) vehicles in this data file.
	 * This value can be computed during the import of a MCR data file and
	 * is 0 if this value has not yet been set. */
	public int getTrucks_SU()
	{
		return classesInFile[IX_TRUCKS_SU];
	}

	/**
	 * Returns the number of Multi unit (truck) vehicles in this data file.
	 * This value can be computed during the import of a MCR data file and
	 * is 0 if this value has not yet been set. */
	public int getTrucks_MU()
	{
		return classesInFile[IX_TRUCKS_MU];
	}

	/**
	 * Returns the number of vehicles/tallies that were unclassified during
	 * the import of a MCR data file; 0 if this value has not yet been set. */
	public int getUnclassified()
	{
		return classesInFile[IX_UNCLASSIFIED];
	}
	
	/**
	 * Returns the number of Peds in this data file.
	 * This value can be computed during the import of a MCR data file and
	 * is 0 if this value has not yet been set. */
	public int getPeds()
	{
		return classesInFile[IX_PEDS];
	}
	
	/**
	 * Returns the number of Bikes in this data file.
	 * This value can be computed during the import of a MCR data file and
	 * is 0 if this value has not yet been set. */
	public int getBikes()
	{
		return classesInFile[IX_BIKES];
	}
	
	public int getNonPoweredInFile() {
		return getPeds() + getBikes();
	}

	//-------------------------------------------------------------------------


	public int getVBVRecordsInFile()
	{
		return this.getTest("numfilevehs", 0);
	}
	//-------------------------------------------------------------------------

	public int getTallyRecordsInFile()
	{
		return this.getTest("numfiletlys", 0);
	}

	//-------------------------------------------------------------------------

	public long getStartTallyId(){
		return m_StartTallyID;
	}
	public void setStartTallyId(long value){
		m_StartTallyID = value;
	}

	public long getEndTallyId() 
	{
		if (getTalliesInDatabase()>0)
			return getStartTallyId() + getTalliesInDatabase() - 1L;
		return getStartTallyId();
	}

	//-------------------------------------------------------------------------

	public int getHoursInFile()
	{
		return hourlyTallies;
	}

	//-------------------------------------------------------------------------

	public double getLaneADT()
	{
		// Scales per-hour volume to a day: 1200 vehicles over 48 hours gives 24*1200/48 = 600.
		// Zero hours yields 0 instead of dividing by zero.
		return hourlyTallies > 0 ? 24.0*getVehiclesInFile()/hourlyTallies : 0.0;
	}
	//-------------------------------------------------------------------------

	public double getLaneADTT()
	{
		return hourlyTallies > 0 ? 24.0*getTrucksInFile()/hourlyTallies : 0.0;
	}

	//-------------------------------------------------------------------------

	public int getTalliesInDatabase()
	{
		return m_TallyDBCount;
	}

	public long getFirstTime()
	{
		return m_FirstTime;
	}

	public long getLastTime()
	{
		return m_LastTime;
	}

	public void setTimeSpan(int hoursInFile, long first_TallyTime, long last_TallyTime)
	{
		hourlyTallies = hoursInFile;
		// A negative last time keeps the old first and last times, but the hour count is still
		// updated.
		if (last_TallyTime < 0)
			return;
		m_FirstTime = first_TallyTime;
		m_LastTime = last_TallyTime;
	}
	//-------------------------------------------------------------------------
	public boolean hasData()
	{
		// Long.MAX_VALUE in the first time marks a file without data; a default of 0 counts as
		// having data.
		return getFirstTime() != Long.MAX_VALUE;
	}

	public Map<String, String> _getTest()
	{
		if(_test == null) {
			// Created lazily as Properties so the cast in _getTestAsProperties holds, but that
			// method returns null before first use.
			_test = new Properties();
		}
		return _test;
	}
	public Properties _getTestAsProperties()
	{
		return (Properties) _test;
	}


	public void setTestProperty(String key, String value)
	{
		_getTest().put(key, value);
	}


	public String getTest(String key)
	{
		return _getTest().get(key);
	}

	public int getTest(String key, int defaultValue)
	{
		try {
			// The stored text is parsed as a double and rounded, so "12.6" gives 13; missing or
			// unparsable values give the default.
			return (int) Math.rint(Double.parseDouble(this.getTest(key)));
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public void setTest(Properties p)
	{
		_test = p;
	}




	//------------------------------------------------------------------
	//------------------------------------------------------------------

	public Map<String, String> _getDiagnosis()
	{
		if (_diagnosis == null) {
			// Created lazily; _getDiagnosisAsProperties returns null until this runs or
			// setDiagnosis is called.
			_diagnosis = new Properties();
		}
		return _diagnosis;
	}
	public Properties _getDiagnosisAsProperties()
	{
		return (Properties) _diagnosis;
	}
	//-------------------------------------------------------------------------
	public String getDiagnosis(String key)
	{
		return _getDiagnosis().get(key);
	}


	public String getDiagnosis(String key, String defaultValue)
	{
		String result = _getDiagnosis().get(key);
		return (result != null) ? result : defaultValue;
	}


	public void setDiagnosis(Properties p)
	{		
		_diagnosis = p;
	}

	//-------------------------------------------------------------------------

	public void setDiagnosisProperty(String name, String value)
	{
		_getDiagnosis().put(name, value);
	}
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------


	public String getDataTypes()
	{
		return this.getTest("infiledata");
	}


	public void setDataTypes(String value)
	{
		this.setTestProperty("infiledata", value);
	}

	public String _getOriginalFileType()
	{
		return this.getTest("infiletype");
	}


	public void _setOriginalFileType(String value)
	{
		this.setTestProperty("infiletype", value);
	}



	//-------------------------------------------------------------------------

	public final void setLaneDir(int lane, int dir)
	{
		setLane(lane);
		setDir(dir);
	}
	
	public final void setLane(int lane)
	{this.laneInfo = lane;}
	public final void setDir(int value)
	{this.dir = value;}
	
	public int getLane()
	{return this.laneInfo;}
	public int getDirTo()
	{return this.dir;}
	
}
