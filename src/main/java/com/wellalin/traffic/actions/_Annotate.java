/*
 * Builds a QA comment for one location from the request. The comment takes its heading, details,
 * location id and a date given as separate year, month and day fields, and the action answers
 * "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.qa.QaComment;

import java.util.GregorianCalendar;

public class _Annotate extends WIMNetAction  {

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
		
		int locid = request.assertInt("_locid");
		
		int year = request.assertInt("year");
		int month = request.assertInt("month");
		int day = request.assertInt("day");
		// All three date parts are required request values. The time stored on the comment is this
		// calendar's instant in milliseconds.
		GregorianCalendar gc = TimeUtils.newCalendar(year, month, day);
		
		QaComment comment = new QaComment();
		comment.setCategory(request.getParameter("heading"));
		comment.setDetails(request.getParameter("details"));
		comment.setLocId(locid);
		comment.setTime(gc.getTimeInMillis());
		
		return "ok";
	}
}
