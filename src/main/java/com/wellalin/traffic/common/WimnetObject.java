/*
 * Base for timed traffic records, holding time, location, id, status and tag bits, price and a
 * list of time-filter ids; objects sort newest first.
 */
package com.wellalin.traffic.common;

import solvedex.traffic.formats.TimedObject;

public abstract class WimnetObject implements Comparable<WimnetObject>, TimedObject {

	/**
	 * Stays -1 until setTime is called.
	 */
	private long time = -1;
	private int locid = 0;          
	private long id;
	private boolean deleted;
	private int vendorStatus = 0;
	private int wellalinTag = 0;
	private double price;
	private StringBuffer timeFilter;

	@Override
	public long getTime() { return time; }
	public void setTime( long value ) { this.time = value; }
	
	public final int getLocId() { return locid; }
	public final void setLocId( int value ) { this.locid = value; }

	public void setId( long value ) { this.id = value; }
	public long getId() { return id; }
	
	public boolean getDeleted() { return deleted; }
	public void setDeleted( boolean value ) { this.deleted = value; }
	
	public final int getVendorstatus() { return vendorStatus; }
	public void setVendorstatus( int value ) { this.vendorStatus = value; }
	
	/**
	 * Tests one bit: a status of 5 (binary 101) gives true for flags 0 and 2, and false for flag
	 * 1.
	 */
	public final boolean hasVendorstatusflag( int flag ) {
		return ( vendorStatus >> flag & 1 ) == 1;
	}

	public final int getTransmetrictag() { return wellalinTag; }
	public void setTransmetrictag( int value ) { this.wellalinTag = value; }
	
	public final boolean hasTransmetrictagflag( int flag ) {
		return ( wellalinTag >> flag & 1 ) == 1;
	}
	
	/**
	 * True only for a positive tag, so a value with bit 31 set counts as no tag.
	 */
	public boolean hasTransmetrictagflag() {
		return wellalinTag > 0;
	}
	
	public double getPrice() { return price; }
	public void setPrice( double value ) { this.price = value;}

	// newest first
	@Override
	public int compareTo(WimnetObject obj) {
		// Long.compare with its arguments swapped puts larger times first, without the overflow a
		// subtraction could cause.
		return Long.compare(obj.getTime(), getTime());
	}
	
	/**
	 * Ids are joined with '|', so adding a then b gives a|b; null ids are ignored.
	 */
	public void addTimefilter( String timefilterId ) {
		if( timefilterId == null ) {
			return;
		}
		if( timeFilter == null ) timeFilter = new StringBuffer( timefilterId );
		else {
			timeFilter.append( '|' );
			timeFilter.append( timefilterId );
		}
	}
	
	// separated by |
	public String getTimefilters() {
		return timeFilter == null ? "" : timeFilter.toString();
	}
}
