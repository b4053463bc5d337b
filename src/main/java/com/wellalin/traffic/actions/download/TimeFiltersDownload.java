/*
 * Serves one named time filter group as a download in the format given by the "format" request
 * parameter, which defaults to wimnetxml. getInfo picks the MIME type and the name "tf_" plus the
 * group name. getFile opens a temporary file and hands its stream to getFileOneFilter. That method
 * writes a format header and looks up the group. The group's level decides which filters it
 * fetches: one world filter, one site group filter, or one filter per station or per logging
 * position of the site group. Each filter goes through writeRules, and a footer follows at the
 * end. The static CSV helpers write rule rows and read them back into TimeFilterDayRule objects.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeFilterXMLWriter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.PAURawDataWriter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsTimeFilters;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.ietf.ICalendarWriter;
import org.ietf.VCALENDAR;
import org.ietf.VEVENT;

public class TimeFiltersDownload extends DownloadableItem
{

	/**
	 * The constant names are matched with valueOf against the raw request value, so the parameter
	 * must spell one exactly or an IllegalArgumentException is thrown.
	 */
	enum TF_Format
	{
		wimnetxml, wimnetcsv, icalendar, pau, gcf;
	}

	protected DownloadableItemInfo getInfo() throws Exception
	{
		String tfname = getRequest().assertString("tfname");
		TF_Format ft = TF_Format.valueOf(getRequest().getParameter("format", TF_Format.wimnetxml.name()));
		String fileName = "tf_" + tfname;
		switch (ft)
		{
			case gcf:
				return new DownloadableItemInfo(MimeInfo.MIME_TXT, "tf_" + tfname, true);
			case icalendar:
				return new DownloadableItemInfo(MimeInfo.MIME_VCARD, fileName, true);
			case pau:
				return new DownloadableItemInfo(MimeInfo.MIME_PAU, fileName, true);
			case wimnetcsv:
				return new DownloadableItemInfo(MimeInfo.MIME_CSV, fileName, true);
			case wimnetxml:
			default:
				return new DownloadableItemInfo(MimeInfo.MIME_XML, fileName, true);
		}
	} 

	/**
	 * The year defaults to the current year, and writeRules treats 0 as every year. The year only
	 * matters for the per-day CSV export.
	 */
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		TF_Format ft = TF_Format.valueOf(getRequest().getParameter("format", TF_Format.wimnetxml.name()));
		String tfname = getRequest().assertString("tfname");
		boolean inverted = getRequest().getParameter("inverted", false);
		String sitegroup = getRequest().assertString("sitegroup");

		// Only the value "rules" gives one CSV row per rule; any other value gives one row per
		// filtered day, and the choice only affects wimnetcsv.
		boolean exportRulesOrDays = getRequest().assertString("exporttype").equals("rules");
		int year = getRequest().getParameter("year", TimeUtils.currentYear());

		//the output file
		File f = createTempFile(downloadInfo);
		FileOutputStream fos = new FileOutputStream(f);
		try
		{
			getFileOneFilter(ft, tfname, inverted, sitegroup, exportRulesOrDays, year, meter, fos);
		}
		finally
		{
			// The stream is flushed and closed in finally so the temp file is released even when
			// the export throws.
			fos.flush();
			fos.close();
		}
		return f;
	}
	/**
	 * The method flushes the PrintWriter but never closes either stream, so the caller owns the
	 * OutputStream. The XML branch writes straight to the raw stream while every other format goes
	 * through the PrintWriter, so the two must be kept in step by flushing.
	 */
	public void getFileOneFilter(TF_Format dataType, String tfname, boolean inverted, String sitegroup, boolean exportRulesOrDays, int year, WimnetProgressMeter meter,  OutputStream fos) throws Exception
	{
		PrintWriter pw = new PrintWriter(fos);
		try
		{
			// Each of these is created only for its own format and stays null otherwise;
			// writeRules only uses them in the matching branch.
			PAURawDataWriter pauWriter = null;
			ICalendar ical = null;
			
			// gcf has no header here and no footer below.
			switch (dataType)
			{
				case wimnetxml:
					pw.println("<timefilters>");
					break;
				case wimnetcsv:
					pw.println("site id,location id,name,date,timefilter id,active,description");
					break;
				case icalendar:
					ical = new ICalendar();
					break;
				case pau:
					pauWriter = new PAURawDataWriter();
					pauWriter.initAddress(pw, "Time filter export", tfname, sitegroup);
					break;
			}
			// This flush is needed before any XML filter is written to the raw stream, or the
			// buffered opening tag would land after it.
			pw.flush();

			PsTimeFilters ps = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters();

			//First find the TimeFilterGroup. Then find its level, then collect objects in that group and then collect 
			//TimeFilters on that object. 
			TimeFilterGroup updateTfp = ps.getGroup(tfname);
			//use the description as the name
			updateTfp.setName(updateTfp.getDescription());
			
			// The level chooses the object id used in the lookup: "-" for WORLD, the site group
			// name for STATIONGROUP, the numeric station id for STATION and the numeric position
			// id for LOCATION. SECONDARY writes no filters, only header and footer.
			TimeFilterGroupLevel level = updateTfp.getLevel();
			switch (level)
			{
			
				case SECONDARY:
					break;
				case WORLD:
				{
					TimeFilter timeFilter = ps.getByNameAndObjectId(tfname, "-", TimeFilterGroupLevel.WORLD);
					if (timeFilter != null)
					{
						// The object id is replaced with the requested site group so the output
						// names that group rather than "-".
						timeFilter.setObjectId(sitegroup);
						timeFilter.updateFilterGroup(updateTfp);
						writeRules(timeFilter, year, null, null, -1, null, dataType, exportRulesOrDays, fos, pw, ical, pauWriter);
					}
					break;
				}
				case STATIONGROUP:
				{
					SiteGroup sg =  WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(sitegroup);
					ps.getGroup(tfname);
					
					TimeFilter timeFilter = ps.getByNameAndObjectId(tfname, sitegroup, TimeFilterGroupLevel.STATIONGROUP);
					if (timeFilter != null)
					{
						timeFilter.setObjectId(sitegroup);
						timeFilter.updateFilterGroup(updateTfp);
						// The group description is passed on because the PAU format uses it as the
						// object id for site group filters.
						writeRules(timeFilter, year, sg.getDescription(), null, -1, null, dataType, exportRulesOrDays, fos, pw, ical, pauWriter);
					}
					break;
				}
				// Stations are loaded for every other level. Filters are written only for STATION
				// and LOCATION; for any further level the loop still reports progress but writes
				// nothing.
				default:
				{
					//Multiple station/location for _any_ other type of filter
					StationList sites = new StationList();
					WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sitegroup, true, true, -1, sites);
					if (sites.size() > 0)
					{
						sites.sortByClientId();
						// The target is the station count and progress(i) is reported before each
						// station, so ten stations report 0 through 9.
						meter.setProgressTarget(sites.size());
						meter.setAddProgressUpdatesToHistory(false);
						for (int i = 0; i < sites.size(); ++i)
						{
							TrafficMonitoringStation site = sites.get(i);
							meter.progress(i);
							meter.action("Exporting Station", site.getClientID());
							if (level == TimeFilterGroupLevel.STATION)
							{
								// The lookup uses the internal numeric id, while the written
								// object id is the station's client id.
								TimeFilter timeFilter = ps.getByNameAndObjectId(tfname, Integer.toString(site.getId()), TimeFilterGroupLevel.STATION);
								if (timeFilter != null)
								{
									timeFilter.setObjectId(site.getClientID());
									timeFilter.updateFilterGroup(updateTfp);
									writeRules(timeFilter, year, null, site.getClientID(), -1, null, dataType, exportRulesOrDays, fos, pw, ical, pauWriter);
								}
							}
							else
							{
								for (int s = 0; s < site.size(); ++s)
								{
									LoggingPosition lp = site.getPosition(s);
									if (updateTfp.getLevel() == TimeFilterGroupLevel.LOCATION)
									{
										// Each logging position is looked up by its numeric id and
										// written with both that id and its client id as the
										// location fields.
										TimeFilter timeFilter = ps.getByNameAndObjectId(tfname, Integer.toString(lp.getId()), TimeFilterGroupLevel.LOCATION);
										if (timeFilter != null)
										{
											timeFilter.setObjectId(lp.getClientID());
											timeFilter.updateFilterGroup(updateTfp);
											writeRules(timeFilter, year, null, site.getClientID(), lp.getId(), lp.getClientID(), dataType, exportRulesOrDays, fos, pw, ical, pauWriter);
										}
									}
								}
							}
						}
					}
				}
			}
			// iCalendar events from every filter are collected in one calendar and printed only
			// here, so nothing iCalendar-specific is written until all filters are done.
			switch (dataType)
			{
				case wimnetxml:
					pw.println("</timefilters>");
					break;
				case icalendar:
					ical.dump(pw);
					break;
			}
			
		}
		finally
		{
			// The stream is only flushed and not closed, since the caller closes it.
			pw.flush();
		}
	}

	private void doStation()
	{
	}


	/**
	 * Fans one filter out to the writer for the chosen format. The context arguments (group
	 * description, station id, location ids) are null or -1 where the caller's level does not
	 * supply them.
	 */
	private void writeRules(TimeFilter timefilter, int year, String groupDesc, String stationId, int locid, String clientLocId, TF_Format dataType, boolean exportRulesOrDays, OutputStream fos, PrintWriter pw, ICalendar ical, PAURawDataWriter pauWriter) throws Exception
	{
		if (timefilter == null)
		{
			return;
		}
		switch (dataType)
		{
			case wimnetxml:
				writeAsXML(fos, timefilter);
				break;
			case wimnetcsv:
			{
				if (exportRulesOrDays)
				{
					writeRulesAsCSV(pw, timefilter, stationId, locid);
				}
				else
				{
					// A year of 0 expands to the range from 2000 through the current year. Any
					// other value exports that single year.
					int fromYear = year;
					int toYear = year;
					if (year == 0)//year=0 is the magic word that means everything
					{
						fromYear = 2000;
						toYear = TimeUtils.currentYear();
					}
					writeDaysAsCSV(pw, timefilter, stationId, locid, fromYear, toYear);
				}
				break;
			}
			case icalendar:
				ical.add(timefilter, stationId);
				break;
			case pau:
			{
				// The PAU object id follows the filter's level. A WORLD filter matches none of
				// these cases and keeps a null id.
				String objID = null;
				switch (timefilter.getLevel())
				{
					case STATIONGROUP:
						objID = groupDesc;
						break;
					case LOCATION:
						objID = clientLocId;
						break;
					case STATION:
						objID = stationId;
						break;
				}
				for (int i = 0; i < timefilter.size(); ++i)
				{
					TimeFilterRule rule = timefilter.get(i);
					// One PAU event is written per rule, carrying only the rule's start time and
					// description.
					pauWriter.writeTimeFilterEvent(timefilter.getFilterGroupName(), objID, rule.getStarting(), true, rule.getDescription(), 1);
				}
				break;
			}
			case gcf:
			{
				writeAsGCF(pw, stationId, timefilter);
			}
		}
	}

	/**
	 * A fresh TimeFilterXMLWriter is made for each filter and writes directly to the raw stream.
	 */
	private void writeAsXML(OutputStream out, TimeFilter tf) throws Exception
	{
		if (tf == null)
		{
			return;
		}
		TimeFilterXMLWriter writer = new TimeFilterXMLWriter(out);
		writer.write(tf);
	}

	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by all callers, which is why
	 * every use below is wrapped in synchronized (sdf).
	 */
	private final static SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm");

	/**
	 * "site id,location id,name,date,timefilter id,active"
	 * 
	 * @param out
	 * @param tf
	 * @throws Exception 
	 */
	public void writeDaysAsCSV(PrintWriter out, TimeFilter tf, String siteid, int locid, int fromYear, int toYear) throws Exception
	{
		{
			// Walks one calendar day at a time from midnight on 1 January of fromYear up to, but
			// not including, 1 January after toYear. A single non-leap year gives 365 checks.
			final GregorianCalendar gc = TimeUtils.newCalendar(fromYear, 0, 1, 0, 0, 0, 0);
			final long endTime = TimeUtils.newCalendar(toYear + 1, 0, 1, 0, 0, 0, 0).getTimeInMillis();
			while (gc.getTimeInMillis() < endTime)
			{
				boolean dayIsFiltered = true;
				// A day that passes doFilter is skipped, so only rejected days are written, and
				// the printed flag column is therefore always true.
				if (tf.doFilter(gc.getTimeInMillis()))
				{
					dayIsFiltered = false;
				}
				if (dayIsFiltered)//Ie if day is invalid then output it, else do nothing
				{
					out.print(siteid);
					out.print(',');
					out.print(locid);
					out.print(',');
					out.print(tf.getFilterGroupName());
					out.print(',');
					synchronized (sdf) { out.print(sdf.format(gc.getTime())); }
					out.print(',');
					out.print(tf.getFilterId());
					out.print(',');
					out.print(dayIsFiltered);
					out.print(',');
					// The row ends after a trailing comma, leaving the description column empty.
					out.println();
					out.flush();
				}
				// GregorianCalendar.add rolls over month and year boundaries, so the loop needs no
				// special cases.
				gc.add(GregorianCalendar.DAY_OF_MONTH, 1);
			}
		}
	}

	private void writeAsGCF(PrintWriter out, String stationID, TimeFilter tf) throws Exception
	{
	}

	/**
	 * Writes one row per rule, using the filter's group name and id in every row; a null filter
	 * writes nothing.
	 */
	public void writeRulesAsCSV(PrintWriter out, TimeFilter tf, String stationId, int locid) throws Exception
	{
		if (tf == null)
		{
			return;
		}
		for (int i = 0; i < tf.size(); ++i)
		{
			writeRuleAsCSV(out, tf.get(i), stationId, locid, tf.getFilterGroupName(), tf.getFilterId());
		}
	}

	public static void writeRuleAsCSV(PrintWriter out, TimeFilterRule rule, String stationId, int locid, String prototypeName, int tfId) throws Exception
	{


		// Row layout: station id (empty when null), location id, group name, start time, filter
		// id, "true", quoted description, end time.
		out.print(stationId == null ? "" : stationId);
		out.print(',');
		out.print(locid);
		out.print(',');
		out.print(prototypeName);
		out.print(',');
		synchronized (sdf) { out.print(sdf.format(new Date(rule.getStarting()))); }
		out.print(',');
		out.print(tfId);
		out.print(',');
		out.print("true");//active
		out.print(',');
		out.print('"');//Start text.
		// Commas in the description become tabs so that parseRuleAsCSV's plain comma split still
		// finds the field in column 6. For example, Road works, lane 2 is written as "Road
		// works<TAB> lane 2", and parsing strips the quotes and turns the tab back into a comma.
		out.print(removeDoubleQuote_Bug761(rule.getDescription(), "").replace(',', '\t'));
		out.print('"');//End text
		out.print(',');
		synchronized (sdf) { out.print(sdf.format(new Date(rule.getEnding()))); }
		out.println();
		out.flush();

	}

	/** 
	 * If and only if the description string starts with a double quote,
	 * then remove all double quotes.
	 *  
	 * @param description
	 * @param defaultValueIfNull returned when the description is null
	 * @return
	 */
	public static String removeDoubleQuote_Bug761(String description, String defaultValueIfNull)
	{
		if (description == null)
		{
			return defaultValueIfNull;
		}
		// The length check keeps charAt off an empty string, which is returned unchanged. For
		// example, "a"b becomes ab, while a"b stays as it is.
		if (description.length() > 0 && description.charAt(0) == '"')
		{
			return StringTool.removeAll(description, "\"");
		}
		else
		{
			return description;
		}
	}

	/**
	 * Needs at least seven comma-separated fields; the end time that writeRuleAsCSV appends as
	 * field 7 is not read. Field 4 must parse as an integer or a NumberFormatException is thrown.
	 */
	public static TimeFilterDayRule parseRuleAsCSV(String line) throws Exception
	{
		TimeFilterDayRule result = new TimeFilterDayRule();
		final String[] values = StringTool.split(line, ',');
		String stationId = values[0];
		int locId = Integer.parseInt(values[1]);
		String filterGroupName = values[2];
		Date date;
		// The date is parsed with the shared minute-precision format, under the same lock used
		// when writing.
		synchronized (sdf) { date = sdf.parse(values[3]); }
		Integer.parseInt(values[4]);
		Boolean.valueOf(values[5]).booleanValue();
		String description = removeDoubleQuote_Bug761(values[6],null).replace('\t',',');
		
		// For example, a row starting "S12,-1" gives a STATION rule for object S12, while ",5" or
		// "S12,5" gives a LOCATION rule for object 5.
		TimeFilterGroupLevel level = null;
		String objectId = null;
		// An empty station id or a set location id marks a location-level row keyed by the numeric location id.
		if (stationId == null || stationId.length() == 0 || locId >= 0)
		{
			objectId = Integer.toString(locId);
			level = TimeFilterGroupLevel.LOCATION;
		}
		else
		{
			objectId = stationId;
			level = TimeFilterGroupLevel.STATION;
		}
		result.setFilterGroup(filterGroupName, level);
		result.setDay(date, 1);
		result.setObjectId(objectId);
		result.setDescription(description);
		return result;
	}

	/**
	 * Every line is parsed as a rule, so the file must not contain a header row, because its
	 * second field would fail Integer.parseInt.
	 */
	public static List<TimeFilterDayRule> loadRulesAsCSV(File input) throws Exception
	{
		ArrayList<TimeFilterDayRule> result = new ArrayList<TimeFilterDayRule>();
		BufferedReader r = new BufferedReader(new FileReader(input));
		try
		{
			while (r.ready())
			{
				TimeFilterDayRule rule = parseRuleAsCSV(r.readLine());
				result.add(rule);
			}
		}
		finally
		{
			// The reader is closed in finally even when a line fails to parse.
			r.close();
		}
		return result;
	}

	/**
	 * Collects one VEVENT per rule from every filter passed to add into a single VCALENDAR, which
	 * dump prints once.
	 */
	class ICalendar
	{
		private VCALENDAR vc = new VCALENDAR();

		public ICalendar()
		{
			vc.PRODID.product = "Traffic Server";
			vc.PRODID.organization = "Example Org";
			vc.PRODID.language = "EN";
		}

		public void add(TimeFilter tf, String stationId)
		{
			for (int i = 0; i < tf.size(); ++i)
			{
				TimeFilterRule rule = tf.get(i);
				VEVENT event = vc.addEvent();
				// The station id fills both the summary and the location. Each event gets a new id
				// from the service's uniqueId.
				event.SUMMARY = stationId;
				event.DESCRIPTION = rule.getDescription();
				event.CATEGORIES.add(rule.getLevel().toString());
				event.UID = Long.toString(WimnetWebHelper.getWimnetService().uniqueId());
				event.DTSTART = rule.getStarting();
				event.DTEND = rule.getEnding();
				event.LOCATION = stationId;
			}
		}

		public void dump(PrintWriter out)
		{
			ICalendarWriter ics = new ICalendarWriter(out);
			ics.print(vc);
		}
	}
}
