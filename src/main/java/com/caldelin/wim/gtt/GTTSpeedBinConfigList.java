/*
 * Speed bin settings list; getById scans in order and returns the first matching config ID, or
 * null.
 */
package com.caldelin.wim.gtt;

import java.util.ArrayList;

public class GTTSpeedBinConfigList extends ArrayList<GTTSpeedBinConfig> {

	private static final long serialVersionUID = -1045968815711788278L;
	
	public GTTSpeedBinConfig getById(int id) {
		for (GTTSpeedBinConfig bin : this) {
			if (bin.getSpeedConfigID() == id)
				return bin;
		}
		return null;
	}
}
