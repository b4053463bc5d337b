/*
 * Exports the surveys for one year and survey type as CSV. The service streams them into a
 * TrafficSurveyIO bound to a temp file, which is closed in finally even if the query fails.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficSurveyIO;

import java.io.File;

public class TrafficSurveysDownload extends DownloadableItem
{
	protected DownloadableItemInfo getInfo() throws Exception
	{
		return new DownloadableItemInfo(MimeInfo.MIME_CSV, "surveys", false);
	}

	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		TrafficSurveyIO out = new TrafficSurveyIO();
		File tempFile = super.createTempFile(downloadInfo);
		out.init(tempFile, false);
		try
		{
			// The year comes from the "_yearfrom" parameter and the type from "datatype".
			int year = super.getRequest().assertInt("_yearfrom");
			String surveyType = super.getRequest().assertString("datatype");
			super.getService().getPs().getPsSurveySchedule().getSurveys(year, surveyType, out);
		}
		finally
		{
			out.close();
		}
		return tempFile;
	}
}
