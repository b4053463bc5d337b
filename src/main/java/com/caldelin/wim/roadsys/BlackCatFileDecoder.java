/*
 * Registers the decoder's description: binary format, weight data present, standard WIM properties
 * off, and channels 1 to 8, under the key "rs_bc" and the CATraffic vendor.
 */
package com.caldelin.wim.roadsys;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class BlackCatFileDecoder extends TrafficFileDecoder {
	
	public BlackCatFileDecoder() {
		 super.getInfo().dataTypes.setWIMStandardProperties(false);
		 super.getInfo().dataTypes.hasWeight = true;
		 super.getInfo().key = "rs_bc";
		 super.getInfo().description = "Black Cat";
		 super.getInfo().setVendor(EquipmentVendor.CATraffic);
		 super.getInfo().device = "Black Cat WIM";
		 super.getInfo().setFormatAsBinary();
		 super.getInfo().setChannel(1,8);
	}

	@Override
	public void doProduce(String rawFile) throws Exception {
		
	}

}
