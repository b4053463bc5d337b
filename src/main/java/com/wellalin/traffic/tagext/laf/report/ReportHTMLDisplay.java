/*
 * Base class for report renderers: a caller first initialises it with format options, either
 * supplied directly or built from a user, and then calls toTable with report-specific arguments.
 * init stores the user and options for subclasses to read, then runs the doInit hook.
 */
package com.wellalin.traffic.tagext.laf.report;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.CustomLocationSorter;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;

public abstract class ReportHTMLDisplay {

	protected User user;
	protected StandardReportTableFactory.ReportTableFormatOptions options;
	
	public final void initFromUserOnly(User user) throws Exception {
		init(  StandardReportTableFactory.createOptions(user));
	}
	
	/**
	 * Must run before toTable, since subclasses read options and user; doInit runs only after both
	 * fields are set.
	 */
	public final void init(StandardReportTableFactory.ReportTableFormatOptions opts) throws Exception {
		user = opts.user;
		options = opts;
		doInit();		
	}
	
	/**
	 * Looks up the location sorter from the service on every call.
	 */
	protected CustomLocationSorter getCustomLocationSorter() { 
		return WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getCustomLocationSorter(); 
	}
	
	protected void doInit() throws Exception {
		// default - is overridden if needed
	}
	
	
	
	
	public abstract HTMLTable toTable (Object... params) throws Exception;
	
}
