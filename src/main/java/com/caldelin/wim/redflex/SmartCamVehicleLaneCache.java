package com.caldelin.wim.redflex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Gathers the records of one lane into vehicles. The records of a vehicle share its count; they
 * may arrive mixed with the first records of the next vehicle, so a vehicle is only handed on
 * once a record of another vehicle comes more than {@link #MAX_VEHICLE_DURATION_MS} after its
 * first record, or when the cache is pumped at the end of the file. Vehicles are handed on in the
 * order of their first record, each as a {@link SmartCamEventSet} given to the observer's
 * update.
 */
class SmartCamVehicleLaneCache extends Observable {

	/** The longest time, in milliseconds, the records of one vehicle are expected to span. */
	public static final long MAX_VEHICLE_DURATION_MS = 10000L;

	/** the vehicles not handed on yet, in the order of their first record */
	private final List<SmartCamEventSet> open = new ArrayList<SmartCamEventSet>();

	/**
	 * Adds the record to the vehicle of its count (a new vehicle for a new count), and hands on the
	 * other vehicles that are complete by now.
	 */
	public void add(SmartCamRecord rec, Observer observer) {
		SmartCamEventSet set = null;
		for (SmartCamEventSet s : open)
			if (s.getVehicleId() == rec.count) {
				set = s;
				break;
			}
		if (set == null) {
			set = new SmartCamEventSet();
			open.add(set);
		}
		set.add(rec);

		Iterator<SmartCamEventSet> it = open.iterator();
		while (it.hasNext()) {
			SmartCamEventSet s = it.next();
			if (s == set)
				continue;
			if (s.timeSince(rec.timeStamp) > MAX_VEHICLE_DURATION_MS) {
				it.remove();
				observer.update(this, s);
			}
		}
	}

	/** Hands on every vehicle still held, and empties the cache. */
	public void pumpCache(Observer observer) {
		List<SmartCamEventSet> all = new ArrayList<SmartCamEventSet>(open);
		open.clear();
		for (SmartCamEventSet s : all)
			observer.update(this, s);
	}
}
