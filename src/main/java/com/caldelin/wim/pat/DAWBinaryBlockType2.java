package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Base class to represent a Type 2 Binary DAW Block (base building block for a PAT WIM Site file - contains summarized data for a
 * period)
 */
public class DAWBinaryBlockType2 extends DAWBinaryBlock {
	/**
	 * @param old
	 *            original block
	 */
	public DAWBinaryBlockType2(final DAWBinaryBlock old) {
		// Shares the source block's arrays, so parsing here reads the same bytes the original
		// holds.
		super(old.header, old.data);
	}
	/** how many lanes */
	protected int numLanes = 4;
	/** how many classes */
	protected int numClasses = 15;
	/** how many speeds */
	protected int numSpeeds = 21;
	/** offset to class counts in block data */
	protected int offsetToData = 0;
	/** number of vehicles for each lane for each class */
	protected int[][] numInClass;

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlock#doInit()
	 */
	@Override
	protected void doInit()
		throws Exception {
		// The array is sized from the fields, but the loops use the overridable accessors; a
		// subclass that reports more lanes or classes than the fields hold will index past the
		// array.
		this.numInClass = new int[this.numLanes][this.numClasses];
		int index;
		for (int lane = 1; lane < this.numberOfLanes() + 1; lane++) {
			for (int vehclass = 1; vehclass < this.numberOfClasses() + 1; vehclass++) {
				// Each lane holds numClasses two-byte counts. With the defaults, lane 2 class 3
				// reads offsetToData + 30 + 4.
				index = this.offsetToData + (lane - 1) * (this.numberOfClasses() * 2) + (vehclass - 1) * 2;
				this.numInClass[lane - 1][vehclass - 1] = ByteUtils.convertMotorolaToIntel(this.data[index + 1], this.data[index]);
			}
		}
	}

	/**
	 * @return number of lanes
	 */
	public int numberOfLanes() {
		return this.numLanes;
	}

	/**
	 * @return number of classes
	 */
	public int numberOfClasses() {
		return this.numClasses;
	}

	/**
	 * @return number of speed bins
	 */
	public int numberOfSpeeds() {
		return this.numSpeeds;
	}

	/**
	 * @param lane
	 * @return sum of class bins for lane
	 */
	public int getNumvehsFromClassBins(int lane) {
		int result = 0;
		for (int vehclass = 1; vehclass < this.numberOfClasses() + 1; vehclass++) {
			result += this.getNumvehsInClass(lane, vehclass);
		}
		return result;
	}

	/**
	 * @param lane
	 * @return sum of speed bins for lane
	 */
	public int getNumvehsFromSpeedBins(int lane) {
		int result = 0;
		for (int vehclass = 1; vehclass < this.numberOfClasses() + 1; vehclass++) {
			for (int sp = 1; sp < this.numberOfSpeeds() + 1; sp++)
				result += this.getNumvehsInSpeed(lane, vehclass, sp);
		}
		return result;
	}

	/**
	 * @param lane
	 * @param vehclass
	 * @return number of vehicles for lane & class
	 */
	public int getNumvehsInClass(int lane, int vehclass) {
		// Lane and class are both 1-based here.
		return this.numInClass[lane - 1][vehclass - 1];
	}

	/**
	 * @param lane
	 * @return number of vehicles for lane over all classes
	 */
	public int[] getVehsInClass(int lane) {
		// Returns the live internal row, so changes by the caller alter this block.
		return this.numInClass[lane - 1];
	}

	/**
	 * TODO Define variable that specify where the begining of speed bins is
	 * @param lane
	 * @param vehclass
	 * @param speedbin
	 * @return number of vehicles for lane & speed bin
	 */
	public int getNumvehsInSpeed(int lane, int vehclass, int speedbin) {
		// Speed counts start at data byte 120 and are laid out by lane, then class, then speed
		// bin, two bytes each. Indexes past the data end read as 0.
		int index = 120 + (lane - 1) * this.numberOfSpeeds() * this.numberOfClasses() * 2 + (vehclass - 1) * this.numberOfSpeeds() * 2
				+ (speedbin - 1) * 2;
		if (index + 1 >= this.data.length) {
			return 0;
		}
		return ByteUtils.convertMotorolaToIntel(this.data[index + 1], this.data[index]);
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlock#getDate()
	 */
	@Override
	public final Date getDate() {
		// Unlike the base class, the date includes the hour and minute.
		GregorianCalendar gc = TimeUtils.newCalendar(this.getYear(), this.getMonth() - 1, this.getDay(), this.getHour(),
				this.getMinute(), 0, 0);
		return gc.getTime();
	}

	/**
	 * add properties specific to subclass
	 * @param result
	 * @param lane
	 */
	protected void addOtherPropertiesToTally(WimnetTally result, int lane) {

	}

	/**
	 * add value to current volumes
	 * @param value
	 *            volumes to add
	 * @throws Exception
	 */
	public void add(final DAWBinaryBlockType2 value)
		throws Exception {
		for (int lane = 1; lane < this.numberOfLanes() + 1; lane++) {
			for (int vehclass = 1; vehclass < this.numberOfClasses() + 1; vehclass++) {
				// Only class counts are summed; speed bins are read straight from data and are not
				// accumulated.
				this.numInClass[lane - 1][vehclass - 1] += value.numInClass[lane - 1][vehclass - 1];
			}
		}
	}
}
