/*
 * Quarantines every file selected by checkbox in the named data source, one call per file. The
 * third argument to quarantineFile is true only for the last file in the list. An empty selection
 * makes no calls and still returns "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;

import java.util.ArrayList;

public class _QuarantineDatasourceFiles extends WIMNetAction{
	
	public _QuarantineDatasourceFiles() {
	}
	
	public String doProcess(Application application,BIASServletRequestWrapper request,WimnetProgressMeter meter)  throws Exception{
		
		String datasourceId = request.getParameter("datasource_name");
		
		DataSource ds = getWimnetService().getDataloader().getDataSource(datasourceId);
		
		ArrayList<String> files = _DeleteFileByName.getSelectedFileIdsFromCheckboxes(request);
		
		for (int i = 0; i < files.size(); i++) {
			// For three files the flags go false, false, true.
			ds.quarantineFile(files.get(i),true,i == files.size() -1);
		}
		
		return "ok";
	}
}
