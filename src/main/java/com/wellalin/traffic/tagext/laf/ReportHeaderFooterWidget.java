/*
 * Builds the extra output placed before and after station traffic reports, depending on how the
 * report is delivered. init must run first, because it stores the service, customization factory,
 * program options and template directory that the print methods read. The caller fills a
 * ReportHeaderFooterData, picks a ReportOutputType and passes an empty list to printHeader or
 * printFooter. The list then receives HTML strings and HTML objects. Print-ready output prefers
 * lines from a ReportHeaderFooterTemplate and falls back to built-in markup when the template
 * yields nothing. Word/Excel downloads get HTMLTable objects instead.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.ExtensionFrameworkComponent;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A class for printing reporting headers and footers for station specific traffic reports.
 */
public class ReportHeaderFooterWidget implements ExtensionFrameworkComponent {

    /**
     * These fields stay null until init runs, so calling a print method before init fails.
     */
    private ApplicationCustomizationFactory customizationFactory;
    private java.io.File templatesDir;
    protected Configuration_ProgramOptions progOptions;
    private WimnetServiceImpl service;

    /**
     * Copies the program options and header-template directory out of the service's configuration
     * before calling doInit, so a subclass hook can already use progOptions.
     */
    public final void init(WimnetServiceImpl wimnetService, ApplicationCustomizationFactory factory) throws Exception {
        customizationFactory = factory;
        service = wimnetService;
        progOptions = wimnetService.getConfiguration().getProgramOptions();
        templatesDir = wimnetService.getConfiguration().getReportHeaderTemplateDir();
        doInit();
    }

    /**
     * Sub classes can implement this in case there is some logic to be performed.
     */
    protected void doInit() throws Exception {}

    /**
     * Print a report header into the given list of outputs.
     * @param data The header/footer customization data
     * @param out Used to print the header. Is expected to be empty before calling this method, which will then fill it presumably with some HTML code.
     */
    public final void printHeader(ReportHeaderFooterData data, List<Object> out) throws Exception {
        // HTML_Normal and any value without its own case add nothing to out.
        switch(data.outputType) {
            default:
            case HTML_Normal:
                // nothing to print
                break;
            case HTML_Print:
                // A new template is built on each call from the data, template directory and
                // options. An empty line list means no template applies, and the built-in header
                // is used instead.
                ReportHeaderFooterTemplate template = new ReportHeaderFooterTemplate(data, templatesDir, progOptions);
                List<String> templateLines = template.getHTMLHeader();
                if (templateLines.size() > 0) {
                    out.addAll(templateLines);
                } else {
                    // The fallback reads the brand logo URL, the report title and the user's memo
                    // text. A null title or memo is simply left out.
                    printSimplePrintReadyHeader(data.brand.companyLogo_Url,data.reportTitle,data.user.getReportMemoText(),out);
                }
                break;
            case Word_Excel:
                // Appends HTMLTable objects rather than template lines. The station may be null,
                // in which case only the title and class-filter tables appear.
                printWordExcelDownloadHeader(data, data.station,out);
                break;
        }
    }

    /**
     * Print a report footer into the given list of outputs.
     * @param data The header/footer customization data
     * @param out Used to print the footer. Is expected to be empty before calling this method, which will then fill it presumably with some HTML code.
     */
    public void printFooter(ReportHeaderFooterData data, List<Object> out) throws Exception {
        // Word_Excel has no case, so downloads get no footer. HTML_Normal always gets the simple
        // footer and never consults a template.
        switch(data.outputType) {
            case HTML_Normal:
                printSimplePrintReadyFooter(data,out);
                break;
            case HTML_Print:
                // This uses the same template-then-fallback rule as the header, but reads the
                // footer lines.
                ReportHeaderFooterTemplate template = new ReportHeaderFooterTemplate(data, templatesDir, progOptions);
                List<String> templateLines = template.getHTMLFooter();
                if (templateLines.size() > 0) {
                    out.addAll(templateLines);
                } else {
                    printSimplePrintReadyFooter(data,out);
                }
                break;
        }
    }

    private void printSimplePrintReadyHeader(String logo, String reportTitle, String memoInfo, List<Object> out) throws Exception {
        // Builds a two-cell table: the logo goes in the first cell, and the title with a
        // right-aligned memo goes in the second, which stretches across the 700px width.
        out.add("<table style=\"font-family: Verdana; font-size: 13px; border: 1px gray solid; width: 700px; background-color: #F0F0F0;\"><tr><td>");                            
        HTMLImage img = new HTMLImage(logo);
        // The HTMLImage object is added as is, so out mixes Strings with HTML objects and whatever
        // renders it must handle both.
        out.add(img);
        out.add("</td><td style=\"text-align: left; padding-left: 6px; padding-top: 0px; font-size: 18pt; width: 100%;\">");
        if (reportTitle != null) {
            out.add(reportTitle);
        }
        if (memoInfo != null) {
            out.add("<div style=\"text-align: right; font-size: 10pt\">");
            out.add(memoInfo);
            out.add("</div>");
        }
        out.add("</td></tr></table><br />");
    }

    
    private void printWordExcelDownloadHeader(ReportHeaderFooterData data, TrafficMonitoringStation station, List<Object> tables) throws Exception {
        // Fetches the ReportInfo again from the reporter by id to get its name and description
        // label keys. These are translated for the user.
        ReportInfo info = service.getReporter().getReportInfo(data.reportInfo.id);
        String name = LanguageLabel.getMessage(info.getName(),data.user.getUserObject());
        // When the user has memo text, it replaces the translated report description as the
        // subtitle.
        String desc = data.user.hasReportMemoText() ? data.user.getReportMemoText() : LanguageLabel.getMessage(info.getDescription(),data.user.getUserObject());
        HTMLTable title = generateTitle(name,desc);
        tables.add(title);
        
        // The two ids pair by position with otherData, which holds the from and to dates formatted
        // by the user's unit formatter. Both arrays go into the station table.
        int[] otherItemIds = {463,464};
        Object[] otherData = new Object[2];
        UnitFormatter uf = UnitFormatter.create(data.user.getUserObject());
        otherData[0]=uf.formatDate(data.reportFromTime);
        otherData[1]=uf.formatDate(data.reportToTime);
        
        // Without a station, the station table and the date range it carries are omitted.
        if(station != null){
            Stream stream = station.getStreams().getStream(data.streamType, data.reportStreamID);
            HTMLTable table = StandardReportTableFactory.generateHTMLTable(station, stream, otherItemIds, otherData, data.user.getUserObject());
            tables.add(table);
        }
        
        //add class filters
        if (data.reportParameters!=null) {
            // The value is split on '|'. Only fields starting with "ca" count, with that prefix
            // removed. For example, "ca5|xy|ca7" gives the row Class | 5, 7. If no field matches,
            // no table is added.
            String filterTallyProps = data.reportParameters.getProperty("tallyproperty");
            if (filterTallyProps!=null) {
                ArrayList<String> classes = new ArrayList<String>();
                String[] fields = StringTool.split(filterTallyProps, '|');
                for (String field : fields) {
                 if (field.startsWith("ca")) {
                  classes.add(field.substring(2));
                 }
                }

                if (classes.size()>0) {
                    // Joins the class suffixes with ", " in their original order.
                    StringBuilder cls = new StringBuilder(classes.get(0));
                    for (int i=1; i<classes.size(); i++) {
                        cls.append(", ").append(classes.get(i));
                    }
                    HTMLTable table = new HTMLTable(2);
                    table.addBodyRow().setCellValues(new String[]{"Class",cls.toString()});
                    tables.add(table);
                }
            }
        }
    }
   
   /**
    * Helper method generating a title table.
    * @param title1 Main title
    * @param title2 Subtitle
    * @return the title table
    */
   private HTMLTable generateTitle(String title1, String title2) {
        //top row
        int colspan = 20;
        // The table has 2 rows, or 3 when title2 is non-null, and each row spans 20 columns. With
        // a subtitle the rows are: title (18px bold), subtitle (14px italic), blank spacer.
        HTMLTable result = new HTMLTable((2+ (title2!=null ? 1 : 0)),colspan);
        int row = 0;
        result.getBodyRow(row).getCell(0).getCellStyle().fontStyle.setFontSizePx(18);
        result.getBodyRow(row).getCell(0).getCellStyle().fontStyle.setBold();
        result.getBodyRow(row).setColSpan(0,colspan,title1);
        if (title2!=null) {
            row++;
            result.getBodyRow(row).getCell(0).getCellStyle().fontStyle.setFontSizePx(14);
            result.getBodyRow(row).getCell(0).getCellStyle().fontStyle.setItalic();
            result.getBodyRow(row).setColSpan(0,colspan,title2);
        }
        
        //empty bottom row
        row++;
        // At this point row is 1 or 2, which is always the last row, so it is filled with an empty
        // spanning cell.
        result.getBodyRow(row).setColSpan(0,colspan,null);
        return result;
    }
    
    private void printSimplePrintReadyFooter(ReportHeaderFooterData data, List<Object> writer) throws Exception {
        writer.add("<p /><p />");
        writer.add("<div style=\"text-align: left; font-size: 8pt; width: 400px; margin-top: 20px; border-top: 1px gray solid\">");
        // reportCreated is read as epoch milliseconds.
        writer.add("Report date: "+TimeUtils.formatDateTime(new java.util.Date(data.reportCreated))+"<br />");
        writer.add("Report version: "+data.reportVersion+"<br />");
        if (data.outputType == ReportOutputType.HTML_Normal) {
            // Integer division truncates, so an execTime of 2500 ms prints as "2 seconds".
            writer.add("Execution time: "+data.execTime/1000L+" seconds<br />");
        }
        if (data.outputType != ReportOutputType.HTML_Normal) {
            writer.add("<a href=\"http://www.roadflow.example\" target=\"_blank\" title=\"Roadflow Monitor\">Roadflow Monitor</a>: "+data.platformVersion+"<br />");
            if (data.disclosure!=null) {
                    writer.add(data.disclosure+"<br />");
            }
            writer.add(data.getCopyRight()+"<br />");
        }
        writer.add("</div>");
    }
    
    /**
     * Print some information about the station
     * @see LocationContextWidget for customer specific implementation.
     */
    public void printStation(ReportHeaderFooterData data, List<Object> out) throws Exception {
        // The site widget comes from the customization factory for this user, so the printed
        // content depends on that factory's widget. The null and false arguments are fixed here.
        LocationContextWidget lcw = customizationFactory.getSiteContextWidget(data.user.getUserObject());
        lcw.printSite(out, null, data.station, false, false, null);
    }
    
    protected void printNiceLine(List<Object> writer) throws Exception {
        // Adds a one-pixel unshaded rule to the output list.
        writer.add("<hr size=\"1\" noshade />");
    }

    public enum ReportOutputType {HTML_Normal, HTML_Print, Word_Excel}

    /**
     * A public-field carrier filled by the caller. The print methods read outputType, brand, user,
     * station, reportInfo, the times, the stream selection and reportParameters from it.
     */
    public static class ReportHeaderFooterData {
        public long execTime;
        public String serverName;
        public String serverID;
        public String platformVersion;
        public String reportVersion;
        public long reportCreated;
        public UserPreferences user;
        public String reportTitle;
        public ReportInfo reportInfo;
        public ReportOutputType outputType;

        public String reportShortId;
        public String backgroundColor = "#FFFFFF";
        public int fontSize = 12;
        public String fontFamily = "Verdana";

        public SiteGroupList allGroups;
        public TrafficMonitoringStation station;
        public Properties reportParameters;
        public long reportFromTime;
        public long reportToTime;
        public String reportWarning;
        public Stream.STREAM_TYPE streamType;
        public String reportStreamID;
        public RoadClassificationSystem rfcs;
        public CoBranding brand;
        public String systemLogo;

        public String disclosure;

        public String getCopyRight() {
            // Combines the current year with the brand's company name, so brand must be set before
            // a print-ready footer is printed.
            return "&copy;"+TimeUtils.currentYear()+" "+brand.companyName+". All rights Reserved.";
        }
    }

    @Override
    public String getExtensionName() {
        return "Report Headers and Footers";
    }

    @Override
    public String getExtensionDescription() {
        return "Adds headers and footers to printable and other public reports";
    }

    @Override
    public boolean isExtended() {
        return false;
    }
}
