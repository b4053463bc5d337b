/*
 * Loads daily raw traffic files into a DataExtentsWithLanesReportResult and writes its
 * availability figures as either a three-section CSV file or a five-sheet Excel workbook. load
 * decodes each file and keeps only files whose tally duration is a day. From those it feeds the
 * tallies (or, if there are none, just the station) and any qcflag monitoring events into the
 * result, keyed by the station ID taken from the file name. print picks a writer by the output
 * file name, and both writers only read the loaded result through its date, station and channel
 * accessors.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.tagext.laf.HTMLTableInfo;
import com.wellalin.traffic.thirdparty.ms.ExcelPOIWriter;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.MonitoringEventType;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

/**
 * Prints a data availability summary of daily raw traffic files, as Excel or CSV depending on the output file name.
 */
public class SiteDataPerformancePrinter 
{
	/**
	 * Loads the given files and prints them in one pass; unlike printDir with two arguments, the
	 * loaded result is not returned.
	 */
	public void printFile(List<File>rawTraffic
			, File xlsx_or_CSV
			, Properties options) throws Exception
	{	DataExtentsWithLanesReportResult result = load(rawTraffic);
		print(result, xlsx_or_CSV);
	}
	public void printDir(File dir_of_rawTraffic
			, File xlsx_or_CSV
			, Properties options) throws Exception
	{	printDir(dir_of_rawTraffic, xlsx_or_CSV);
	}
	/**
	 * Returns the loaded result as well, so a caller can reuse it after the file has been written.
	 */
	public DataExtentsWithLanesReportResult printDir(File dirWithOneYearOnly
			, File xlsx_or_CSV) throws Exception
	{	DataExtentsWithLanesReportResult result = loadFromDir(dirWithOneYearOnly);
		print(result, xlsx_or_CSV);
		return result;
	}
	@SuppressWarnings("unused")
	public DataExtentsWithLanesReportResult loadFromDir(File dirWithOneYearOnly) throws Exception
	{	ArrayList<File> files = new ArrayList<File>();
		// A missing directory leaves the list empty, so load returns an empty result.
		if (dirWithOneYearOnly.exists())
		{	for (File rawFile: dirWithOneYearOnly.listFiles())
				files.add(rawFile);
		}
		return load(files);
	}
	public DataExtentsWithLanesReportResult load(List<File>files) throws Exception
	{	DataExtentsWithLanesReportResult result = new DataExtentsWithLanesReportResult();
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		// One decoder is reused for every file, with this option set once before the loop.
		decoder.options.setAddBody(true);
		for (File rawFile: files)
		{	RawTrafficData data = new RawTrafficData();
			decoder.load(rawFile, data);
			// Files whose tally duration is not a day are skipped entirely, including their
			// monitoring events.
			if (data.header.T.TD == TallyDurationEnum.day)
			{	RawTrafficDataFilename mname = new RawTrafficDataFilename(rawFile.getName());
				// A day file with no tallies still registers its station, so that station appears
				// in the output with no data.
				if (data.numberOfTallies()>0)
				{	for (VehicleTallyRec tally: data.tallies())
						result.addTally(mname.getStationID(), data.header.S, tally);
				}
				else
					result.addStation(mname.getStationID(), data.header.S);
				// Only qcflag events are kept; each one's text is split on commas and stored under
				// the station and the event time.
				for (MonitoringEventRec m: data.monitoringevents())
				{	if (m.getEventType() == MonitoringEventType.qcflag)
						result.addTimeFilter(mname.getStationID()
							, m.getTime()
							, RawFmtUtils.split(m.text, ','));
				}
			}
		}
		return result;
	}
	public void print(DataExtentsWithLanesReportResult result, File xlsx_or_CSV) throws Exception
	{	SiteDataPerformancePrinter_Format p;
		// This is a substring test on the lowercased name, so "a.xls", "a.XLSX" and even
		// "a.xls.csv" all choose Excel; every other name gets CSV.
		boolean isExcel = xlsx_or_CSV.getName().toLowerCase().contains(".xls");
		if (isExcel)
			p = new SiteDataPerformancePrinter_Excel();
		else	
			p = new SiteDataPerformancePrinter_CSV();
		p.print(result, xlsx_or_CSV);
	}
	interface SiteDataPerformancePrinter_Format
	{	public void print(DataExtentsWithLanesReportResult result, File xlsx_or_CSV) throws Exception;	}
	class SiteDataPerformancePrinter_CSV implements SiteDataPerformancePrinter_Format
	{	private final String BLANK = " ";
		public void print(DataExtentsWithLanesReportResult result, File csv) throws Exception
		{	PrintWriter out = new PrintWriter(csv);
			try
			{	toNetworkSummary(result, out);
				toStationSummary(result, out);
				toStationChannelDetails(result, out);
			}
			finally
			{	out.close();	}
		}
		private void toStationSummary(DataExtentsWithLanesReportResult result
			, PrintWriter out)
		{	List<Long> dates = result.toDates();
			out.print("Station ID,Channels");
			for (Long day: dates)
			{	out.print(",");
				out.print(RawFmtUtils.ISO8601_DATEONLY_format(day.longValue()));
			}
			out.println();
			out.flush();
			for (String stationID: result.toStationIDs())
			{	out.print(stationID);
				out.print(",");
				out.print(result.getNumberOfChannels(stationID));
				for (Long day: dates)
				{	out.print(",");
					out.print(result.getFractionAvailable(stationID, day));
				}
				out.println();
				out.flush();
			}
		}
		private void toStationChannelDetails(DataExtentsWithLanesReportResult result
			, PrintWriter out)
		{	List<Long> dates = result.toDates();
			out.print("Station ID,Dir,Lane,Uptime");
			for (Long day: dates)
			{	out.print(",");
				out.print(RawFmtUtils.ISO8601_DATEONLY_format(day.longValue()));
			}
			out.println();
			out.flush();
			for (String stationID: result.toStationIDs())
			{	int c = 0;
				for (ChannelData channel: result.getChannels(stationID))
				{	out.print(c==0?stationID:BLANK);
					c++;
					out.print("," + channel.to1.getDir() + "," + channel.to1.lane + ",");
					out.print(result.getFractionAvailableChannel(stationID, channel.getChannelID()));
					for (Long day: dates)
					{	DataExtentsWithLanesReportResult.ChannelCounts cell = result.getCell(stationID, day, channel.getChannelID());
						out.print(",");
						// A missing cell, or one without data, prints a blank instead of a count.
						if ((cell==null) || !cell.hasData())
							out.print(BLANK);
						else
							out.print(cell.totalMotorized);
					}
					out.println();
					out.flush();
				}
			}
		}
		private void toNetworkSummary(DataExtentsWithLanesReportResult result
			, PrintWriter out)
		{	List<Long> dates = result.toDates();
			// The station and channel columns are network-wide totals, repeated unchanged on every
			// date row.
			out.println("Date,Uptime,Stations,Channels");
			for (Long day: dates)
			{	out.print(RawFmtUtils.ISO8601_DATEONLY_format(day.longValue()));
				out.print(",");
				out.print(result.getFractionAvailable(day.longValue()));
				out.print(",");
				out.print(result.numberOfStations());
				out.print(",");
				out.print(result.getNumberOfChannels());
				out.println();
				out.flush();
			}
		}
	}
	class SiteDataPerformancePrinter_Excel implements SiteDataPerformancePrinter_Format
	{	private DecimalFormat df1 = new DecimalFormat("0.0");
		public void print(DataExtentsWithLanesReportResult result, File xls) throws Exception
		{	ExcelPOIWriter out = new ExcelPOIWriter(6);
			try
			{	toDailyNetworkSummary(result, out);
				toStationSummary(result, out);
				toStationChannelDetails(result, out);
				toWeekAndMonthSummary(result, out);
				toTimeFilters(result, out);
				// Sheets are indexed in the order they were added, so indexes 0 to 2 are the
				// daily, station and detail sheets; this runs only after all five are built.
				out.allSheets[0].startTableRowID = 2;
				out.allSheets[1].startTableRowID = 2;
				out.allSheets[2].startTableRowID = 2;
			}
			finally
			{	out.save(xls);
			}
		}
		private void toDailyNetworkSummary(DataExtentsWithLanesReportResult result, ExcelPOIWriter writer)
		{	HTMLTableInfo tInfo = new HTMLTableInfo();
			tInfo.title = "Daily Summary";
			tInfo.table = new HTMLTable(new String[]
					{"Date","Uptime","Stations","Channels"});
			List<Long> dates = result.toDates();
			for (Long day: dates)
			{	Object[] cells = new Object[]
						{ RawFmtUtils.ISO8601_DATEONLY_format(day)
								, result.getFractionAvailable(day.longValue())
								, result.numberOfStations()
								, result.getNumberOfChannels() };
				tInfo.table.addBodyRow().setCellValues(cells);
			}
			writer.addSheet(null, tInfo);
		}
		private void toStationSummary(DataExtentsWithLanesReportResult result, ExcelPOIWriter writer)
		{	HTMLTableInfo tInfo = new HTMLTableInfo();
			tInfo.title = "Station Summary";
			List<Long> dates = result.toDates();
			// The header has two fixed columns plus one per date, and each row's cells array has
			// the same length, so every fraction sits under its date.
			String[] header = new String[2+dates.size()];
			header[0] = "Station ID";
			header[1] = "Channels";
			for (int i=0;i<dates.size();i++)
				header[2+i] =RawFmtUtils.ISO8601_DATEONLY_format(dates.get(i).longValue());
			tInfo.table = new HTMLTable(header);
			for (String stationID: result.toStationIDs())
			{	Object[] cells = new Object[2+dates.size()];
				int i = 0;
				cells[i++] = stationID;
				cells[i++] = result.getNumberOfChannels(stationID);
				for (Long day: dates)
					cells[i++] = result.getFractionAvailable(stationID, day);
				tInfo.table.addBodyRow().setCellValues(cells);
			}
			writer.addSheet(null, tInfo);
		}
		private void toStationChannelDetails(DataExtentsWithLanesReportResult result, ExcelPOIWriter writer)
		{	HTMLTableInfo tInfo = new HTMLTableInfo();
			tInfo.title = "Station Details";
			List<Long> dates = result.toDates();
			String[] header = new String[4+dates.size()];
			header[0] = "Station ID";
			header[1] = "Dir";
			header[2] = "Lane";
			header[3] = "Uptime";
			for (int i=0;i<dates.size();i++)
				header[4+i] = RawFmtUtils.ISO8601_DATEONLY_format(dates.get(i).longValue());
			tInfo.table = new HTMLTable(header);
			for (String stationID: result.toStationIDs())
			{	int c = 0;
				for (ChannelData channel: result.getChannels(stationID))
				{	int i = 0;
				{	Object[] cells = new Object[4+dates.size()];
					// station ID only on the first channel row of each station
					if (c==0)
						cells[0] = stationID;
					c++;
					// i moves past column 0 whether or not the station ID was set, so later
					// channel rows leave that column empty.
					i++;
					cells[i++] = channel.to1.getDir();
					cells[i++] = channel.to1.lane;
					cells[i++] = result.getFractionAvailableChannel(stationID, channel.getChannelID());
					for (Long day: dates)
					{	DataExtentsWithLanesReportResult.ChannelCounts cell = result.getCell(stationID, day, channel.getChannelID());
						// Cells without data stay null, but i still advances so that each count
						// stays under its own date column.
						if ((cell!=null) && cell.hasData())
							cells[i] = (cell.totalMotorized);
						i++;
					}
					tInfo.table.addBodyRow().setCellValues(cells);
				}
				}
			}
			writer.addSheet(null, tInfo);
		}
		private void toWeekAndMonthSummary(DataExtentsWithLanesReportResult result, ExcelPOIWriter writer)
		{	HTMLTableInfo tInfo = new HTMLTableInfo();
			tInfo.title = "Weekly Details";
			String[] header = new String[3];
			header[0] = "Start Date";
			header[1] = "Week";
			header[2] = "Uptime";
			tInfo.table = new HTMLTable(header);
			// The weeks are walked from week 1 of the result's start year in 7-day steps.
			int currentYear = result.getYear();
			GregorianCalendar gc = result.getStartOfYear();
			int weekOfYear = 1;
			gc.set(Calendar.WEEK_OF_YEAR, weekOfYear);
			do
			{	Object[] cells = new Object[3];
				cells[0] = RawFmtUtils.ISO8601_DATEONLY_format(gc.getTimeInMillis());
				cells[1] = weekOfYear;
				// Uptime for the row is taken over the 7 days that start at the row's start date.
				cells[2] = result.getFractionAvailable(gc.getTimeInMillis(), 7); 
				tInfo.table.addBodyRow().setCellValues(cells);
				weekOfYear++;
				gc.add(Calendar.DATE, 7);
			} while (gc.get(Calendar.YEAR)==currentYear);
			writer.addSheet(null, tInfo);
		}
		private void toTimeFilters(DataExtentsWithLanesReportResult result, ExcelPOIWriter writer)
		{	HTMLTableInfo tInfo = new HTMLTableInfo();
			tInfo.title = "Time Filters";
			List<Long> dates = result.toDates();
			String[] header = new String[1+dates.size()];
			header[0] = "Station ID";
			for (int i=0;i<dates.size();i++)
				header[1+i] =RawFmtUtils.ISO8601_DATEONLY_format(dates.get(i).longValue());
			tInfo.table = new HTMLTable(header);
			for (String stationID: result.toStationIDs())
			{	Object[] cells = new Object[header.length];
				int i = 0;
				cells[i] = stationID;
				for (Long day: dates)
				{	i++;
					// i is incremented before each write, so the k-th date (counting from 0) lands
					// in column k+1, matching the header.
					cells[i] =result.getTimeFilters(stationID, day);
				}
				tInfo.table.addBodyRow().setCellValues(cells);
			}
			writer.addSheet(null, tInfo);
		}
	}
}
