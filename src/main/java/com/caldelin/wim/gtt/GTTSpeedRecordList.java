/*
 * Sums vehicle counts across all speed records in the list; an empty list gives zero.
 */
package com.caldelin.wim.gtt;

import java.util.ArrayList;

public class GTTSpeedRecordList extends ArrayList<GTTSpeedRecord> {

	private static final long serialVersionUID = 6733993518698403824L;

	public int getCount() {
		int result = 0;
		for (GTTSpeedRecord rec : this) {
			result += rec.getVehicleCount();
		}
		return result;
	}

}
