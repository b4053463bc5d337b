/*
 * Reads a length-by-speed record: one byte becomes bin, followed by two bytes per speed bin for
 * each lane. Each value is combined by convertMotorolaToIntel with the second byte passed first.
 * updateTally writes nothing to the tally.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.RandomAccessFile;

class LengthSpeedRec extends IRDRec {

	public int bin = 0; 
	
	public LengthSpeedRec(IRDTCC540HeaderRec header) {
		super(header);
	}

	@Override
	protected int getFieldsInRec() {
		return header.binsSpeed;
	}

	@Override
	protected String getId() {
		return "LenSpeed";
	}
	
	@Override
	public void read(RandomAccessFile reader) throws Exception {
		byte[] bytes = new byte[LANES*getFieldsInRec()*2];
		bin =  reader.read();
		reader.read(bytes);
		for (int la=0; la<LANES; la++) {
			for (int i=0; i<getFieldsInRec(); i++) {
				// Values are stored lane by lane; with 3 speed bins, lane 1 bin 2 starts at byte
				// 1*3*2 + 2*2 = 10.
				int pos = la*getFieldsInRec()*2 + i*2;
				data[la][i] = ByteUtils.convertMotorolaToIntel(bytes[pos+1], bytes[pos]);
			}
		}
	}

	@Override
	protected void updateTally(WimnetTally tally, int lane) {

	}
	
}
