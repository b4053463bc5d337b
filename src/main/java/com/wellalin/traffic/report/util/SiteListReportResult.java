/*
 * Holds the station list for a site report and reads the request parameters that shape it: an
 * optional grouping field, the source of the stations and a stored query key. readStream parses
 * SiteXML into a new StationList and stores it, and writeStream formats the stored list as
 * SiteXML.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Parse SiteXML as report defines
 */
public class SiteListReportResult extends ReportResult
{	public enum SourceOfStations
	{	stationgroup
	,	maintenance
	,	storedstationquery
	}
	/**
	 * 
	 * @return can be null if not categorised
	 */
	public StationFieldEnum getGroupBy()
	{	try
		{	String groupBy = super.getRequest().getParameter("groupby");
			// valueOf fails on a null or unmatched name, and the catch turns any failure into
			// null.
			return StationFieldEnum.valueOf(groupBy);
		}
		catch (Exception ex)
		{	return null;	}
	}
	/**
	 * @return the requested source, stationgroup if missing or unknown
	 */
	public SourceOfStations getSource()
	{	try
		{	return SourceOfStations.valueOf(getRequest().assertString("source"));	}
		catch (Exception ex)
		{	return SourceOfStations.stationgroup;	}
	}
	/**
	 * Unlike the two getters above, this one passes any exception from assertString on to the
	 * caller.
	 */
	public String getStationFinderQueryID() throws Exception
	{	return getRequest().assertString("_key");	}
	private StationList sites;
	public void setSites(StationList value) { sites = value;	}
	public StationList getSites() { return sites;	}
	public void readStream(InputStream in) throws Exception
	{	SiteXMLParser sxml = new SiteXMLParser();
		StationList result = new StationList();
		// The stored sites are replaced only after parse returns.
		sxml.parse(in, result);
		setSites(result);
	}
	public void writeStream(OutputStream os, String EOL) throws Exception
	{	SiteXMLWriter sxml = new SiteXMLWriter();
		sxml.format(getSites(), os);
	}
}
