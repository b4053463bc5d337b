/*
 * Writes a report result to a downloadable file, taking the result either from a template result
 * item named by a backslash path or from the report cache by key. getInfo and getFile both derive
 * the file extension from the "_format" parameter through getExtension. "_filename" is both the
 * download name and, for the template source, the path to the item. The body is an HTML table from
 * StandardReportTableFactory wrapped in the application's report header and footer. A full HTML
 * page shell is added only for template results.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.tagext.laf.ReportHeaderFooterWidget;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateResult;

import java.io.File;
import java.io.PrintWriter;

/** This action can be used for downloading report results */
public class FormattedReportDownload extends DownloadableItem
{
    public static final String REPORT_RESULT = "reportresult";
    public static final String SOURCE_TEMPLATE = "template";
    public static final String SOURCE_CACHE = "cache";

    /**
     * Set by the constructor; writeToFile acts only on the two source constants above.
     */
    private String source=SOURCE_CACHE;

    public FormattedReportDownload(String source)
    {
        this.source=source;
    }

    /**
     * Get file to download.
     *
     * @param downloadInfo DownloadableItemInfo - information about the download.
     * @param wpm WimnetProgressMeter - progress meter.
     * @return File - file to insert into the response.
     */
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception
    {
        String dataType=getRequest().getParameter("_format", "wimnetcsv");
        String extension = getExtension(dataType);
        boolean addContouring = getRequest().getParameter("contouring", false);

        String reportCacheKeyId = super.getRequest().assertString("_key");
        String fileName = super.getRequest().getParameter("_filename");

        // The extension comes from the same getExtension call that getInfo uses, so the temp file
        // and the download type agree.
        File result = super.createTempFile("." + extension, super.getRequest().getUser());
        // For the template source, fileName is parsed as the template path; for the cache source
        // it is not used here.
        writeToFile(super.getRequest().getUser(), fileName, reportCacheKeyId, dataType, addContouring, result);
        
		return result;
    }

    /**
     * Tests run in order, so a format containing both "html" and "excel" gets the HTML extension.
     * "wimnetcsv" and "wimnetxml" must match exactly, while the others match by substring. Any
     * other format is returned unchanged, so "pdf" yields "pdf", which getInfo then passes to
     * MimeInfo.fromExtension.
     */
    private String getExtension(String dataType)
    {
        if (dataType.equals("wimnetcsv")) return MimeInfo.MIME_CSV.getExtension();
        else if (dataType.equals("wimnetxml")) return MimeInfo.MIME_XML.getExtension();
        else if (dataType.indexOf("html")!=-1) return MimeInfo.MIME_HTML.getExtension();
        else if (dataType.indexOf("excel")!=-1) return MimeInfo.MIME_XLS.getExtension();
        else if (dataType.indexOf("msword")!=-1) return MimeInfo.MIME_DOC.getExtension();
        else return dataType;
    }

    /**
     * Get any page specific information required.
     *
     * @return DownloadableItemInfo - information about the download.
     */

    protected DownloadableItemInfo getInfo() throws Exception
    {
        String dataType=getRequest().getParameter("_format", "wimnetcsv");
        String extension = getExtension(dataType);
        String reportCacheKey = super.getRequest().assertString("_key");
        ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportCacheKey);
        String fileName = super.getRequest().getParameter("_filename");

        // Without "_filename", the download is named after the report in the cache key.
        if (fileName==null)
        {
             fileName=cacheKey.getReportname();
        }

        return new DownloadableItemInfo(MimeInfo.fromExtension(extension), fileName, true);
    }



    private void writeToFile(User user, String file, String reportCacheKey, String dataType, boolean addContouring, File result) throws Exception
    {
        ReportCacheItem cacheItem = null;
        boolean addStyleInfo = false;

        // For any other source, or a template source with no "_filename", cacheItem stays null and
        // the getFirstResultData call below throws NullPointerException.
        if (source.equals(SOURCE_TEMPLATE))
        {
            cacheItem = fromTemplateFileName(file);
            // Template results get a full HTML page with stylesheet links; cache results get only
            // the report header, table and footer.
            addStyleInfo = true;
        }
        else if (source.equals(SOURCE_CACHE))
        {
            ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportCacheKey);
            cacheItem = getService().getReporter().waitForResult(cacheKey, 0);
            addStyleInfo = false;
        }

        ReportResult tempRes = cacheItem.getFirstResultData();
        TrafficMonitoringStation spn = cacheItem.getRequest().getSite();

        writeToFile(user, cacheItem, tempRes, addContouring, spn, cacheItem.getRequest().getStreamType(), cacheItem.getRequest().getStreamId(), dataType, result, addStyleInfo);
    }

    public void writeToFile(User user, ReportCacheItem cacheItem, ReportResult tempRes, boolean addContouring, TrafficMonitoringStation station, int streamType, String streamid, String dataType, File result, boolean addStyleInfo) throws Exception
    {
        StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);
        options.addContouring = addContouring;
        HTMLTable resultTable = StandardReportTableFactory.generateHTMLTable(cacheItem, options);
        ApplicationCustomizationFactory.ReportHeaderFooter rhf = getService().getApplicationCustomizationFactory().newReportDisplayWidget(user, cacheItem, tempRes.getReportName(), ReportHeaderFooterWidget.ReportOutputType.Word_Excel);

        // Output order is page head, report header, table, report footer, then closing tags; the
        // writer is closed in finally even if rendering throws.
        PrintWriter pw = new PrintWriter(result);

        try
        {
            if (addStyleInfo) printHeader(pw);

            rhf.printHeader(pw);

            HTMLRenderer.render(pw, resultTable);

            rhf.printFooter(pw);
            if (addStyleInfo) printFooter(pw);
        }
        finally
        {
            pw.close();
        }
    }

    private void printHeader(PrintWriter out) throws Exception
    {
        out.println("<html><head>");
        out.print("<!-- ");
        // Version and build go inside an HTML comment, so they do not show in the rendered page.
        out.print("WELLALIN Traffic Server Version " + this.getService().getVersion() + " Build " + this.getService().getBuild());
        out.println(" -->");

        out.println("<link rel=\"stylesheet\" href=\"" + WimnetKeys.RES_DIR + "stylesheet-tcdb.css\" type=\"text/css\" />");
        out.println("<link rel=\"stylesheet\" href=\"" + WimnetKeys.RES_DIR + "stylesheet.css\" type=\"text/css\" />");

        out.println("</head>");
        out.println("<body>");
        out.flush();
    }

    private static void printFooter(PrintWriter out) throws Exception
    {
        out.println("</body>");
        out.println("</html>");
        out.flush();
    }

    private ReportCacheItem fromTemplateFileName(String file) throws Exception
    {
        if (file!=null)
        {
            String templateKey = null;
            String templateResult = null;
            String templateResultItem = null;

            // For "a\t1\r1\i1" this yields item "i1", result "r1" and template key "t1", and the
            // leading "a" is discarded. At least three backslashes are needed: for "t1\r1\i1" the
            // last substring(0, -1) throws StringIndexOutOfBoundsException.
            templateResultItem = file.substring(file.lastIndexOf("\\") + 1);
            file = file.substring(0, file.lastIndexOf("\\"));
            templateResult = file.substring(file.lastIndexOf("\\") + 1);
            file = file.substring(0, file.lastIndexOf("\\"));
            templateKey = file.substring(file.lastIndexOf("\\") + 1);
            file = file.substring(0, file.lastIndexOf("\\"));

            Template def = getService().getTemplateManager().get(templateKey);
            TemplateResult tr = def.getResult(templateResult);
            return tr.getItem(templateResultItem);
        }

        // A null here leaves writeToFile with no cache item, so it fails with
        // NullPointerException.
        return null;
    }
}
