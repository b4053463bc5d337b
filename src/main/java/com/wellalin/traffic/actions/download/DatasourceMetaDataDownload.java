/*
 * Builds a downloadable metadata report for one data source, as an HTML page, a CSV table or a
 * zipped shape file, chosen by the "_format" request parameter. getInfo names the download and
 * picks its MIME type. getFile reads the request options, creates one temp file for the chosen
 * format and hands it to buildDSAnalysisFile. That method collects the raw files and the receive
 * errors, and createTableFiles turns them into metadata rows through convertFilesToMetaData before
 * writing them out. Only the file for the requested format is non-null, so only that output is
 * written.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLStyleTag;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TabularMetaDataSessionImpl;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.qa.MetaDataStandardQCErrors;
import com.wellalin.traffic.tagext.laf.MetaDataTable;
import com.wellalin.traffic.thirdparty.esri.ShapeFileStationWriter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatasourceMetaDataDownload extends DownloadableItem {

    /**
     * Each constant's name is the value accepted in "_format", because both getInfo and getFile
     * resolve it with valueOf. An unknown name makes valueOf throw an IllegalArgumentException,
     * which is not caught here.
     */
    public static enum MetaDataDownloadSupportedFormat {
        html(MimeInfo.MIME_HTML, true, false),
        shp(MimeInfo.MIME_ZIP, false, true),
        csv(MimeInfo.MIME_CSV, false, true);

        public boolean printSummary;
        /**
         * Passed as the last argument of DownloadableItemInfo in getFormat; it is true for shp and
         * csv and false for html.
         */
        public boolean downloadAsFileOrInBrowser;
        public MimeInfo mimeInfo;

        MetaDataDownloadSupportedFormat(MimeInfo mimeInfo, boolean printSummary, boolean downloadAsFileOrInBrowser) {
            this.mimeInfo = mimeInfo;
            this.printSummary = printSummary;
            this.downloadAsFileOrInBrowser = downloadAsFileOrInBrowser;
        }

    }

    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        String dsName = super.getRequest().getParameter("datasource_name");
        // The format defaults to "html" when "_format" is absent. The download is named from the
        // data source, so "roads" gives "roads_metadata" plus the format's extension.
        return getFormat(super.getRequest().getParameter("_format", "html"), dsName);
    }

    private DownloadableItemInfo getFormat(String formatStr, String dsName) throws Exception {
        MetaDataDownloadSupportedFormat fmt = MetaDataDownloadSupportedFormat.valueOf(formatStr);
        return new DownloadableItemInfo(
                fmt.mimeInfo,
                dsName + "_metadata",
                fmt.mimeInfo.getExtension(), true, false, fmt.downloadAsFileOrInBrowser
        );
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        meter.setAddProgressUpdatesToHistory(false);

        User user = getRequest().getUser();

        String dsName = super.getRequest().getParameter("datasource_name");
        // "getstations" defaults to off, while "showlinks" and "showall" default to on.
        boolean lookupStations = super.getRequest().getParameter("getstations", false);
        boolean showLinks = super.getRequest().getParameter("showlinks", true);
        boolean showAllOrNotLoaded = super.getRequest().getParameter("showall", true);
        MetaDataTable.MetaDataDownloadTabularSortOrdering sortBy = MetaDataTable.MetaDataDownloadTabularSortOrdering.bystationid;
        // A missing or unrecognised "_orderby" keeps the bystationid default instead of failing
        // the download.
        try {
            sortBy = MetaDataTable.MetaDataDownloadTabularSortOrdering.valueOf(
                    super.getRequest().getParameter("_orderby", MetaDataTable.MetaDataDownloadTabularSortOrdering.bystationid.name()));
        } catch (Exception e) {
            // invalid param
        }

        File htmlFile = null, shpFileZip = null, csvFile = null;
        File result = null;
        MetaDataDownloadSupportedFormat fmt = MetaDataDownloadSupportedFormat.valueOf(super.getRequest().getParameter("_format", "html"));
        switch (fmt) {
            case html:
                result = htmlFile = createTempFile(downloadInfo);
                break;

            case shp:
                result = shpFileZip = createTempFile(downloadInfo);
                break;

            case csv:
                result = csvFile = createTempFile(downloadInfo);
                break;
        }

        // The three file arguments always hold exactly one non-null file, which is also the one
        // returned as the result.
        buildDSAnalysisFile(user, dsName, lookupStations, showLinks, showAllOrNotLoaded, sortBy, htmlFile, shpFileZip, csvFile, meter);
        return result;
    }

    private void buildDSAnalysisFile(
            User user,
            String dsName,
            boolean lookupStations,
            boolean showLinks,
            boolean showAllOrNotLoaded,
            MetaDataTable.MetaDataDownloadTabularSortOrdering sortBy,
            File htmlFile, File shpFileZip, File csvFile,
            WimnetProgressMeter meter
    ) throws Exception {
        DataSource ds = getService().getDataloader().getDataSource(dsName);
        TrafficFileDecoder decoder = (TrafficFileDecoder) ds.createDecoder();

        meter.action("Finding files", dsName);
        List<FileInfo> files = null;
        // The data source fills this list while files are gathered; the entries are later turned
        // into their own report rows after the normal files.
        ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError> errors = new ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError>();
        // With "showall" the report covers every raw file; otherwise it covers only the files not
        // yet loaded. Those come as a TrafficDataFileList and are unwrapped to their loading info
        // so both paths yield FileInfo objects.
        if (showAllOrNotLoaded) {
            files = ds.getAllRawFiles(errors);
        } else {
            TrafficDataFileList tdf = ds.getNotloaded(errors);
            files = new ArrayList<FileInfo>();
            for (int i = 0; i < tdf.size(); i++) {
                files.add(tdf.getFile(i).getLoadingInfo());
            }
        }
        // The progress target counts only the listed files; the error entries converted later do
        // not report progress.
        meter.setProgressTarget(files.size());
        meter.action("Analyzing", dsName);

        PsSite ps = null;
        // The station lookup is fetched only when requested, and a null ps makes
        // convertFilesToMetaData skip station validation.
        if (lookupStations) {
            ps = getService().getPs().getPsSite();
        }

        createTableFiles(files, errors, decoder, ds.getProps().getDecoderConfig(), dsName, ds.getProps().getYear(), ds.getProps().isSurveyData(), showLinks, sortBy, htmlFile, shpFileZip, csvFile, ps, user, meter);

    }

    private void createTableFiles(
            List<FileInfo> files, ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError> errors, TrafficFileDecoder decoder, String decoderConfig, String dsName, int expectedYear, boolean isShortTermData,
            boolean showHTMLLinks,
            MetaDataTable.MetaDataDownloadTabularSortOrdering sortBy,
            File htmlFile, File shpFileZip, File csvFile,
            PsSite ps, User user, WimnetProgressMeter meter
    ) throws Exception {
        ArrayList<MetaDataFieldList> metaData = new ArrayList<MetaDataFieldList>();
        // Fills metaData in file order, followed by the error entries, and returns the column
        // header used by every writer below.
        String[] decoderHeader = convertFilesToMetaData(files, errors, metaData, decoder, decoderConfig, dsName, ps, user, meter);

        // The shape file is written before sorting, so its rows keep the order of the file list
        // followed by the errors.
        if (shpFileZip != null) {
            if (meter != null) meter.action("Writing shape file", files.size());
            ShapeFileStationWriter.writeMetaDataList(decoderHeader, metaData, shpFileZip);
        }
        if (htmlFile != null || csvFile != null) {
            // Sorting is needed only for the tabular outputs, whose row order follows sortBy.
            Collections.sort(metaData, new MetaDataFieldComparator(sortBy));
            if (meter != null) meter.action("Writing report", files.size());
            MetaDataTable t = new MetaDataTable(user, getService());
            t.options.showLinks = showHTMLLinks;
            HTMLTable table = t.createHTMLTable(decoderHeader, metaData, sortBy, expectedYear, isShortTermData, meter);
            // The counts per serial number become a second table whose style class matches the
            // ".tbserials" rule in toStyles.
            HTMLTable serialNumbers = t.createTableOfCountsByOneField(metaData, MetaDataKeyFieldEnum.serialNo, true);
            serialNumbers.setStyleClass("tbserials");

            // The page is assembled by hand: a head holding the styles from toStyles, then the
            // main table and, when it has rows, the serial-number table. The finally block closes
            // the writer even if rendering throws.
            if (htmlFile != null) {
                PrintWriter out = new PrintWriter(htmlFile);
                try {
                    out.println("<html>");
                    out.println("<head>");
                    HTMLRenderer.render(out, toStyles());
                    out.println("</head>");
                    out.println("<body>");
                    out.flush();
                    HTMLRenderer.render(out, table);
                    if (serialNumbers.numberOfBodyRows() > 0) {
                        HTMLRenderer.render(out, serialNumbers);
                    }
                    out.println("</body></html>");
                } finally {
                    out.flush();
                    out.close();
                }
            }

            if (csvFile != null) {
                // The CSV holds only the main table; the serial-number counts appear only in the
                // HTML page.
                HTMLRenderer.renderTableAsCSV(csvFile, table, true);
            }
        }
    }

    /**
     * Builds the CSS placed in the HTML page head. It uses class selectors, link states that keep
     * links navy until hover, and a zero body margin.
     */
    public HTMLStyleTag toStyles() {
        HTMLStyleTag styles = new HTMLStyleTag();
        HTMLStyleTag.CSSFragment css;

        // styles for table
        css = styles.addItem(".tablemd");
        css.addProperty("border-collapse", "collapse");
        css.addProperty("font-family", "Verdana");
        css.addProperty("white-space", "nowrap");
        css.addProperty("text-align", "right");
        css.addPixelProperty("font-size", 10);

        css = styles.addItem(".tablemd caption");
        css.addPixelProperty("font-size", 14);
        css.addProperty("background-color", "#E0E0FF");

        css = styles.addItem(".tablemd thead tr");
        css.addPixelProperty("font-size", 12);
        css.addProperty("background-color", "#E0E0E0");
        css.addProperty("font-weight", "bold");

        css = styles.addItem(".tablemd thead th");
        css.addProperty("white-space", "nowrap");
        css.addPixelProperty("border-right-width", 0);
        css.addPixelProperty("border-bottom-width", 1);
        css.addPixelProperty("border-left-width", 0);
        css.addPixelProperty("border-top-width", 0);
        css.addProperty("border-style", "solid");
        css.addProperty("border-color", "black");

        css = styles.addItem(".tablemd tbody tr");
        css.addProperty("background-color", "#F0F0F0");

        css = styles.addItem(".tablemd td");
        css.addProperty("white-space", "nowrap");
        css.addProperty("border-width", "0px 1px 1px 0px");
        css.addProperty("border-style", "solid");
        css.addProperty("border-color", "silver");

        css = styles.addItem(".tablemdsummary");
        css.addPixelProperty("font-size", 12);
        css.addProperty("background-color", "#E0E0E0");

        css = styles.addItem(".tablemdsummary td");
        // The wide white top border separates summary rows from the body rows above them.
        css.addPixelProperty("border-top-width", 6);
        css.addPixelProperty("border-bottom-width", 1);
        css.addProperty("border-style", "solid");
        css.addProperty("border-top-color", "white");
        css.addProperty("border-bottom-color", "black");
        css.addProperty("font-weight", "bold");

        css = styles.addItem("a:link");
        css.addProperty("text-decoration", "none");
        css.addProperty("color", "navy");

        css = styles.addItem("a:visited");
        css.addProperty("text-decoration", "none");
        css.addProperty("color", "navy");

        css = styles.addItem("a:hover");
        css.addProperty("color", "green");
        css.addProperty("text-decoration", "underline");

        css = styles.addItem(".tbserials");
        css.addPixelProperty("font-size", 12);
        css.addProperty("font-family", "Courier, monospace");

        css = styles.addItem("body");
        css.addProperty("margin", "0px 0px 0px 0px");
        return styles;
    }

    private String[] convertFilesToMetaData(
            List<FileInfo> files, ArrayList<SiteFromFileIdentifier.UnknownFileReceiveError> errors,
            ArrayList<MetaDataFieldList> result, TrafficFileDecoder reader,
            String config, String dsName, PsSite ps, User user, WimnetProgressMeter meter
    ) throws Exception {
        // A decoder that cannot extract tabular metadata yields an empty header and no rows at
        // all, not even for the error entries.
        if (!reader.getInfo().canExtractTabularMetaData) return new String[0];

        String[] decoderHeader = reader.getTabularMetaDataHeader("en");
        if (decoderHeader == null) decoderHeader = new String[0];

        // The session is sized for every row this method will produce, the listed files plus the
        // errors.
        TabularMetaDataSessionImpl session = new TabularMetaDataSessionImpl(decoderHeader, files.size() + errors.size());
        for (int row = 0; row < files.size(); row++) {
            // reset decoder and session stuff
            reader = reader.newInstance(config);
            MetaDataFieldList metaData = null;
            session.setCurrentFile(files.get(row).getAddress());

            // create meta data
            try {
                // A failed read still produces a row: a placeholder sized to the header holds the
                // exception in field 0 and carries the cantReadRawFile issue. The session error
                // count is increased, so one bad file does not stop the report.
                metaData = reader.getTabularMetaData(session);
            } catch (Exception ex) {
                metaData = new MetaDataFieldList(null, -1, decoderHeader.length - 1);
                metaData.setField(0, ex);
                metaData.addFieldIssue(0, MetaDataStandardQCErrors.cantReadRawFile.getId(), false);
                session.incError();
            }
            metaData.setRawFile(session.getCurrentFile());

            // validate metadata
            if (ps != null) {
                try {
                    // Only an exception from the lookup counts as a missing station; the lookup's
                    // return value is ignored. The stationNotFound issue is added to field 0.
                    ps.getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, metaData.getStationId(), false);
                } catch (Exception ex) {
                    metaData.addFieldIssue(0, MetaDataStandardQCErrors.stationNotFound.getId(), true);
                }
            }

            // store result
            metaData.fileOffsetAddress = files.get(row).getOffsetAddress();
            metaData.dataSourceName = dsName;
            result.add(metaData);
            if (meter != null) {
                // The progress value passed is the index of the row just finished, starting at 0.
                meter.progress(row);
            }
        }

        // convert the unloadable files
        for (SiteFromFileIdentifier.UnknownFileReceiveError err : errors) {
            // reset decoder and session stuff
            reader = reader.newInstance(config);
            MetaDataFieldList metaData = null;
            session.setCurrentFile(err.file);

            // create meta data
            try {
                metaData = reader.getTabularMetaData(session);
            } catch (Exception ex) {
                metaData = new MetaDataFieldList(null, -1, decoderHeader.length - 1);
                metaData.setField(0, ex);
                metaData.addFieldIssue(0, MetaDataStandardQCErrors.cantReadRawFile.getId(), false);
                session.incError();
            }
            metaData.setRawFile(session.getCurrentFile());

            // store result
            metaData.fileOffsetAddress = err.getFileName();
            metaData.dataSourceName = dsName;
            result.add(metaData);
        }
        return decoderHeader;
    }

    /**
     * Orders report rows for the HTML and CSV outputs. Any ordering not handled in the switch
     * compares as equal, and because Collections.sort is stable the rows then keep their
     * collection order.
     */
    private class MetaDataFieldComparator implements Comparator<MetaDataFieldList> {

        private MetaDataTable.MetaDataDownloadTabularSortOrdering sortBy;

        private MetaDataFieldComparator(MetaDataTable.MetaDataDownloadTabularSortOrdering sortBy) {
            this.sortBy = sortBy;
        }

        @Override
        public int compare(MetaDataFieldList o1, MetaDataFieldList o2) {
            switch (sortBy) {
                // Sorting by station ID uses the date as a tie-breaker, so each station's files
                // come newest first; bydate uses the station ID as its tie-breaker.
                case bystationid:
                    int result = compareByStationId(o1, o2);
                    if (result == 0) {
                        return compareByDate(o1, o2);
                    }
                    return result;

                case bydate:
                    result = compareByDate(o1, o2);
                    if (result == 0) {
                        return compareByStationId(o1, o2);
                    }
                    return result;
            }
            return 0;
        }

        private int compareByStationId(MetaDataFieldList o1, MetaDataFieldList o2) {
            // A null station ID is compared as the empty string, so rows without an ID sort ahead
            // of all others.
            String stationId1 = o1.getStationId() != null ? o1.getStationId() : "";
            String stationId2 = o2.getStationId() != null ? o2.getStationId() : "";
            int result = stationId1.compareTo(stationId2);
            return result;
        }

        private int compareByDate(MetaDataFieldList o1, MetaDataFieldList o2) {
            // The date order is descending: with dates 200 and 100 the difference is 100, the
            // method returns -1, and the newer row comes first.
            long diff = o1.getCollectionDate() - o2.getCollectionDate();
            if (diff > 0) return -1;
            if (diff < 0) return 1;
            return 0;
        }

    }

}
