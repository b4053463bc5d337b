/*
 * Serves a stored M-E pavement design report. The MEPDG component copies the matching file into
 * the writer, and a JSON error naming the format and ID is raised when it reports no file.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.actions.download.json.JSONInputParamDescription.InputQueryType;
import com.ixnovia.io.json.SimpleJSONWriter;

public class MEPDGResultJSON extends TrafficServerJSONHandler
{
	@Override
	protected void describe(JSONInputParamDescription result)
	{
		result.setInfo("M-E pavement design report", InputQueryType.rawtraffic, true, false, "mepdg");
		result.addInputParam("_format", null, null);
		result.addInputParam("_yearfrom", null, null);
		result.addInputParam("siteid", null, null);
		result.addInputParam("_locid", null, null);
	}
	
	@Override
	public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter writer) throws Exception
	{
		String fileType = request.getParameter("_format");
		int year = request.assertInt("_yearfrom");
		int siteID_or_combID = request.assertInt("siteid");
		int locID = request.assertInt("_locid");
		boolean didWork = false;

		// A positive year selects a single-station report; zero or a negative year selects a
		// combined report, where siteid is read as a combined ID and the year and location go
		// unused.
		if (year > 0)
			didWork = service.getMEPDG().readStationHTMLFile(fileType, year, siteID_or_combID, locID, writer);
		else
		{
			didWork = service.getMEPDG().readCombinedHTMLFile(fileType, siteID_or_combID, writer);
		}
		if (!didWork)
			throwJSONException("File not found for data", fileType+", "+siteID_or_combID);
	}
}
