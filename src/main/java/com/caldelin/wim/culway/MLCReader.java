/*
 * Decodes a multilane Culway text file, line by line, into vehicles and tallies that are passed on
 * with forward. The constructor fills in the decoder description and the default location QC
 * parameters. doProduce gives each lane its own CRDProcessor and then acts on the first character
 * of each line: '"' for comment lines, 'A' for vehicle lines, and 'C' for a tally header followed
 * by four lane lines. m_Tally carries state across lines, because the latest tally, whether built
 * from a valid comment time or from a 'C' block, is handed to the lane processor with each later
 * vehicle.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Date;

public class MLCReader extends TrafficFileDecoder
{
    /**
     * Sizes both count and crdproc; lanes decoded by MLCVehicleRec come from two status bits, so
     * they run 1..4 and index these arrays as lane-1.
     */
    private int MAX_LANES = 4;
    
    private LineNumberReader reader = null;
    private String FLastLine; // Last line read from the file
    private int[] count = new int[MAX_LANES]; // Used to store # of vehicle records per lane
 
    public MLCReader()
    {
        // Set some defaults
        super.getInfo().dataTypes.setWIMStandardProperties(true);
        super.getInfo().key = "mlc";
        super.getInfo().description = "ML Culway";
        super.getInfo().setVendor(EquipmentVendor.ARRB);
        super.getInfo().device = "Multilane Culway";
        super.getInfo().setFormatAsBinary();
        super.getInfo().setChannel(1, 4);
        
        super.getInfo().locationQCParams.setProperty("steer", "1");
        super.getInfo().locationQCParams.setProperty("sens", "0.01");
        super.getInfo().locationQCParams.setProperty("det", "10");
        super.getInfo().locationQCParams.setProperty("nlp", "1"); // non-linear power
        super.getInfo().locationQCParams.setProperty("inf", "2");
    }
    
    @Override
    public void doProduce(String address) throws Exception
    {
    
    	WimnetTally m_Tally = null;
    	
        CRDProcessor[] crdproc = new CRDProcessor[MAX_LANES];
        for (int i=0; i< MAX_LANES; i++)
        {
            crdproc[i] = new CRDProcessor();
            // putAll copies the logger properties of site position i into this processor's
            // factors, so each lane is calibrated on its own; position i is zero-based, the same
            // as lane-1.
            crdproc[i].getFactors().putAll(getSite().getPosition(i).getLoggerProperties()); 
        }
        
        reader = new LineNumberReader( new java.io.FileReader(address));
        MLCVehicleRec rec = null;
        
        while (reader.ready())
        {
        	// Any exception on a line is swallowed and the loop moves on to the next line; an
        	// empty line, a bad field or a lane outside 1..4 ends up here, and lines already read
        	// by the 'C' branch stay consumed.
        	try{
	            FLastLine = reader.readLine();
	            if (FLastLine.charAt(0) == '\"') // Comment line
	            {
	                MLCCommentRec res = new MLCCommentRec(FLastLine);
	                // forward comments anyway
	                
	                if (res.isValidTime())
	                {
	                    // Each pass replaces m_Tally, so after the loop it holds one tally stamped
	                    // one hour before the comment time.
	                    for(int i=0; i<4; i++) {
		                    m_Tally = new WimnetTally();
		                    m_Tally.setTime(new java.util.Date(res.getTime() - TimeUtils.MSEC_IN_HOUR).getTime());
	                    }
	                }
	                    
	                forward(res);
	            }
	            
	            // The three ifs are independent, but a line's first character can match only one
	            // of them, so at most one branch runs.
	            if (FLastLine.charAt(0) == 'A') // This is possibly a vehicle recordletter 
	            {
	                // rec is parsed only to get the lane; the vehicle itself is built from a
	                // separate CRDVehicleRec of the same line.
	                rec = new MLCVehicleRec(FLastLine);
	                count[rec.lane-1] ++;
	                Vehicle v = crdproc[rec.lane-1].process(new CRDVehicleRec(FLastLine), m_Tally);
	                v.setLocId(super.getLocIdFromLane(rec.lane));
	                forward(v);
	            }
	            
	            if (FLastLine.charAt(0) == 'C') // This is possibly a Tally record letter
	            { 
	                // Reads the four following lines as the lane records, in lane order 1 to 4.
	                MLCTallyRec tallyrec = new MLCTallyRec(FLastLine,reader.readLine(),reader.readLine(),reader.readLine(),reader.readLine());
	                for(int i=0; i<4; i++) {
	                	// i is the zero-based lane index; the location is looked up by the
	                	// one-based channel i+1.
	                	m_Tally = convert(tallyrec, i);
	                	m_Tally.setLocId(super.getLocIdFromChannel(i+1));
	                    forward(m_Tally);
	                }
	            }
	        } 
	        catch(Exception e){}
        }
    }
    
    /**
     * Copies one lane's counters into a raw tally and sets to 0 every field that has no
     * counterpart in the multilane record; the time is the header time, which is already moved
     * back one hour.
     */
    private CulwayRawTallyRec convert(MLCTallyRec mlc, int lane) {
    	CulwayRawTallyRec result = new CulwayRawTallyRec();
    	result.setA2DOverrange(0);
    	result.setAxle_Speed(mlc.getTallyFromLane(lane).SpeedRangeErrors);
    	result.setCarTally(mlc.getTallyFromLane(lane).CarTally);
    	result.setExceeded40Axles(mlc.getTallyFromLane(lane).ExceededAxles);
    	result.setLess_2_AxleCount(0);
    	result.setPowerSupply(0);
    	result.setQuiescentZero(lane, mlc.getQuiescentZero(lane));
    	result.setReverseVehicles(0); // MULTICOM tally records have no reverse vehicle count
    	result.setS1_S2(0);
    	result.setS2_S1(0);
    	result.setSignalLevel(0);
    	result.setSteerFaults(0);
    	result.setStrainThreshold(mlc.getTallyFromLane(lane).UnderStrain);
    	result.setTime(mlc.getTime());
    	result.setVehCount(mlc.getTallyFromLane(lane).LoggedVehicles);
    	return result;
    }
}
