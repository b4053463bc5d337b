/*
 * Base for tally records that UniversalBinRecordList groups into periods: hasMultiplePerPeriod
 * decides whether the list numbers a record within its period, that index decides where ByPeriod
 * starts a set, and toTally writes into an HourlyTallyRecord.
 */
package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.HourlyTallyRecord;

import java.util.GregorianCalendar;

public abstract class UniversalTallyRecord extends UniversalTrafficDataRecord {

	public UniversalTallyRecord(EnumRecordType recType) {
		super(recType);
	}

	public abstract void toTally(TCCStationHeader stationHeader,
			HourlyTallyRecord tally, GregorianCalendar cal, int periodIndex);

	public abstract boolean hasMultiplePerPeriod();

	public abstract void setIndexWithinPeriod(int idx);

	public abstract int getIndexWithinPeriod();
}
