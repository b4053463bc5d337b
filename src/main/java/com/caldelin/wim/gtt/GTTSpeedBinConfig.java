package com.caldelin.wim.gtt;

/**
 * One speed bin definition from the SpeedConfig table, from beginSpeed to endSpeed, for one pair
 * value.
 */
public class GTTSpeedBinConfig {
	private int speedConfigID;
	private String pairValue;
	private int beginSpeed;
	private int endSpeed;
	/**
	 * @return the speedConfigID
	 */
	public int getSpeedConfigID() {
		return speedConfigID;
	}
	/**
	 * @param speedConfigID the speedConfigID to set
	 */
	public void setSpeedConfigID(int speedConfigID) {
		this.speedConfigID = speedConfigID;
	}
	/**
	 * @return the pairValue
	 */
	public String getPairValue() {
		return pairValue;
	}
	/**
	 * @param pairValue the pairValue to set
	 */
	public void setPairValue(String pairValue) {
		this.pairValue = pairValue;
	}
	/**
	 * @return the beginSpeed
	 */
	public int getBeginSpeed() {
		return beginSpeed;
	}
	/**
	 * @param beginSpeed the beginSpeed to set
	 */
	public void setBeginSpeed(int beginSpeed) {
		this.beginSpeed = beginSpeed;
	}
	/**
	 * @return the endSpeed
	 */
	public int getEndSpeed() {
		return endSpeed;
	}
	/**
	 * @param endSpeed the endSpeed to set
	 */
	public void setEndSpeed(int endSpeed) {
		this.endSpeed = endSpeed;
	}

}
