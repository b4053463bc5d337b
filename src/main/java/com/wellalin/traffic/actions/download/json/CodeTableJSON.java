/*
 * Serves code table data as JSON through CodeTableWidget. With code absent or MASTER it returns a
 * map from each code group name to that group's tables; otherwise it returns the rows of the named
 * table. Both shapes take id and description from the first two columns of each row.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.tagext.laf.CodeTableWidget;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CodeTableJSON  extends TrafficServerJSONHandler {


	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Gets a code table", JSONInputParamDescription.InputQueryType.system, false, true, "codetable");
		result.addInputParam("code", "Code table index" , "MASTER");
	}

	@Override
	public void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		String codeID = request.getParameter("code");
		// A missing code falls back to MASTER, the same default that describe advertises.
		if (codeID==null) codeID="MASTER";
		
		//TODO: Replace this with direct access to table data and not the CodeTableWidget
		CodeTableWidget widget = new CodeTableWidget(null);
		if (codeID.equals("MASTER")) {
			HashMap<String, ArrayList<HashMap<String,String>>> o = new HashMap();
			for(CodeTableWidget.CodeGroupType cgt: CodeTableWidget.CodeGroupType.values() ) {
				List<String[]> data = widget.getRawTableInfo(cgt);
				// Groups with no tables are left out of the map rather than written as empty
				// lists.
				if (data.size() > 0) {
					ArrayList<HashMap<String, String>> tablesInGroup = new ArrayList<>();
					for(String[] values: data) {
						HashMap<String,String> hm = new HashMap();
						hm.put("id", values[0]);
						hm.put("description", values[1]);
						tablesInGroup.add(hm);
					}
					o.put(cgt.name(),  tablesInGroup);
				}
			}
			json.writeObject(o);	
		} else {
			// The table is chosen by setting the widget's code parameter before its data is read.
			widget.options.setCodeParam(codeID);
			List<HashMap<String,String>> o = new ArrayList<>();
			for(String[] values: widget.getRawTableData()) {
				HashMap<String,String> hm = new HashMap();
				hm.put("id", values[0]);
				hm.put("description", values[1]);
				o.add(hm);
			}
			json.writeObject(o);			
		}
	}
}
