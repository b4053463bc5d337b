/*
 * Records one downloaded file with its station and a year-to-minute date, which getTime turns into
 * milliseconds. A record built from a year alone gives a year-only time, and a year of 0 gives
 * time 0.
 */
package com.wellalin.traffic.relay;

import solvedex.relayapi.receiving.TrackRequest;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.StationID;
import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GCDataRelayFile implements TimedObject {
	public final File resultFile;
	public final StationID stationID = new StationID();
	/**
	 * Holds year, month, day, hour and minute in that order; the month comes from Calendar.MONTH,
	 * so it is zero-based.
	 */
	public final int [] YMD_HM = new int[5];

	public long getTime() {
		// A year of 0 means no date is known, so the time is 0.
		if (YMD_HM[0]==0) return 0;
		GregorianCalendar gc = null;
		// A day above 0 means all five fields were set by the timestamp constructor; otherwise
		// only the year is used.
		if (YMD_HM[2]>0) {
			gc = RawFmtUtils.newGregorianCalendar(YMD_HM[0], YMD_HM[1], YMD_HM[2], YMD_HM[3]);
			gc.set(Calendar.MINUTE, YMD_HM[4]);
		}else {
			gc = RawFmtUtils.newGregorianCalendar(YMD_HM[0], 0, 0, 0);
		}
		return gc.getTimeInMillis();
	}
	
	public TrackRequest.OperationResult claimResponse = null;
	public String subFolder;
	public GCDataRelayFile(String geo_id, int fileYear, File f) {
		stationID.set(geo_id);
		YMD_HM[0] = fileYear;
		resultFile = f;
	}
	/**
	 * Splits the timestamp into the five fields, and the seconds are dropped.
	 */
	public GCDataRelayFile(String geo_id, long time, File f) {
		this (geo_id, 0, f);
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(time);
		YMD_HM[0] = gc.get(Calendar.YEAR);
		YMD_HM[1] = gc.get(Calendar.MONTH);
		YMD_HM[2] = gc.get(Calendar.DATE );
		YMD_HM[3] = gc.get(Calendar.HOUR_OF_DAY);
		YMD_HM[4] = gc.get(Calendar.MINUTE);		
	}
 	
}
