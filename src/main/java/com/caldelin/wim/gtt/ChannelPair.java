package com.caldelin.wim.gtt;

import com.wellalin.traffic.common.WimnetTally;

import java.util.Date;

/**
 * One row of the ChannelPair table with the speed and length bin records read for it, converted
 * into a single WimnetTally.
 */
public class ChannelPair {

	private int id;
	private Date dateTimeStamp;
	private String devicePairValue; // ('A', 'B')
	private Date binDateTime;
	private int deviceBinNumber;
	private int vehMeanSpeed; // MPH
	private int vehCount;
	private int vehOccupancy;
	private int unclassified;
	private GTTLengthRecordList binLength = new GTTLengthRecordList();
	private GTTSpeedRecordList binSpeed = new GTTSpeedRecordList();

	/**
	 * Channel is 1 for pair value "A" and 2 otherwise, offset by 0/2 when northOrSouth is true and
	 * 4/6 when false; e.g. "B", false, true gives 6. binDateTime and devicePairValue must be
	 * non-null.
	 */
	public WimnetTally toWimnetTally(boolean northOrSouth, boolean pair1OR2) {
		WimnetTally result = new WimnetTally();
		// Converts MPH to km/h by the mile factor; e.g. 60 MPH becomes 96.56064.
		result.setAvgSpeed(vehMeanSpeed * 1.609344); // speeds are kept in MPH
		// Class 0 holds the unclassified count, so length bin i lands in class i + 1 in list
		// order.
		result.setVehClassCount(0, getUnclassified());
		for (int i = 0; i < binLength.size(); i++) {
			result.setVehClassCount(i + 1, binLength.get(i).getVehicleCount());
		}
		result.setNumberOfClassTallies(binLength.size());
		for (int i = 0; i < binSpeed.size(); i++) {
			// TODO writing WimnetTally speed bins
		}
		// Vehicle count is the sum of the speed bin counts, not the vehCount column.
		result.setVehCount(binSpeed.getCount());
		result.setTime(binDateTime.getTime());
		// Any value other than "A", case ignored, counts as the second device of the pair.
		int ch = devicePairValue.equalsIgnoreCase("A") ? 1 : 2;
		if (northOrSouth)
			if (pair1OR2)
				ch += 0;
			else
				ch += 2;
		else
		// southbound
		if (pair1OR2)
			ch += 4;
		else
			ch += 6;
		result.setChannel(ch);
		return result;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the dateTimeStamp
	 */
	public Date getDateTimeStamp() {
		return dateTimeStamp;
	}

	/**
	 * @param dateTimeStamp
	 *            the dateTimeStamp to set
	 */
	public void setDateTimeStamp(Date dateTimeStamp) {
		this.dateTimeStamp = dateTimeStamp;
	}

	/**
	 * @return the devicePairValue
	 */
	public String getDevicePairValue() {
		return devicePairValue;
	}

	/**
	 * @param devicePairValue
	 *            the devicePairValue to set
	 */
	public void setDevicePairValue(String devicePairValue) {
		this.devicePairValue = devicePairValue;
	}

	/**
	 * @return the binDateTime
	 */
	public Date getBinDateTime() {
		return binDateTime;
	}

	/**
	 * @param binDateTime
	 *            the binDateTime to set
	 */
	public void setBinDateTime(Date binDateTime) {
		this.binDateTime = binDateTime;
	}

	/**
	 * @return the deviceBinNumber
	 */
	public int getDeviceBinNumber() {
		return deviceBinNumber;
	}

	/**
	 * @param deviceBinNumber
	 *            the deviceBinNumber to set
	 */
	public void setDeviceBinNumber(int deviceBinNumber) {
		this.deviceBinNumber = deviceBinNumber;
	}

	/**
	 * @return the vehMeanSpeed
	 */
	public int getVehMeanSpeed() {
		return vehMeanSpeed;
	}

	/**
	 * @param vehMeanSpeed
	 *            the vehMeanSpeed to set
	 */
	public void setVehMeanSpeed(int vehMeanSpeed) {
		this.vehMeanSpeed = vehMeanSpeed;
	}

	/**
	 * @return the vehCount
	 */
	public int getVehCount() {
		return vehCount;
	}

	/**
	 * @param vehCount
	 *            the vehCount to set
	 */
	public void setVehCount(int vehCount) {
		this.vehCount = vehCount;
	}

	/**
	 * @return the vehOccupancy
	 */
	public int getVehOccupancy() {
		return vehOccupancy;
	}

	/**
	 * @param vehOccupancy
	 *            the vehOccupancy to set
	 */
	public void setVehOccupancy(int vehOccupancy) {
		this.vehOccupancy = vehOccupancy;
	}

	/**
	 * @return the unclassified
	 */
	public int getUnclassified() {
		return unclassified;
	}

	/**
	 * @param unclassified
	 *            the unclassified to set
	 */
	public void setUnclassified(int unclassified) {
		this.unclassified = unclassified;
	}

	/**
	 * @return the binLength
	 */
	public GTTLengthRecordList getBinLength() {
		return binLength;
	}

	/**
	 * @param binLength
	 *            the binLength to set
	 */
	public void setBinLength(GTTLengthRecordList binLength) {
		this.binLength = binLength;
	}

	/**
	 * @return the binSpeed
	 */
	public GTTSpeedRecordList getBinSpeed() {
		return binSpeed;
	}

	/**
	 * @param binSpeed
	 *            the binSpeed to set
	 */
	public void setBinSpeed(GTTSpeedRecordList binSpeed) {
		this.binSpeed = binSpeed;
	}

}
