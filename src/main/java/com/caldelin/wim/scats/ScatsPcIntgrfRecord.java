package com.caldelin.wim.scats;

/*======================================================================
 * Processes the data interface between the SCATS system and a PC
 *=====================================================================*/
abstract class ScatsPcIntgrfRecord {

	protected int    intersectionNumber;
	protected char   recType;
	protected String data;
	
	public ScatsPcIntgrfRecord() {}

	/**
	 * Fixed layout: the intersection number is in columns 0 to 4 with spaces trimmed, the record
	 * type is in column 5, and the data starts at column 6. A line shorter than six characters
	 * throws.
	 */
	public static ScatsPcIntgrfRecord parse(String allData) throws Exception {
		return parse( Integer.parseInt(allData.substring(0,5).trim())   // Intersection_number
					, allData.charAt(5)                                 // Record_type
					, allData.substring(6)                              // Line
					);
	}

	public static ScatsPcIntgrfRecord parse( int  intersectionNumber     // Intersection_number,
										   , char recType				 // Record_type
										   , String otherData			 // Line
										   ) throws Exception {
		// Each type character selects a subclass; an unknown type throws instead of returning
		// null.
		ScatsPcIntgrfRecord result = null;
		
		if (recType == '0')        result = new LocationRecord();         // Location
		else if (recType == '1')   result = new CoordinatesRecord();      // Coordinates
		else if (recType == '2')   result = new ArmRecord();              // Arm
		else if (recType == '3')   result = new SignalGroupRecord();      // Signal Group
		else if (recType == '4')   result = new PhaseRecord();            // Phase 
		else if (recType == '5')   result = new StreetRecord();           // Street 
		else if (recType == '6')   result = new DetectorRecord();         // Detector
		else if (recType == ':')   result = new DetectorFeederRecord();   // Detector Feeder
		else if (recType == ';')   result = new RailwayLineRecord();      // Railway line
		else throw new Exception("Record type not available: " + recType); 

		result._setData(intersectionNumber, recType, otherData);
		
		return result;
	}
	
	/**
	 * The fields are set before setupFromData, so subclasses may read them while parsing.
	 */
	private void _setData(int intersectionNumber, char recType, String otherData) throws Exception {
		this.intersectionNumber = intersectionNumber;
		this.recType = recType;
		this.data = otherData;
		setupFromData(otherData);  // sub-classes do the rest by the provided protocol
	}

    protected abstract void setupFromData(String otherData) throws Exception;
    
	/**
	 * Offset by 63, so '?' maps to 0 and '@' maps to 1. Characters below '?' give negative values.
	 */
	protected int sixelToDec(char sixelChar) {
		int value = sixelChar - 63;
		return value;
	}

	/*
	 * Returns the part of data from fromIndex up to (not including) the next '%'
	 * separator, or up to the end when there is no further separator.
	 */
	protected String parse(String data, int fromIndex) {
		int toIndex = data.indexOf('%', fromIndex);
		if (toIndex < 0) return data.substring(fromIndex); else
		    if (toIndex == fromIndex) return ""; else
		    	return data.substring(fromIndex, toIndex);
	}
	
	public String toString() {
		return intersectionNumber + " [" + recType + "]";
	}
}
