/*
 * Exception of type reportNotAvailable that carries the report id and method name as parameters 0
 * and 1, read back by position.
 */
package com.wellalin.traffic.report;

import com.wellalin.traffic.WimnetException;

public class ReportNotAvailableException extends WimnetException
{
	private static final long serialVersionUID = 1L;

	public ReportNotAvailableException()
	{
		super(TrafficServerExceptionType.reportNotAvailable);
	}

	public void setParams(String reportid, String method)
	{
		super.setParams(new String[]
		{ reportid, method });
	}

	public String getReportId()
	{
		return super.getParam(0, "");
	}

	public String getMethod()
	{
		return super.getParam(1, "");
	}

}
