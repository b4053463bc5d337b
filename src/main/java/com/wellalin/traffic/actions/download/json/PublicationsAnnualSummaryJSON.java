/*
 * Summarizes published AADT and AADTT counts by year. It fetches counts for both statistics once,
 * then builds one object per year from the first to the last year in the summary, each splitting
 * the counts into three groups.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.actions.download.json.JSONInputParamDescription.InputQueryType;
import com.wellalin.traffic.publish.PublicationCountSummaries;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashMap;

public class PublicationsAnnualSummaryJSON extends TrafficServerJSONHandler
{
	@Override
	protected void describe(JSONInputParamDescription result)
	{
		result.setInfo("Summarize available publications by year", InputQueryType.system, false, true, "pubannualsummary");
	}

	@Override
	public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception
	{
		PublicationCountSummaries summaries = service.getPs().getPsPublications().countStatsByYear(new String[] { "aadt", "aadtt" });

		ArrayList<HashMap<String, Object>> annualData = new ArrayList<HashMap<String, Object>>();
		// The range includes both ends, so every year in between gets an entry.
		for (int year = summaries.getFirstYear(); year <= summaries.getLastYear(); year++)
		{
			HashMap<String, Object> aso = toAnnualSummaryObject(year, summaries);
			annualData.add(aso);
		}

		json.writeObject(annualData);
	}

	private HashMap<String, Object> toAnnualSummaryObject(int year, PublicationCountSummaries summaries)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("year", year);


		// The third argument of getValue picks the group: 1 for human_obs, 2 for short_term and 3
		// for patr; aadt counts become volumerecs and aadtt counts classrecs.
		HashMap<String, Integer> human_obs = new HashMap<String, Integer>();
		human_obs.put("volumerecs", summaries.getValue(year, "aadt", 1));
		human_obs.put("classrecs", summaries.getValue(year, "aadtt", 1));
		result.put("human_obs", human_obs);

		HashMap<String, Integer> short_term = new HashMap<String, Integer>();
		short_term.put("volumerecs", summaries.getValue(year, "aadt", 2));
		short_term.put("classrecs", summaries.getValue(year, "aadtt", 2));
		result.put("short_term", short_term);

		HashMap<String, Integer> patr = new HashMap<String, Integer>();
		patr.put("volumerecs", summaries.getValue(year, "aadt", 3));
		patr.put("classrecs", summaries.getValue(year, "aadtt", 3));
		result.put("patr", patr);

		return result;
	}
}
