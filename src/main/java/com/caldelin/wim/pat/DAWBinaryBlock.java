package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

import java.util.Date;

/**
 * Base Class to represent a DAW Binary Block (Building Block for PAT Site file)
 */
public class DAWBinaryBlock {
	/** size of block header */
	public static final int SIZE_HEADER = 32;
	/** size of block data */
	public static final int SIZE_DATA = 224;
	/** header for this block */
	protected final byte[] header;
	/** block data content */
	protected final byte[] data;

	/**
	 * @param header
	 *            binary data for block header
	 * @param data
	 *            binary data for block data
	 */
	public DAWBinaryBlock(byte[] header, byte[] data) {

		// Both arrays are held by reference, not copied, so later changes made by the caller show
		// through this block.
		this.header = header;
		this.data = data;
	}

	/**
	 * hook for subclasses to perform any initialization of their data
	 * @throws Exception
	 */
	protected void doInit()
		throws Exception {

	}

	/**
	 * @return binary data from block header
	 */
	public byte[] getHeader() {
		return this.header;
	}

	/**
	 * @return binary data for block body
	 */
	public byte[] getData() {
		return this.data;
	}

	/**
	 * @return absolute block number
	 */
	public int absoluteBlockNumber() {
		// Header bytes 0 and 1 form a two-byte value; sequenceNumber reads the same bytes unless a
		// subclass overrides it.
		return ByteUtils.convertMotorolaToIntel(this.header[1], this.header[0]);
	}

	/**
	 * @param h
	 * @return block type for block implied in data in header h representing a DAWBFile
	 */
	public static final int blockType(byte[] h) {
		// Static so a header can be typed before any block object exists; the type sits in header
		// bytes 10 and 11.
		return ByteUtils.convertMotorolaToIntel(h[11], h[10]);
	}

	/**
	 * @return block sequence number
	 */
	public int sequenceNumber() {
		return ByteUtils.convertMotorolaToIntel(this.header[1], this.header[0]);
	}

	/**
	 * @return block type
	 */
	public int blockType() {
		return blockType(this.header);
	}

	/**
	 * @return station id part 1
	 */
	public int getStationCode1() {
		return ByteUtils.convertMotorolaToIntel(this.header[3], this.header[2]);
	}

	/**
	 * @return station id part 2
	 */
	public int getStationCode2() {
		return ByteUtils.convertMotorolaToIntel(this.header[5], this.header[4]);
	}

	/**
	 * @return day in day of month
	 */
	public final int getDay() {
		// Header bytes are signed, so any stored value above 127 comes back negative.
		return this.header[12];
	}

	/**
	 * @return month
	 */
	public final int getMonth() {
		return this.header[13];
	}

	/**
	 * @return year
	 */
	public final int getYear() {
		// Two-digit year with a pivot at 80: a stored 79 gives 2079, while 80 gives 1980.
		return this.header[14] < 80 ? this.header[14] + 2000 : this.header[14] + 1900;
	}

	/**
	 * @return date for block
	 */
	public Date getDate() {
		// Calendar months are zero-based, so a stored month of 3 becomes index 2.
		return TimeUtils.newCalendar(this.getYear(), this.getMonth() - 1, this.getDay()).getTime();
	}

	/**
	 * @return hour time for block
	 */
	public final int getHour() {
		return this.header[15];
	}

	/**
	 * @return minute base
	 */
	public int getMinute() {
		// The base block has no minute field; subclasses that carry one override this.
		return 0;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(this.getYear());
		result.append('/');
		result.append(this.getMonth());
		result.append('/');
		result.append(this.getDay());
		result.append(':');
		result.append(this.getHour());
		result.append(':');
		result.append(this.getMinute());
		result.append(" id=");
		result.append(this.absoluteBlockNumber());
		result.append(" seq=");
		result.append(this.sequenceNumber());
		result.append(" type=");
		result.append(this.blockType());
		return result.toString();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Only the date is compared, so blocks of different type or content on the same day are
		// equal. Any object that is not a DAWBinaryBlock throws ClassCastException, and null
		// throws NullPointerException.
		DAWBinaryBlock other = (DAWBinaryBlock) o;
		return this.getDate().equals(other.getDate());
	}
}
