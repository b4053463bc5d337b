/*
 * Decodes a comma-separated text log into vehicles. Each line is parsed into a SmartCamRecord by
 * convert; lines without a lane field are dropped, and the rest go to one of eight per-lane caches
 * indexed by lane number. The reader also acts as an Observer: each SmartCamEventSet passed to
 * update is turned into a Vehicle, given the location id for its lane, and forwarded. Once input
 * ends, every cache is pumped with this reader.
 */
package com.caldelin.wim.redflex;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

public class SmartCamFileReader extends TrafficFileDecoder implements Observer {

	public SmartCamFileReader()  
	{
 		super.getInfo().dataTypes.setWIMStandardProperties(false);
 		super.getInfo().dataTypes.hasWeight = false;	  
 		super.getInfo().key = "rf_hh";
 		super.getInfo().description = "Redflex Smartcam CSV";
 		super.getInfo().setVendor(EquipmentVendor.Redflex);
 		super.getInfo().device = "Smartcam";
 		super.getInfo().setFormatAsText(true);
 		super.getInfo().setChannel(1,8);
 	}

	@Override
	public int bytesPerDay(int ADT) {
		// Size estimate of 3860 bytes per vehicle, so an ADT of 1000 gives 3,860,000 bytes.
		return 3860 * ADT;
	}

    @Override
    public void doProduce(String address) throws Exception {
    	
    	int countEvents = 0;
 
        FileReader f = new FileReader(address);
        LineNumberReader lnr = new LineNumberReader(f);
        try {
            
           // One cache per channel 1 to 8; lane n uses index n-1, so a lane of 0 or 9 throws and
           // ends the read.
           SmartCamVehicleLaneCache[] laneCache = new SmartCamVehicleLaneCache[8];
           for (int i=0;i<laneCache.length;i++)
        	   laneCache[i] = new SmartCamVehicleLaneCache();
  
           while(lnr.ready()) {
                SmartCamRecord rec = new SmartCamRecord();
                rec.rawString = lnr.readLine();
                if (convert(rec)) {
                	laneCache[rec.lane-1].add(rec,this);
                	countEvents ++;
                }
            }
            
           // Pumping runs after the last line so records still held in a cache are passed on.
           for (int i=0;i<laneCache.length;i++)
        	   laneCache[i].pumpCache(this);
            
        } finally {
            lnr.close();
        }
        
    }

	@Override
	public void update(Observable o, Object arg) {
		SmartCamEventSet events = (SmartCamEventSet)arg;
		forward(events);
	}
    
	
	
	private void forward(SmartCamEventSet record) {
		try {
				// A set with fewer than two axles yields null, so the next line throws and the
				// catch drops that set without forwarding it.
				Vehicle v =  record.toVehicle();
				v.setLocId(super.getLocIdFromLane(v.getChannel()));
				super.forward(v);
		}
		catch (Exception x) {
		}
	}
	
	/**
	 * Prints the raw lines of a set, stopping at the first empty slot.
	 */
	private void debug(SmartCamEventSet record) {
		for (int i=0;i<record.records.length;i++)
        	if (record.records[i] == null)
        		break;
        	else
        	   System.out.println(record.records[i].rawString);
		System.out.println();
	}
	
	private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
   

	/**
	 * Fills the record from its raw line; returns false when the fifth comma-separated field does
	 * not start with "lane=", and throws when a field is malformed.
	 */
	public boolean convert(SmartCamRecord result) throws Exception
    {
    
      StringTokenizer st = new StringTokenizer(result.rawString, ",");
      
      // date
      String dateTime = st.nextToken();
      // Characters 0 to 9 are the date and 11 to 22 the time with milliseconds; character 10 is
      // skipped.
      result.date = dateTime.substring(0,10);
      result.time = dateTime.substring(11,23);
      result.timeStamp = sdf.parse(result.date + " " + result.time).getTime();  
   
      
      // message source --ignore
      st.nextToken();
    
      // threadname --ignore
      st.nextToken();
     
      // device + axleno + speed
      st.nextToken();
      
      // lane + count
      String n = st.nextToken();
      if (n.startsWith("lane=")) {
    	  // The lane is the single character after "lane=".
    	  result.lane = Integer.parseInt(n.substring(5,6));
    	  // The count runs from just after the first '=' found from index 7 to the first ':'.
    	  int startOfCount = n.indexOf(61,7) + 1;
    	  int endOfCount = n.indexOf(58);
    	  result.count = Integer.parseInt(n.substring(startOfCount,endOfCount));
    	  
    	  // optional 
    	  startOfCount = n.indexOf("axle=");
    	  if (startOfCount > -1) {
    		  // Each optional value runs up to the next space; if no space follows, indexOf
    		  // returns -1 and substring throws.
    		  endOfCount = n.indexOf(32, startOfCount + 5);
    		  result.axle = Integer.parseInt(n.substring(startOfCount + 5, endOfCount));
    	  }
    	 
    	  startOfCount = n.indexOf("speed=");
    	  if (startOfCount > -1) {
    		  endOfCount = n.indexOf(32, startOfCount+6);
    		  result.speed = Double.parseDouble(n.substring(startOfCount+6,endOfCount));
    	  }
    	  
       	  startOfCount = n.indexOf("wheelbase=");
    	  if (startOfCount > -1) {
    		  endOfCount = n.indexOf(32, startOfCount+10);
    		  result.wheelbase = Integer.parseInt(n.substring(startOfCount+10,endOfCount));
    	  }
    	  
         	  startOfCount = n.indexOf("length=");
    	  if (startOfCount > -1) {
    		  endOfCount = n.indexOf(32, startOfCount+7);
    		  result.length = Integer.parseInt(n.substring(startOfCount+7,endOfCount));
    	  }
    	  
           	  startOfCount = n.indexOf("device=");
    	  if (startOfCount > -1) {
    		  // The device value takes the rest of the field, so it must come last.
    		  result.device = n.substring(startOfCount+7);
    	  }
    	  
    	  // axle id follows the '-' before "p1/p2=", readings are A/B
    	  startOfCount = n.indexOf("p1/p2=");
    	  
    	  if (startOfCount > -1) {
    		  // For "-3 p1/p2=120/130 " the axle text is "3", giving axleId 2, A 120 and B 130;
    		  // setAxleReading adds the 1 back.
    		  int startOfAxleReading = n.indexOf('-', startOfCount - 6);
    		  int endOfAxleReading = n.indexOf(32, startOfAxleReading + 1);
    		  int axleId = Integer.parseInt(n.substring(startOfAxleReading + 1, endOfAxleReading)) -1;
    		  endOfCount = n.indexOf('/',startOfCount + 6);
    		  int A = Integer.parseInt(n.substring(startOfCount + 6,endOfCount));
    		  startOfCount = endOfCount + 1;
    		  endOfCount = n.indexOf(32, startOfCount+1);
    		  int B = Integer.parseInt(n.substring(startOfCount,endOfCount));
    		  result.setAxleReading(axleId,A,B);
    	  }
    	 
      }
      
      else {
    	  return false;
      }
        
    
   
      
      return true;
          
    }
	
	
}
