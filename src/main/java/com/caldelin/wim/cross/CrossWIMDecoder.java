/*
 * Describes a binary WIM file decoder: the constructor fills the inherited info object with
 * standard WIM data-type properties, a key, description, vendor, device name, binary format flag
 * and channel setting.
 */
package com.caldelin.wim.cross;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
 * Decoder description for Cross WIM binary data files.
 */
public class CrossWIMDecoder extends TrafficFileDecoder  {

	public CrossWIMDecoder() {
		getInfo().dataTypes.setWIMStandardProperties(true);
		getInfo().key = "cross_wim";
		getInfo().description = "Cross WIM";
		getInfo().setVendor(EquipmentVendor.Cross);
		getInfo().device = "CrossWIM";
		getInfo().setFormatAsBinary();
		getInfo().setChannel(1, 16);
	}

	@Override
	public void doProduce(String rawFile) throws Exception {
	}
	
	
}
