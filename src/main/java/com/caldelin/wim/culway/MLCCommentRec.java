/*
 * Parses the timestamp of a multilane Culway comment line in braces, down to the minute, and sets
 * it as the comment's time. Two-digit years starting with 9 or 0 are expanded to 19xx or 20xx
 * first. The validity flag records whether the text contains the multilane Culway version marker.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetComment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MLCCommentRec extends WimnetComment {

	private boolean m_IsValidTime;

	/**
	 * Minute precision only; the seconds in the line are never read, because the slice ends at the
	 * minutes.
	 */
	private static SimpleDateFormat format = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm");

	/*
	 * "{2003/11/02 12:00:02 Multilane CULWAY V4.28 #FFFF}"
	 */
	public MLCCommentRec(String s) throws Exception {
		super(s);
		// "{99/..." becomes "{1999/..."; after this, charAt(1) is '1', so the 20 prefix below
		// cannot also apply.
		if (s.charAt(1) == '9')
			s = s.charAt(0) + "19" + s.substring(1);

		if (s.charAt(1) == '0')
			s = s.charAt(0) + "20" + s.substring(1);		
		
		// The slice covers the 16 characters after the brace, so "{2003/11/02 12:00:02 ..." yields
		// 2003/11/02 12:00.
		Date m_Date = format.parse(s.substring(1, 1 + "yyyy/MM/dd HH:mm".length()));
		
		super.setTime(m_Date.getTime());
		// True when the marker appears anywhere after the first character of the line.
		m_IsValidTime = s.indexOf("Multilane CULWAY V") > 0;
	}

	public boolean isValidTime() {
		return m_IsValidTime;
	}

}
