/*
 * Builds a printable field sheet with one record per survey of a stored report result, split into
 * pages that each get a header and a footer. The printer comes from a custom extension class, a
 * template directory or the built-in CSV printer. getInfo builds one only to learn its MIME type,
 * and getFile builds another to write the file. getFile drives that printer through
 * PaginationSystem, which calls back through PrintWriterPageEventListener for page headers and
 * footers. Field technician details are looked up once per name and kept in an instance cache, and
 * getFieldSheets lists the IDs that printer selection accepts.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.FieldSheetsExtension;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.fieldsheets.FieldSheetPrinter;
import com.wellalin.traffic.actions.download.fieldsheets.FieldSheetPrinterOptions;
import com.wellalin.traffic.actions.download.fieldsheets.FormattedFieldSheet;
import com.wellalin.traffic.actions.download.fieldsheets.PageData;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.tagext.laf.SurveyScheduleDisplay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This action can be used to create a printable report that can be used on a traffic site by a data collector
 */
public class FieldSheetDownload extends DownloadableItem
{
    /**
     * Get any page specific information required.
     *
     * @return DownloadableItemInfo - information about the download.
     */
    protected DownloadableItemInfo getInfo() throws Exception
    {
        // The "fieldsheetid" parameter selects the printer, and getFile reads the same parameter,
        // so both calls for one request resolve to the same kind of printer.
        String formatIndex = super.getRequest().getParameter("fieldsheetid");
        UnitFormatter uf = UnitFormatter.create(super.getRequest().getUser());
        FieldSheetPrinter pw=createPrinter(formatIndex, uf);
        FieldSheetPrinterOptions options = pw.getOptions();
        // Only the printer's MIME type is used here; this printer instance is never initialised or
        // closed.
        return new DownloadableItemInfo(MimeInfo.fromID(options.fileMimeType), "field_sheet", true);
    }

    /**
     * Get file to download.
     *
     * @param downloadInfo DownloadableItemInfo - information about the download.
     * @param meter WimnetProgressMeter - progress meter.
     * @return File - file to insert into the response.
     */
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
    {
        String reportKey = super.getRequest().assertString("_key");
        UnitFormatter uf = UnitFormatter.create(super.getRequest().getUser());

        //Above code gets called twice (not optimum but OK)
        String formatIndex = super.getRequest().getParameter("fieldsheetid");
        FieldSheetPrinter pw=createPrinter(formatIndex, uf);
        // The temp file is created from downloadInfo, so its type follows the MIME type chosen in
        // getInfo.
        File f=super.createTempFile(downloadInfo);

        try
        {
            FieldSheetPrinterOptions options = pw.getOptions();
            // init must run before the first beforeRecord call, because that call prints a page
            // header through the listener.
            pw.init(f);
            PrintWriterPageEventListener pageListener = new PrintWriterPageEventListener(pw);
            // A non-positive surveysPerPage means no page breaks: with Integer.MAX_VALUE records
            // per page every survey lands on page one, and its footer is printed only by end().
            PaginationSystem paginator = new PaginationSystem(options.surveysPerPage>0 ? options.surveysPerPage : Integer.MAX_VALUE, pageListener);
            // Reads entry "0.dat" of the cached result named by _key and converts it to annual
            // records, one per survey.
            PublishedAnnualRecordSet pubs = ReportResultDownload.convertToAPR(reportKey, "0.dat");

            // Logging positions are fetched in one batch before any printing, and only when the
            // printer asks for lane information.
            if (options.needsLaneInformation) attachLocations(pubs);

            for (PublishedAnnualRecord par : pubs)
            {
                TrafficSurvey ts = SurveyScheduleDisplay.convertPARToSurvey(par);
                UserPreferences up = null;
                // Without this option, preferences are built from the bare technician name with no
                // attribute lookup, so no realm query is made per survey.
                if (options.needsFieldTechInformation) up=getFieldTechInfo(ts.field.tech_install);
                else up=new UserPreferences(new bias.security.User(ts.field.tech_install));
                // beforeRecord and afterRecord must bracket each printSurvey call: the first opens
                // a page with a header, and the second closes it with a footer once it is full.
                paginator.beforeRecord();
                pw.printSurvey(ts, par.getSite(), up, paginator.pageData);
                paginator.afterRecord();
            }

            // Marks the last page and prints its footer if that page still holds records.
            paginator.end();
        }
        finally
        {
            // Closing in finally releases the output even when conversion or printing throws; f is
            // returned only when every step succeeded.
            pw.close();
        }
        return f;
    }

    /**
     * Custom extension IDs come first, then one entry per subdirectory of the template directory,
     * named after it; each entry is {id, description}. An ID found in both sources appears twice,
     * and a missing template directory leaves only the custom entries.
     */
    public static List<String[]> getFieldSheets() throws Exception
    {
        ArrayList<String[]> result = new ArrayList<String[]>();

        //Look for custom field sheets to add to list
        FieldSheetsExtension fsExt = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getCustomFieldSheets();
        if (fsExt!=null)
        {
            String[] ids=fsExt.getPrinterIDs();
            if (ids!=null)
            {
                for (String printerID : ids)
                {
                    result.add(new String[]{printerID, fsExt.getPrinterDescription(printerID)});
                }
            }
        }

        File templateDir=WimnetWebHelper.getWimnetService().getConfiguration().getFieldSheetsTemplateDir();
        if (templateDir.exists())
        {
            File[] printerDirs=templateDir.listFiles();

            for (File pd : printerDirs)
            {
                if (pd.isDirectory())
                {
                    result.add(new String[]{pd.getName(), FormattedFieldSheet.getDescription(pd)});
                }
            }
        }

        return result;
    }

    /**************************************************************************/
    // DEAL WITH PAGINATION
    /**************************************************************************/

    interface PaginationEventListener
    {
        /**
         * Called when a page opens, after currentPageCount and currentTotalRecordCount have been
         * raised for the record that opens it.
         */
        void doHeader(PageData pageData) throws Exception;
        void doFooter(PageData pageData) throws Exception;
    }

    /**
     * Forwards page events to the printer, so the pagination counts stay separate from the output
     * format.
     */
    class PrintWriterPageEventListener implements PaginationEventListener
    {
        private FieldSheetPrinter pw;

        private PrintWriterPageEventListener(FieldSheetPrinter pw)
        {
            this.pw = pw;
        }

        public void doHeader(PageData pageData) throws Exception
        {
            pw.printPageHeader(pageData);
        }

        public void doFooter(PageData pageData) throws Exception
        {
            pw.printPageFooter(pageData);
        }
    }

    /**
     * Worked trace with 3 records per page and 4 records: the header for page 1 comes before
     * record 1, the footer after record 3, the header for page 2 before record 4, and end() prints
     * the last footer.
     */
    class PaginationSystem
    {
        private final int recsPerPage;
        /**
         * The same PageData object is handed to printSurvey and to the header and footer calls, so
         * the printer always sees the current counts.
         */
        private final PageData pageData=new PageData();
        private PaginationEventListener listener;

        public PaginationSystem(int recsPerPage, PaginationEventListener l)
        {
            this.recsPerPage = recsPerPage;
            this.listener = l;
            pageData.currentPageCount=0;
        }

        public final void beforeRecord() throws Exception
        {
            pageData.currentTotalRecordCount++;

            // A zero count means either the first record or a page just closed by afterRecord, so
            // only then is a new page numbered and headed.
            if (pageData.currentPageRecordCount==0)
            {
                pageData.currentPageCount++;
                listener.doHeader(pageData);
            }
        }

        public final void afterRecord() throws Exception
        {
            // With recsPerPage 3 the counts after each record run 1, 2, then reset to 0 with a
            // footer. With Integer.MAX_VALUE, recsPerPage-1 does not overflow, so this branch is
            // never reached in practice.
            if (pageData.currentPageRecordCount==recsPerPage-1)
            {
                listener.doFooter(pageData);
                pageData.currentPageRecordCount=0;
            }
            else pageData.currentPageRecordCount++;
        }

        public void end() throws Exception
        {
            pageData.setLastPage(true);

            // If the last page filled exactly, afterRecord has already printed its footer and
            // reset the count to 0. end then prints nothing, and that footer was printed before
            // the last-page flag was set.
            if (pageData.currentPageRecordCount>0) listener.doFooter(pageData);
        }
    }

    /**
     * Checks the cache first. If the attribute lookup throws, preferences built from the exception
     * message are cached under the name, so a failing name is not looked up again and still gets
     * an entry.
     */
    private UserPreferences getFieldTechInfo(String fieldTechName)
    {
        UserPreferences up=fieldTechCache.get(fieldTechName);

        if (up==null)
        {
            try
            {
                User user = new User(fieldTechName);
                super.getService().getPs().getRealm().getElementManager().getUserAttributes(user);
                up=new UserPreferences(user);
                fieldTechCache.put(fieldTechName, up);
            }
            catch(Exception ex)
            {
                up=new UserPreferences(new bias.security.User(ex.getMessage()));
                fieldTechCache.put(fieldTechName, up);
            }
        }

        return up;
    }

     /**
      * Belongs to this action instance and is keyed by technician name, so it lasts only as long
      * as the object.
      */
     private HashMap<String, UserPreferences> fieldTechCache=new HashMap<String, UserPreferences>();

     private void attachLocations(PublishedAnnualRecordSet pubs) throws Exception
     {
        List<TrafficMonitoringStation> stations=new ArrayList<TrafficMonitoringStation>();

        for (PublishedAnnualRecord par : pubs)
        {
           // Only records whose site reports size 0 are collected; all of them are passed to one
           // attachLoggingPositions call.
           if (par.getSite().size() == 0) stations.add(par.getSite());
        }

        super.getService().getPs().getPsSite().attachLoggingPositions(stations);
     }

     /**
      * Selection order is a custom class name from the extension, then a template directory under
      * the base directory, then DefaultFieldSheetPrinter.
      */
     private FieldSheetPrinter createPrinter(String id, UnitFormatter uf) throws Exception
     {
        FieldSheetsExtension fsExt=super.getService().getApplicationCustomizationFactory().getCustomFieldSheets();

        if (fsExt!=null)
        {
            String pcn=fsExt.getPrinterClassname(id);

            if (pcn!=null)
            {
                // Created reflectively through its no-arg constructor; failures here are not
                // caught and propagate to the caller.
                return (FieldSheetPrinter)Class.forName(pcn).newInstance();
            }
        }

        File baseTemplateDir=super.getService().getConfiguration().getFieldSheetsTemplateDir();
        File templateDir=new File(baseTemplateDir, id);

        // The containment check stops an ID such as "../x" from resolving to a directory outside
        // the base template directory.
        if (isWithinDir(baseTemplateDir, templateDir) && templateDir.exists())
        {
            try
            {
                // Any exception while loading the template falls through to the default printer
                // below.
                return new FormattedFieldSheet(templateDir, uf, super.getService().getConfiguration().getProgramOptions(), fsExt!=null ? fsExt.getTagConverterClassname(id) : null);
            }
            catch (Exception ex)
            {
                //Fall back to the default printer
            }
        }

        return new DefaultFieldSheetPrinter(uf);
     }

     /**
      * Compares canonical paths, so ".." segments and links are resolved first. The appended
      * separator stops base "/t/fs" from matching "/t/fs2/x", and the base itself does not count
      * as inside it.
      */
     private static boolean isWithinDir(File baseDir, File file) throws IOException
     {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
     }

    /**
     * Built-in CSV printer, used when neither a custom class nor a usable template directory
     * matches the ID.
     */
    final class DefaultFieldSheetPrinter extends FieldSheetPrinter
    {
        private UnitFormatter uf;

        public DefaultFieldSheetPrinter(UnitFormatter uf)
        {
            this.uf=uf;
        }

        public String getId()
        {
            return "default";
        }

        public String getDescription()
        {
            return "Default field sheet";
        }

        public void printPageHeader(PageData pageData) throws Exception
        {
            // The column row is printed at the top of every page, so each page starts with its own
            // headings.
            println("Survey ID,Station ID,Primary Region,Route Number,LRS Measure,Road,Technician,Device ID");
        }

        public void printPageFooter(PageData pageData) throws Exception
        {
            // A blank line ends each page.
            println("");
        }

        public void printSurvey(TrafficSurvey survey, TrafficMonitoringStation station, UserPreferences fieldTech, PageData pageData) throws Exception
        {
            println(survey.getSurveyId() + "," +
                    survey.getStationId() + "," +
                    notNull(station.getPrimaryRegionName()) + "," +
                    notNull(station.getPostedRouteNumber()) + "," +
                    uf.formatMajorDistance(station.getLRSDFO() * 1000, 3) + "," +
                    notNull(station.getRoad()) + "," +
                    notNull(survey.field.tech_install) + "," +
                    notNull(survey.field.getDeviceId(0)) + "," +
                    notNull(survey.getDurationHours()));
        }
    }
}
