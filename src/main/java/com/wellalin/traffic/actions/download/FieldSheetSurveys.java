package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.tagext.laf.SurveyScheduleDisplay;
import com.wellalin.traffic.thirdparty.gcfm.GCFMScriptWriter;
import com.wellalin.traffic.thirdparty.gcfm.GCFMTrafficServerVersionSupplier;
import com.wellalin.traffic.thirdparty.gcfm.GCFUriBuilderForTrafficServer;

import java.io.File;
import java.util.ArrayList;

/** Creates a GCFM script that imports the raw data of successfully processed surveys from Traffic Server */
public class FieldSheetSurveys extends DownloadableItem
{
    /**
     * Get any page specific information required.
     * @return DownloadableItemInfo - information about the download.
     */
    protected DownloadableItemInfo getInfo() throws Exception
    {
        // The report key goes into the download name, which keeps imports for different reports
        // apart.
        String reportKey=super.getRequest().assertString("_key");
        return new DownloadableItemInfo(MimeInfo.MIME_JSON, "trafficserver_import_surveydata_" + reportKey, true);
    }

    /**
     * Get file to download.
     * @param downloadInfo DownloadableItemInfo - information about the download.
     * @param meter WimnetProgressMeter - progress meter.
     * @return File - file to insert into the response.
     */
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
    {
        //Get report result
        String reportKey=super.getRequest().assertString("_key");
        PublishedAnnualRecordSet pubs = ReportResultDownload.convertToAPR(reportKey, "0.dat");

        //Extract survey data...
        String serviceID = super.getService().getConfiguration().getGCServiceID();
        ArrayList<String> gcuris = new ArrayList<String>();

        for(PublishedAnnualRecord par:pubs)
        {
            TrafficSurvey ts1=SurveyScheduleDisplay.convertPARToSurvey(par);
            // The current status is read from the survey schedule, not from the report copy, which
            // may be older.
            TrafficSurvey ts2 = super.getService().getPs().getPsSurveySchedule().getSurvey(ts1.getSurveyId());

            // Only surveys whose office processing succeeded are put in the import script.
            if (ts2.getOfficeStatus() == TrafficSurveyStatus.STATUS_SUCCESS)
            {
                String gcfuri=GCFUriBuilderForTrafficServer.toSurveyURI(serviceID, ts1.getSurveyId(), true);
                gcuris.add(gcfuri);
            }
        }

        //Create response
        File f=super.createTempFile(downloadInfo);

        GCFMScriptWriter pw=new GCFMScriptWriter(f);

        try
        {
			// The script header records the report key and the requesting user's email.
			pw.printTitleAndComment("Import raw survey data from Traffic Server", reportKey, new GCFMTrafficServerVersionSupplier(), meter.getUser().getEmail());
            String serviceURL = super.getService().getConfiguration().getProgramOptions().getOnlineUrl(false);
			pw.printClearCache(serviceURL);
			// The description counts only the surveys that passed the status check, and may be 0.
			pw.printImportGCFs(gcuris, gcuris.size() + " surveys with count data");
        }
        finally
        {
            pw.close();
        }

        return f;
    }
}
