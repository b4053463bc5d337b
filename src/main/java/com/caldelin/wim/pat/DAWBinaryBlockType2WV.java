package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

/**
 * Type 2 DAW block with class counts stored per lane in 32 byte chunks
 */
public class DAWBinaryBlockType2WV extends DAWBinaryBlockType2 {
	/**
	 * @param original
	 */
	public DAWBinaryBlockType2WV(DAWBinaryBlock original) {
		super(original);
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlockType2#doInit()
	 */
	@Override
	protected void doInit()
		throws Exception {
		this.numInClass = new int[this.numLanes][this.numClasses];
		int index;
		int value = ByteUtils.convertMotorolaToIntel(this.data[1], this.data[0]);
		// The first two data bytes select between two layouts.
		if (value == 0xF02) { // marker: class counts shifted by two bytes
			this.doInitWVSpecial();
		}
		else
			for (int lane = 1; lane < this.numberOfLanes() + 1; lane++) {
				for (int vehclass = 1; vehclass < this.numberOfClasses() + 1; vehclass++) {
					// Each lane takes 32 bytes, so the default 15 classes fill 30 bytes of it.
					index = (lane - 1) * 32 + (vehclass - 1) * 2;
					value = ByteUtils.convertMotorolaToIntel(this.data[index + 1], this.data[index]);
					this.numInClass[lane - 1][vehclass - 1] = value;
				}
			}
	}

	/**
	 * read class counts that start two bytes into each lane chunk
	 * @throws Exception
	 */
	private void doInitWVSpecial()
		throws Exception {
		int index;
		int value = 0;
		for (int lane = 1; lane < this.numberOfLanes() + 1; lane++) {
			for (int vehclass = 1; vehclass < this.numberOfClasses() + 1; vehclass++) {
				// Same 32-byte stride as the normal layout, shifted by two bytes, so lane 1 class
				// 1 is read at bytes 2 and 3.
				index = (lane - 1) * 32 + (vehclass - 1) * 2 + 2;
				value = ByteUtils.convertMotorolaToIntel(this.data[index + 1], this.data[index]);
				this.numInClass[lane - 1][vehclass - 1] = value;
			}
		}
	}
}
