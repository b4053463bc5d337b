/*
 * Parses a five-line multilane tally block: a header line carrying the timestamp, then four lane
 * lines of two-character counters. The timestamp is stored on the inherited tally as one hour
 * before the header time, and the lane records are kept at indexes 0..3 in line order.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Multi lane tally record
 */
public class MLCTallyRec extends WimnetTally {
    private MLCLaneTallyRec[] lanerecs = new MLCLaneTallyRec[4];
    
    public MLCTallyRec(String line1,String line2,String line3,String line4,String line5) throws Exception{
        super();
        parseChannelRec(line1);
        lanerecs[0] = parseLaneRec(line2);
        lanerecs[1] = parseLaneRec(line3);
        lanerecs[2] = parseLaneRec(line4);
        lanerecs[3] = parseLaneRec(line5);
    }
    
    private void parseChannelRec(String aStr)  {
        // The year is two digits at chars 2-3: 81..99 become 19xx and 0..80 become 20xx, so "95"
        // gives 1995 and "07" gives 2007. Example header "C 2403151230": 2024, month 03 (stored as
        // 2 for the calendar), day 15, 12:30.
        int Year = Integer.parseInt(aStr.substring(2,4));
        int Month, Day, Hour, Min;
        if ((Year>80)&&(Year<100))
            Year+=1900;
        if (Year<=80)
            Year+=2000;
        Month=Integer.parseInt(aStr.substring(4,6));
        Day=Integer.parseInt(aStr.substring(6,8));
        Hour=Integer.parseInt(aStr.substring(8,10));
        Min=Integer.parseInt(aStr.substring(10,12));
        GregorianCalendar gc=TimeUtils.newCalendar(Year,Month-1,Day,Hour,Min,0,0);
        // Calendar.add carries into the date, so a header time of 00:15 becomes 23:15 on the
        // previous day; the example above ends as 11:30.
        gc.add(Calendar.HOUR_OF_DAY,-1);
        super.setTime(gc.getTimeInMillis());
    }
    
    /**
     * Twenty counters of two characters each, starting at index 2 and taken in line order (A, C,
     * D, B, then the half detections B, A, C, D); a line shorter than 42 characters throws
     * StringIndexOutOfBoundsException.
     */
    private MLCLaneTallyRec parseLaneRec(String value) throws Exception{
        MLCLaneTallyRec result = new MLCLaneTallyRec();
        
        result.DetectionsA                  = CRDVehicleRec.Decode64(value.substring(2,4),2);
        result.DetectionsC                  = CRDVehicleRec.Decode64(value.substring(4,6),2);
        result.DetectionsD                  = CRDVehicleRec.Decode64(value.substring(6,8),2);
        result.DetectionsB                  = CRDVehicleRec.Decode64(value.substring(8,10),2);
        result.HalfDetectionsB              = CRDVehicleRec.Decode64(value.substring(10,12),2);
        result.HalfDetectionsA              = CRDVehicleRec.Decode64(value.substring(12,14),2);
        result.HalfDetectionsC              = CRDVehicleRec.Decode64(value.substring(14,16),2);
        result.HalfDetectionsD              = CRDVehicleRec.Decode64(value.substring(16,18),2);
        result.TimeEstProblems              = CRDVehicleRec.Decode64(value.substring(18,20),2);
        result.SingleDetectionsAB           = CRDVehicleRec.Decode64(value.substring(20,22),2);
        result.WidthProblem                 = CRDVehicleRec.Decode64(value.substring(22,24),2);
        result.PositionProblem              = CRDVehicleRec.Decode64(value.substring(24,26),2);
        result.SpeedRangeErrors             = CRDVehicleRec.Decode64(value.substring(26,28),2);
        result.ExceededAxles                = CRDVehicleRec.Decode64(value.substring(28,30),2);
        result.WeightErrors                 = CRDVehicleRec.Decode64(value.substring(30,32),2);
        result.CarTally                     = CRDVehicleRec.Decode64(value.substring(32,34),2);
        result.UnderStrain                  = CRDVehicleRec.Decode64(value.substring(34,36),2);                                                           
        result.LoggedVehicles               = CRDVehicleRec.Decode64(value.substring(36,38),2);                                                           
        result.Rejected                     = CRDVehicleRec.Decode64(value.substring(38,40),2);                                                           
        result.A_ne_B_and_C_or_D_NotWorking = CRDVehicleRec.Decode64(value.substring(40,42),2);
        
        return result;
    }
    
    /**
     * Returns 0 for every lane.
     */
    public int getQuiescentZero(int lane) { 
    	return 0;
    }
    
    /**
     * lane is zero-based, 0..3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public MLCLaneTallyRec getTallyFromLane(int lane) {
        return lanerecs[lane]; 
    }
}
