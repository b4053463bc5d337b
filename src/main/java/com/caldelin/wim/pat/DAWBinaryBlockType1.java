package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.PrintStream;

/**
 * Represents a Type 1 Binary DAW Block (contains info about a DAW file - such details include WIM station name, number of lanes, road,
 * region, etc)
 */
public class DAWBinaryBlockType1 extends DAWBinaryBlock {
	/**
	 * @param header
	 *            block header data
	 * @param data
	 *            block data
	 */
	public DAWBinaryBlockType1(byte[] header, byte[] data) {
		super(header, data);
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlock#getMinute()
	 */
	@Override
	public int getMinute() {
		// Unlike the base class, this type reads its minute from data byte 16 rather than the
		// header.
		return this.data[16];
	}

	/**
	 * @return number of records
	 */
	public int getNumberOfRecords() {
		return this.data[17];
	}

	/**
	 * @return code for WIM format customer
	 */
	public int getCustomerCode() {
		return this.data[18];
	}

	/**
	 * @return code for WIM format equipment
	 */
	public int getEquipmentCode() {
		return this.data[19];
	}

	/**
	 * @return WIM format
	 */
	public String getFormat() {
		// Fixed-width text fields are read with the platform default charset, and padding is kept
		// untrimmed.
		return new String(this.data, 91, 15);
	}

	/**
	 * @see com.caldelin.wim.pat.DAWBinaryBlock#sequenceNumber()
	 */
	@Override
	public int sequenceNumber() {
		// In this block type the sequence number lives in data bytes 6 and 7, not in the header.
		return ByteUtils.convertMotorolaToIntel(this.data[7], this.data[6]);
	}

	/**
	 * @return region for WIM monitoring station
	 */
	public String getRegion() {
		return new String(this.data, 30, 16);
	}

	/**
	 * @return road for WIM monitoring station
	 */
	public String getRoad() {
		return new String(this.data, 53, 8);
	}

	/**
	 * @return number of lanes for WIM monitoring station
	 */
	public int numberOfLanes() {
		return this.data[21];
	}

	/**
	 * @param laneId
	 * @return whether lane with id laneId has WIM sensor at monitoring station
	 */
	public boolean hasWIM(int laneId) {
		// Lane flags start at data byte 22, so lane 0 is byte 22 and lane 3 is byte 25; a laneId
		// past the data length throws.
		return this.data[22 + laneId] == 'W'; // lanes start at ZERO
	}

	/**
	 * @return speed
	 */
	public String getSpeed() {
		return new String(this.data, 71, 3);
	}

	/**
	 * @param lanes
	 *            number of lanes in WIM station
	 * @return TrafficMonitoringStation create from properties in current type 1 block
	 */
	public final TrafficMonitoringStation toSite(int lanes) {
		// A positive lanes argument overrides the lane count stored in the block; zero or a
		// negative value falls back to it.
		TrafficMonitoringStation result = new TrafficMonitoringStation(lanes > 0 ? lanes : this.numberOfLanes());
		result.setClientID(Integer.toString(this.getStationCode1()));
		result.setDescription(this.getRegion());
		result.setRoad(this.getRoad());
		result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		result.setCheckMass(true);
		result.setIsShortOrContinuousMonitoring(false, true); // should set isContinuous to true
		// Positions are numbered from 1 for the station, while hasWIM takes the zero-based index.
		for (int i = 0; i < result.size(); i++) { // set lane number and WIM availability for each position
			result.getPosition(i).setLane(i + 1);
			result.getPosition(i).setHasClassWIM(true, this.hasWIM(i)); // its good to test for occurrence of WIM sensor
			try { // as WIM files also exist without WIM data.
				// A non-numeric or blank speed field is skipped for that position without failing
				// the whole site.
				result.getPosition(i).setSpeed(Integer.parseInt(this.getSpeed().trim()));
			}
			catch (Exception e) {
			} // sometimes WIM station doesn't have speedlapse
		}
		return result;
	}

	/**
	 * do debugging for block
	 * @param out
	 */
	public void debug(PrintStream out) {

		out.println(this.toProperty("Customer code", Integer.valueOf(this.getCustomerCode())));
		out.println(this.toProperty("Equipment code", Integer.valueOf(this.getEquipmentCode())));
		out.println(this.toProperty("Format", this.getFormat()));

		out.println(this.toProperty("Station Id", Integer.valueOf(this.getStationCode1())));
		out.println(this.toProperty("Region", this.getRegion()));
		out.println(this.toProperty("Road", this.getRoad()));
		out.println(this.toProperty("Number of Lanes", Integer.valueOf(this.numberOfLanes())));
		out.println(this.toProperty("Speed", this.getSpeed()));
		out.println(this.toProperty("Other", super.toString()));

		for (int i = 0; i < this.data.length; i++) {
			// Printable ASCII, tab, LF and CR are printed as characters; zero bytes become spaces,
			// and other bytes are printed as their signed numeric value.
			if (this.data[i] == 9 || this.data[i] == 10 || this.data[i] == 13 || (this.data[i] > 31 && this.data[i] < 128)) {
				out.print((char) this.data[i]);
			}
			else {
				if (this.data[i] == 0) {
					out.print(' ');
				}
				else {
					out.print(this.data[i]);
				}
			}
		}
		out.println();		
		out.flush();
	}

	/**
	 * @param name
	 * @param value
	 * @return property
	 */
	private String toProperty(String name, Object value) {
		return name + " = " + value;
	}
}
