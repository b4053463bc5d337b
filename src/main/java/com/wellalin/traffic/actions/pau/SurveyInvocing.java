/*
 * Registers the same invoicing command under the name surveyinvocing with experimental visibility,
 * keeping every other setting from its parent's initInfo.
 */
package com.wellalin.traffic.actions.pau;

public class SurveyInvocing extends SurveyInvoicing {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		super.initInfo(result);
		result.command = "surveyinvocing";
		result.visibility = CommandVisibility.experimental;
	}
	

}
