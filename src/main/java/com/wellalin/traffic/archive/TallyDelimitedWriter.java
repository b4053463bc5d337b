package com.wellalin.traffic.archive;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes tallies as comma separated values, one line for each property of each tally:
 * 
 * <pre>
 * locid,time,duration,property,value
 * 1203,2020-01-31 07:00,60,numvehs,254.0
 * </pre>
 * 
 * Properties of a tally are written in name order.
 */
class TallyDelimitedWriter extends VehicleConsumer {

	/**
	 * SimpleDateFormat keeps state while formatting, so this instance must not be shared between
	 * threads.
	 */
	private final SimpleDateFormat dateFormat = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm");

	public TallyDelimitedWriter() {
		super(MODE_TALLY_ONLY, true);
	}

	@Override
	protected void beforeOpen() throws Exception {
		println("locid,time,duration,property,value");
	}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		String prefix = tally.getLocId() + "," + dateFormat.format(new Date(tally.getTime())) + "," + tally.getDurationMins() + ",";
		// Copying into a TreeMap sorts the properties by name. The lines of one tally then come
		// out in name order, whatever order the tally iterates in.
		TreeMap<String, Double> props = new TreeMap<String, Double>();
		for (Iterator<Map.Entry<String, Double>> it = tally.entrySet(); it.hasNext();) {
			Map.Entry<String, Double> e = it.next();
			props.put(e.getKey(), e.getValue());
		}
		for (Map.Entry<String, Double> e : props.entrySet()) {
			println(prefix + e.getKey() + "," + e.getValue());
		}
		return true;
	}
}
