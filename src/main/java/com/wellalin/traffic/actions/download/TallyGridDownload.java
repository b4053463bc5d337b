/*
 * Exports a cached hourly tally report as CSV or XML. The _key parameter names a report cache
 * entry, and getInfo uses that entry's report name for the download. getFile creates a temp file
 * with the matching extension, and writeToFile renders the cached result through the tally grid
 * writer. CSV output is preceded by a station context block taken from the request's location
 * context.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.report.util.HourlyTallyResult;
import com.wellalin.traffic.tagext.laf.TallyGridDisplay;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class TallyGridDownload extends DownloadableItem
{

	@Override
	protected DownloadableItemInfo getInfo() throws Exception 
	{
		// The _format value defaults to wimnetcsv and is read the same way here and in getFile, so
		// both produce the same extension.
		String dataType = getRequest().getParameter("_format", "wimnetcsv");
		String extension = getExtension(dataType);
		String reportCacheKeyId = getRequest().assertString("_key");
		ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportCacheKeyId);
		return new DownloadableItemInfo(MimeInfo.fromExtension(extension), cacheKey.getReportname(), extension, true, false, false);
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		String dataType = getRequest().getParameter("_format", "wimnetcsv");
		String keyId = getRequest().assertString("_key");
		String extension = getExtension(dataType);
		boolean addContouring = getRequest().getParameter("contouring", false);
		File result = super.createTempFile("." + extension, (super.getRequest().getUser()));
		writeToFile(keyId, super.getRequest().getUser(), dataType, addContouring, result);
		return result;
	}
	
	
	/**
	 * Only an HourlyTallyResult is written; for any other cached result, this method writes
	 * nothing to the file.
	 */
	public void writeToFile(String reportCacheKeyId, User user, String dataType, boolean addContouring, File result) throws Exception
	{
		ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportCacheKeyId);
		ReportCacheItem cacheItem = WimnetWebHelper.getWimnetService().getReporter().getCache().retrieve(cacheKey);
		ReportResult tempRes = cacheItem.getFirstResultData();
		
		LocationContext context = getRequest().getLocationContext();
		TrafficMonitoringStation spn = context.getSite();
		
		if (tempRes instanceof HourlyTallyResult)
		{
			HourlyTallyResult reportResult = (HourlyTallyResult) tempRes;
			FileWriter fw = new FileWriter(result);
			PrintWriter pw = new PrintWriter(fw);
			try
			{
				TallyGridDisplay tgd = new TallyGridDisplay(user);
				// Daily totals are turned on for both CSV and XML output.
				tgd.options.dailyTotals = true;
				// Any format other than wimnetcsv is written as XML, including a format passed
				// through unchanged as its own extension.
				if (dataType.equals("wimnetcsv"))
				{	
					printStationContext_CSV(pw, spn, context.getStream());
					tgd.writeAsCSV(reportResult, context, pw);				
				}
				else
				{
					tgd.writeAsXML(reportResult, context, null, pw);
				}
			}
			finally
			{
				// Closing the PrintWriter also closes the wrapped FileWriter.
				pw.close();
			}
		}
	}


	/**
	 * Writes key-value rows such as station,ID; when there is no station, each value is left
	 * empty.
	 */
	private void printStationContext_CSV(PrintWriter writer, TrafficMonitoringStation spn, Stream stream)
	{
		if (spn == null) 
		{
			writer.println("station,");
			writer.println("road,");
			writer.println("region,");
			writer.println("description,");
			writer.println("direction,");
			writer.println("lane,");
		}
		else
		{
			writer.println("station," + spn.getClientID());
			writer.println("road," + spn.getRoad());
			writer.println("region," + spn.getPrimaryRegionName());
			writer.println("description," + spn.getDescription());
			writer.println("direction," + stream.getDirectionTo());
			// A lane row is written only for a stream with exactly one member; if getLane throws,
			// the lane is left blank.
			if (stream.size()==1)
			{
				String lane = "";
				try { lane = stream.getLane(); } catch (Exception e) { }
				writer.println("lane," + lane);
			} 
		}
	}

	/**
	 * Maps wimnetcsv to csv and wimnetxml to xml; any other format is used as the extension
	 * unchanged.
	 */
	private String getExtension(String dataType)
	{
		if (dataType.equals("wimnetcsv")) return "csv";
		else if (dataType.equals("wimnetxml")) return "xml";
		else return dataType;
	}

}
