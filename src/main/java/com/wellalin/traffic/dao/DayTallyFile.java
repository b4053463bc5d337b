package com.wellalin.traffic.dao;

import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.Iterator;
import java.util.Map;

/**
 * A file of traffic tallies (counts over an hour or a sub-period).
 * <p>
 * The body of a record is the lane (byte), the channel (byte), the sub-period (byte, 0 for a
 * whole hour), the number of properties (short), then each property as its name (modified
 * UTF-8) and its value (double).
 */
public class DayTallyFile extends DayDBFile {

	public DayTallyFile(String filename, boolean readOnly) throws Exception {
		super(filename, readOnly);
	}

	public DayTallyFile(String filename, int siteid, int locid, boolean readOnly) throws Exception {
		super(filename, siteid, locid, readOnly);
	}

	@Override
	protected boolean canWrite(WimnetObject obj) throws Exception {
		return obj instanceof WimnetTally;
	}

	@Override
	protected WimnetObject doRead(int version) throws Exception {
		WimnetTally result = new WimnetTally();
		result.setLane(file.readByte());
		result.setChannel(file.readByte());
		// Only a positive sub-period is applied; 0 leaves the tally as a whole hour.
		int subperiod = file.readByte();
		int count = file.readShort();
		for (int i = 0; i < count; i++) {
			String name = file.readUTF();
			result.setProperty(name, file.readDouble());
		}
		if (subperiod > 0) {
			// The sub-period is set after the properties are read because its duration is taken
			// from the tally itself.
			result.setSubperiod(subperiod, result.getSubPeriodDurationMins());
		}
		return result;
	}

	@Override
	protected void doWrite(WimnetObject obj) throws Exception {
		WimnetTally tally = (WimnetTally) obj;
		// writeByte keeps the low 8 bits, so lane, channel and sub-period must each fit in a byte.
		file.writeByte(tally.getLane());
		file.writeByte(tally.getChannel());
		file.writeByte(tally.getSubperiod());
		Iterator<Map.Entry<String, Double>> it = tally.entrySet();
		// The count comes from size() and must equal the number of entries iterated. Otherwise the
		// reader misreads the body, though the record length still takes it to the next record.
		file.writeShort(tally.size());
		while (it.hasNext()) {
			Map.Entry<String, Double> e = it.next();
			file.writeUTF(e.getKey());
			file.writeDouble(e.getValue().doubleValue());
		}
	}

	@Override
	protected void sendToConsumer(WimnetObject obj, VehicleFilter consumer) throws Exception {
		consumer.consume((WimnetTally) obj);
	}
}
