/*
 * Replaces the rules of a named time filter group for one object id over a date range. The request
 * overload parses both dates, and the User overload reads the rules text as XML into a TimeFilter
 * before passing it to update.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterXMLReader;

import java.util.Date;

public class _TimeFilterUpdate extends WIMNetAction
{
	public _TimeFilterUpdate()
	{
	}
	
   public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter progressMeter) throws Exception
   {
       String filterGroupName = r.assertString("_heading");
       String objectId = r.assertString("objid");
       // Both dates must use the yyyy/MM/dd form, and all parameters are asserted, so a missing
       // one stops the request before any update.
       this.doProcess(r.getUser(), filterGroupName, r.assertString("rules"), r.assertDate("fromdate", "yyyy/MM/dd"), r.assertDate("todate", "yyyy/MM/dd"), objectId);
       // Only the request path logs, after update returns; calling the User overload directly
       // writes no log entry.
       super.log(r.getUser(), "updatetimefilter", filterGroupName);
       return "ok";
   }

   public void doProcess(User owner, String filterGroupName, String rules, Date from, Date to, String objectId) throws Exception
   {
		TimeFilterXMLReader tfb = new TimeFilterXMLReader();
		// The parsed result is cast to TimeFilter, so rules that read into another type raise
		// ClassCastException.
		TimeFilter tf = (TimeFilter)tfb.read(rules);
		this.getWimnetService().getPs().getPsTimeFilters().update(owner, filterGroupName, tf, from, to, objectId);
   }
}
