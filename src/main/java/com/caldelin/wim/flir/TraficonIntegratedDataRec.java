/*
 * One timestamp of Traficon data: zones keyed by lane, each with class records keyed by class
 * number, both created on first lookup.
 */
package com.caldelin.wim.flir;

import com.wellalin.traffic.common.WimnetTally;

import java.util.HashMap;

public class TraficonIntegratedDataRec {
	public int IntervalTime;
	public int DataNumber;
	public long Utc; //put in at constuction for csv
	public int MilliSeconds;
	
	public final HashMap<Integer, ZoneRec> zones = new HashMap<>();
	
	public ZoneRec getZone(int id) { //like getPosition
		ZoneRec zr = zones.get(id);
		if (zr == null) {
			zr = new ZoneRec(id);
			zones.put(id, zr);
			// Start values {100, 0} let the first zone set both bounds, e.g. zone 3 gives {3, 3};
			// ids above 100 leave the minimum at 100.
			if (id < MinMaxZones[0]) MinMaxZones[0] = id;
			if (id > MinMaxZones[1]) MinMaxZones[1] = id;
		}
		return zr;
	}
	public final int[] MinMaxZones = {100,0};

	public class ZoneRec {
		public final int ZoneId;
		private ZoneRec(int id) {
			ZoneId = id;
		}
	    
	    public int Occupancy;
	    public int Confidence;
	    public int Length;

		public int HeadWay;
		public int HeadWaySq;
		public int Density;

		public final HashMap<Integer, ClassRec> classes = new HashMap<>();
		public ClassRec getClassRec(int id) { //like getPosition
			ClassRec cr = classes.get(id);
			if (cr == null) {
				cr = new ClassRec(id);
				classes.put(id, cr);
			}
			return cr;
		}

		/**
		 * Only NumVeh per class reaches the tally; speed and gap values are not passed on.
		 */
		public void setClassData(WimnetTally result) {
			for (ClassRec cr : classes.values()) 
			result.addVehAndClassCount(cr.ClassNr, cr.NumVeh);
		}
	}

	public class ClassRec {
		public final int ClassNr;
		public int NumVeh;
		public int Speed;
		public int GapTime;
		public int SpeedSq;
		public int GapTimeSq;

		private ClassRec(int id) {
			ClassNr = id;
		}
	}
}
