/*
 * Splits a type 2 block's data into tagged sections and answers class-count queries from the
 * merged section 2. The constructor walks the data from byte 0: the byte at each position picks a
 * section type in createAndStoreSection, and the walk advances by that section's reported size
 * until the data ends or a tag is not recognized. Every section 2 found is folded into one
 * section2 object, which numberOfClasses, getNumvehsInClass and add depend on.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

/**
 * Type 2 DAW block whose data consists of consecutive sections identified by their first byte
 */
public class DAWBinaryBlockType2Aus extends DAWBinaryBlockType2 {
	/** Section 2's */
	private _Section2_VehicleCountByClassByLane section2;

	/**
	 * @param original
	 */
	public DAWBinaryBlockType2Aus(DAWBinaryBlock original) {
		super(original);
		_BlockSection section = null;
		int currentByte = 0;
		// The loop needs at least two bytes left, so a single trailing byte is never read as a
		// tag.
		while (currentByte < this.data.length - 1) {
			section = this.createAndStoreSection(currentByte);
			// A null section means a tag that has no known size, so parsing stops there.
			if (section == null)
				break;
			currentByte += section.size();
		}
	}

	/** how many vehicles per class per lane*/
	private int[][] numInClass = new int[4][15];

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlock#doInit()
	 */
	@Override
	public void doInit()
		throws Exception {
		int totalVehsInClassCounts = 0;
		for (int lane = 1; lane < this.numberOfLanes() + 1; lane++) {
			int nummClasses = this.numberOfClasses();
			for (int vehclass = 1; vehclass < nummClasses + 1; vehclass++) {
				// Lanes sit 30 bytes apart starting at data offset 6, with two bytes per class;
				// for lane 2, class 3 the index is (6-3)*10 + 2*2 + 6 = 40.
				int index = ((lane) * 3 - 3) * 10 + (vehclass - 1) * 2 + 6;
				int value = ByteUtils.convertMotorolaToIntel(this.data[index + 1], this.data[index]);
				// This fills this class's own numInClass array, not the parent's field, so parent
				// methods that read that field do not see these values.
				this.numInClass[lane - 1][vehclass - 1] = value;
				totalVehsInClassCounts += value;
			}
		}
	}

	/**
	 * from currentByte create and store the Section found there
	 * @param currentByte
	 * @return section created
	 */
	private _BlockSection createAndStoreSection(final int currentByte) {
		_BlockSection result = null;
		int lanes = this.numberOfLanes();
		// Tags 11 to 14 all build the same section type, and any tag not listed leaves result
		// null.
		switch (this.data[currentByte]) {
			case 1:
				result = new _Section1_VehicleCountByLane(this.data, currentByte, lanes);
				break;
			case 2:
				_Section2_VehicleCountByClassByLane testsection = new _Section2_VehicleCountByClassByLane(this.data, currentByte,
						lanes);
				// Repeated section 2s add up in one object instead of replacing earlier counts.
				if (this.section2 != null) {
					this.section2.add(testsection);
				}
				else {
					this.section2 = testsection;
				}
				result = this.section2;
				break;
			case 3:
				result = new _Section3_SpeedByClassByLane(this.data, currentByte, lanes);
				break;
			case 4:
				result = new _Section4_VehicleCountBySpeedByLane(this.data, currentByte, lanes);
				break;
			case 11:
				result = new _Section11_MaximumAxleWeightByLane(this.data, currentByte, lanes);
				break;
			case 12:
				result = new _Section11_MaximumAxleWeightByLane(this.data, currentByte, lanes);
				break;
			case 13:
				result = new _Section11_MaximumAxleWeightByLane(this.data, currentByte, lanes);
				break;
			case 14:
				result = new _Section11_MaximumAxleWeightByLane(this.data, currentByte, lanes);
				break;
			case 16:
				result = new _Section16_VehicleCountByLengthBinByLane(this.data, currentByte, lanes);
				break;
		}
		return result;
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlockType2#numberOfClasses()
	 */
	@Override
	public int numberOfClasses() {
		// With no section 2 the class count is zero, so the parent's class loops run no
		// iterations.
		if (this.section2 == null) {
			return 0;
		}
		return this.section2.numberOfClasses();
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlockType2#getNumvehsInClass(int, int)
	 */
	@Override
	public int getNumvehsInClass(int lane, int vehclass) {
		if (this.section2 == null) {
			return 0;
		}
		// Lane and class are one-based here and are passed zero-based to the section.
		return this.section2.VehicleClassCount(lane - 1, vehclass - 1);
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlock#getMinute()
	 */
	@Override
	public int getMinute() {
		return this.header[16];
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlockType2#numberOfLanes()
	 */
	@Override
	public int numberOfLanes() {
		return this.header[18];
	}

	/**
	 * trivial accessor
	 * @return relative block number
	 */
	public int getRelativeBlockNumber() {
		return ByteUtils.convertMotorolaToIntel(this.header[9], this.header[8]);
	}

	/**
	 * @param lane
	 * @return lane type
	 */
	public int getLaneType(int lane) {
		// Lane 0 reads header byte 19, just after the lane count at byte 18.
		return super.getHeader()[19 + lane];
	}

	/**
	 * add the data of value to this data
	 * @param value
	 */
	@Override
	public void add(final DAWBinaryBlockType2 value) {
		DAWBinaryBlockType2Aus block2 = (DAWBinaryBlockType2Aus) value;

		// When this block has no section 2, the other block's counts are not added.
		if (this.section2 != null) {
			this.section2.add(block2.section2);
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Vol_Class sums lane 1 through the overridden getNumvehsInClass, while Vol_Speed reads
		// speed bins from fixed raw data offsets through the parent.
		return super.toString() + " RelBlockId=" + this.getRelativeBlockNumber() + " Lanes=" + this.numberOfLanes() + " Vol_Class="
				+ super.getNumvehsFromClassBins(1) + " Vol_Speed=" + super.getNumvehsFromSpeedBins(1);
	}

}
