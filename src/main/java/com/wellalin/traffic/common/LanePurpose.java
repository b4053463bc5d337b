/*
 * Lists the lane purposes; each carries a position index, a message label id for MessageLabel and
 * a two-letter short code. Lookup by position goes through getFromId, and lookup by short code,
 * ignoring case, goes through fromShortId. isMainLine, isRamp and isBiDirectional group the
 * constants.
 */
package com.wellalin.traffic.common;

public enum LanePurpose implements MessageLabel
{
	mainlane(0, 1280, "ML"), 
	frontage(1, 1281, "FR"), 
	rampon(2, 1282, "RN"), 
	rampoff(3, 1333, "RF"),
	pass(4, 1384, "OP"),
	uturn(5, 1385, "UT"),
	hov(6, 1606, "HV"),
	cturn(7, 2155, "CT"),
	cross(8, 2219, "XC"), 
	sidewalk(9, 0x0003, "SW")
	;



	private int labelId;
	private int index;
	private String shortId;

	@Override
	public int getMessageID()
	{
		return labelId;
	}

	// ------------------------------------------------------------

	public int getIndex()
	{
		return index;
	}

	LanePurpose(int index, int labelid, String shortId)
	{
		this.index = index;
		this.labelId = labelid;
		this.shortId = shortId;
	}

	public static LanePurpose getFromId(int index)
	{
		// Indexes values(), so this works only while each constant's index equals its declared
		// position (0 to 9 here). An index outside that range throws
		// ArrayIndexOutOfBoundsException.
		return values()[index];
	}

	public static LanePurpose fromShortId(String value)
	{
		// Returns null for a null code and for any code with no match; "ml" gives mainlane.
		if (value==null)
			return null;
		for (LanePurpose lp:values())
		{
			if (lp.getShortId().equalsIgnoreCase(value))
				return lp;
		}
		return null;
	}

	public String getShortId()
	{
		return shortId;
	}
	
	public boolean isMainLine()
	{
		// hov and cturn count both as main line and as bidirectional.
		return (this==LanePurpose.mainlane) || (this==LanePurpose.hov) || (this==LanePurpose.cturn);
	}
	public boolean isRamp()
	{
		return (this==LanePurpose.rampon) || (this==LanePurpose.rampoff);
	}
	public boolean isBiDirectional()
	{
		return (this==LanePurpose.hov) || (this==LanePurpose.cturn);
	}


}
