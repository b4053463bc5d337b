/*
 * Holds the header values for one recording: site identity, channel headings, start and end
 * stamps, and the pair of record kinds b1 and b2 chosen from a key. getNumberOfBinsPerChannel
 * combines the two kinds' bin counts by adding or multiplying them, as the key says.
 */
package com.caldelin.wim.goldenriver;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MarksmanHeaderRec {
	public int numChannels() {
		return channels!=null? channels.length: 0;
	}
	
	/**
	 * Replaces any existing headings with value new ones, numbered from 0.
	 */
	public void setChannels(int value) {
		this.channels = new GR_TextHeaderRec.ChannelHeading[value];
		for (int i=0;i<channels.length;i++) {
			channels[i] = new GR_TextHeaderRec.ChannelHeading();
			channels[i].channel = i;
		}
	}
	
	public GR_TextHeaderRec.ChannelHeading[] channels;
	
	public final int numClasses = 6;
	
    public String siteId;
    public String siteName; 
    public String fileName; 
    public String instrumentSerial;
    public String gridRef;

    /**
     * Returns the trimmed id, or null when none is set.
     */
    public String getSiteID() {
    	return siteId!=null? siteId.trim(): null; 
    }

    public String getSiteName() {
		return siteName!=null? siteName.trim(): null;
	}

	/**
	 * Holds five integers per stamp; element 1 is lowered by one for the calendar call, and
	 * element 4 is set as the minute.
	 */
	public final int[] from = new int[5];
	public long getFrom() {
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(from[2], from[1]-1, from[0], from[3]);
		gc.set(Calendar.MINUTE, from[4]);
		return gc.getTimeInMillis();
	}
	
	public final int[] to = new int[5];
	public long getTo() {
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(to[2], to[1]-1, to[0], to[3]);
		gc.set(Calendar.MINUTE, to[4]);
		return gc.getTimeInMillis();
	}

    public MarksmanHeaderDataType b1;
    public MarksmanHeaderDataType b2; 

    private final MarksmanHeaderDataType key;
    /**
     * Keys other than CLS and the three combined kinds leave the default pair, CNT and NON.
     */
    public MarksmanHeaderRec(MarksmanHeaderDataType key) {
    	this.key = key;
    	b1 = MarksmanHeaderDataType.CNT; b2 = MarksmanHeaderDataType.NON;
    	if (key==MarksmanHeaderDataType.CLS)  { b1 = MarksmanHeaderDataType.CLS;  b2 = MarksmanHeaderDataType.NON; }
    	else if (key==MarksmanHeaderDataType.CLS_MULT_DRN) { b1 = MarksmanHeaderDataType.CLS;  b2 =  MarksmanHeaderDataType.DRN; }
    	else if (key==MarksmanHeaderDataType.CLS_PLUS_DRN) { b1 = MarksmanHeaderDataType.CLS;  b2 =  MarksmanHeaderDataType.DRN; }
    	else if (key==MarksmanHeaderDataType.SPD_MULT_LEN) { b1 = MarksmanHeaderDataType.SPD;  b2 =  MarksmanHeaderDataType.LEN; }
    }
    
    public MarksmanHeaderRec() {
    	b1 = MarksmanHeaderDataType.CNT; b2 = MarksmanHeaderDataType.NON;
    	this.key = MarksmanHeaderDataType.CNT;
    }
    
	/**
	 * Gives 6 × 2 = 12 for CLS_MULT_DRN, 6 + 2 = 8 for CLS_PLUS_DRN, 12 × 4 = 48 for SPD_MULT_LEN
	 * and 1 + 0 = 1 for the default CNT.
	 */
	public int getNumberOfBinsPerChannel() {
	    int b1Bins = b1.getNumberOfBins(this);
	    int b2Bins = b2.getNumberOfBins(this);
	    if (key.isAddOrMult())
	    	return b1Bins + b2Bins;
	    else 
	    	return b1Bins * b2Bins;
	}
}
