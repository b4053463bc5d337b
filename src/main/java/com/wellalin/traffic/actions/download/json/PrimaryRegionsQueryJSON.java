/*
 * Lists the primary regions of the regional hierarchy, optionally with station counts per region.
 * getAllRegions pairs each region definition with its station-count grouping, matched by region
 * name, and toMap turns each pair into a sorted map of code, name, label and counts. writeJSON
 * emits those maps as a plain JSON array for the trafficserver format, or otherwise as a GeoJSON
 * feature collection keyed by the zero-padded region code and placed at the region's coordinates.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.actions.download.json.JSONInputParamDescription.InputQueryType;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.ps.MagicStationGroupingList;
import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.io.json.GeoJSONWriter;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PrimaryRegionsQueryJSON extends TrafficServerJSONHandler
{
	@Override
	protected void describe(JSONInputParamDescription result)
	{
		result.setInfo("List all the primary regions", InputQueryType.referencing, false, true, "region");
		result.addInputParam("addstationcounts", "Add current count of stations", null);								
	}
	
	@Override
	public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception
	{
		// Counts are off unless the request asks for them.
		boolean addstationcounts = request.getParameter("addstationcounts", false);								
		
		List<PrimaryRegionsQueryJSONObject> regions = getAllRegions(addstationcounts);

		if (outputFormat == JSONOutputFormat.trafficserver)
		{
			ArrayList<Map<String, Object>> features = new ArrayList<Map<String, Object>>();
			for (PrimaryRegionsQueryJSONObject r : regions)
				features.add(r.toMap());
			json.writeObject(features);
		}
		else
		{
			GeoJSONWriter writer = GeoJSONWriter.initAsFeatureCollection(json);
			for (PrimaryRegionsQueryJSONObject r : regions)
				writer.writeFeature(codeTo3DigitString(r.rd.getCode()),
						new GeoJSONParser.Point(r.rd.getLatLng()[0], r.rd.getLatLng()[1]), r.toMap());
			writer.close();
		}
	}

	/**
	 * Left-pads with zeros to three digits: 7 gives 007, 42 gives 042, 123 stays 123, and codes of
	 * 1000 or more keep all their digits.
	 */
	private String codeTo3DigitString(int value)
	{
		StringBuilder result = new StringBuilder();
		if (value < 100)
		{
			result.append('0');
			if (value < 10)
				result.append('0');
		}
		result.append(value);
		return result.toString();
	}

	private List<PrimaryRegionsQueryJSONObject> getAllRegions(boolean addstationcounts) throws Exception
	{
		MagicStationGroupingList stationsPerPrimaryRegion = new MagicStationGroupingList(20);
		// The grouping list is filled by the site-group count query only when counts are
		// requested; stationGroupCount stays null for any region hasGrouping does not match, and
		// toMap then omits the station fields.
		if (addstationcounts)
		{
				service.getPs().getPsSitegroup().getCountStationsByDeviceTypes(null, StationGroupCategory.regn, stationsPerPrimaryRegion);
		}

		List<RegionalHierarchy.RegionDefinition> regions = service.getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegions();
		
		ArrayList<PrimaryRegionsQueryJSONObject> results = new ArrayList<PrimaryRegionsQueryJSONObject>();
		for (RegionalHierarchy.RegionDefinition rd : regions)
		{
			PrimaryRegionsQueryJSONObject o = new PrimaryRegionsQueryJSONObject(rd);
			if (stationsPerPrimaryRegion.hasGrouping(rd.getName()))
				o.stationGroupCount = stationsPerPrimaryRegion.getGrouping(rd.getName());
			results.add(o);
		}
		return results;
	}

	static class PrimaryRegionsQueryJSONObject
	{
		private PrimaryRegionsQueryJSONObject(RegionalHierarchy.RegionDefinition r)
		{
			this.rd = r;
		}
		public final RegionalHierarchy.RegionDefinition rd;
		MagicStationGroupingList.MagicStationGrouping stationGroupCount = null;
		public Map<String, Object> toMap()
		{
			// A TreeMap keeps the keys in alphabetical order, so the output fields appear sorted.
			SortedMap<String, Object> result = new TreeMap<String, Object>();
			result.put("code", rd.getCode());
			result.put("name", rd.getName());
			result.put("label", rd.getLabel());
			if (stationGroupCount != null)
			{
				if (stationGroupCount.sgName != null)
					result.put("groupname", stationGroupCount.sgName);
				// monitoring types 0-2 are short term, 3 is permanent
				int shortTerm = stationGroupCount.count_of_monitype[0] +
						stationGroupCount.count_of_monitype[1] +
						stationGroupCount.count_of_monitype[2];
				int permStations = stationGroupCount.count_of_monitype[3];
				// stations_all sums all four monitoring types; counts of 2, 1, 0 and 5 give
				// stations_all 8 and stations_permanent 5.
				result.put("stations_all", shortTerm+permStations);
				result.put("stations_permanent", permStations);
			}
			return result;
		}
	}
}
