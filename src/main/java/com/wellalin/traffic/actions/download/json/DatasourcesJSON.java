/*
 * Lists datasources visible to the requesting user, limited to GCF, non-archived sources from the
 * previous year onward, as a JSON array of property maps. writeJSON builds the filter, fetches the
 * sources and converts each one with toMap. toMap resolves the survey project name through the
 * site-group store when there is one.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceFilter;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatasourcesJSON extends TrafficServerJSONHandler {

	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("Gets a list of SOLVEDEX compatible datasources", JSONInputParamDescription.InputQueryType.system, false, true, "datasources");
	}

	
	
	@Override
	public void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json)
			throws Exception {
		
		DataSourceFilter datasourceFilter = service.getDataloader().createDatasourceFilter();
		// minYear is one below the current year, so older datasources are filtered out.
		datasourceFilter.minYear = TimeUtils.currentYear() - 1;
		datasourceFilter.setOnlyGetGCF();
		datasourceFilter.setOnlyGetNonArchived();
		// The user is passed with the filter, so the list returned depends on who asks.
		List<DataSource> datasources = service.getDataloader().getDataSources(datasourceFilter, request.getUser());
		PsSiteGroup psG = service.getPs().getPsSitegroup();
		ArrayList<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		for(DataSource ds: datasources) {
			Map<String, Object> props = toMap(ds, psG);
			result.add(props);
		}
		json.writeObject(result);
	}
	
	/**
	 * Copies datasource properties under short JSON keys; every key is written even when its value
	 * is null.
	 */
	private Map<String, Object> toMap(DataSource ds, PsSiteGroup psG) throws Exception {
		HashMap<String,Object> result = new HashMap();
		result.put("id", ds.getName());
		result.put("status", ds.getProps().getStatus());
		result.put("year", ds.getProps().getYear());
		result.put("description", ds.getProps().getDescription());
		result.put("decoder", ds.getProps().getDecoder());
		result.put("config", ds.getProps().getDecoderConfig());
		result.put("stationid", ds.getProps().getStationFileIdentifier());
		String key = ds.getProps().getSurveyProject();
		result.put("surveyprojectid", key);
		// surveyproject is added only when a project key exists and the site-group store is
		// available; surveyprojectid is written either way.
		if (key != null && psG != null) {
			String projDesc = psG.getSiteGroup(key).getName();
			result.put("surveyproject", projDesc);
		}
		result.put("shortterm", ds.getProps().isSurveyData());
		result.put("srcfolder", ds.getProps().getSourceFolder().getAbsolutePath());
		result.put("ext", ds.getProps().getExtension());
		result.put("appendfront", ds.getProps().getAppendToFront());
		result.put("startswith", ds.getProps().getStartswith());
		
		// The gcrelay keys flatten the relay settings into the same flat map.
		result.put("gcrelaychainid", ds.getProps().getGCRelayProps().getChainID());
		result.put("gcrelayrefid", ds.getProps().getGCRelayProps().getReferenceID());
		result.put("gcrelayclaimtag", ds.getProps().getGCRelayProps().getClaimTag());
		result.put("gcrelaypush", ds.getProps().getGCRelayProps().isPush());
		result.put("isrealtime", ds.getProps().getRealtime());
		result.put("ignorenodata", ds.getProps().getIgnoreChannelsWithNoData());
		result.put("ignoreduplicates", ds.getProps().getIgnoreDuplicateFiles());
		result.put("failnotsameyear", ds.getProps().getFailNotSameYear());
		// filehasnovehic carries the fail-on-zero-vehicles setting, a flag rather than a count.
		result.put("filehasnovehic", ds.getProps().getFailContainZeroVehicles());
		
		return result;
	}
	
}
