/*
 * Serves a template's report as a zip: the macroid and id request parameters pick the template and
 * the report, and the template manager supplies the zip file.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;

public class TemplateResultDownload extends DownloadableItem
{
	@Override protected DownloadableItemInfo getInfo() throws Exception 
	{
		return new DownloadableItemInfo(MimeInfo.MIME_ZIP,"templateresult",false);
	}
	
	@Override protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception 
	{
		String templateID = getRequest().assertString("macroid");
		String reportID = getRequest().assertString("id");
		return super.getService().getTemplateManager().getReportZip(templateID,reportID);
	}
}
