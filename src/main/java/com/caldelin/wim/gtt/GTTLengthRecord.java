package com.caldelin.wim.gtt;

import com.wellalin.traffic.common.WimnetTally;

/**
 * Vehicle count of one length bin for one ChannelPair row; bin is null when its config id has no
 * LengthConfig row.
 */
public class GTTLengthRecord extends GTTBinRecord {
	private int lengthBinID;
	private int lengthConfigID;
	private GTTLengthBinConfig bin;

	@Override
	public WimnetTally toTally() {
		WimnetTally result = new WimnetTally();
		// date must be non-null; setDate may store null from a null timestamp column.
		result.setTime(date.getTime());
		result.setVehCount(vehicleCount);
		return result;
	}

	/**
	 * @return the lengthBinID
	 */
	public int getLengthBinID() {
		return lengthBinID;
	}

	/**
	 * @param lengthBinID
	 *            the lengthBinID to set
	 */
	public void setLengthBinID(int lengthBinID) {
		this.lengthBinID = lengthBinID;
	}

	/**
	 * @return the lengthConfigID
	 */
	public int getLengthConfigID() {
		return lengthConfigID;
	}

	/**
	 * @param lengthConfigID
	 *            the lengthConfigID to set
	 */
	public void setLengthConfigID(int lengthConfigID) {
		this.lengthConfigID = lengthConfigID;
	}

	/**
	 * @return the bin
	 */
	public GTTLengthBinConfig getBin() {
		return bin;
	}

	/**
	 * @param bin
	 *            the bin to set
	 */
	public void setBin(GTTLengthBinConfig bin) {
		this.bin = bin;
	}
}
