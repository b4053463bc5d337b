/*
 * Station-level check comparing the daily volumes of the two lanes in each direction group. load
 * collects each lane's direction, lane number and total volume into a LaneDirVolumeList. That list
 * tracks the lowest and highest lane number seen for direction codes 1 or 3 and, separately, for
 * codes 5 or 7. Each group yields the ratio of the highest-numbered lane's volume to the
 * lowest-numbered lane's, and the alert fires when either ratio exceeds its own benchmark. A group
 * without exactly two lanes gives -1 and cannot trigger.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;

import java.util.ArrayList;

/**
 * Ratio - Lane 2 to Lane 1 (Outside)
 */
public class ratio_lane_2_to_lane_1 extends QualityAlert {
	
	/**
	 * Benchmarks for the two groups. A value of -1 or less, which includes the default before
	 * afterSetBenchmarks, disables that group's comparison.
	 */
	private double MAX_RATIO_NE = -1;	// ratio should be below this
	private double MAX_RATIO_SW = -1;
	
	@Override
	protected void afterSetBenchmarks() throws Exception {
		MAX_RATIO_NE = benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.ratiolane2to1NE);
		MAX_RATIO_SW = benchmarks.getBenchmarkDouble(QCBenchmarkParamEnum.ratiolane2to1SW);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getDescription()
	 */
	@Override
	public String getDescription() {
		return "The maximum allowable ratio of Inside lane to Outside lane";
	}

	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#checksStation()
	 */
	@Override
	public boolean checksStation() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#affectsStation()
	 */
	@Override
	public boolean affectsStation() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#isTriggered()
	 */
	@Override
	public boolean isTriggered() throws Exception {
		// A station with fewer than two lanes has no pair to compare.
		if (getStationChecks().numberOfLanes() < 2)
			return false;
		
		LaneDirVolumeList lanes = load();
		// A -1 ratio never exceeds an enabled benchmark, because enabled benchmarks are above -1.
		// The NE test runs first and short-circuits, so the SW ratio is only computed when NE does
		// not trigger.
		if (MAX_RATIO_NE > -1 &&lanes.getNERatio() > MAX_RATIO_NE)
			return true;
		else if (MAX_RATIO_SW > -1 && lanes.getSWRatio() > MAX_RATIO_SW)
			return true;
		else
			return false;
	}
	
	/**
	 * Load list of lane-direction-volume information
	 * @return
	 */
	private LaneDirVolumeList load()
	{
		// Each call rebuilds the list from the station checks, so isTriggered and interpret work
		// from the same current data.
		LaneDirVolumeList lanes = new LaneDirVolumeList();
		for (int lane=0; lane<getStationChecks().numberOfLanes(); lane++)
		{
			// Each channel carries the lane's volume over the day.
			LaneDirVolume channel = new LaneDirVolume();
			channel.dir = getStationChecks().getLaneCheck(lane).getDirection();
			channel.laneNumber = getStationChecks().getLaneCheck(lane).getLaneAsInt();
			channel.volume = getStationChecks().getLaneCheck(lane).getTotalVolume();
			lanes.add(channel);
		}
		return lanes;
	}
	
	/**
	 * Utility structure for keeping lane-direction-volume information
	 */
	private static class LaneDirVolume
	{
		// 1 = northbound
		// 3 = eastbound
		int laneNumber;  // e.g. 1 = outside
		int dir;
		int volume;
	}
	
	/**
	 * Lane-direction-volume list
	 */
	private class LaneDirVolumeList
	{
		/**
		 * Slot 0 holds the lowest lane number seen and slot 1 the highest; the MAX_VALUE/MIN_VALUE
		 * start values mean the first matching lane sets both slots.
		 */
		private int[] NELanes = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
		private int[] SWLanes = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
		private final ArrayList<LaneDirVolume> lanes = new ArrayList<LaneDirVolume>();
		
		protected LaneDirVolumeList() {}
		
		protected boolean add(LaneDirVolume e) 
		{ 
			// Lanes with other direction codes are still stored, but they belong to neither group
			// and both ratios ignore them.
			if ((e.dir == 1) || (e.dir == 3))
			{
				if (e.laneNumber < NELanes[0]) NELanes[0] = e.laneNumber; 
				if (e.laneNumber > NELanes[1]) NELanes[1] = e.laneNumber;
			}
			
			if ((e.dir == 5) || (e.dir == 7))
			{
				if (e.laneNumber < SWLanes[0]) SWLanes[0] = e.laneNumber; 
				if (e.laneNumber > SWLanes[1]) SWLanes[1] = e.laneNumber;				
			}
			
			return lanes.add(e); 
		}
		
		/**
		 * Get ratio between lane 2 and lane 1 if they are travelling either north or east
		 * @return ratio
		 */
		protected double getNERatio()
		{
			double lane1 = -1;
			double lane2 = -1;
			
			int numberOfNorthOrEastLanes = 0;
			for (LaneDirVolume lane : lanes)
			{
				if ((lane.dir == 1) || (lane.dir == 3))
				{
					numberOfNorthOrEastLanes++;
					
					// With lanes 1 and 2 northbound carrying 1000 and 600 vehicles, lane1 becomes
					// 1000, lane2 becomes 600, and the ratio is 0.6.
					if (lane.laneNumber == NELanes[0])
						lane1 = lane.volume;
					if (lane.laneNumber == NELanes[1])
						lane2 = lane.volume;
				}		
			}
			
			// Exactly two lanes are required, so three eastbound lanes give -1 even though the
			// lowest and highest lane numbers are known.
			if (numberOfNorthOrEastLanes != 2)
				return -1;
				
			if ((lane2 < 0) || (lane1 < 0))
				return -1;
			else
				return lane2 / lane1;
		}
		
		/**
		 * Get ratio between lane 2 and lane 1 if they are travelling either south or west
		 * @return ratio
		 */
		protected double getSWRatio()
		{
			double lane1 = -1;
			double lane2 = -1;
			
			int numberOfSouthOrWestLanes = 0;
			for (LaneDirVolume lane : lanes)
			{
				if ((lane.dir == 5) || (lane.dir == 7))
				{
					numberOfSouthOrWestLanes++;
					
					if (lane.laneNumber == SWLanes[0])
						lane1 = lane.volume;
					if (lane.laneNumber == SWLanes[1])
						lane2 = lane.volume;
				}		
			}
			
			if (numberOfSouthOrWestLanes != 2)
				return -1;
				
			if ((lane2 < 0) || (lane1 < 0))
				return -1;
			else
				return lane2 / lane1;
		}

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#interpret()
	 */
	@Override
	public QualityAlert.QAInterpretation interpret() throws Exception {
		StringBuilder details = new StringBuilder();
		try {
			LaneDirVolumeList lanes = load();
			// Both ratios and both benchmarks are printed whichever group triggered, and an
			// unavailable ratio appears as -1.0.
			details.append("Current NE ratio : ");
			details.append(lanes.getNERatio());
			details.append(" > Benchmark: ");
			details.append(MAX_RATIO_NE);
			details.append(" or  ");
			
			details.append("Current SW ratio : ");
			details.append(lanes.getSWRatio());
			details.append(" > Benchmark: ");
			details.append(MAX_RATIO_SW);
		} catch (Exception e) {
			
		}
		
		return new QualityAlert.QAInterpretation("Lane 1 to 2 ratio is out of range", details.toString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAlgorithm()
	 */
	@Override
	public void getAlgorithm(AlgorithmInfo alg) {
		alg.addDoubleQCRef(QCBenchmarkParamEnum.ratiolane2to1NE, QCBenchmarkParamEnum.ratiolane2to1SW);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.wellalin.traffic.qa.QualityAlert#getAffectedData()
	 */
	@Override
	public AlertAffectedData getAffectedData() {
		return AlertAffectedData.VOLUME;
	}
	
}
