package com.caldelin.wim.gtt;

import com.wellalin.traffic.common.WimnetTally;

/**
 * Vehicle count of one speed bin for one ChannelPair row; bin is null when its config id has no
 * SpeedConfig row.
 */
public class GTTSpeedRecord extends GTTBinRecord {
	private int speedBinId;
	private int speedConfigId;
	private GTTSpeedBinConfig bin;

	@Override
	public WimnetTally toTally() {
		WimnetTally result = new WimnetTally();
		// date must be non-null; setDate may store null from a null timestamp column.
		result.setTime(date.getTime());
		result.setVehCount(vehicleCount);
		return result;
	}

	/**
	 * @return the speedBinId
	 */
	public int getSpeedBinId() {
		return speedBinId;
	}

	/**
	 * @param speedBinId
	 *            the speedBinId to set
	 */
	public void setSpeedBinId(int speedBinId) {
		this.speedBinId = speedBinId;
	}

	/**
	 * @return the speedConfigId
	 */
	public int getSpeedConfigId() {
		return speedConfigId;
	}

	/**
	 * @param speedConfigId
	 *            the speedConfigId to set
	 */
	public void setSpeedConfigId(int speedConfigId) {
		this.speedConfigId = speedConfigId;
	}

	/**
	 * @return the bin
	 */
	public GTTSpeedBinConfig getBin() {
		return bin;
	}

	/**
	 * @param bin
	 *            the bin to set
	 */
	public void setBin(GTTSpeedBinConfig bin) {
		this.bin = bin;
	}
}
