/*
 * Places interval records into fixed slots covering one hour and sums them into a WimnetTally. add
 * computes each record's slot from its start time, which is its end time minus one interval.
 * getTotal(true) and toTally(true, …) empty the slots and reset firstTime and lastRecordIndex, so
 * the next add starts a fresh hour.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

/**
 * Collects the interval records that fall within one hour.
 */
class GTFHourlyRecord {

	private long msecsPerItem=0;
	
	public GTFRecord[] records;
	private int lastRecordIndex=-1;
	private long firstTime=0;
	
	public GTFHourlyRecord(int minutes) throws Exception {
		// There are 60/minutes slots, so 15 minutes gives 4. A value of 0 throws
		// ArithmeticException, and intervals that do not divide 60 are truncated.
		int numberOfRecs=60/minutes;
		msecsPerItem=minutes*TimeUtils.MSEC_IN_MINUTE;
		records=new GTFRecord[numberOfRecs];
	}
	

	public WimnetTally toTally(boolean clear,boolean convertPairsToVehicles,double axlePerVehicle) throws Exception {
		WimnetTally result=new WimnetTally();
		result.setTime(firstTime);
		if (convertPairsToVehicles) {
			int numAxlePairs=getTotal(clear);
			int vehs=(int)Math.round((2.0d*numAxlePairs)/axlePerVehicle); 
			result.setVehCount(vehs);
		} else {
			int vehs=getTotal(clear);
			result.setVehCount(vehs);
		}
		return result;
	}
	
	public int getTotal(boolean clear) {
		int result=0;
		for(int i=0;i<records.length;i++) {
			if (records[i] != null) {
				result+=records[i].count;
				if (clear) {
					records[i]=null;
				}
			}
		}
		if (clear) {
			firstTime=0;
			lastRecordIndex=-1;
		}
		return result;
	}
	
	public boolean add(GTFRecord rec) throws Exception {
		long startTime=rec.getEndTime()-msecsPerItem;
		int index=getIndex(startTime);
		if (index >= records.length || index < 0) {
			return false;
		}
		// A second record for the same slot replaces the first one.
		records[index]=rec;
		lastRecordIndex=index;
		if (firstTime==0) {
			// With 15-minute slots, a first record ending at 10:30 starts at 10:15 and lands in
			// slot 1, which sets firstTime to 10:30 minus 30 minutes, i.e. 10:00.
			firstTime=rec.getEndTime()-((index+1)*msecsPerItem);
		}
		return true;
	}
	
	private int getIndex(long startTime) {
		if (lastRecordIndex == -1){
			long diff=startTime%TimeUtils.MSEC_IN_HOUR;
			if (diff == 0) {
				return 0;
			} else {
				return (int)(diff/msecsPerItem);
			}
		} else {
			// Later records are placed relative to firstTime: one ending at 11:15 starts at 11:00,
			// giving 4*60/60 = 4, which is outside the array, so add returns false.
			long timeDiff=startTime-firstTime;
			return (int)(records.length*timeDiff/TimeUtils.MSEC_IN_HOUR);
		}
	}
	
}
