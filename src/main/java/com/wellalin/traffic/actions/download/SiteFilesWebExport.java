/*
 * Builds a zip holding a small static website that documents each station in a requested site
 * group. The site has an index.html table that links to one summary.html page per station, and
 * each station page has a KML location file, its downloaded documents and images, plus the shared
 * stylesheet. getFile drives the work: it loads code descriptions, makes a fresh temp directory
 * and writes the index while looping over the stations. For each station it calls
 * printSiteHTMLFile, which writes the page and fetches the station's files. Every path produced
 * goes into one shared map from file path to folder prefix inside the zip, and Zipper.zipList
 * reads that map at the end.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VirtualStationGroup_AllStations;
import com.wellalin.traffic.ps.PsCodes;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.thirdparty.google.GoogleEarthKMLWriter;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * export website support files
 */
public class SiteFilesWebExport extends DownloadableItem {

    /**
     * Used both as the heading of every page and as the text of the link from a station page back
     * to the index.
     */
    private String HOME = "Index of stations";
    /**
     * CSS class that printRow puts on title rows or title cells.
     */
    private String STYLE_TITLE = "tdtitle";

    private final WimnetServiceImpl service;

    /** constructor
     */
    public SiteFilesWebExport(WimnetServiceImpl svc) {
        super();
        this.service = svc;
    }

    /** return info for this download
     */
    protected DownloadableItemInfo getInfo() throws Exception {
        DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_ZIP, "files", true);
        return result;
    }

    /**
     * Maps each site-file code id to its description so the documents table can show a readable
     * event type instead of the raw purpose code; a repeated id overwrites the earlier
     * description.
     */
    private Map<String, String> getCodes() throws Exception {
        Map<String, String> result = new HashMap<String, String>();
        List<NameDescriptionInterface> psCodes = service.getPs().getPsCodes().getCodes(getRequest().getUser(), PsCodes.SystemCode.CODE_SITEFILES.getId()).getValues();
        for (NameDescriptionInterface code : psCodes) {
            result.put(code.getId(), code.getDescription());
        }
        return result;
    }

    /** return the file to be downloaded
     */
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        // The two page setups differ in depth: the index sits at the zip root and has no home
        // link, while station pages sit one folder down, so they use "../stylesheet.css" and
        // "../index.html".
        final Map<String, String> psCodes = getCodes();
        PageCommonElements indexCE = new PageCommonElements();
        indexCE.printedBy = service.getLicense().getOwner();
        indexCE.stylesheet = "stylesheet.css";
        indexCE.title = "Station Documents";
        indexCE.heading = HOME;
        indexCE.linkHome = null;
        // siteCE is shared by every station page, and printSiteHTMLFile overwrites its heading
        // before writing each header.
        PageCommonElements siteCE = new PageCommonElements();
        siteCE.printedBy = service.getLicense().getOwner();
        siteCE.stylesheet = "../stylesheet.css";
        siteCE.title = "Station Documents";
        siteCE.heading = HOME;
        siteCE.linkHome = "../index.html";
        // Each key is an absolute path to put in the zip, and its value is the folder prefix
        // inside the archive, with null meaning the root; for example, station 42's page maps to
        // "42\". A path added twice appears only once.
        final Map<String, String> filesToZip = new HashMap<String, String>();
        // The millisecond timestamp is appended straight onto the configured temp directory
        // string, so each export writes into its own new directory.
        String tempDir = service.getConfiguration().getTempDir() + System.currentTimeMillis();
        File f = new File(tempDir);
        f.mkdirs();
        String indexFile = tempDir + File.separatorChar + "index.html";
        // The stylesheet is taken from the presentation directory and placed at the zip root,
        // where both relative stylesheet links expect it.
        String stylesheet = service.getApplication().getConfiguration().getPresentationDir() + "/css/stylesheet.css";
        filesToZip.put(stylesheet, null);
        filesToZip.put(indexFile, null);
        FileOutputStream indexOut = new FileOutputStream(indexFile);
        PrintWriter indexPW = new PrintWriter(indexOut);
        printHeader(indexCE, indexPW);
        indexPW.println("<table class=\"tablelist\">");
        indexPW.flush();
        printRow("Site Id", "Region", "Road", STYLE_TITLE, indexPW);
        // The request parameter names the group to export; the all-stations virtual name selects
        // every station.
        String sitegroup = getRequest().assertString("_sitegroup");
        SiteGroup sg = getStationGroup(sitegroup);
        StationList stations = new StationList();
        // The search is made without extended properties, locations or primary-region lookup, and
        // it fills the stations list.
        getStationsInGroup(sg.getName(), false, false, false, stations);
        try {
            for (TrafficMonitoringStation tms : stations) {
                printSiteToIndexFile(tms, indexPW);
                List<ImageObjectInfo> files = service.getPs().getPsSite().getFiles().getFilesForSite(tms.getId());
                //write file
                String fileToZip = tempDir + File.separatorChar + tms.getId() + File.separatorChar + "summary.html";
                // Each page goes to <tempDir>/<id>/summary.html, which matches the relative link
                // written into the index row, and the station's own folder receives its KML and
                // document files.
                printSiteHTMLFile(tms, files, psCodes, tempDir + File.separatorChar + tms.getId(), filesToZip, siteCE, getRequest().getUser(), fileToZip);
                // The prefix always uses a backslash, so station 42's page is zipped as
                // "42\summary.html".
                filesToZip.put(fileToZip, Integer.toString(tms.getId()) + "\\");
            }

            indexPW.println("</table>");
            printFooter(indexCE, indexPW);
            indexPW.flush();
        } finally {
            // The index writer is closed even if a station fails, but in that case the exception
            // skips the zip step.
            indexPW.close();
        }
        String zipFile = tempDir + File.separatorChar + "files.zip";
        // The zip is built only after the index writer is closed, so the index file is complete
        // when it is packed.
        Zipper.zipList(filesToZip, zipFile);
        return new File(zipFile);
    }

    /** return the site group with the specified name
     * @param stationGroupName is the name of the site group
     * @exception Exception on error
     * @return SiteGroup
     */
    private SiteGroup getStationGroup(String stationGroupName) throws Exception {
        // The all-stations name gives a synthetic group instead of a stored lookup.
        if (VirtualStationGroup_AllStations.matches(stationGroupName)) {
            return new VirtualStationGroup_AllStations();
        }
        return super.getService().getPs().getPsSitegroup().getSiteGroup(stationGroupName);
    }

    /** return the list of sites for an explicit site group
     *@param stationGroupName is the name of the site group
     *@param extendedProperties is true to include extended properties
     *@param attachLocations is true to include the location field
     *@param addPrimaryRegions is true to get the description of the primary region (slower)
     *@param result receives the stations
     *@exception Exception on error
     */
    private int getStationsInGroup(String stationGroupName, boolean extendedProperties, boolean attachLocations, boolean addPrimaryRegions, StationList result) throws Exception {
        // The station search fills result and returns the count it reports, and that count is
        // passed back unchanged.
        int count = 0;
        if (VirtualStationGroup_AllStations.matches(stationGroupName)) {
            count = getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, extendedProperties, attachLocations, -1, result);
        } else {
            count = getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroupName, extendedProperties, attachLocations, -1, result);
        }
        // Primary regions are attached only on request because this takes an extra call over the
        // whole list.
        if (addPrimaryRegions) {
            getService().getPs().getPsSitegroup().attachPrimaryRegions(result);
        }
        return count;
    }

    /**
     * The link and text are inserted as given, so desc may itself be HTML, as the image thumbnails
     * use.
     */
    private String href(String link, String desc) {
        return "<a href=\"" + link + "\">" + desc + "</a>";
    }

    private void printSiteToIndexFile(TrafficMonitoringStation spn, PrintWriter out) throws Exception {
        // The link is relative to the index, for example "42/summary.html", and its visible text
        // is the client id.
        String href = href(spn.getId() + "/summary.html", spn.getClientID());
        printRow(href, spn.getPrimaryRegionName(), spn.getRoad(), null, out);
    }

    private void printSiteHTMLFile(TrafficMonitoringStation spn, List<ImageObjectInfo> files, Map<String, String> psCodes, String tempDir, Map<String, String> filesToZip, PageCommonElements siteCE, User user, String fileName) throws Exception {
        // The station's folder may not exist yet, so the parent directories are created first.
        File f = new File(fileName);
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            PrintWriter pw = new PrintWriter(fos);
            printSiteHTMLFile(spn, files, psCodes, tempDir, filesToZip, siteCE, user, pw);
        } finally {
            // Only the FileOutputStream is closed; the page content reaches it because each
            // helper, ending with printFooter, flushes the PrintWriter.
            fos.close();
        }
    }

    private void printSiteHTMLFile(TrafficMonitoringStation spn, List<ImageObjectInfo> files, Map<String, String> psCodes, String tempDir, Map<String, String> filesToZip, PageCommonElements siteCE, User user, PrintWriter out) throws Exception {
        //print header
        siteCE.heading = "Site: " + spn.getClientID();
        // The heading is set on the shared siteCE just before the header is printed, so each page
        // shows its own client id.
        printHeader(siteCE, out);
        //make gps keyhole markup file
        GoogleEarthKMLWriter kml = new GoogleEarthKMLWriter();
        // The KML is named <id>.kml inside the station folder, which matches the relative GPS link
        // on summary.html.
        String kmlFile = tempDir + File.separatorChar + spn.getId() + ".kml";
        kml.write(new File(kmlFile), spn, user);
        filesToZip.put(kmlFile, spn.getId() + "\\");
        //site details
        out.println("<table class=\"tablelist\">");
        printRow("State", spn.getState(), STYLE_TITLE, out);
        printRow("Region", spn.getPrimaryRegionName(), STYLE_TITLE, out);
        printRow("Road", spn.getRoad(), STYLE_TITLE, out);
        // The first two values of the array are printed, separated by a space, as the link text.
        double[] latlng = spn.getLatLng();
        printRow("GPS", href(spn.getId() + ".kml", latlng[0] + " " + latlng[1]), STYLE_TITLE, out);
        out.println("</table>");
        //site files
        out.println("<p><h3>Documents</h3>");
        out.println("<table class=\"tablelist\">");
        printRow("Date", "Event Type", "Comments", STYLE_TITLE, out);
        // Counts only the non-image files listed; the same counter is reset later and reused for
        // images.
        int countOfDocs = 0;
        for (int i = 0; i < files.size(); i++) {
            ImageObjectInfo fileInfo = files.get(i);
            String siteFile = tempDir + File.separatorChar + fileInfo.getContentName();
            // Content names whose canonical path leaves the station folder, such as "../x", are
            // not fetched, zipped or listed.
            if (!isInsideDir(tempDir, siteFile)) {
                continue;
            }
            // The path is recorded for zipping before the download is attempted.
            filesToZip.put(siteFile, spn.getId() + "\\");
            //download file
            try {
                // Download errors are ignored here so that one bad file does not stop a
                // multi-station export.
                service.getPs().getPsSite().getFiles().getFile(spn.getId(), fileInfo.getContentName(), siteFile);
            } catch (Exception e) {
                //if site exports lots of sites and there is a problem with just one file, it still carrys on.
            }
            // The datatype decides the section: non-images go into the documents table here, and
            // images go into the gallery below.
            if (!isImage(fileInfo.getDatatype())) {
                // Known purpose codes show their description, and unknown codes show the raw
                // purpose value.
                Object purpose = psCodes.get(fileInfo.getPurpose());
                printRow("" + fileInfo.getDate(),
                        (purpose == null ? fileInfo.getPurpose() : purpose),
                        href(fileInfo.getContentName(), fileInfo.getDescription()), null, out);
                countOfDocs++;
            }
        }
        // With no documents, a single full-width row says the table is empty.
        if (countOfDocs == 0) {
            out.println("<tr><td colspan=\"3\" class=\"rederror\">There are no documents assigned to this site</td></tr>");
        }
        out.println("</table></p>");
        //site images
        out.flush();
        countOfDocs = 0;
        out.println("<p>");
        out.println("<h3>Images</h3><div align=center>");
        for (int i = 0; i < files.size(); i++) {
            ImageObjectInfo fileInfo = files.get(i);
            if (isImage(fileInfo.getDatatype())) {
                // Shows a thumbnail 200 pixels high that links to the full file; both use the
                // content name relative to summary.html.
                out.print(href(fileInfo.getContentName(), "<img border=\"0\" height=\"200\" src=\"" + fileInfo.getContentName() + "\" />"));
                out.println("<br /><br />");
                out.println("<b>" + fileInfo.getDate() + "</b><br />");
                out.println(fileInfo.getDescription() + "<br /><br /><br />");
                out.flush();
                countOfDocs++;
            }
        }
        out.println("</div>");
        if (countOfDocs == 0) {
            out.println("<div class=\"rederror\">There are no images assigned to this site</div>");
        }
        out.println("</p>");

        //done
        printFooter(siteCE, out);
    }

    /**
     * Canonical paths resolve ".." segments, and the target must start with the base plus a
     * separator. So with base "/t/42", the path "/t/42/a.pdf" passes, while "/t/42x/a.pdf" and
     * "/t/42" itself fail.
     */
    private boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Treats datatypes such as "image/png" as images; null counts as not an image.
     */
    private boolean isImage(String value) {
        if (value == null) {
            return false;
        }
        return value.startsWith("image");
    }

    /**
     * Writes a two-column label and value row; the CSS class goes on the label cell only.
     */
    private void printRow(String name, Object value, String cssclass, PrintWriter out) throws Exception {
        out.print("<tr><td");
        if (cssclass != null) {
            out.print(" class=\"");
            out.print(cssclass);
            out.print("\">");
        }
        out.print(name);
        out.print("</td><td>");
        out.print(value);
        out.println("</td></tr>");
        out.flush();
    }

    /**
     * Writes a three-column row with the CSS class on the row; a null value is printed by
     * PrintWriter as the text "null".
     */
    private void printRow(Object value1, Object value2, Object value3, String cssclass, PrintWriter out) throws Exception {
        out.print("<tr");
        if (cssclass != null) {
            out.print(" class=\"");
            out.print(cssclass);
            out.print("\"");
        }
        out.print("><td>");
        out.print(value1);
        out.print("</td><td>");
        out.print(value2);
        out.print("</td><td>");
        out.print(value3);
        out.println("</td></tr>");
        out.flush();
    }

    /** print a standard header */
    private void printHeader(PageCommonElements common, PrintWriter out) throws Exception {
        // Opens an outer 550-wide table that only printFooter closes, so every header must be
        // followed by a footer.
        out.println("<html><head>");
        if (common.stylesheet != null) {
            out.println("<link rel=\"stylesheet\" href=\"" + common.stylesheet + "\" type=\"text/css\">");
        }
        out.println("<title>Wellalin Traffic : " + common.title + "</title>");
        out.println("</head><body>");
        out.println("<table width=\"550\" class=\"tablelist\"><tr><td>");
        out.println("<div align=\"right\"><b>Site Quality Documentation</b><br />");
        // Only station pages pass a home link; the index prints a blank line in its place.
        if (common.linkHome != null) {
            out.println(href(common.linkHome, HOME));
        } else {
            out.println("<br />");
        }
        out.println("</div><hr />");
        out.println("<h2>" + common.heading + "</h2>");
        out.flush();
    }

    /** print a standard footer */
    private void printFooter(PageCommonElements common, PrintWriter out) throws Exception {
        // Closes the table and body opened by printHeader, and stamps the owner, the time of
        // printing and the build.
        out.println("<br /><hr />");
        out.println("Supplied by: " + common.printedBy + "<br />");
        out.println("Printed: " + TimeUtils.formatDate(new Date(TimeUtils.now(true))) + "<br />");
        out.println("Wellalin Traffic Build: " + service.getBuild());
        out.println("</td></tr></table>");
        out.println("</body></html>");
        out.flush();
    }
}
