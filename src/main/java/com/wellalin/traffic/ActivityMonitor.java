/*
 * Tracks running progress meters and the most recent activity. Meters are kept both in a map keyed
 * by the decimal id, for lookup and interrupt, and in a list that keeps insertion order for
 * iteration. addMeter and release update both collections under the object lock and then record a
 * last-action text.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActivityMonitor implements Iterable<WimnetProgressMeter> {
	transient private List<WimnetProgressMeter> metersIndex = new ArrayList<WimnetProgressMeter>();
	transient private HashMap<String,WimnetProgressMeter> meters = new HashMap<String,WimnetProgressMeter>();
	public ActivityMonitor() {
		updateLastAction("Service", "Startup");
	}
	public synchronized void addMeter(WimnetProgressMeter meter) {
		try {
			// The finally block keeps the list updated even if the map step throws. A meter whose
			// id is already present replaces the earlier one in the map, while the list keeps
			// both.
			meters.put(Integer.toString(meter.getId()), meter);
		} finally {
			metersIndex.add(meter);
		}
		// Labels the action with the user's name, or with the meter's group when no user is set.
		updateLastAction(meter.getUser()!=null ? meter.getUser().getName() : meter.getGroup(), "Start activity "+meter.getId());
	}
	public synchronized void release(WimnetProgressMeter meter) {
		try {
			meters.remove(Integer.toString(meter.getId()));
		} finally {
			metersIndex.remove(meter);
		}
		updateLastAction(meter.getUser()!=null ? meter.getUser().getName() : meter.getGroup(), "End activity "+meter.getId());
	}
	/**
	 * The iterator works on a copy of the list taken under the lock, so a meter added or released
	 * while iterating is not seen by it.
	 */
	@Override
	public synchronized Iterator<WimnetProgressMeter> iterator() {
		return new ArrayList<WimnetProgressMeter>(metersIndex).iterator();
	}
	private String lastAction = "";
	private long  lastActionTime;
	public String getLastAction() {
		return lastAction;
	}
	public long getLastActionTime() {
		return lastActionTime;
	}
	public TimeUtils.TimeElements getTimeSinceLastAction() {
		return TimeUtils.runTime(System.currentTimeMillis()-lastActionTime);
	}
	/**
	 * Joins activity and argument with a space; the constructor, for example, records Service
	 * Startup.
	 */
	public void updateLastAction(String activity, String argument) {
		lastActionTime = System.currentTimeMillis();
		lastAction = activity+" "+argument;
	}
	public void interrupt(int meterId) throws Exception {
		// Reads the map without the lock; an unknown id does nothing.
		WimnetProgressMeter meter = meters.get(Integer.toString(meterId));
		if (meter != null)
			meter.interrupt();
	}
	/**
	 * Loops over the copy given by iterator(). A meter with a null caller request id throws
	 * NullPointerException here.
	 */
	public WimnetProgressMeter getMeterFromCallerRequestId(String crid) {
		try {
		for (WimnetProgressMeter meter: this)
			if (meter.getCallerRequestId().equals(crid))
				return meter;
		return null;
		} catch (ConcurrentModificationException ex) {
			return null;
		}
	}
}
