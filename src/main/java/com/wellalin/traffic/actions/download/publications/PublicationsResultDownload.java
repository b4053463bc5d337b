/*
 * Serves a cached report result as a CSV download. getInfo finds the stored file from the _key and
 * _filename parameters. It returns ordinary download info when convertto is absent and convertible
 * info when it is present. getFile always renders the cached report named by _key as a CSV table
 * into a new temporary file beside the stored one, and returns that file.
 */
package com.wellalin.traffic.actions.download.publications;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.ReportResultDownload;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;

import java.io.File;

/**
 * Download for annual results
 */
public class PublicationsResultDownload	extends DownloadableItem
{
    public static final String VERSION = "1.0";
    
		

	
	@Override
	protected DownloadableItemInfo getInfo() throws Exception
	{
	    String fileName = getRequest().assertString("_filename");
	    
		File serverFile = ReportResultDownload.buildServerFileName(getRequest().assertString("_key"), fileName);
		String convertTo = getRequest().getParameter("convertto");
		
		if(convertTo == null)
			return ReportResultDownload.getOrdinaryInfo(serverFile, true, getRequest());
		else
			return ReportResultDownload.getConvertableInfo(serverFile, convertTo);
	}

	
	
	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		getRequest().getParameter("convertto");

		
		String fileName = getRequest().assertString("_filename");
		
		String key = getRequest().assertString("_key");
			
		File file = ReportResultDownload.buildServerFileName(key, fileName);
		
		// Create a temporary file for sending to user
		File resultFile = File.createTempFile("pubresult", ".txt", file.getParentFile());

		// The temporary file has a .txt suffix but holds CSV, and it is created in the stored
		// file's directory, which must exist.
		printAnnualCSV(key, super.getRequest().getUser(), resultFile);
		
		
		return resultFile;
	}
	

	
	/**
	 * Prints the annual CSV
	 */
	public void printAnnualCSV(String reportCacheKey, User user, File resultFile) throws Exception
	{
		// Report cache item
        ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportCacheKey);
        
		// Looks the report up by the parsed cache key; the table is then built with the requesting
		// user's format options.
		ReportCacheItem reportcache = WimnetWebHelper.getWimnetService().getReporter().getCache().retrieve(cacheKey);
		
        // Generate table
        StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);
        
        HTMLTable table = StandardReportTableFactory.generateHTMLTable(reportcache, options);
      
        HTMLRenderer.renderTableAsCSV(resultFile, table, true);
	}
}
