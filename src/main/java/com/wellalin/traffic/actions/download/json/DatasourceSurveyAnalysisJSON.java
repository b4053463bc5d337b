/*
 * Runs short-term survey analysis on one named datasource and writes the result as JSON through
 * ShortTermSurveyAnalysisTable. A progress meter tied to the requesting user follows the run. It
 * is marked completed in a finally block, so it ends even when the analysis or the writing throws.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.SurveyAnalysisDownload;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.tagext.laf.ShortTermSurveyAnalysisTable;
import com.ixnovia.io.json.SimpleJSONWriter;

public class DatasourceSurveyAnalysisJSON extends TrafficServerJSONHandler {


	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Gets survey analysis information from a datasource", JSONInputParamDescription.InputQueryType.system, false, true, "results");
		result.addInputParam("datasource_name", "The datasource ID" , null);
	}


	
	@Override
	public void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		String dsName = request.assertString("datasource_name");
		DataSource datasource = service.getDataloader().getDataSource(dsName);
		WimnetProgressMeter meter = service.newProgressMeter(this, request.getUser());
		try {
			SurveyAnalysisDownload.AnalyzedObjects data = SurveyAnalysisDownload.analyze(datasource,
					null, service, meter);
			ShortTermSurveyAnalysisTable stat = new ShortTermSurveyAnalysisTable(null);
			// The analysis and the computer used for printing both come from the same analyze
			// call.
			stat.printShortTermSurveyAnalysisJSON(data.getSurveyAnalysis(), data.getComputer(), json);	
		} finally {
			meter.completed();
		}
		
		
	}


}
