/*
 * Plain bean holding report monitor input: report name, location id, and a start and end date,
 * each with a getter and setter. It extends no tag class and does nothing beyond storing the
 * values handed to its setters.
 */
package com.wellalin.traffic.tagext;

import java.util.Date;

public class ReportMonitorInputTag {
	
	private String reportname;
	private String user;
	private String locid;
	private Date startdate;
	private Date enddate;

	public ReportMonitorInputTag() {
	}
	
	public String getReportname() {
		return reportname;
	}
	
	public void setReportname(String newReportname) {
		reportname = newReportname;
	}
	
	public void setStartdate(Date newStartdate) {
		startdate = newStartdate;
	}
	
	public Date getStartdate() {
		return startdate;
	}
	
	public void setEnddate(Date newEnddate) {
		enddate = newEnddate;
	}
	
	public Date getEnddate() {
		return enddate;
	}

	public void setLocid(String newLocid) {
		locid = newLocid;
	}
	
	public String getLocid() {
		return locid;
	}
	
}
