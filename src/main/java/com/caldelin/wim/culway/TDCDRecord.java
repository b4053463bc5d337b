/*
 * Holds one vehicle's values in package-private fields that a caller fills in, then builds a
 * Vehicle from them in produceVehicle.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

// A TDCDRecord contains a complete record for a single vehicle in TDCD format

class TDCDRecord {
	int year;
	int month;
	int day;
    int hour;
    int min;
    int sec;
	int msec;
	int m_LoggingPositionID;
	int InterveningVehicles = 0;
    int Speed = 0; 
    int NumberOfAxles = 0;
    int NumberOfGroups = 0;
    double GrossMass = 0;
    double ESA = 0;
    /**
     * Class used when the caller sets none.
     */
    int IxdalinClass = 12;
    double[] GroupMass = new double[20];
    double[] AxleMass = new double[40];
    double[] AxleSpacing = new double[40];
    char[] AxleSpaceCode = new char[40];
    int[] AxleInGroup = new int[20];
    
    // Methods
    public TDCDRecord(int logpos) {
    	m_LoggingPositionID=logpos;
    }
    
    public Vehicle produceVehicle(){
    	Vehicle vResult = new Vehicle(NumberOfAxles);
    	
        vResult.setLocId(m_LoggingPositionID);
        vResult.setSpeed(Speed);                                                
        // month is stored one-based and converted here for the calendar.
        vResult.setTime(TimeUtils.newCalendar(year, month-1, day, hour, min, sec, msec).getTimeInMillis());
        vResult.setSA(ESA, 0, 0, 0);
        // AxleSpacing[i-1] is the gap before axle i; axle 0 gets no spacing.
        for (int i = 1; i < NumberOfAxles; i++)
            vResult.getAxle(i).setSpacing(AxleSpacing[i-1]);
        int vStartAxle=0;
        // Groups are consecutive runs of axles: AxleInGroup {1,2,3} gives groups 0-0, 1-2 and 3-5.
        for(int i =0; i< NumberOfGroups;i++){
            int vEndAxle=vStartAxle + AxleInGroup[i];
            vResult.addGroup(vStartAxle,vEndAxle-1);
            vResult.getGroup(i).setGroupMass(GroupMass[i]); // the group must be added before its mass is set
            vStartAxle=vEndAxle;
        }
        vResult.setVehicleClass(IxdalinClass);
        return vResult;
    }
    
    @Override
    public String toString(){
    	return " Speed="+Speed+
    		   " Axles="+NumberOfAxles+
    		   " Groups="+NumberOfGroups+
    		   " Grossmass="+GrossMass;
    }
        
}
