/*
 * Holds one hour's 700-byte tally record, reads its thirteen class volumes from bytes 58 to 70,
 * and converts it to a WimnetTally stamped with that hour.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;


class PhoenixBinaryTallyRecord700 {
	
	byte[] data;
	private int hour;

	public PhoenixBinaryTallyRecord700(int hour) {
		data = new byte[700];
		this.hour = hour;
	}
	
	/**
	 * Class id 1 reads byte 58 and id 13 reads byte 70.
	 */
	public int getClassVolume(int id) {
		// The byte is signed, so it is read as unsigned to keep values of 128 and above.
		return data[57+id] & 0xFF;
	}
	
	public int getCount() {
		int result = 0;
		for (int i = 1; i < 14; i++) {
			result += getClassVolume(i);
		}
		return result;
	}
	
	public void add(PhoenixBinaryTallyRecord700 rec) {
		for (int i = 0; i< rec.data.length; i++) {
			data[i] = (byte) (data[i] + rec.data[i]);
		}
	}
	
	public WimnetTally toTally(long dateOffset) {
		WimnetTally result = new WimnetTally();
		// The timestamp is the day offset plus the hour index, so hour 3 lands three hours after
		// dateOffset.
		result.setTime(dateOffset + hour*TimeUtils.MSEC_IN_HOUR);
		result.setVehCount(getCount());
		result.setNumberOfClassTallies(13);
		for (int i = 1; i < 14; i++) {
			result.setVehClassCount(i, getClassVolume(i));
		}
		return result;
	}
	
}
