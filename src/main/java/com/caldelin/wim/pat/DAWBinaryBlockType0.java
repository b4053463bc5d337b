package com.caldelin.wim.pat;

/**
 * Represents a Type 0 Binary DAW Block (unknown type)
 */
public class DAWBinaryBlockType0 extends DAWBinaryBlock {

	/**
	 * @param header
	 *            block header data
	 * @param data
	 *            block data
	 */
	public DAWBinaryBlockType0(byte[] header, byte[] data) {
		// Adds no fields or parsing of its own; it only keeps the raw header and data.
		super(header, data);
	}
}
