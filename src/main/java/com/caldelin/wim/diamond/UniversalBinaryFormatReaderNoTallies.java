/*
 * Configures a variant of IRDTCCBinaryReader with its own key, description and DiamondTraffic
 * vendor, turns off the WIM standard properties, and overrides producesTallies to report that this
 * format yields no tallies.
 */
package com.caldelin.wim.diamond;

import com.caldelin.wim.ird.IRDTCCBinaryReader;
import com.wellalin.traffic.filters.EquipmentVendor;

public class UniversalBinaryFormatReaderNoTallies extends IRDTCCBinaryReader {

	public UniversalBinaryFormatReaderNoTallies() {
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().key = "diamond_universal_notallies";
		super.getInfo().description = "Universal Binary Storage No Tallies";
		super.getInfo().setVendor(EquipmentVendor.DiamondTraffic);
	}

	protected boolean producesTallies() {
		return false;
	}

}
