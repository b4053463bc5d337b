package com.wellalin.traffic.templates;

import com.wellalin.traffic.report.ReportRequest;

/**
 * A ReportRequest built from the request type only; the other constructor
 * arguments are ignored.
 */
class KludgeReportRequest extends ReportRequest {
	private static final long serialVersionUID = 1L;

	/**
	 * Only requestType reaches the superclass; locid, combine, from and to are accepted and
	 * discarded.
	 */
	public KludgeReportRequest(int requestType,int locid,boolean combine,long from,long to) {
		super(requestType);
	}
}
