package com.caldelin.wim.gtt;

import java.util.ArrayList;

/**
 * All ChannelPair rows of one file, with the station and the bin configuration tables they refer
 * to.
 */
public class ChannelPairList extends ArrayList<ChannelPair> {

	private static final long serialVersionUID = -4488951414106991151L;

	/**
	 * Holds the location read from FileProperties, or -1 when that table has no row.
	 */
	private int stationID;
	private GTTLengthBinConfigList lbin;
	private GTTSpeedBinConfigList sbin;

	/**
	 * @return the stationID
	 */
	public int getStationID() {
		return stationID;
	}

	/**
	 * @param stationID
	 *            the stationID to set
	 */
	public void setStationID(int stationID) {
		this.stationID = stationID;
	}

	/**
	 * @return the lbin
	 */
	public GTTLengthBinConfigList getLbin() {
		return lbin;
	}

	/**
	 * @param lbin
	 *            the lbin to set
	 */
	public void setLbin(GTTLengthBinConfigList lbin) {
		this.lbin = lbin;
	}

	/**
	 * @return the sbin
	 */
	public GTTSpeedBinConfigList getSbin() {
		return sbin;
	}

	/**
	 * @param sbin
	 *            the sbin to set
	 */
	public void setSbin(GTTSpeedBinConfigList sbin) {
		this.sbin = sbin;
	}

}
