/*
 * Sums vehicle counts across all length records in the list; an empty list yields zero.
 */
package com.caldelin.wim.gtt;

import java.util.ArrayList;

public class GTTLengthRecordList extends ArrayList<GTTLengthRecord> {

	private static final long serialVersionUID = -6602542232323886969L;
	
	public int getCount() {
		int result = 0;
		for (GTTLengthRecord rec : this) {
			result += rec.getVehicleCount();
		}
		return result;
	}

}
