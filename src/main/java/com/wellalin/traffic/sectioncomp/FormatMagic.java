/*
 * Formats numbers and segment properties for one user. It pre-builds five decimal formats with
 * zero to four fraction digits and holds a unit formatter made for the user. It also reads display
 * labels for the LRS and segment identifiers from the application customization, falling back to
 * defaults. format(segment, field) passes itself to the property so the property can use these
 * helpers.
 */
package com.wellalin.traffic.sectioncomp;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;

import java.text.DecimalFormat;

public class FormatMagic {

	public final User user;
	public final UnitFormatter uf;

	public String LRS_ID;
	public String Segment_ID;

	private final DecimalFormat[] df = new DecimalFormat[5];

	public FormatMagic(User u) {
		// Any failure here is swallowed, leaving a label null so the defaults below apply.
		try {
		LRS_ID = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadwaySectionIdentification().getLRSIDTerm(0);
		Segment_ID = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadwaySectionIdentification().getSegmentTerm();
		} catch (Exception e) {

		}
		if (LRS_ID == null) LRS_ID = "LRS ID";
		if (Segment_ID == null) Segment_ID = "Segment ID";

		user = u;
		uf = UnitFormatter.create(u);
		df[0] = new DecimalFormat("0");
		df[1] = new DecimalFormat("0.0");
		df[2] = new DecimalFormat("0.00");
		df[3] = new DecimalFormat("0.000");
		df[4] = new DecimalFormat("0.0000");
	}
	/**
	 * sigfig is the number of fraction digits and must be 0 to 4; other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final String format(int sigfig, double number) {
		return df[sigfig].format(number);
	}

	/**
	 * Uses fewer decimals as the magnitude grows. For example, 1234.56 gives "1235", 12.3456 gives
	 * "12.35" and 0.5 gives "0.5000". The comparisons are strict, so exactly 1000 still gets one
	 * decimal.
	 */
	public final String formatSigFig(double number) {
		double absNum = Math.abs(number);
		if (absNum > 1000)
			return df[0].format(number);
		if (absNum > 100)
			return df[1].format(number);
		if (absNum > 10)
			return df[2].format(number);
		if (absNum > 1)
			return df[3].format(number);

		return df[4].format(number);
	}

	public final String format(SectionAnnualStats segment, SegmentPropertyEnum field) throws Exception 	{
		return field.get(segment, this);
	}
}
