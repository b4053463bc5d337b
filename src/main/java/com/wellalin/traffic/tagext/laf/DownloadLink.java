/*
 * Collects a list of download, popup, script and spacer entries for one page and renders them as
 * an HTML widget, either as a row of buttons or as a drop-down with one open button. The add
 * methods build export, print and map URLs from report cache keys and file names, pick an icon and
 * label from the MIME type, and append one item each to a shared list. Rendering reads that list
 * in insertion order, together with the framing and layout flags held in the options object. Items
 * must be added before print is called, since print only reads the list.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLText;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

import java.io.Writer;
import java.util.ArrayList;

public class DownloadLink
{
    /**
     * Shared by every add method and by both renderers; items render in the order they were added.
     */
    private final ArrayList<DownloadLinkItem> linkInfo = new ArrayList<DownloadLinkItem>();

    /**
     * Report file name placed in the map, publication and scatter plot URLs as their _filename
     * parameter.
     */
    private String DEFAULT_REPORT_FILE = "0.dat";
    public final DownloadLinkOptions options;

    /**
     * Widget settings read at render time: table framing, the DOM id of the framing table, and
     * whether to render as buttons or as a drop-down.
     */
    public static class DownloadLinkOptions extends WidgetOptions {
        protected DownloadLinkOptions(User u) {
            super(u);
        }

        // Wraps the rendered links in an HTML table with a label.
        private boolean addTableFraming = true;
        /**
         * True renders one button per item; false renders a single drop-down with an open button.
         */
        private boolean printAsButtonsOrComboBox = true;

        /**
         * The id is applied to the framing table in both render modes.
         */
        public void setAddTableFraming(boolean value, String tbDomID) {
            addTableFraming = value;
            domID = tbDomID;
        }
    }

    /**
     * How a button acts when clicked: navigate sets window.location to the href, popup opens the
     * href in a new window, execscript uses the href itself as the onclick script, and spacer
     * renders only its text.
     */
    public enum ActBehavior
    {
        navigate,
        popup,
        execscript,
        spacer
    }

    public DownloadLink(User user) {
        options = new DownloadLinkOptions(user);
    }

    public void addCSV(String href, String text) {
        addAnything(true, MimeInfo.MIME_CSV, href, text);
    }

    public void addCSV(HTMLAnchor anchor) {
        // A null anchor text is passed on as null, so the CSV label is used instead.
        addCSV(anchor.getHref(), anchor.getText() != null ? anchor.getText().toString() : null);
    }

    public DownloadLinkItem addHTML(String href, Object text) {
        return addAnything(true, MimeInfo.MIME_HTML, href, text);
    }

    public DownloadLinkItem addHTML(HTMLAnchor anchor) {
        return addHTML(anchor.getHref(), anchor.getText());
    }

    private void addXML(String href, String text) {
        addAnything(false, MimeInfo.MIME_XML, href, text);
    }

    public void addKML(String href, String text) {
        addAnything(false, MimeInfo.MIME_KML, href, text);
    }    

    public void addSHP(String href, String text) {
        addAnything(false, MimeInfo.MIME_SHP, href, text);
    }

    public void addDatasourceBATMove(String href, String text) {
        addPAUScript(href, text);
    }

    public void addPAUScript(String href, String text) {
        addAnything(true, MimeInfo.MIME_PAU, href, text);
    }

    public void addJSONScript(String href, String text) {
        addAnything(false, MimeInfo.MIME_JSON, href, text);
    }

    public void addSpacer(String label) {
        // Spacers carry only a label; they get no MIME type and no href.
        addAnything(DownloadLink.ActBehavior.spacer, null, null, label);
    }

    /**
     * Adds an item with an explicit behavior and an icon name under the resource directory; the
     * text is stored as given, even when null.
     */
    private DownloadLinkItem addAnything(
            DownloadLink.ActBehavior actionBehavior,
            String image,
            String href,
            String useText) {

        DownloadLinkItem dl = new DownloadLinkItem();
        dl.icon = WimnetKeys.RES_DIR+image;
        dl.href = href;
        dl.text = useText;
        dl.actionBehavior = actionBehavior;
        linkInfo.add(dl);
        return dl;
    }

    /**
     * Chooses the label in order: the given text; else the MIME type's label when its id is 0 or
     * more; else the unknown-type label. True maps to navigate and false to popup, so XML, KML,
     * SHP and JSON open in a new window while CSV, HTML and PAU navigate.
     */
    private DownloadLinkItem addAnything(
            boolean navigateOrPopup,
            MimeInfo mime,
            String href,
            Object useText) {

        DownloadLinkItem dl = new DownloadLinkItem();
        dl.icon = WimnetKeys.RES_DIR+(mime.getIcon() != null ? mime.getIcon() : "download.gif");
        dl.href = href;
        if (useText != null) {
            dl.text = useText;
        }
        else if (mime.getLabelID() > -1) {
            dl.text = LanguageLabel.getMessage(mime.getLabelID(), null);
        }
        else {
            dl.text = LanguageLabel.getMessage(MimeInfo.MIME_UNKNOWN.getLabelID(), null);
        }
        dl.setNavigateOrPopup(navigateOrPopup);
        linkInfo.add(dl);
        return dl;
    }

    public void addMapForReport(
            ReportCacheItem cache,
            String banding,
            String statistic,
            SiteGroup group) throws Exception
    {
        // Produces a map link whose extra parameters read, for statistic "avg", as
        // _filename=0.dat&stat=avg.
        HTMLAnchor a = ViewStationHTMLAnchor.viewTrafficMap(
                "AnnualPubMap",
                cache.getKey().toString(),
                banding,
                "_filename="+DEFAULT_REPORT_FILE+"&stat="+statistic
        );
        addTrafficMap(a);
	}

    public void addTrafficMap(HTMLAnchor anchor) {
        // Map links always open in a popup and use message 227 as their label.
        addAnything(ActBehavior.popup, "stationcontext2_btn.gif", anchor.getHref(), options.getMessage(227));
    }

    public void addAnnualPublicationsReportResult(
            ReportCacheItem cache,
            String band, 
            String statistic, 
            String descriptionOfData, 
            SiteGroup group) throws Exception
    {
        String url = ViewStationHTMLAnchor.downloadReportResultUrl(
            cache.getKey().toString(),
            DEFAULT_REPORT_FILE,
            null,
            "kml",
            band,
            statistic,
            descriptionOfData
        );

        // Goes through addKML, so the link opens in a popup; a null description falls back to the
        // KML label.
        addKML(url, descriptionOfData);
    }

    public void addDownloadReportFileLinks(ReportCacheKey key, String [] serverFilenames) throws Exception
    {
        // Each file gets its own link, with source "reportresult" and a MIME type taken from its
        // extension.
        for (String serverFilename : serverFilenames)
            addDownloadReportFileLink(key, "reportresult", serverFilename);
    }

    public void addPrintPreview(
            String actionId,
            String source,
            String templateResult,
            ReportCacheItem result,
            String otherParams
    ) throws Exception
    {
        // Missing or "new" sources print from the cache; templates get no print preview.
        if (source == null) source = "cache";
        // The case-insensitive check maps "NEW" and "new" alike; the template check below is
        // case-sensitive.
        if (source.equalsIgnoreCase("new")) source = "cache";
        if (source.equals("template")) return;

        PageDescriptor pd = WimnetWebHelper.getWimnetService().getScreens().getDescriptor(actionId);
        // For source null, key K, template result T and page id P, the URL becomes
        // IPX_JSP?screen=print&source=cache&key=K&templateresult=T&viewpage=P.
        StringBuilder s = new StringBuilder(WimnetKeys.IPX_JSP);
        s.append('?');
        s.append("screen=print");
        s.append("&source=");
        s.append(source);
        s.append("&key=");
        s.append(result.getKey());
        if (templateResult != null) {
            s.append("&templateresult=");
            s.append(templateResult);
        }
        s.append("&viewpage=");
        s.append(pd.getPageId());

        // otherParams is appended as given, without encoding
        if (otherParams != null) {
            s.append("&"+otherParams);
        }

        // Print previews always open in a popup with label message 511.
        addAnything(ActBehavior.popup, "printicon.gif", s.toString(), options.getMessage(511));
    }

    // Builds the scatter plot URL but adds no link.
    public void addPubsScatterPlot(ReportCacheItem cache) throws Exception
    {
        StringBuilder s = new StringBuilder(WimnetKeys.IPX_JSP);
        s.append("?"); 
        s.append("screen");
        s.append("=");
        s.append("iqc");
        
        s.append("&");
        s.append("source");
        s.append("=");
        s.append("stationpubschart");
        
        s.append("&");
        s.append("_key");
        s.append("=");
        s.append(cache.getKey());
        
        s.append("&");
        s.append("_filename");
        s.append("=");
        s.append(DEFAULT_REPORT_FILE);
    }

    public void addDownloadReportFileLink(
            ReportCacheKey key,
            String source,
            String serverFilename) throws Exception
    {
        // The MIME type comes from the file's extension and decides icon, label, behavior and
        // _format.
        MimeInfo mimeType = MimeInfo.fromExtension(serverFilename);
        addDownloadReportFileLink(key, source, serverFilename, mimeType);
    }

        public void addDownloadReportFileLink(ReportCacheKey key, String serverFilename) throws Exception
    {
        MimeInfo mimeType = MimeInfo.fromExtension(serverFilename);
        addDownloadReportFileLink(key, "reportresult", serverFilename, mimeType);
    }

    public void addDownloadReportFileLink(
            ReportCacheKey key,
            String source,
            String serverFilename,
            MimeInfo mimeType) throws Exception
    {
        // With no cache key, no link is added.
        if (key == null) return;

        // For source S, key K, file name F and extension E the URL reads
        // EXPORT_JSP?source=S&_key=K&filename=F'.E&_filename=F&_format=E, where F' is F after
        // StringTool.toURL and the raw F is kept in _filename. With a null file name, only source,
        // _key and _format remain.
        StringBuilder s = new StringBuilder(WimnetKeys.EXPORT_JSP);
        s.append('?');
        s.append("source");
        s.append('=');
        s.append(source);
        s.append('&');
        s.append("_key");
        s.append('=');
        s.append(key.toString());
        if (serverFilename != null) {
            s.append('&');
            s.append("filename");           
            s.append('=');
            s.append(StringTool.toURL(serverFilename));
            s.append('.');
            s.append(mimeType.getExtension());
            s.append('&');
            s.append("_filename");
            s.append('=');
            s.append(serverFilename);
        }
        s.append('&');
        s.append("_format");
        s.append('=');
        s.append(mimeType.getExtension());

        // TXT, KML and SHP open in a popup; CSV, XLS, DOC, HTML and every other type navigate.
        // Only TXT, CSV and KML label the link with the file name; the rest use their MIME label.
        switch (mimeType) {
        case MIME_TXT:
            addAnything(false, MimeInfo.MIME_TXT, s.toString(), serverFilename);
            break;
        case MIME_CSV:
            addAnything(true, MimeInfo.MIME_CSV, s.toString(), serverFilename);
            break;
        case MIME_KML:
            addAnything(false, MimeInfo.MIME_KML, s.toString(), serverFilename);
            break;
        case MIME_SHP:
            addAnything(false, MimeInfo.MIME_SHP, s.toString(), null);
            break;
        case MIME_XLS:
            addAnything(true, MimeInfo.MIME_XLS, s.toString(), null);
            break;
        case MIME_DOC:
            addAnything(true, MimeInfo.MIME_DOC, s.toString(), null);
            break;
        case MIME_HTML:
            addAnything(true, MimeInfo.MIME_HTML, s.toString(), null);
            break;
        default:
            addAnything(true, MimeInfo.MIME_UNKNOWN, s.toString(), null);
            break;
        }
    }

    public void addJavascriptEvent(String functionHandler, String text) {
        // The behavior set by addAnything is overwritten here, so the href holds script text that
        // becomes the button's onclick as is.
        addAnything(true, MimeInfo.MIME_UNKNOWN, functionHandler, text).actionBehavior = ActBehavior.execscript;
    }

    public void addVehicleDownload(int locid, long vehid) {
        String link = ViewStationHTMLAnchor.downloadVehicle(locid, vehid);
        // Vehicle downloads go through addXML, so they open in a popup labelled with message 745.
        addXML(link, options.getMessage(745));
    }

    public void setPrintAsButtonsOrCombobox(boolean asButtons) {
        options.printAsButtonsOrComboBox = asButtons;
    }

    public void print(Writer out) throws Exception {
        // Uses the layout flag from the options; addDownloadLink(key, "new", ...) switches it to
        // the drop-down.
        print(out, options.printAsButtonsOrComboBox);
    }

    public void print(Writer out, boolean printAsButtonsOrCombo) throws Exception {
        // An empty list renders nothing, not even the framing table or its label.
        if (linkInfo.size() == 0) return;

        if (printAsButtonsOrCombo) {
            printAsButtons(out);
        }
        else {
            printAsComboBox(out);
        }
    }

    private void printAsButtons(Writer out) {
        ArrayList<HTMLObject> buttons = new ArrayList<HTMLObject>();

        // Every behavior has a case below, so the buttons list ends up the same length as
        // linkInfo.
        for (int i = 0; i < linkInfo.size(); i++)
        {
            DownloadLinkItem info = linkInfo.get(i);

            switch(info.actionBehavior)
            {
                case execscript:
                {
                    HTMLInput btn = HTMLInput.newSubmitButton(info.textAsString(), info.icon);
                    buttons.add(btn);
                    btn.getActions().setOnClick(info.href);
                    break;
                }
                case navigate:
                {
                    HTMLInput btn = HTMLInput.newSubmitButton(info.textAsString(), info.icon);
                    buttons.add(btn);
                    // The href is placed inside single quotes in the generated script.
                    btn.getActions().setOnClick("window.location='" + info.href + "'");
                    break;
                }
                case popup:
                {
                    HTMLInput btn = HTMLInput.newSubmitButton(info.textAsString(), info.icon);
                    buttons.add(btn);
                    btn.getActions().setOnClick("window.open('" + info.href + "', '_blank');");
                    break;
                }
                case spacer:
                {
                    buttons.add(new HTMLText(info.text != null ? info.text.toString() : " ")); // Replace null with a space
                    break;
                }
                default: break;
            }
        }

        if (options.addTableFraming) {
            // The label cell comes first, then one cell per item; three items give cells 1 to 3
            // after the label at cell 0.
            HTMLTable table = new HTMLTable(1, 1+linkInfo.size());
            table.setId(options.domID);
            table.setStyleClass("tablelist");
            table.getBodyRow(0).getCell(0).setStyleClass("tdsubtitle");
            // Message 1571 is the widget's label in both render modes.
            table.setBodyCell(0, 0, options.getMessage(1571));
            for (int i = 0; i < buttons.size(); i++)
                table.setBodyCell(0,i+1,buttons.get(i));

            HTMLRenderer.render(out, table);
        }
        else {
            HTMLRenderer.render(out, buttons);
        }
    }

    private void printAsComboBox(Writer out) throws Exception
    {
        // A fresh id per render keeps several drop-downs on one page apart, since the open button
        // finds its drop-down by this id.
        String selectId = "cb_download_"+WimnetWebHelper.getWimnetService().uniqueId();
        HTMLSelect select = new HTMLSelect(selectId);
        select.setId(selectId);
        
        for (DownloadLinkItem info : linkInfo)
        	select.addItem(info.href, info.textAsString(), false);
        
        String onClick = "window.open(document.getElementById('"+selectId+"').value)";
        // Message 762 labels the single open button.
        HTMLInput btn = HTMLInput.newSubmitButton(options.getMessage(762), null);

        btn.getActions().setOnClick(onClick);

        if (options.addTableFraming) {
            // Three cells in one row: the label, the drop-down and the open button.
            HTMLTable table = new HTMLTable(1, 3);
            table.setId(options.domID);
            table.setStyleClass("tablelist");
            table.getBodyRow(0).getCell(0).setStyleClass("tdsubtitle");
            table.setBodyCell(0, 0, options.getMessage(1571));
            table.setBodyCell(0, 1, select);
            table.setBodyCell(0, 2, btn);

            HTMLRenderer.render(out, table);
        }
        else {
            HTMLRenderer.render(out, select);
            HTMLRenderer.render(out, btn);
        }
    }

    public void addDownloadLink(ReportCacheItem reportcache) throws Exception {
        String serverFile = null;
        try {
            // Only template reports pass a server path, the absolute path of the report directory.
            // Any exception in this method is caught, and links added before it stay in the list.
            if(reportcache.getSource().equalsIgnoreCase("template")) {
                serverFile = reportcache.getReportDir().getAbsolutePath();
            }
            addDownloadLink(reportcache.getKey(),reportcache.getSource(),serverFile);
        }
        catch (Exception e) {
           
        }
    }

    public void addDownloadLink(
            ReportCacheKey key,
            String source,
            String serverFile) throws Exception
    {
        // For a new report, offer DOC, XLS and HTML downloads in a combo box.
        if (source.equalsIgnoreCase("new")) {
            if(serverFile==null) {
                    // Without a file name, the request id of the key names the files.
                    serverFile = key.getRequestid().toString();
            }
            else {
                try {
                    // Strips the last extension, so "/out/report.html" becomes "/out/report". A
                    // name with no dot makes substring throw, and the catch leaves the name
                    // unchanged.
                    serverFile = serverFile.substring(0, serverFile.lastIndexOf("."));
                }
                catch (Exception e) {
                    
                }
            }
            // The three links share the same base name and differ only in extension and _format,
            // and all use source "cache".
            addDownloadReportFileLink(
                key, 
                "cache", 
                serverFile, 
                MimeInfo.MIME_DOC);
            addDownloadReportFileLink(
                key, 
                "cache", 
                serverFile, 
                MimeInfo.MIME_XLS);
            addDownloadReportFileLink(
                key, 
                "cache", 
                serverFile, 
                MimeInfo.MIME_HTML);
            // Switches the widget to the drop-down, overriding any earlier
            // setPrintAsButtonsOrCombobox call.
            setPrintAsButtonsOrCombobox(false);
        }
    }

    /**
     * One widget entry: its click behavior, the icon path under the resource directory, the target
     * URL or script, and the label.
     */
    public static class DownloadLinkItem
    {
        public ActBehavior actionBehavior = ActBehavior.navigate;
        public String icon;
        public String href;
        /**
         * Held as an Object so addHTML can pass an anchor's text as is; it is turned into a string
         * only at render time.
         */
        public Object text;

        public void setNavigateOrPopup(boolean value) {
            // True maps to navigate and false to popup; addJavascriptEvent overrides the result
            // afterwards.
            actionBehavior = value ? ActBehavior.navigate : ActBehavior.popup;
        }

        public String textAsString() {
            return text != null ? text.toString() : null;
        }
    }
}
