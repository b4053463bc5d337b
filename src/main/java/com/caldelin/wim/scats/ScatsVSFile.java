/*
 * Holds one parsed SCATS volume file as a day of periods. Each period is pre-filled with an empty
 * QuarterHourRec, so lookups by index never hit a null slot. Records are appended per intersection
 * through addPeriod, and the formatter reads channel lists, the header and per-channel counts back
 * out.
 */
package com.caldelin.wim.scats;

import java.util.Iterator;

public class ScatsVSFile extends DailyRec {

	private final int[] countPeriodsPerIntersection;
	private HeaderRec header;
	private String filename;
	
	public ScatsVSFile(String name, HeaderRec header) {
		super(header.intervalsPerFile());
		// Per-intersection cursor into periods, indexed by intersection id; addPeriod ignores ids
		// of 10000 or more.
		this.countPeriodsPerIntersection = new int[10*1000];
		this.header = header;
		this.filename = name;
		for (int i = 0; i < periods.length; i ++) {
			periods[i] = new QuarterHourRec(i);
		}
	}

	public HeaderRec getHeader() {
		return header;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Returns an empty array when the intersection has no record in that period.
	 */
	public int[] getChannelsForIntersection(int intersectionid, int period) {
		QuarterHourIntersectionRec qhir = periods[period].getIntersection(intersectionid);
		return qhir != null ? qhir.getAvailableChannels() : new int[0];
	}
	
	public int[] getIntersectionIds(int period) {
		Iterator<Integer> it = periods[period].getIds();
		int[] result = new int[periods[period].intersections.size()];
		int counter = 0;
		while (it.hasNext()) {
			result[counter] = it.next();
			counter ++;
		}
		return result;
	}

	/**
	 * Each intersection in rec goes into the next free period for that intersection, so different
	 * intersections advance independently. For example, the third record seen for id 12 lands in
	 * period 2. Once an intersection has filled every period, further records for it are dropped.
	 */
	public void addPeriod(QuarterHourRec rec) {
		Iterator<Integer> iter = rec.getIds();
		while (iter.hasNext()) {
			Integer interId = iter.next();
			QuarterHourIntersectionRec qir = rec.getIntersection(interId);
			if (interId < countPeriodsPerIntersection.length) {
				int currentPeriodForThisIntersection = countPeriodsPerIntersection[interId];
				if (currentPeriodForThisIntersection < periods.length) {
					periods[currentPeriodForThisIntersection].addIntersection(qir);
					currentPeriodForThisIntersection ++;
					countPeriodsPerIntersection[interId] = currentPeriodForThisIntersection;
				}
			}
		}
	}
	
	/**
	 * Returns counts as [period][channel] with 64 channel slots. Channels that fail isOk, and
	 * periods lacking the intersection, stay zero.
	 */
	public int[][] getCounts(int intersectionid) {
		int[][] result = new int[periods.length][64];
		for (int period = 0; period < periods.length; period ++) {
			QuarterHourIntersectionRec qhir = periods[period].getIntersection(intersectionid);
			if (qhir != null) {
				for (int channelId: qhir.getAvailableChannels()) {
					if (qhir.isOk(channelId)) {
						result[period][channelId] = qhir.getChannelValue(channelId);
					}
				}
			}
		}
		return result;
	}

}
