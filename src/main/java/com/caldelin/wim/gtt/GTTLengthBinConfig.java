package com.caldelin.wim.gtt;

/**
 * One length bin definition from the LengthConfig table, from beginLength to endLength, for one
 * pair value.
 */
public class GTTLengthBinConfig {
	
	private int lengthConfigID;
	private String pairValue;
	private int beginLength;
	private int endLength;

	/**
	 * @return the lengthConfigID
	 */
	public int getLengthConfigID() {
		return lengthConfigID;
	}
	/**
	 * @param lengthConfigID the lengthConfigID to set
	 */
	public void setLengthConfigID(int lengthConfigID) {
		this.lengthConfigID = lengthConfigID;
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
	 * @return the beginLength
	 */
	public int getBeginLength() {
		return beginLength;
	}
	/**
	 * @param beginLength the beginLength to set
	 */
	public void setBeginLength(int beginLength) {
		this.beginLength = beginLength;
	}
	/**
	 * @return the endLength
	 */
	public int getEndLength() {
		return endLength;
	}
	/**
	 * @param endLength the endLength to set
	 */
	public void setEndLength(int endLength) {
		this.endLength = endLength;
	}

}
