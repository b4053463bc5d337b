/*
 * Decodes Phoenix binary vehicle-by-vehicle files for a single channel. A file holds a 16-byte
 * header, then twenty-four 700-byte hourly tally records, then vehicle records until the stream
 * runs dry. doProduce reads these in that order, forwarding each hour's tally and then each
 * vehicle. All times rest on the date taken from the file name.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PhoenixVBVBinaryReader extends TrafficFileDecoder {

	public PhoenixVBVBinaryReader() {
		super();
		super.getInfo().dataTypes.setWIMStandardProperties(true);
		super.getInfo().dataTypes.hasWeight = false;
		super.getInfo().key = "pbvbv";
		super.getInfo().description = "Phoenix binary VBV";
		super.getInfo().setVendor(EquipmentVendor.DiamondTraffic);
		super.getInfo().device = "Phoenix";
		super.getInfo().setFormatAsBinary();
		super.getInfo().setChannel(1, 8);
	}

    @Override
    protected void doInit() throws Exception {
    }

	@Override
	public void doProduce(String address) throws Exception {
		File file = new File(address);
		// The first eight characters of the file name must form a yyyyMMdd date; a shorter name
		// throws StringIndexOutOfBoundsException, and other text throws ParseException.
		String date = file.getName().substring(0,8);
		long dateOffset = TimeUtils.simpleDateFormat("yyyyMMdd").parse(date).getTime();
		
		FileInputStream reader = new FileInputStream(address);
		try {
			readHeader(reader);
			readTallies(reader, dateOffset);
			readVehicles(reader);
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Turns a NullPointerException from the channel lookup into -1, the value meaning no position.
	 */
	private int getLocIdFromCh(int channel) throws Exception {
		try {
			return super.getLocIdFromChannel(channel);
		} catch (NullPointerException ex) {
			return -1;
		}
	}
	
	private int DEFAULT_CHANNEL = 1;

	protected void readTallies(InputStream reader, long offsetDate) throws Exception {
		PhoenixBinaryTallyRecord700 sum = new PhoenixBinaryTallyRecord700(0);
		// Hour i's tally is stamped i hours after the file date, and all tallies and vehicles go
		// to channel 1's position.
		for (int i = 0; i < 24; i++) {
			PhoenixBinaryTallyRecord700 tallyRec = new PhoenixBinaryTallyRecord700(i);
			reader.read(tallyRec.data);
			sum.add(tallyRec);
			WimnetTally tly = tallyRec.toTally(offsetDate);
			tly.setLocId(getLocIdFromCh(DEFAULT_CHANNEL));
			super.forward(tly);
		}
	}
	
    private void readVehicles(InputStream reader) throws Exception {
		while (reader.available() > 0) {
			PhoenixVehRec rec = new PhoenixVehRec();
			reader.read(rec.fixed);
			// A vehicle record is 10 bytes, or, when its last byte is 0, 5 more bytes plus 2 per
			// axle.
			if (rec.hasVariablePart()) {
				reader.read(rec.optionalfixed);
				byte[] variable = new byte[rec.numAxles()*2];
				reader.read(variable);
				rec.setVariable(variable);
			}
			Vehicle veh = rec.toVehicle();
			veh.setLocId(getLocIdFromCh(DEFAULT_CHANNEL));
			
			super.forward(veh);
		}
	}

	private byte[] readHeader(InputStream reader) throws Exception {
		// The 16 header bytes are consumed so that the tally records start at the right offset.
		byte[] result = new byte[16];
		reader.read(result);
		return result;
	}
	
	

}
