/*
 * Reads detector entries on demand from the record's data string, four characters per detector:
 * number, arm, lane, and a position character that also carries a slip flag. setupFromData decodes
 * nothing, so each accessor indexes the data directly.
 */
package com.caldelin.wim.scats;

class DetectorRecord extends ScatsPcIntgrfRecord {

	private int detectorOffSet(int detector) {
		return detector * 4;
	}

	public int size() {
		// Trailing characters short of four are ignored; a 10-character string gives 2 detectors.
		return data.length() / 4;
	}

	public int DetectorNumber(int detId) {
		int offset = detectorOffSet(detId);
		// An id at or beyond size() makes charAt throw.
		return sixelToDec(data.charAt(offset));
	}

	public int ArmNumber(int detId) {
		int offset = detectorOffSet(detId);
		return sixelToDec(data.charAt(offset + 1));
	}

	public int LaneNumber(int detId) {
		int offset = detectorOffSet(detId);
		return sixelToDec(data.charAt(offset + 2)) - 32;
	}

	public int DetectorPosition(int detId) {
		int offset = detectorOffSet(detId);
		// After subtracting 4, a value of 32 or more marks a slip lane and has 32 removed; e.g. 38
		// becomes 34, which is slip, position 2.
		int value = sixelToDec(data.charAt(offset + 3)) - 4;
		return _checkIsSlip(value) ? value - 32 : value;
	}

	public boolean isSlip(int detId) {
		int offset = detectorOffSet(detId);
		int value = sixelToDec(data.charAt(offset + 3)) - 4;
		return _checkIsSlip(value);
	}

	public boolean _checkIsSlip(int value) {
		return value >= 32;
	}

	protected void setupFromData(String otherData) throws Exception {
	}

	public String toString() {
		StringBuffer result = new StringBuffer("DETECTOR: ");
		for (int i = 0; i < size(); i++) {
			result.append(toString(i));
			result.append("   ");
		}
		return result.toString();
	}

	public String toString(int id) {
		return DetectorNumber(id) + " " + ArmNumber(id) + " " + LaneNumber(id) + " " + DetectorPosition(id)
				+ (isSlip(id) ? " SLIP" : "");
	}
}
