/*
 * Base for records that hold a table of 2-byte values per lane. A subclass supplies the field
 * count, and read fills a LANES x fields table laid out lane by lane. sum totals one lane and
 * debug prints each row.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.RandomAccessFile;

abstract class IRDRec {
	protected int data[][];
	protected IRDTCC540HeaderRec header;
	protected int LANES = 4;

	protected abstract int getFieldsInRec();

	protected abstract String getId();

	protected abstract void updateTally(WimnetTally tally, int lane);

	public IRDRec(IRDTCC540HeaderRec header) {
		this.header = header;
		// getFieldsInRec runs here, before any subclass field initialisers, so an override must
		// not use instance state.
		data = new int[LANES][getFieldsInRec()];
	}

	public void read(RandomAccessFile reader) throws Exception {
		byte bytes[] = new byte[LANES * getFieldsInRec() * 2];
		reader.read(bytes);
		for (int la = 0; la < LANES; la++) {
			for (int i = 0; i < getFieldsInRec(); i++) {
				// With 10 fields, lane 1 field 3 sits at 1*10*2 + 3*2 = 26 and uses bytes 26 and
				// 27.
				int pos = la * getFieldsInRec() * 2 + i * 2;
				data[la][i] = ByteUtils.convertMotorolaToIntel(bytes[pos + 1], bytes[pos + 0]);
			}
		}
	}

	public int sum(int lane) {
		int result = 0;
		for (int i = 0; i < getFieldsInRec(); i++)
			result += data[lane][i];
		return result;
	}

	public void debug() {
		for (int la = 0; la < LANES; la++) {
			System.out.print(getId() + " L" + la + " ");
			for (int i = 0; i < getFieldsInRec(); i++)
				System.out.print(data[la][i] + " ");
			System.out.println("  [" + sum(la) + "]");
		}
	}
}
