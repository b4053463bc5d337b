package com.wellalin.traffic.common;

import com.ixnovia.io.StringTool;

public class PATRWorkflowData {

	public long		actionDate;
	public String	userName;
	public int		statusCode;

	public PATRWorkflowData() {
		statusCode = 0;
	}

	/**
	 * Status 2 is completed; createQC uses 1 by default and createAssignedTo uses 0.
	 */
	public boolean isCompleted() {
		return statusCode == 2;
	}

	public void setCompleted() {
		statusCode = 2;
	}

	// create a data object for a file that has generically been assigned
	public static PATRWorkflowData createAssignedTo(String qcUserName) {
		PATRWorkflowData result = new PATRWorkflowData();
		// Action time is taken when the object is created, not when it is stored.
		result.actionDate = TimeUtils.now(true);
		result.userName = qcUserName;
		result.statusCode = 0;
		return result;
	}

	// create a data object for file that has been assigned a QC user
	public static PATRWorkflowData createQC(String qcUserName) {
		return createQC(qcUserName, 1);
	}

	// create a data object for a file that has been assigned a QC user
	public static PATRWorkflowData createQC(String qcUserName, int statusCode) {
		PATRWorkflowData result = new PATRWorkflowData();
		result.actionDate = TimeUtils.now(true);
		result.userName = qcUserName;
		result.statusCode = statusCode;
		return result;
	}

	/**
	 * Reads the "actionDate|userName|statusCode" form written by toString.
	 */
	public static PATRWorkflowData parse(String desc) {

		PATRWorkflowData result = new PATRWorkflowData();
		// Status starts at 1 so input whose date or user field is bad keeps status 1; parsing
		// stops at the first failure, leaving later fields at their defaults.
		result.statusCode = 1;

		try {
			String[] fields = StringTool.split(desc, '|');
			result.actionDate = Long.parseLong(fields[0]);
			result.userName = fields[1];
			result.statusCode = Integer.parseInt(fields[2]);
		} catch(Exception e) {

		}

		return result;
	}

	@Override
	public String toString() {
		// A null user name is written as an empty string, so after parse it comes back as ""
		// rather than null.
		return actionDate + "|" + (userName != null ? userName : "") + "|" + statusCode;
	}

}
