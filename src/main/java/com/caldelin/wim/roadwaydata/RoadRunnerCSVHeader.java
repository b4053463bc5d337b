package com.caldelin.wim.roadwaydata;

/**
 * Holds the header values of a Road Runner CSV file, each set by addNameValue from the start of
 * its header name.
 */
public class RoadRunnerCSVHeader {

	public String Unit_Type;
	public String Mode;
	public String Serial_Number;
	public String ID;
	public String Location;
	public String Comments;
	public String Dwell_1;
	public String Dwell_2;
	public String Measurements;
	public String Start_Date;
	public String Start_Time;
	public String Title;
	/**
	 * Set only by a header line whose name has no colon; readHeader stops once it is non-null.
	 */
	public String[] Column_Headers;
	
	public long getTime() {
		return 0L; // start date/time is not parsed
	}

    public void addNameValue(String name, String value) {
    	// Empty values are ignored, so such a line sets no field, not even the column headers.
    	if (value.length() == 0)
    		return;
         // A name without a colon, as in "Date","Count", is taken as the column header line and
         // stored as the pair {Date, Count}.
         if (name.indexOf(':') ==  -1)
        	Column_Headers = new String[] {name, value}; 
    	else if (name.startsWith("Unit Type"))
    		Unit_Type = value;
    	else if (name.startsWith("Mode"))
    		Mode = value;
    	else if (name.startsWith("Serial Number"))
    		Serial_Number = value;
    	else if (name.startsWith("ID"))
    		ID = value;
    	else if (name.startsWith("Location"))
    		Location = value;
    	else if (name.startsWith("Comments"))
    		Comments = value;
    	else if (name.startsWith("Dwell 1"))
    		Dwell_1 = value;
    	else if (name.startsWith("Dwell 2"))
    		Dwell_2 = value;
    	else if (name.startsWith("Measurements"))
    		Measurements = value;
    	else if (name.startsWith("Start Date"))
    		Start_Date = value;
    	else if (name.startsWith("Start Time"))
    		Start_Time = value;
    	else if (name.startsWith("Title"))
    		Title = value;	  	
    }
    
}
