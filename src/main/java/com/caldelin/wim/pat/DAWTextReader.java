/*
 * Decodes a delimited text DAW export whose first row names the columns. Each header becomes a
 * schema field, and each row's values are set by column and turned into a vehicle that goes
 * forward at once.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.DelimitedRecordSet;

public class DAWTextReader extends TrafficFileDecoder {
	public DAWTextReader() {
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().key = "daw_text";
		super.getInfo().description = "PAT DAW Text Metric";
		super.getInfo().setVendor(EquipmentVendor.IRD);
		super.getInfo().device = "DAW";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 10);
	}

	@Override
	public void doProduce(String filename) throws Exception {
		doProduceNew(filename);
	}

	public void doProduceNew(String fileName) throws Exception {
		DelimitedRecordSet ds = new DelimitedRecordSet();
		ds.setColumnheadings(true);
		ds.load(fileName);
		TXTVehicleFileSchema schema = new TXTVehicleFileSchema();
		String[] headers = ds.getColHeadingNames();
		for (int i = 0; i < headers.length; i++) {
			schema.addField(headers[i]);
		}
		try {
			while (ds.next() > -1) {
				for (int fieldId = 0; fieldId < headers.length; fieldId++) {
					String fieldData = ds.getField(fieldId).getData();
					// A row starting with Binned Class Count ends the vehicle rows, so reading
					// stops there; the finally block still closes the file.
					if (fieldId == 0 && fieldData.equals("Binned Class Count")) {
						return;
					}
					schema.setValue(fieldId, headers[fieldId], fieldData);
				}
				Vehicle veh = schema.toVehicle();
				super.goForward(veh);
			}
		} finally {
			ds.close();
		}
	}

	/**
	 * Pads a time to HH:MM:SS by inserting zeros, e.g. 9:5:7 becomes 09:5:7, then 09:05:7, then
	 * 09:05:07; an 8-character input comes back unchanged.
	 */
	private String pad(String time) {
		if (time.length() == 8) {
			return time;
		}
		if (time.indexOf(":") == 1) {
			time = "0" + time;
		}
		if (time.lastIndexOf(":") == 4) {
			time = time.substring(0, time.indexOf(":") + 1) + "0" + time.substring(time.indexOf(":") + 1);
		}
		if (time.length() == 8) {
			return time;
		}
		return time.substring(0, time.lastIndexOf(":") + 1) + "0" + time.substring(time.lastIndexOf(":") + 1);
	}
}
