/*
 * Length bin settings list; getById scans in order and returns the first matching config ID, or
 * null.
 */
package com.caldelin.wim.gtt;

import java.util.ArrayList;

public class GTTLengthBinConfigList extends ArrayList<GTTLengthBinConfig> {

	private static final long serialVersionUID = -1583526654207735140L;
	
	public GTTLengthBinConfig getById(int id) {
		for (GTTLengthBinConfig bin : this) {
			if (bin.getLengthConfigID() == id)
				return bin;
		}
		return null;
	}

}
