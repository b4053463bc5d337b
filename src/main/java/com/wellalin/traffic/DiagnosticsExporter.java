/*
 * Builds a diagnostics zip archive for the service. The public export opens the file and zip
 * streams and hands off to a private export, which writes a fixed sequence of entries. Each entry
 * is filled either directly (license bytes, migration logs, an XML application descriptor, the
 * security realm, a database table) or by first writing a temporary file beside the target archive
 * and copying it in. Temporary names share one uniqueId and each temporary file is deleted after
 * use. Most sections catch their own exceptions, so one failing section leaves its entry empty or
 * absent while later entries are still written.
 */
package com.wellalin.traffic;

import bias.app.Application;
import bias.security.SecurityIO;
import bias.security.User;

import com.wellalin.traffic._migration.Migration;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.XMLWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DiagnosticsExporter {

    /**
     * Path prefix inside the archive under which the realm, logs, stations, database statistics
     * and import file list are placed.
     */
    private String DATA_FORK = "WEB-INF/bias";
    private WimnetServiceImpl service;
    /**
     * Optional; when null, debug prints to standard output instead.
     */
    private WimnetProgressMeter meter;

    public DiagnosticsExporter(WimnetServiceImpl s, WimnetProgressMeter meter)
    {
        this.service = s;
        this.meter = meter;
    }

    /**
     * Reports a progress message to the meter under the "diagnostics" action, or to standard
     * output when no meter was given.
     */
    private void debug(String value) throws Exception
    {
        if (meter != null)
            meter.action("diagnostics", value);
        else
            System.out.println(value);
    }

    private String APP_DESCRIPTOR = "WEB-INF/web.xml";
    private String MIGRATION_DESCRIPTOR = "WEB-INF/migration.log";
    private String LICENSE_DESCRIPTOR = "WEB-INF/license.xml";

    /**
     * The archive's parent folder receives the temporary files; if the path has no parent,
     * getParentFile returns null and the temporaries are created relative to the working
     * directory.
     */
    public void export(File file, User user) throws Exception
    {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            ZipOutputStream zos = new ZipOutputStream(fos);
            try {
                export(zos, file.getParentFile(), user);
            } finally {
                // Closing the zip stream writes its central directory, without which the archive
                // cannot be read.
                zos.flush();
                zos.close();
            }
        } finally {
            fos.flush();
            fos.close();
        }
    }

    private void export(ZipOutputStream zos,
            File tempFolder, User user) throws Exception
    {
        ZipEntry ze = null;
        // Taken once so every temporary file of this export carries the same suffix.
        long uniqueId = service.uniqueId();

        // write license

        debug("writing license");
        // The entry is opened before the license is read, so an unreadable license still leaves an
        // empty license entry in the archive.
        ze = new ZipEntry(this.LICENSE_DESCRIPTOR);
        zos.putNextEntry(ze);
        try {
            FileInputStream fis = new FileInputStream(service.getConfiguration().getLicenseFilename());
            // Copies one byte at a time while available() reports bytes remaining.
            while (fis.available() > 0)
                zos.write(fis.read());
            fis.close();
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        zos.flush();

        // write migration log
        
        debug("writing migration");
        ze = new ZipEntry(this.MIGRATION_DESCRIPTOR);
        zos.putNextEntry(ze);
        try {
            File logDir = new File(Migration.getMigrationFilesDir(this.service));
            // Every file matching the migration log suffix is appended to the one entry in
            // listFiles order; if the folder is missing, listFiles gives null, the loop throws,
            // and the catch leaves the entry empty.
            File[] migrationFiles = logDir.listFiles(new _MigrationFilesFilter(Migration.LOG_SUFFIX));
            for (File f : migrationFiles) {
                FileInputStream fis = new FileInputStream(f);
                try {
                    while (fis.available() > 0) {
                        zos.write(fis.read());
                    }
                }
                finally {
                    fis.close();
                }
            }
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        zos.flush();


        // write application descriptor

        debug("writing application properties");
        ze = new ZipEntry(this.APP_DESCRIPTOR);
        zos.putNextEntry(ze);
        // Writes the application's name, description, URL and configuration properties as XML into
        // this entry.
        this.writeApplication(zos, service.getApplication());
        zos.flush();

        // write realm

        debug("writing realm");
        SecurityIO sio = new SecurityIO();
        ze = new ZipEntry(this.DATA_FORK + "/realm.xml");
        zos.putNextEntry(ze);
        // Serializes the realm's users and groups through SecurityIO directly into the open entry.
        sio.writeUsersGroups(zos, service.getPs().getRealm());
        zos.flush();

        // write log

        try {
            debug("writing application log");
            File tempFile = new File(tempFolder, "log_" + uniqueId + ".log");
            try {
                // The log is exported to a temporary file first; the inner finally deletes it even
                // when the copy into the zip fails.
                this.service.getPs().getPsLogFiles().exportAppLog(-1, true, tempFile);
                addFileToZip(tempFile, DATA_FORK + "/log.log", zos);
            } finally {
                tempFile.delete();
            }
        }
        catch (Exception ex) {
            debug(ex.getMessage());
        }

        // write user log

        try {
            debug("writing user log");
            File tempFile = new File(tempFolder, "userlog_" + uniqueId + ".log");
            try {
                this.service.getPs().getPsLogFiles().exportUserLog(-1, null, true, tempFile);
                addFileToZip(tempFile, DATA_FORK + "/userlog.log", zos);
            } finally {
                tempFile.delete();
            }
        }
        catch (Exception ex) {
            debug(ex.getMessage());
        }

        // write stations

        debug("writing stations");
        // Declared outside the try so the finally can delete it; the variable is reused later for
        // the import file list.
        File tempFile = new File(tempFolder, "stations_" + uniqueId + ".xml");
        try {
            SiteXMLWriter sxp = new SiteXMLWriter();
            SiteWriter.StationAndPublicationFilter writer =
                    sxp.open(tempFile, null, user, meter);
            try {
                // The writer returned by SiteXMLWriter.open receives every station found; closing
                // it before the copy below makes the temporary file complete.
                this.service.getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, true, true, -1, writer);
            } finally {
                writer.close();
            }
            this.addFileToZip(tempFile, this.DATA_FORK + "/stations.xml", zos);
        }
        catch (Exception ex) {
            debug(ex.getMessage());
        }
        finally {
            tempFile.delete();
        }

        // write database statistics

        try {
            debug("writing database properties");
            // The entry is opened inside the try, so a failure in writeDbInfo is only reported
            // through debug.
            ze = new ZipEntry(this.DATA_FORK + "/dbstats.txt");
            zos.putNextEntry(ze);
            this.writeDbInfo(zos);
        }
        catch (Exception ex) {
            debug(ex.getMessage());
        }
        zos.flush();



        // This lookup and the import file section below have no catch of their own, so an
        // exception here ends export and the remaining entries are not written.
        SiteGroupList sgs = this.service.getPs().getPsSitegroup().getRegionSiteGroups(user);

        tempFile = new File(tempFolder, "importfiles_"+uniqueId+".txt");
        try {
            PrintWriter pw = new PrintWriter(tempFile);
            ImportFileInfoParser ifip = new ImportFileInfoParser(pw, "\r\n");
            try {



                for (SiteGroup sg : sgs) {
                    debug("writing current files from station group " + sg.getDescription());
                    // A failure for one station group is written as a stack trace into the import
                    // file itself, and the loop continues with the next group.
                    try {


                        StationList lpl = new StationList();
                        this.service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), false, false, -1, lpl);
                        for (TrafficMonitoringStation station : lpl) {
                            TrafficDataFileList ifl = this.service.getPs().getPsFileControl().getBySite(station.getId(), true);
                            // Stations with no data files produce nothing; the others get a header
                            // followed by comma-delimited rows.
                            if (ifl.size() > 0) {
                                ifip.printHeader(ifl);
                                ifip.exportAllDelim(ifl, ',');
                            }
                        }


                    }
                    catch (Exception ex) {
                        ex.printStackTrace(pw);
                        pw.println();
                    }

                }

            }
            finally
            {
                // Closing the writer before the copy below puts all text on disk first.
                pw.flush();
                pw.close();
            }
        }
        finally {
            // The outer finally copies the file even after an exception, so partial output still
            // reaches the archive before the temporary file is deleted.
            try {
                this.addFileToZip(tempFile, this.DATA_FORK + "/importfiles.txt", zos);
            } finally {
                tempFile.delete();
            }
        }

        debug("writing complete");
    }


    /**
     * Opens a new entry and copies the file into it; the entry is closed by the next putNextEntry
     * or by closing the stream.
     */
    private void addFileToZip(File file, String entryName, ZipOutputStream zos) throws Exception
    {
        ZipEntry ze = new ZipEntry(entryName);
        zos.putNextEntry(ze);
        TreeCopy.copyFile(file, zos);
    }

    private void writeDbInfo(OutputStream out) throws Exception
    {
        // Only flushed, never closed, because closing it would also close the zip stream.
        PrintWriter pw = new PrintWriter(out);
        pw.println("wnsiteid,siteid,locid,database,size");
        StationList list = new StationList();
        for (int j=0; j < list.size(); j++) {
            TrafficMonitoringStation site = list.get(j);
            if (site.isVBV()) {
                LoggingPositionList lps = site.getLoggingPositions();
                for (int i=0; i < lps.size(); i++) {
                    LoggingPosition lp = lps.getPosition(i);
                    DBRegistry dbr = service.getPs().getPsDBRegistry().getDB(lp.getId());
                    String server = null;
                    String fullName = null;
                    long size = 0;

                    // If a registry call throws partway, the row still prints with what was set;
                    // failing on getIBFile gives server "" and fullName null, so the path column
                    // reads "://null" with size 0.
                    try
                    {
                        server = "";
                        fullName = dbr.getIBFile().getAbsolutePath();
                        server = dbr.getServerName();
                        size = 0;
                        // Local databases show server "local" and the file length in bytes; remote
                        // ones keep their server name with size 0.
                        if (dbr.isLocal()) {
                            server = "local";
                            size = dbr.getIBFile().length();
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    pw.println(site.getId() + "," + site.getClientID() + "," + lp.getId() + "," + server+"://"+fullName + "," + size);
                }
            }
        }
        pw.flush();
    }

    /**
     * Emits a web-app element with version, display name, description and URL, then one env-entry
     * per configuration property, each typed as java.lang.String; flushed but not closed so the
     * zip stream stays open.
     */
    private void writeApplication(OutputStream out, Application app) throws Exception
    {
        XMLWriter w = new XMLWriter(out);
        Properties p = new Properties();
        w.writeOpenTag("web-app", null, false);
        w.writeTag("version", null, this.service.getVersion());
        w.writeTag("display-name", null, app.getName());
        w.writeTag("description", null, app.getDescription());
        w.writeTag("web-url", null, app.getUrl());

        for (Iterator it = app.getConfiguration().propertyNames().iterator(); it.hasNext(); ) {
            String name = it.next().toString();
            w.writeOpenTag("env-entry", null, false);
            w.writeTag("env-entry-name", null, name);
            w.writeTag("env-entry-value", null, app.getConfiguration().getProperty(name));
            w.writeTag("env-entry-type", null, "java.lang.String");
            w.writeCloseTag("env-entry");
        }
        w.writeCloseTag("web-app");
        w.flush();
    }
}
