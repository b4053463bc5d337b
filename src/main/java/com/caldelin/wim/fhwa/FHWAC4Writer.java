/*
 * Consumes WimnetTally objects and writes them as TMG class-card text lines, one record per
 * period. beforeOpen builds the day and hour markers and the TMGSiteNavigator that stamps station
 * codes on each record, so open must come before any write, and the station-id setters must be
 * called before open. doFilter routes by cardNumber to a per-card routine that holds one pending
 * record and writes it when the marker starts a new period. beforeClose writes the last pending
 * record.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.PeriodicMarker;
import com.wellalin.traffic.filters.VehicleConsumer;

/**
 * Encapsulates writing a FHWA C-Card
 *
 * Uses high-order WimnetObject interface.
 */
public class FHWAC4Writer extends VehicleConsumer
{

	public FHWAC4Writer()
	{
		super(2, false);
	}


	private boolean lastRecHasData = false;

	private PeriodicMarker
		markerDay,
		markerHour;

	private final FHWAC4Formatter format = new FHWAC4Formatter();

	private FHWAC3Rec rec3;

	private FHWAC4Rec rec4;

	private FHWACDRec recD;

	private TMGSiteNavigator tmgStation;

	/**
	 * Copied into the navigator in beforeOpen, so changing it on an open writer has no effect.
	 */
	private boolean useClientIdOrLoggerIdForStationId = true;
	
	private char stationIdPadChar = '!';

	private int numberOfClassesInField16 = 0;


	@Override
	protected void beforeOpen()
		throws Exception
	{
		markerDay = new PeriodicMarker(1, 0, 0, true, 0);

		markerHour = new PeriodicMarker(0, 1, 0, false, 0);

		tmgStation = new TMGSiteNavigator(getSite());

		tmgStation.setUseClientIdOrLoggerIdForStationId(useClientIdOrLoggerIdForStationId);

		tmgStation.setStationIdPadChar(stationIdPadChar);

		// When positive, this count replaces each record's own class count in writeRec4.
		numberOfClassesInField16 = tmgStation.getNumberOfClassesInField16();

	}


	public void setUse2001_or_2013(boolean value)
	{
		format.use_2001_or_2013 = value;
	}


	public void writeRec3(FHWAC3Rec v)
	{
		if (v == null) return;
		tmgStation.assignStationCodes(v);
		super.println(format.formatC3(v));

	}



	public void writeRec4(FHWAC4Rec c)
	{
		if (c == null) return;

		tmgStation.assignStationCodes(c);

		// Example: a field-16 value of 13 writes 13 classes even when the record's highest set
		// class is 9.
		int numberClasses = (numberOfClassesInField16 > 0 ? numberOfClassesInField16 : c.numberOfClasses());

		super.println(format.formatC4_New(c, numberClasses));

	}


	public void writeRecD(FHWACDRec d)
	{
		if (d == null) return;
		tmgStation.assignStationCodes(d);
		super.println(format.formatCD(d));

	}


	protected void beforeClose()
		throws Exception
	{
		if (lastRecHasData)
		{
			// cardNumber returns '4' in this class, so rec4 is the record flushed here unless a
			// subclass overrides cardNumber.
			switch(cardNumber())
			{
				case '3' : writeRec3(rec3); break;

				case '4' : writeRec4(rec4); break;

				case 'D' : writeRecD(recD); break;

			}

		}

	}



	public boolean doFilter(WimnetTally tally)
		throws Exception
	{

		switch(cardNumber())
		{
			case '3' : doFilter3(tally);  break;

			case '4' : doFilter4(tally); break;

			case 'D' : doFilterD(tally); break;

		}

		return true;
	}


	private void doFilter3(WimnetTally tally)
	{
		if ( markerDay.assess( tally.getTime()) )
		{
			if (markerDay.hasStarted()) writeRec3(rec3);
			rec3 = new FHWAC3Rec(super.getLocId());
			rec3.setTime(markerDay.current());

		}

		rec3.addVolumeCount(tally.getHour(), tally.getVehCount());

		lastRecHasData = true;

	}


	private void doFilter4(WimnetTally tally)
	{
		// Only the tally that opens an hour fills rec4; later tallies in the same hour leave it
		// unchanged.
		if ( markerHour.assess(tally.getTime()) )
		{
			if (markerHour.hasStarted()) writeRec4(rec4);

			int locid = super.getLocId();
			// A writer without its own location id falls back to the tally's.
			if (locid <= 0) locid = tally.getLocId();
			rec4 = new FHWAC4Rec(locid);

			rec4.fromTally(tally);
			// Replaces the tally time copied by fromTally with the period start from the marker.
			rec4.setTime(markerHour.current());

			lastRecHasData = true;
		}
	}



	private void doFilterD(WimnetTally tally)
		throws Exception
	{
		if ( markerHour.assess(tally.getTime()) )
		{
			if (markerHour.hasStarted()) writeRecD(recD);

			int locid = super.getLocId();
			if (locid <= 0) locid = tally.getLocId();
			recD = new FHWACDRec(locid);

			recD.fromTally(tally);
			recD.setTime(markerHour.current());

			lastRecHasData = true;
		}
	}

	
	
	public char cardNumber() { return '4'; }
	
	
	
	public void setUseClientIdOrLoggerIdForStationId(boolean value)
	{
		useClientIdOrLoggerIdForStationId = value;
	}
	
	
	public void setStationIdPadChar(char c)
	{
		stationIdPadChar = c;
	}
	
	
	
	/*
	 * Writes each non-null tally as its own C-card record.
	 */
	public boolean writeTalliesLike4(WimnetTally[] tally)
	{
		// A null tally leaves a null slot, which writeRec4 skips, so the output has one line per
		// non-null tally, in array order.
		FHWAC4Rec[] c4 = new FHWAC4Rec[tally.length];
		for (int i=0; i < tally.length; i++)
		{
			if (tally[i] != null)
			{
				int locid = tally[i].getLocId();
				c4[i] = new FHWAC4Rec(locid);
				c4[i].fromTally(tally[i]);
			}
		}

		for (int i=0; i < c4.length; i++)
		{
			writeRec4(c4[i]);
		}

		return true;
	}	

}
