package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.Map;

/**
 * This enum defines error codes or Id's used in data processing to mark
 * error encountered by a QA procedure when processing a station/daily level of
 * data in Traffic DB
 * 
 *
 */
public enum FileQCRule  implements NameDescriptionInterface{
	UNDERGROUPMASS("qa.obs.undermassthresh","Axle group weight",1, true),
	OVERGROUPMASS("qa.obs.overmassthresh","Axle group weight",2, true),
	UNDERSPEED("qa.obs.underspeedthresh","Vehicle speed",1, true),
	OVERSPEED("qa.obs.overspeedthresh","Vehicle speed",2, true),
	UNDERAXLELENGTH("qa.obs.underlengththresh","Axle length",1, true),
	OVERAXLELENGTH("qa.obs.overlengththresh","Axle length",2, true),
	MINAXLE("qa.obs.minaxles","Number of axles",1, true),
	MAXAXLE("qa.obs.maxaxles","Number of axles",2, true),
	TIMESEQUENCE("qa.obs.timeseq","Time sequence",0, true),
	CONCAT("qa.obs.concat","Concatenated vehicles",0, true),
	DECONCAT("qa.obs.deconcat","De-Concatenated vehicles",0, true),
	SHRINK("qa.obs.shrink","Vehicle shrunk",0, true),
	WHEELBASEMAX("qa.obs.overwbasethresh","Wheel base",2, true),
	WHEELBASEMIN("qa.obs.underwbasethresh","Wheel base",1, false),
	ERRORCLASS("qa.obs.errorclass","Error class",0, false),
	/**
	 * Shares its tag with UNDERGROUPMASS, and MAXAXLEWEIGHT with OVERGROUPMASS, so
	 * numberOfFailures returns the same count for each pair.
	 */
	MINAXLEWEIGHT("qa.obs.undermassthresh","Axle weight",1, true),
	MAXAXLEWEIGHT("qa.obs.overmassthresh","Axle weight",2, true);

	public final boolean isUsed;
	public final String qcTag;
	private final String desc;
	
	/**
	 * Default <code>FileQCRule</code> constructor.
	 * @param qcTag vehicle error label
	 * @param desc base description
	 * @param desc_null_TooLow_TooHigh 1 appends " too low", 2 appends " too high", otherwise nothing
	 * @param used whether this rule is used
	 */
	private FileQCRule(String qcTag,String desc, int desc_null_TooLow_TooHigh, boolean used){
		this.qcTag = qcTag;
		this.isUsed = used;
		// Example: "Vehicle speed" with 2 becomes "Vehicle speed too high".
		switch (desc_null_TooLow_TooHigh){
		case 1:
			this.desc = desc+" too low";
			break;
		case 2: 
			this.desc = desc+" too high";
			break;
		default: 
			this.desc = desc;
			break;
		}
	}

	/**
	 * Return the ordinal of this member inside its enum definition.
	 * @return the ordinal of this member inside its enum definition.
	 */
	public int getIndex(){
		// Index follows declaration order, so inserting a constant shifts later indexes.
		return ordinal();
	}

	@Override
	public String getId(){
		return qcTag;
	}
	
	@Override
	public String getDescription(){
		return desc;
	}
		
	/**
	 * Read from the<code>map</code> argument, this method retrieves
	 * the number of failures of <code>this</code> quality control type found
	 * within cumulated data this map refers to.<br>
	 * @param m_Props map of quality control values reported for the cumulated
	 * data this map refers to.
	 * @return the number of failures in cumulated data this map refers to, or 0 if unavailable.
	 */
	public int numberOfFailures(Map m_Props){
		// A missing key, null value or non-numeric text all give 0 rather than an error.
		try {
			return Integer.parseInt(m_Props.get(qcTag).toString());
		} catch (Exception ex) {
			return 0;
		}
	}
}
