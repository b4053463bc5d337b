/*
 * Serves files that reporters leave in the reporter output cache, either as they are or converted
 * to KML or a zipped shapefile. getInfo and getFile each read the _key and _filename request
 * parameters, screen both for "..", and resolve them through buildServerFileName. The convertto
 * parameter decides both the download description (getOrdinaryInfo or getConvertableInfo) and
 * whether getFile returns the cached file itself or a new file from convertToGIS. Conversion
 * parses the cached annual publications result through convertToAPR, attaches publication values
 * to each record's station, and feeds the stations to a KML or shapefile writer that is closed in
 * a finally block.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;
import com.wellalin.traffic.thirdparty.esri.ShapeFileStationWriter;
import com.wellalin.traffic.thirdparty.google.GoogleEarthKMLWriter;

import java.io.File;
import java.util.Iterator;

public class ReportResultDownload extends DownloadableItem {

    /**
     * If the resulting file is more than 256 Kb, then the file will be zipped before shipping
     */
    private static final int ZIP_SIZE = 256 * 1024;

    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        // Both parts are required values and are screened for ".." before being resolved; getFile
        // repeats the screening because it reads the parameters again.
        String fileName = getRequest().assertString("_filename");
        String key = getRequest().assertString("_key");
        if (fileName.contains("..")) {
            ThrowWimnetException.invalidFilePath(fileName);
        }
        if (key.contains("..")) {
            ThrowWimnetException.invalidFilePath(key);
        }
        // Here the cached file is used only for its name and, in the ordinary case, its size.
        File serverFile = buildServerFileName(key, fileName);
        String convertTo = getRequest().getParameter("convertto");
        if (convertTo == null) {
            // regular output, produced by some reporter
            return getOrdinaryInfo(serverFile, false, getRequest());
        } else {
            // report generated with some publications, which allows conversion to another format
            return getConvertableInfo(serverFile, convertTo);
        }
    }

    /**
     * Takes the extension from the explicit _format parameter, then from the file name, and uses
     * plain text when neither gives one: "trend.csv" with no _format gives "csv", while a name
     * without a dot gives MIME_TXT. The download name is the file name without its last extension,
     * and null is passed where getConvertableInfo passes its conversion target.
     */
    public static DownloadableItemInfo getOrdinaryInfo(File serverFile, boolean cleanUp, BIASServletRequestWrapper req) throws Exception {
        String ext = req.getParameter("_format", null);
        if (ext == null) {
            ext = getExt(serverFile.getName());
        }
        MimeInfo mime = (ext != null ? MimeInfo.fromExtension(ext) : MimeInfo.MIME_TXT);
        boolean zipBeforeShip = false;
        // exists() guards the size test; a 300 KB text report (307200 bytes) is zipped, while a
        // 200 KB one (204800 bytes) is not.
        if (mime != MimeInfo.MIME_ZIP && mime != MimeInfo.MIME_SHP) {
            //Zip big files (only on files larger than 256k). SHP has zip format, so this type is excluded.
            zipBeforeShip = (serverFile.exists() && serverFile.length() > ZIP_SIZE);
        }
        return new DownloadableItemInfo(mime, removeExt(serverFile.getName()), null, cleanUp, zipBeforeShip, true);
    }

    /**
     * Passes the conversion target through with clean-up on and zipping off, and takes the MIME
     * type from the target name, such as "kml".
     */
    public static DownloadableItemInfo getConvertableInfo(File serverFile, String convertTo) throws Exception {
        return new DownloadableItemInfo(MimeInfo.fromExtension(convertTo), removeExt(serverFile.getName()), convertTo, true, false, true);
    }

    /**
     * Returns the text after the last dot: "a.b.csv" gives "csv", a name ending in a dot gives an
     * empty string, and a name with no dot gives null.
     */
    private static String getExt(String fileName) {
        int c = fileName.lastIndexOf('.');
        if (c < 0) {
            return null;
        }
        return fileName.substring(c + 1);
    }

    /**
     * Strips only the last extension, so "a.b.csv" becomes "a.b"; a name with no dot is returned
     * unchanged.
     */
    private static String removeExt(String fileName) {
        int c = fileName.lastIndexOf('.');
        if (c < 0) {
            return fileName;
        }
        return fileName.substring(0, c);
    }

    /**
     * Keeps everything up to and including the last dot and appends the new extension, so
     * "report.txt" with "kml" becomes "report.kml"; a name with no dot is returned as it is,
     * without the new extension.
     */
    private String replaceExt(String fileName, String with) {
        int c = fileName.lastIndexOf('.');
        if (c < 0) {
            return fileName;
        }
        StringBuilder result = new StringBuilder(fileName.substring(0, c + 1));
        result.append(with);
        return result.toString();
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        String convertTo = getRequest().getParameter("convertto");
        // A missing or blank _bands value becomes an empty id, which leaves bands null below.
        String bandId = getRequest().getParameter("_bands");
        if (bandId == null) {
            bandId = "";
        } else {
            bandId = bandId.trim();
        }
        // May be null; convertToGIS then uses the band set's default statistic when a band set was
        // found.
        String statistic = getRequest().getParameter("property");
        String key = getRequest().assertString("_key");
        String fileName = getRequest().assertString("_filename");
        if (fileName.contains("..")) {
            ThrowWimnetException.invalidFilePath(fileName);
        }
        if (key.contains("..")) {
            ThrowWimnetException.invalidFilePath(key);
        }
        if (convertTo != null) {
            TrafficVolumeGroupSet bands = null;
            String descriptionOfGroup = getRequest().getParameter("_description");
            if (bandId.length() > 0) {
                // This band set supplies symbol colours for KML and band numbers for shapefiles.
                bands = getService().getPs().getPsBands().getVolumeGroupSet(bandId);
            }
            // fromString matches only the exact names "kml" and "shp" (case-sensitive); anything
            // else becomes unknown, which convertToGIS passes to throwException.
            return convertToGIS(key, fileName, meter.getUser(), bands, statistic, descriptionOfGroup, GISFormat.fromString(convertTo));
        } else {
            // Without conversion, the cached report file itself is delivered.
            return buildServerFileName(key, fileName);
        }
    }

    /**
     * Parses the cached file into published annual records. File.length() is 0 both for an empty
     * file and for one that does not exist, so both cases go to cannotReadResult before any
     * parsing.
     */
    public static PublishedAnnualRecordSet convertToAPR(String key, String fileName) throws Exception {
        File serverFile = buildServerFileName(key, fileName);
        if (serverFile.length() == 0) {
            ThrowWimnetException.cannotReadResult(null, 102);
        }
        AnnualPublicationsReportResult reportResult = new AnnualPublicationsReportResult();
        reportResult.readFile(serverFile.getAbsolutePath());
        return reportResult.getResult();
    }

    private File convertToGIS(String key, String fileName, User user, TrafficVolumeGroupSet bands, String statistic, String descriptionOfGroup, GISFormat destFormat) throws Exception {
        // With no band set, a null statistic stays null.
        if (bands != null && statistic == null) {
            statistic = bands.getDefaultStatistic();
        }
        // The records are read before the destination is chosen, so a source that cannot be read
        // stops the conversion before any output file is written.
        PublishedAnnualRecordSet result = convertToAPR(key, fileName);
        // convert
        File sourceFile = buildServerFileName(key, fileName);
        // The converted file sits next to the cached source under the target extension:
        // "report.txt" becomes "report.kml", and for SHP it is renamed below to "report.zip".
        File destFile = new File(sourceFile.getParentFile(), replaceExt(sourceFile.getName(), destFormat.ext()));
        if (destFormat == GISFormat.kml) {
            writeKMLPubs(result, destFile, bands, statistic, descriptionOfGroup, user);
        } else if (destFormat == GISFormat.shp) {
            // SHP output is written as a ZIP file in the cache
            destFile = new File(sourceFile.getParentFile(), replaceExt(sourceFile.getName(), "zip"));
            writeSHP(result, destFile, bands, statistic, descriptionOfGroup, user);
        } else {
            throwException("Format not recognized", destFormat);
        }
        return destFile;
    }

    /**
     * Conversion targets named by the convertto parameter; each carries the extension used for the
     * output file name, and unknown stands for any name that does not match.
     */
    enum GISFormat {

        kml("kml"),
        shp("shp"),
        unknown("dat");
        private String ext;

        private GISFormat(String e) {
            ext = e;
        }

        public static GISFormat fromString(String value) {
            try {
                // valueOf needs an exact constant name and throws both on a mismatch and on null,
                // so both cases return unknown.
                return valueOf(value);
            } catch (Exception ex) {
                return unknown;
            }
        }

        public String ext() {
            return ext;
        }
    }

    /* Write KML file based on Annual Traffic Maps or other traffic publications. */
    private void writeKMLPubs(PublishedAnnualRecordSet result, File downloadableKMLReportFile, TrafficVolumeGroupSet bands, String statistic, String descriptionOfGroup, User user) throws Exception {
        // The writer gets its image folder, publication style and band colours before it is
        // opened.
        GoogleEarthKMLWriter writer = new GoogleEarthKMLWriter();
        writer.setResFolder(getService().getConfiguration().getImgRefForDownload());
        writer.setStylePubs();
        if (bands != null) {
            // Colour slots are numbered from 1, so band index 0 uses slot 1 and band index 2 uses
            // slot 3.
            for (int bandId = 0; bandId < bands.size(); bandId++) {
                writer.setBandColor(1 + bandId, bands.getBand(bandId).getSymbolColor());
            }
        }
        SiteGroup group = new SiteGroup();
        group.setDescription(descriptionOfGroup);
        SiteWriter.StationAndPublicationFilter kmlPrinter = writer.open(downloadableKMLReportFile, group, user, null);
        try {
            // An exception for one record skips only that record and the loop goes on; the printer
            // is closed in finally in every case.
            for (int i = 0; i < result.size(); i++) {
                PublishedAnnualRecord rec = result.get(i);
                try {
                    // Unlike the shapefile path, KML receives every property of every station
                    // record, not only the requested statistic.
                    addAllStatistics(rec);
                    // The publication has to be set beforehand (addPublication)
                    kmlPrinter.consume(rec.getSite());
                } catch (Exception e) {
                }
            }
        } finally {
            kmlPrinter.close();
        }
    }

    /* Write SHP file based on Annual Traffic Maps or other traffic publications. */
    private void writeSHP(PublishedAnnualRecordSet result, File downloadableSHPReportFile, TrafficVolumeGroupSet bands, String statistic, String descriptionOfGroup, User user) throws Exception {
        ShapeFileStationWriter writer = new ShapeFileStationWriter();
        SiteGroup group = new SiteGroup();
        group.setDescription(descriptionOfGroup);
        SiteWriter.StationAndPublicationFilter shpPrinter = writer.open(downloadableSHPReportFile, group, user, null);
        try {
            for (int i = 0; i < result.size(); i++) {
                PublishedAnnualRecord rec = result.get(i);
                try {
                    // Only the chosen statistic is attached, and the band number is worked out
                    // from the same statistic.
                    addStatistics(rec, statistic);
                    rec.getSite().setValueBanding(ordinalValue(rec, bands, statistic));
                    // The publication has to be set beforehand (addPublication)
                    shpPrinter.consume(rec.getSite());
                } catch (Exception e) {
                }
            }
        } finally {
            shpPrinter.close();
        }
    }

    /**
     * Stores the record's overall value for one statistic under the record's year; if any step
     * throws, the station is left without that value.
     */
    private void addStatistics(PublishedAnnualRecord rec, String statistic) {
        try {
            TrafficMonitoringStation station = rec.getSite();
            double value = rec.getOverallValue(statistic);
            station.addPublication(rec.getYear(), statistic, value);
        } catch (Exception e) {
        }
    }

    /**
     * Adds the year, property and overall value of each station record to the site; an exception
     * ends the walk, and the values already added stay on the site.
     */
    private void addAllStatistics(PublishedAnnualRecord par) {
        try {
            TrafficMonitoringStation station = par.getSite();
            Iterator<AnnualPublicationStationRecord> sr = par.getStationRecords();
            while (sr.hasNext()) {
                AnnualPublicationStationRecord rec = sr.next();                
                station.addPublication(rec.getYear(),rec.getProperty(), rec.getOverallValue());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps the statistic's value to a band number through the band set and returns -1 if either
     * step throws, which also covers a null band set, since calling a method on null throws.
     */
    private int ordinalValue(PublishedAnnualRecord rec, TrafficVolumeGroupSet bands, String statistic) {
        try {
            double value = rec.getOverallValue(statistic);
            return bands.calculateBand(value);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Download description, file delivery and conversion all call this, so all three resolve the
     * same cache file for a given report key and name.
     */
    public static File buildServerFileName(String reportKey, String fileName) throws Exception {
        return WimnetWebHelper.getWimnetService().getReporter().getCache().getOutputFile(reportKey, fileName);
    }
}
