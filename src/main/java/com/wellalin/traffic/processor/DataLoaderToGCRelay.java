/*
 * Moves traffic data between data sources and a remote data relay in both directions, and writes a
 * tab-separated log entry for each relay action. Pulling runs per data source through pumpGCRelay,
 * which downloads and claims files for the source's year, unpacks zip archives, and feeds each
 * file into the data source before deleting it. Pushing happens after a file has loaded:
 * sendToDSRelay posts the processed file itself. createDailyTMGFilesAndSendToGlobalRelay instead
 * exports the loaded days as TMG volume, class, speed and vehicle files, posts each one to the
 * system-wide supply chain, and then deletes it. A shutdown error file on a data source stops both
 * directions for that source.
 */
package com.wellalin.traffic.processor;

import bias.security.User;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.upload.UploadableItem;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.relay.GCDataRelayFile;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationID;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedOutputType;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedTrafficExport;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Handles the process of communicating with the Global Relay... pulling tagged files down from GC Relay and pushing GCF or content files up to GC Relay
 */
public class DataLoaderToGCRelay {

    private final DataLoader dataLoader;

    DataLoaderToGCRelay(DataLoader dataLoader) {
        this.dataLoader = dataLoader;
    }

    /**
     * Each log call opens the data source's relay log file in append mode, writes one entry and
     * closes the file, so no file handle is held between calls.
     */
    static class GRRelayLog implements Closeable {

        final File logFile;

        final PrintWriter out;

        public GRRelayLog(DataSource dsNotNull) throws Exception {
            logFile = dsNotNull.getGCRelayLogFile();
            out = new PrintWriter(new FileWriter(logFile, true));
        }

        @Override
        public void close() throws IOException {
            out.close();
        }

        /**
         * Writes one line with the timestamp, action, absolute file path and message separated by
         * tabs, leaving null parts empty, followed by the stack trace of ex when one is given.
         * Flushing after each entry puts it on disk even if close is never reached.
         */
        private void print(String action, File f, Throwable ex, String othermessage) {
            StringBuilder result = new StringBuilder();

            result.append(RawFmtUtils.ISO8601_MSECS_format(System.currentTimeMillis()));
            result.append('\t');
            result.append(action != null ? action : "");
            result.append('\t');
            result.append(f != null ? f.getAbsolutePath() : "");
            result.append('\t');

            result.append(othermessage != null ? othermessage : "");
            out.println(result.toString());

            if (ex != null)
                ex.printStackTrace(out);

            out.flush();
        }

        /**
         * Any failure while opening or writing the log is swallowed, so logging never interrupts
         * the relay work that called it.
         */
        public static void log(DataSource dsNotNull, String action, File f, Throwable ex, String othermessage) {
            try {
                GRRelayLog logFile = new GRRelayLog(dsNotNull);

                try {
                    logFile.print(action, f, ex, othermessage);
                } finally {
                    logFile.close();
                }
            } catch (Exception z) {
                //failures while writing the log are ignored
            }
        }
    }

    private WimnetServiceImpl getService() {
        return dataLoader.service;
    }

    /**
     * Returns true if the system wide GC Relay options and the current data source options are set so that TMG files should be temporarily written
     * and loaded to the global supply chain.
     */
    public boolean sendTMGFilesToGlobalSupplyChain(DataSource currentDS) {
        return currentDS.getProps().getGCRelayProps().getSendToGlobalSupplyChain()
                && getService().getConfiguration().getProgramOptions().hasRelaySupplyChainID();
    }

    /**
     * Checks before each data source whether the loader should keep running, and returns as soon
     * as it should not. A failure on one source is logged and recorded as a shutdown error file,
     * which makes later pulls for that source return at once; the remaining sources are still
     * processed.
     */
    public void pumpGCRelay(Iterable<DataSource> datasources) {

        for (DataSource ds : datasources) {
            if (!dataLoader.getContinueRunning())
                return;

            try {
                getUnclaimedFromGCRelay(ds);
            } catch (Throwable ex) {
                GRRelayLog.log(ds, "get_unclaimed", null, ex, null);
                ds.writeShutdownErrorFile("Getting GC Relay", ex);
            }
        }
    }

    public void getUnclaimedFromGCRelay(DataSource ds) throws Exception {
        DataSourceProperties.GCRelayProps gcRelayProps = ds.getProps().getGCRelayProps();

        // Pulling requires an active data source with no shutdown error file, and relay settings
        // that are active and allow pulling; otherwise nothing is downloaded.
        boolean doPull = ds.getProps().isActive() && !ds.hasShutdownErrorFile() && gcRelayProps.active() && gcRelayProps.isPull();

        if (!doPull)
            return;

        // With the current-year option, the reference ID is the data source's year as text, so
        // year 2021 gives "2021"; otherwise the configured reference ID is used.
        String referenceID = gcRelayProps.isReferenceIDCurrentYear() ? Integer.toString(ds.getProps().getYear()) : gcRelayProps.getReferenceID();

        User dsOwner = new User(ds.getProps().getOwner());
        // The meter is tied to the data source owner and is marked completed in the finally block,
        // including on the early returns below.
        WimnetProgressMeter meter = getService().newProgressMeter(getService().getGCDataRelay(), dsOwner);

        List<GCDataRelayFile> files = null;
        try {
            BiFunction<String, String, String> subDirs = new DataLoader.ComputeSubDirectories(ds);

            // Files are downloaded into the data source's temporary directory, with subfolders
            // computed per data source, and only files whose year passes FilterDSYear are
            // accepted.
            files =
                    getService().getGCDataRelay().downloadAndClaim(gcRelayProps.getChainID(), gcRelayProps.getSecurityKey(), referenceID, gcRelayProps.getClaimTag(), ds.getTempDirectory(),
                            subDirs,
                            new SiteFromFileIdentifier.AcceptStartAndEndOfFilename(null, null), new FilterDSYear(ds.getProps().getYear()),
                            meter);
            // A null or empty result means nothing was claimed, so no log entry is written.
            if (files == null)
                return;

            if (files.size() == 0)
                return;

            GRRelayLog.log(ds, "files_downloaded", null, null, "Files = " + files.size());

            UplinkFileInfo info = new GCRelayImportParams();

            for (int i = 0; i < files.size(); i++) {
                ArrayList<File> filesToAdd = new ArrayList<File>();

                GCDataRelayFile gcrf = files.get(i);
                // A zip is extracted into its own directory, the archive is deleted, and each
                // extracted path is queued; any other file is queued as it is.
                if (gcrf.resultFile.getName().toLowerCase().endsWith(".zip")) {
                    ArrayList<String> included = new ArrayList<String>();
                    UploadableItem.unzip(gcrf.resultFile, gcrf.resultFile.getParentFile().getAbsolutePath(), included, true);
                    gcrf.resultFile.delete();

                    for (String name : included)
                        filesToAdd.add(new File(name));
                } else {
                    filesToAdd.add(gcrf.resultFile);
                }

                for (int j = 0; j < filesToAdd.size(); j++) {
                    File fileToAdd = filesToAdd.get(j);
                    DataSource.FileReceiptData addInfo = null;
                    try {
                        // Only the last file from each downloaded item asks the data source to
                        // reload its summary, so an archive holding five files reloads it once
                        // rather than five times.
                        boolean reloadSummary = (j == filesToAdd.size() - 1);
                        addInfo = ds.addRawFile(fileToAdd, gcrf.subFolder, true, reloadSummary, info);
                    } catch (Exception e) {
                        GRRelayLog.log(ds, "add_rawfile_ds", fileToAdd, e, null);
                    }

                    // Each file is deleted after the add attempt, whether or not adding it failed;
                    // the failure itself is only logged.
                    fileToAdd.delete();
                }

            }
        } finally {
            meter.completed();
        }
    }

    /**
     * Returns the relay's response. Returns null when relay pushing is inactive or disabled, when
     * the data source has a shutdown error file, or when the result did not load.
     */
    public String sendToDSRelay(DataSource.DSProcessResult dsResult, FileInfo info, DataSource currentDS) throws Exception {
        DataSourceProperties.GCRelayProps gcRelayProps = currentDS.getProps().getGCRelayProps();

        if (!gcRelayProps.active())
            return null;

        if (!gcRelayProps.isPush())
            return null;

        if (currentDS.hasShutdownErrorFile())
            return null;

        if (!dsResult.status.hasLoaded())
            return null;

        long startTime = dsResult.getDecoderResult().firstTime;

        // In current-year mode, the reference ID is the year of the first decoded record rather
        // than the data source's configured year.
        String referenceID = gcRelayProps.isReferenceIDCurrentYear() ? Integer.toString(TimeUtils.getYear(startTime)) : gcRelayProps.getReferenceID();

        File f = info.getAddress();

        // The "tai_prn" decoder marks GCF files, which are posted whole. Other files are posted as
        // content, tagged with a station ID built from the logger ID and with the first record
        // time.
        boolean isGCF_or_Content = currentDS.getProps().getDecoder().equals("tai_prn");

        if (isGCF_or_Content)
            return getService().getGCDataRelay().postGCF(gcRelayProps.getChainID(), gcRelayProps.getSecurityKey(), f, referenceID);
        else {
            StationID sID = new StationID();
            sID.set(info.getLoggerId());

            return getService().getGCDataRelay().postContentFile(gcRelayProps.getChainID(), gcRelayProps.getSecurityKey(), f, sID, startTime, referenceID);
        }
    }

    /**
     * Holds values computed once in createDailyTMGFilesAndSendToGlobalRelay and shared by each
     * export and post it makes.
     */
    private static class DailyTMGFilesInputs {
        private GregorianCalendar startTime, endTime;

        private int days;

        private String referenceID, globalSupplyChain, token;

        private Configuration.IVRIncludedFieldSelection pvrOption;

        private TrafficMonitoringStation tms;

        private final StationID getStationID() {
            StationID result = new StationID();
            result.set(tms.getClientID());

            return result;
        }
    }

    /**
     * Each field stays null until its export succeeds. Only files that exist on disk are returned,
     * in the order volume, class, speed, vehicle.
     */
    private static class DailyTMGFilesOutputs {
        private File volumeFile = null, classFile = null, speedFile = null, vbvFile = null;

        public List<File> getAllExistingFiles() {
            ArrayList<File> result = new ArrayList<File>();
            if (volumeFile != null && volumeFile.exists())
                result.add(volumeFile);
            if (classFile != null && classFile.exists())
                result.add(classFile);
            if (speedFile != null && speedFile.exists())
                result.add(speedFile);
            if (vbvFile != null && vbvFile.exists())
                result.add(vbvFile);
            return result;
        }
    }

    /**
     * Runs only when the data source has no shutdown error file, is set to send to the global
     * supply chain, a system-wide supply chain ID is configured, and the result loaded. Export
     * failures are logged per file type and do not stop the other types from being built and
     * posted.
     */
    public void createDailyTMGFilesAndSendToGlobalRelay(DataSource.DSProcessResult dsResult, FileInfo info, DataSource currentDS, WimnetProgressMeter meter) throws Exception {

        if (currentDS.hasShutdownErrorFile())
            return;

        if (!currentDS.getProps().getGCRelayProps().getSendToGlobalSupplyChain())
            return;

        if (!getService().getConfiguration().getProgramOptions().hasRelaySupplyChainID())
            return;
        if (!dsResult.status.hasLoaded())
            return;

        // Data for the TMG export is always fetched in metric units.
        UnitsUsed.SystemOfUnits units = UnitsUsed.SystemOfUnits.metric;

        DailyTMGFilesInputs inputs = new DailyTMGFilesInputs();

        inputs.startTime = TimeUtils.newCalendar(dsResult.getDecoderResult().firstTime);
        // One hour is added to the last record time so that the hour holding the last record falls
        // inside the range used to count days.
        inputs.endTime = TimeUtils.newCalendar(dsResult.getDecoderResult().lastTime + TimeUtils.MSEC_IN_HOUR);

        inputs.days = TimeUtils.daysDifference(inputs.startTime.getTimeInMillis(), inputs.endTime.getTimeInMillis());

        // The reference ID is always the year of the first record, whatever the data source's
        // reference ID setting.
        inputs.referenceID = Integer.toString(inputs.startTime.get(GregorianCalendar.YEAR));

        // The logger ID is resolved to the station's client ID, which then selects the monitoring
        // station used for the export and for the posted station ID.
        String stationID = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, info.getLoggerId(), false).getClientID();

        inputs.globalSupplyChain = getService().getConfiguration().getProgramOptions().getRelaySupplyChainID();
        inputs.token = getService().getConfiguration().getProgramOptions().getRelaySupplyChainToken();

        inputs.tms =
                getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationID,
                        false);

        inputs.pvrOption = getService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.all);

        // Tagged records are kept in the exported data.
        inputs.pvrOption.removeTaggedRecords = false;

        // Fetches the span of days starting at the first record's date, limited to complete hours.
        RawTrafficData data =
                getService().getPs().getGCExport().getDay(inputs.tms.getClientID(), inputs.startTime.get(GregorianCalendar.YEAR),
                        inputs.startTime.get(GregorianCalendar.MONTH), inputs.startTime.get(GregorianCalendar.DAY_OF_MONTH),
                        inputs.days, true, Configuration.Tally_options.completehours, inputs.pvrOption,
                        units, null, meter);

        File tempDir = currentDS.getTempDirectory();

        DailyTMGFilesOutputs outputs = new DailyTMGFilesOutputs();
        try {
            // A volume file is always attempted; class, speed and vehicle files are attempted only
            // when the station is of that kind.
            outputs.volumeFile = getTMGFile(data, inputs.tms.getClientID(), TMG2016MotorizedOutputType.VOL, tempDir);
        } catch (Exception e) {
            GRRelayLog.log(currentDS, "TMG_VOL", null, e, null);
        }

        if (inputs.tms.isClassStation())
            try {
                outputs.classFile = getTMGFile(data, inputs.tms.getClientID(), TMG2016MotorizedOutputType.CLA, tempDir);
            } catch (Exception e) {
                GRRelayLog.log(currentDS, "TMG_CLA", null, e, null);
            }

        if (inputs.tms.isSpeedStation())
            try {
                //with a single speed bin, speed tallies are rebuilt from the individual vehicle records
                int numSpeedBins = data.header.T.TS.getNumberOfBinsInRecord();
                if (numSpeedBins == 1) {
                    // A separate fetch of the same days is used for the speed rebuild, while data
                    // is passed as it is to the other exports.
                    RawTrafficData speedFromIVR =
                            getService().getPs().getGCExport().getDay(inputs.tms.getClientID(), inputs.startTime.get(GregorianCalendar.YEAR),
                                    inputs.startTime.get(GregorianCalendar.MONTH), inputs.startTime.get(GregorianCalendar.DAY_OF_MONTH),
                                    inputs.days, true, Configuration.Tally_options.completehours, inputs.pvrOption,
                                    units, null, meter);

                    // Replaces the speed bin layout so that the tallies rebuilt from vehicle
                    // records below are counted into these bins.
                    speedFromIVR.header.T.TS.setFrom("", 24, 8.0467, 16.0934);

                    RebuildHourlyTalliesFromVehicles buildTalliesOperator = new RebuildHourlyTalliesFromVehicles();
                    buildTalliesOperator.operate(speedFromIVR);

                    outputs.speedFile = getTMGFile(speedFromIVR, inputs.tms.getClientID(), TMG2016MotorizedOutputType.SPD, tempDir);
                } else
                    outputs.speedFile = getTMGFile(data, inputs.tms.getClientID(), TMG2016MotorizedOutputType.SPD, tempDir);
            } catch (Exception e) {
                GRRelayLog.log(currentDS, "TMG_SPD", null, e, null);
            }

        if (inputs.tms.isVBV())
            try {
                outputs.vbvFile = getTMGFile(data, inputs.tms.getClientID(), TMG2016MotorizedOutputType.PVF, tempDir);
            } catch (Exception e) {
                GRRelayLog.log(currentDS, "TMG_PVF", null, e, null);
            }

        // Each existing file is posted with the system-wide supply chain ID and token, then
        // deleted in the finally block whether the post succeeded or failed. The response or error
        // goes to the relay log.
        for (File f : outputs.getAllExistingFiles()) {
            meter.action("Post to relay", f.getName());
            try {
                String result =
                        getService().getGCDataRelay().postContentFile(inputs.globalSupplyChain, inputs.token, f, inputs.getStationID(),
                                inputs.startTime.getTimeInMillis(),
                                inputs.referenceID);

                GRRelayLog.log(currentDS, "post_to_relay", f, null, result);
            } catch (Exception e) {
                GRRelayLog.log(currentDS, "post_to_relay", f, e, null);
            } finally {
                f.delete();
            }
        }
    }

    /**
     * Writes one TMG file of the given type into outputDir, with the day in its file name, and
     * returns the path reported by the exporter.
     */
    private File getTMGFile(RawTrafficData data, String stationid, TMG2016MotorizedOutputType type, File outputDir) throws Exception {
        TMG2016MotorizedTrafficExport exporter = new TMG2016MotorizedTrafficExport();
        exporter.options.outputType = type;
        exporter.options.stationID = stationid;

        exporter.options.use2001 = true;

        exporter.options.includeDayInFileName = true;
        exporter.options.setOutputDir(outputDir);

        exporter.operate(data);
        return exporter.getOutputFile();
    }

    /**
     * Supplies no field technician, no comments and batch ID 0 for files brought in from the
     * relay.
     */
    static class GCRelayImportParams implements UplinkFileInfo {
        @Override
        public String fieldTech() {
            return null;
        }

        @Override
        public String fieldTechComments() {
            return null;
        }

        @Override
        public long batchID() {
            return 0;
        }
    }

    /**
     * Accepts every year when built with a year before 1970, such as 0. Otherwise it accepts only
     * the exact year, so FilterDSYear(2020) accepts 2020 and rejects 2019.
     */
    static class FilterDSYear implements Function<Integer, Boolean> {
        private final int year;

        protected FilterDSYear(int y) {
            this.year = y;
        }

        @Override
        public Boolean apply(Integer y) {
            if (year < 1970)
                return true;

            return year == y.intValue() ? true : false;
        }

    }
}
