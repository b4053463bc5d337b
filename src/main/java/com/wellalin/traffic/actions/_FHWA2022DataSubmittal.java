/*
 * Builds a TMG 2022 traffic data submittal for every station of a site group, for one month or,
 * when the month is -1, for a whole year. doProcess walks the stations. For each one it loads
 * volume, class/speed and vehicle data through RTDFiles, exports each as card files into the temp
 * directory and records them in FHWA2022SubmittalSummaryRec. Afterwards it writes one station file
 * and a readme, zips either one concatenated file per card type or the separate files that hold
 * data, copies the zip to a template result directory and deletes the temporary files. A
 * configuration property turns on a debug log and raw-data dumps.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.security.User;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.caldelin.wim.fhwa.TMG2022MotorizedSiteFormatter;
import com.caldelin.wim.fhwa.TMGSiteNavigator;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.templates.TemplateResult;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.Zipper;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.operators.CombineTallies;
import solvedex.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import solvedex.traffic.formats.operators.usa.TMG2022MotorizedOutputType;
import solvedex.traffic.formats.operators.usa.TMG2022MotorizedTrafficExport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class _FHWA2022DataSubmittal extends MonthlyDataSubmittal {

    /**
     * Request parameter whose value, passed through isChecked, decides whether card files are
     * joined into one file per card type before zipping.
     */
    public static final String CONCAT_OUTPUT = "output_concat";
    // pipe to log file
    private PrintWriter pw = null;
    /**
     * Set from the wellalin.logfhwa property at the start of doProcess; logMessage and
     * logException write only when it is true, and that is also the only case in which pw is
     * opened.
     */
    boolean printDebug = false;

    @Override
    public String getVersion() {
        return "2022.2";
    }

    @Override
    public void doProcess(Application app, User user, SiteGroup sitegroup, String timefiltervol ,
                String timefilterclass,
                String timefilterwim,
                String qafilter,
                int _year, int _month, Map<String, String> allParams,
                WimnetProgressMeter meter) throws Exception {
        // Find the details of this submittal
        FHWA2022SubmittalSummaryRec summaryRec = new FHWA2022SubmittalSummaryRec();

        // The program's state code labels the readme and is given to any station that has no state
        // of its own.
        int defaultStateCode = getWimnetService().getConfiguration().getProgramOptions().getStateAsInt();
        // fill the readme description
        summaryRec.destination = "TVT-TMAS-LTPP";
        summaryRec.state = StationRecordFieldEnum.FIPS_State_Code.get2001Label(defaultStateCode);
        summaryRec.dataFormat = "TMG Formats";
        summaryRec.setYearMonth(_year, _month);
        // The summary record defaults to concatenating; the request parameter decides the actual
        // setting here.
        summaryRec.concatenateFiles = isChecked.test( allParams.get(CONCAT_OUTPUT));

        // if in debug mode (and user wants it) output files I send to decoder and their output for inspection
        File tmasDebugDir = new File(getWimnetService().getConfiguration().getVariableDataDir() + "/debug/fhwasubmittal2022/" + createCardFilename(_year,_month,null));
        this.printDebug = getWimnetService().getConfiguration().getProperty("wellalin.logfhwa", false);
        try {
            if (this.printDebug) {
                // The debug directory is created only in debug mode, since the log file and the
                // RTDFiles.debug dumps are written into it.
                tmasDebugDir.mkdirs();
                File tmasDebugLog = new File(tmasDebugDir, summaryRec.getYear()+summaryRec.getYear()+".log");
                this.pw = new PrintWriter(tmasDebugLog);
            }

            // same but to Template subdir
            File templateDir = new File(getWimnetService().getConfiguration().getTemplateDir() + "fhwasubmittal2022/rep_" + createCardFilename(summaryRec.getYear(), summaryRec.getMonth(), null));

            // get some stats:
            updateSummaryRec(summaryRec, sitegroup, user);

            // Get list of sites in the group
            meter.setAddProgressUpdatesToHistory(false);
            meter.action("Selecting stations", sitegroup.getDescription());

            StationList stations = new StationList();
            // Fills stations with the group's members; the same list later feeds the station file
            // writer after the loop.
            getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sitegroup.getName(), true, true, -1, stations);

            // keep track of all sites we export:
            List<TMGSiteNavigator> listOfTMGStationsAdded = new ArrayList<>();

            // Reset the site counters:
            summaryRec.wim_sites = 0;
            summaryRec.class_sites = 0;
            // NOT implemented:
            summaryRec.speed_sites = 0;
            summaryRec.volume_sites = 0;


            // All card, station, readme and zip files are built in the configured temp directory,
            // and only the zip is copied out.
            File tempDir = new File(getWimnetService().getConfiguration().getTempDir());

            // The progress target is the station count; the counter advances by one at the start
            // of each station, before its data is read.
            meter.setProgressTarget(stations.size());
            meter.action("Extracting traffic data", Integer.toString(stations.size()));

            for (TrafficMonitoringStation tms : stations) {
                logMessage("Exporting: " + tms.getClientID());
                meter.progress(meter.getProgress() + 1L);

                // These per-station flags drive the site counts and decide whether the station
                // goes into listOfTMGStationsAdded.
                boolean volStationHadData = false;
                boolean classStationHadData = false;
                boolean speedStationHadData = false;

                StationHadDataEnum wimStationHadData = StationHadDataEnum.noData;

                TMGSiteNavigator tmg_spn = new TMGSiteNavigator(tms);
                // A station without a state gets the default code here, before the station file is
                // written from these same objects after the loop.
                if (tms.getState() == null) {
                    tms.setState(Integer.toString(defaultStateCode));
                }

                // Determine time filters
                {
                    // Time filter groups are looked up by name for each station; a null name gives
                    // a null group, which is passed on unchanged to the summary record and the
                    // data loaders.
                    PsFactory ps = getWimnetService().getPs();
                    TimeFilterGroup volumeTF = null;
                    if (timefiltervol != null) {
                        volumeTF = ps.getPsTimeFilters().getGroup(timefiltervol);
                    }
                    TimeFilterGroup clssTf = null;
                    if (timefilterclass != null) {
                        clssTf = ps.getPsTimeFilters().getGroup(timefilterclass);
                    }
                    TimeFilterGroup wimTF = null;
                    if (timefilterwim != null) {
                        wimTF = ps.getPsTimeFilters().getGroup(timefilterwim);
                    }
                    summaryRec.setTimeFilters(volumeTF, clssTf, wimTF);

                    // Get the traffic data:
                    int startMonth = _month == -1 ? 0 : _month;
                    // Month -1 means the whole year: start at month 0 and read 12 months;
                    // otherwise read only the given month. Months count from 0, as
                    // createTempFilename adds one when naming files.
                    int numMonths = _month == -1 ? 12 : 1;

                    // Get the raw data
                    _FHWA2022DataSubmittal.RTDFiles rtdFiles = new _FHWA2022DataSubmittal.RTDFiles(tms, _year, startMonth, numMonths,
                            volumeTF, clssTf, wimTF, this, meter);

                    // CombineTallies is applied to the volume data and then to the class data
                    // before any of it is dumped or exported.
                    CombineTallies combiner = new CombineTallies();
                    combiner.operate(rtdFiles.getVolume());
                    combiner.operate(rtdFiles.getClassFile());


                // The debug dumps run before getSpeed, so they show the vehicle data before its
                // hourly tallies are rebuilt.
                if (this.printDebug) {
                    rtdFiles.debug(tmasDebugDir);
                }

                {
                    logMessage("Exporting volume card");
                    // define export for volume data
                    TMG2022MotorizedTrafficExport exporter_VOL = new TMG2022MotorizedTrafficExport();
                    // Each card export writes its file into tempDir under the station ID with the
                    // day in the name. The file is then registered under its card type, so it can
                    // be picked for the zip and removed at cleanup.
                    exporter_VOL.options.outputType = TMG2022MotorizedOutputType.VOL;
                    exporter_VOL.options.stationID = tmg_spn.get2001StationID();
                    exporter_VOL.options.includeDayInFileName = true;
                    exporter_VOL.options.setOutputDir(tempDir);
                    exporter_VOL.operate(rtdFiles.getVolume());
                    summaryRec.addCard(TMG2022MotorizedOutputType.VOL, exporter_VOL.getOutputFile());
                    // how did we do:
                    if (rtdFiles.getVolume().numberOfTallies() > 0) {
                        // A station counts as having volume data when any tally was loaded,
                        // whatever the size of the card file.
                        volStationHadData = true;
                    }
                }
                {
                    logMessage("Exporting class card");
                    // define export for class data
                    TMG2022MotorizedTrafficExport exporter_CLA = new TMG2022MotorizedTrafficExport();
                    // Same export pattern as the volume card, fed with the class/speed data.
                    exporter_CLA.options.outputType = TMG2022MotorizedOutputType.CLA;
                    exporter_CLA.options.stationID = tmg_spn.get2001StationID();
                    exporter_CLA.options.includeDayInFileName = true;
                    exporter_CLA.options.setOutputDir(tempDir);
                    exporter_CLA.operate(rtdFiles.getClassFile());
                    summaryRec.addCard(TMG2022MotorizedOutputType.CLA,  exporter_CLA.getOutputFile() );

                    // how did we do:
                    if (rtdFiles.getClassFile().numberOfTallies() > 0) {
                        classStationHadData = true;
                    }
                }
                {
                    logMessage("Exporting speed card");
                    // This must run before the IVR cards below: when getSpeed rebuilds tallies it
                    // does so on the same vehicle data those cards then export.
                    exportSpeedData(rtdFiles.getSpeed(), tmg_spn.get2001StationID(),  tempDir, summaryRec);
                }

                {
                    // Every card type marked as IVR is exported from the vehicle records, giving
                    // one file per type for this station.
                    for (TMG2022MotorizedOutputType card : TMG2022MotorizedOutputType.values()) {
                        if (card.isIVR()) {
                            logMessage("Exporting " + card.name() + " card");
                            // define export for WIM data
                            TMG2022MotorizedTrafficExport exporter_WGT = new TMG2022MotorizedTrafficExport();
                            exporter_WGT.options.outputType = card;
                            exporter_WGT.options.stationID = tmg_spn.get2001StationID();
                            exporter_WGT.options.includeDayInFileName = true;
                            exporter_WGT.options.setOutputDir(tempDir);
                            exporter_WGT.operate(rtdFiles.getVehicles());
                            summaryRec.addCard(card,  exporter_WGT.getOutputFile() );
                        }
                    }

                    // how did we do:
                    if (rtdFiles.getVehicles().numberOfMonitoringEvents() > 0) {
                        // A station counts as holding WIM data when any vehicle monitoring event
                        // was loaded; this flag only affects whether the station is listed.
                        wimStationHadData = StationHadDataEnum.hasData;
                    }
                }
                    // These are site counts for the readme; each station adds at most one to each
                    // count.
                    if (volStationHadData) summaryRec.volume_sites++;
                    if (classStationHadData) summaryRec.class_sites++;
                    if (speedStationHadData) summaryRec.speed_sites++;
                } // end temp scope
                // With onlyIncludeStationRecordsWithData set, a station is listed only if it had
                // volume, class or vehicle data; speed data alone does not qualify.
                if (summaryRec.onlyIncludeStationRecordsWithData) {
                    if (volStationHadData || classStationHadData || wimStationHadData==StationHadDataEnum.hasData) {
                        listOfTMGStationsAdded.add(tmg_spn);
                    }
                } else {
                    listOfTMGStationsAdded.add(tmg_spn);
                }
            } // next station

            // write the sta/rec line for all stations
            logMessage("Exporting station card");
            // One station file serves the whole submittal and is written from every station loaded
            // above.
            summaryRec.sFile_2022_TXT = new File(tempDir, "TMG_2022.STA");
            TMG2022MotorizedSiteFormatter sf22 = new TMG2022MotorizedSiteFormatter();
            sf22.setDefaults(_year, defaultStateCode);
            sf22.write(summaryRec.sFile_2022_TXT,stations,user);

            // Create the readme file
            logMessage("Exporting readme");
            summaryRec.readmeFile = new File(tempDir, "readme.txt");
            // The readme is built from the filled summary record, so it has to come after all
            // cards and counts are done.
            createReadmeDoc(summaryRec, false, summaryRec.readmeFile);

            logMessage("Preparing to zip data");
            // Named from the year and month: for month index 2 the name ends in 03.zip, and a
            // whole-year run with month -1 ends in 00.zip.
            File zipFile = new File(tempDir, createCardFilename(summaryRec.getYear(), summaryRec.getMonth(), "zip"));
            if (summaryRec.concatenateFiles) {
                List<String> listOfFileNames = new ArrayList<>();
                for (TMG2022MotorizedOutputType card : TMG2022MotorizedOutputType.values()) {

                    // One combined file per card type, named after the type and its extension; it
                    // is created and zipped even when no station file was picked for that type.
                    File humungousFile_CARD = new File(tempDir, card + "." + card.getExtension() );

                    logMessage("Concatenating " + card.name() + " files");
                    // Only files that pass addIfWeShould are combined, and their order follows the
                    // HashSet, not the station order.
                    concatenateFiles(summaryRec.getSelectedFiles(card,false), humungousFile_CARD);
                    listOfFileNames.add((humungousFile_CARD).getAbsolutePath());
                }

                listOfFileNames.add(summaryRec.sFile_2022_TXT.getAbsolutePath());
                listOfFileNames.add(summaryRec.readmeFile.getAbsolutePath());
                Zipper.zipList(listOfFileNames, zipFile.getAbsolutePath());
            } else {
                // A HashSet keeps each path once, even if the same file was registered for more
                // than one station.
                HashSet<String> listOfFileNames = new HashSet<>();
                for (TMG2022MotorizedOutputType card : TMG2022MotorizedOutputType.values()) {
                    summaryRec.addTrafficFilesWithData(listOfFileNames,card);
                }
                // Adds the station file when it has content, or when empty files are allowed.
                summaryRec.addOtherFilesWithData(listOfFileNames);
                logMessage("Creating Zip File");
                Zipper.zipList(listOfFileNames, zipFile.getAbsolutePath());
            }

            // Move to Template
            File toFile = new File(templateDir, "result.zip");
            // Creates the template result directory before the zip is copied in as result.zip, and
            // the simple summary is written next to it.
            toFile.getParentFile().mkdirs();
            TreeCopy.copyFile(zipFile, toFile);
            TemplateResult.writeSimpleSummary(toFile.getParentFile(), summaryRec.getDescription(user), summaryRec.timeOfGeneration);


            // Clean up temp files
            logMessage("Cleaning up");
            // Removes every registered card file plus the station file and readme; the zip in temp
            // is deleted only after it has been copied.
            cleanUp(summaryRec.getAllFiles(true));
            zipFile.delete();
            } catch (Exception e) {
            // When debug is on the exception is written to the debug log; in every case it is
            // rethrown to the caller.
            logException(e);
            throw e;
        } finally {
            // The debug log is flushed and closed on success and on failure alike.
            if (this.pw != null) {
                this.pw.flush();
                this.pw.close();
            }
        }

    }

    /**
     * Exports the speed card in the same way as the other cards and reports whether the speed data
     * held any tally.
     */
    private boolean exportSpeedData(RawTrafficData speedFile, String stationID , File tempDir, FHWA2022SubmittalSummaryRec summaryRec) throws Exception {
        // define export for speed data
        TMG2022MotorizedTrafficExport exporter = new TMG2022MotorizedTrafficExport();
        exporter.options.outputType = TMG2022MotorizedOutputType.SPD;
        exporter.options.stationID = stationID;
        exporter.options.includeDayInFileName = true;
        exporter.options.setOutputDir(tempDir);
        exporter.operate(speedFile);
        summaryRec.addCard(TMG2022MotorizedOutputType.SPD,  exporter.getOutputFile() );
        if (speedFile.numberOfTallies() > 0) return true;
        return false;
    }


    /**
     * Builds siteId, then the thunked year, then a two-digit month, then an optional extension.
     * The month is zero-based and is raised by one before padding, so month 0 gives 01 and month
     * 11 gives 12. A null siteId adds nothing.
     */
    private String createTempFilename(String siteId, int year, int month, String extension) {
        StringBuilder sb = new StringBuilder();
        if (siteId == null) siteId = "";
        sb.append(siteId);
        sb.append(TimeUtils.thunkY2K(year));
        // The increment happens inside the test, so month already holds the one-based value when
        // it is appended.
        if (++month < 10) {
            sb.append('0');
        }
        sb.append(month);
        if (extension != null) {
            sb.append('.');
            sb.append(extension);
        }
        return sb.toString();
    }


    /**
     * Card and zip names carry no site ID, only the year, the month and the optional extension.
     */
    private String createCardFilename( int year, int month, String extension) {
        return createTempFilename(null, year, month, extension);
    }


    /**
     * Creates or truncates result, then appends each file in turn in 1 MB chunks. Each input
     * stream is closed even when a read fails, and result is closed at the end.
     */
    private void concatenateFiles(HashSet<String> files, File result) throws Exception {
        FileOutputStream fos = new FileOutputStream(result);
        try {
            byte[] chunk = new byte[1024 * 1024];  // 1mb chunk
            for (String f : files) {

                FileInputStream fis = new FileInputStream(f);
                try {
                    // Reads while the stream reports available bytes, and each write uses exactly
                    // the count its read returned.
                    while (fis.available() > 0) {
                        int numberRead = fis.read(chunk);
                        fos.write(chunk, 0, numberRead);
                        fos.flush();
                    }
                } finally {
                    fis.close();
                }
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Writes and flushes at once, so the log is current if the run fails. It does nothing when
     * debug is off, which also keeps pw, null in that case, from being used.
     */
    private void logMessage(String message) {
        if (this.printDebug) {
                this.pw.println(message);
                this.pw.flush();
        }
    }

    private void logException(Exception e) {
        if (this.printDebug) {
            e.printStackTrace(this.pw);
            this.pw.flush();
        }
    }


    /**
     * Tracks WIM data per station; doProcess sets only noData and hasData.
     */
    private enum StationHadDataEnum {
        noData,
        hasData,
        triedButFailed
    }


    /**
     * Raw traffic data of one station: volume, class/speed and vehicle records.
     */
    private static class RTDFiles {
        /**
         * parent supplies the service, the configuration and the debug log to the loaders.
         */
        private final _FHWA2022DataSubmittal parent;
        private final TrafficMonitoringStation tms;
        private final int _year;
        private final int startMonth;
        /**
         * The constructor loads all three data sets once; getSpeed may later rebuild tallies
         * inside rtdVehicles in place.
         */
        private final RawTrafficData rtdVolume   ;
        private final RawTrafficData rtdClassSpeed;
        private final RawTrafficData rtdVehicles;


        public RTDFiles(TrafficMonitoringStation tms, int _year,
                        int startMonth, int numMonths,
                        TimeFilterGroup volumeTF ,
                        TimeFilterGroup clssTf ,
                        TimeFilterGroup wimTF ,
                        _FHWA2022DataSubmittal parent,
                        WimnetProgressMeter meter
                ) throws Exception {
            this.parent = parent;
            this.tms = tms;
            this._year = _year;
            this.startMonth = startMonth;

            // The volume and class loads use the IVR selection obtained for Pvr_options.none, and
            // the vehicle load uses the one for Pvr_options.all. All three read metric units with
            // subperiod tallies over the same months, each with its own time filter.
            Configuration.IVRIncludedFieldSelection ivrTally = parent.getWimnetService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.none);
            Configuration.IVRIncludedFieldSelection ivrWIM = parent.getWimnetService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.all);

            parent.logMessage("exporting volume");
            rtdVolume = parent.getWimnetService().getPs().getGCExport().getMonth(
                    tms, _year, startMonth, numMonths, false,
                    Configuration.Tally_options.subperiods, ivrTally, UnitsUsed.SystemOfUnits.metric,
                    volumeTF, meter);


            parent.logMessage("exporting classspeed");
            rtdClassSpeed = parent.getWimnetService().getPs().getGCExport().getMonth(
                    tms, _year, startMonth, numMonths, false,
                    Configuration.Tally_options.subperiods, ivrTally, UnitsUsed.SystemOfUnits.metric,
                    clssTf, meter);

            parent.logMessage("exporting vehicles");
            rtdVehicles = parent.getWimnetService().getPs().getGCExport().getMonth(
                    tms, _year, startMonth, numMonths, false,
                    Configuration.Tally_options.subperiods, ivrWIM, UnitsUsed.SystemOfUnits.metric,
                    wimTF, meter);

        }

        public void debug(File tmasDebugDir) throws Exception {
            // The dumps are named by client ID and the first day of the start month.
            GregorianCalendar start = RawFmtUtils.newGregorianCalendar( this._year, this.startMonth, 1);
            RawTrafficDataFilename volFile = RawTrafficDataFilename.create(tms.getClientID(), start, 1L);
            RawTrafficDataFilename classFile = RawTrafficDataFilename.create(tms.getClientID(), start, 2L);
            RawTrafficDataFilename vbvFile = RawTrafficDataFilename.create(tms.getClientID(), start, 3L);
            RawTrafficDataFilename speedFromVbvFile = RawTrafficDataFilename.create(tms.getClientID(), start, 4L);

            RawTrafficDataFileTXTEncoder.writeData(new File(tmasDebugDir, volFile.toString()), rtdVolume);
            RawTrafficDataFileTXTEncoder.writeData(new File(tmasDebugDir, classFile.toString()), rtdClassSpeed);
            RawTrafficDataFileTXTEncoder.writeData(new File(tmasDebugDir, vbvFile.toString()), rtdVehicles);

            // The fourth dump is whichever data set getSpeed would use as its speed source.
            if (classFileHasSpeed()) {
                RawTrafficDataFileTXTEncoder.writeData(new File(tmasDebugDir, tms.getClientID() + speedFromVbvFile.toString()), rtdClassSpeed);
            } else {
                RawTrafficDataFileTXTEncoder.writeData(new File(tmasDebugDir, tms.getClientID() + speedFromVbvFile.toString()), getVehicles());
            }
        }

        public RawTrafficData getVolume() { return rtdVolume; }

        public RawTrafficData getClassFile() { return rtdClassSpeed; }


        public RawTrafficData getSpeed() throws Exception {
            // if class file contains speed data use that
            if (classFileHasSpeed()) {
                return rtdClassSpeed;
            } else {
                // else rebuild the hourly tallies from the vehicles
                parent.logMessage("exporting volume");
                // Sets the speed bin layout in the vehicles header, then rebuilds hourly tallies
                // from the individual vehicles. This changes rtdVehicles itself, so every later
                // getVehicles caller sees the rebuilt tallies.
                getVehicles().header.T.TS.setFrom("",24,8.0467, 16.0934);
                RebuildHourlyTalliesFromVehicles buildTalliesOperator = new RebuildHourlyTalliesFromVehicles();
                buildTalliesOperator.operate(getVehicles());
                return getVehicles();
            }
        }

        public RawTrafficData getVehicles() {
            return rtdVehicles;
        }

        private boolean classFileHasSpeed() {
            // Class data is taken to carry speed only when its header has more than one speed bin;
            // one bin or none means there is no speed breakdown.
            int numSpeedBins = getClassFile().header.T.TS.getNumberOfBinsInRecord();
            if (numSpeedBins > 1) return true;
            return false;
        }
    }


    private static class FHWA2022SubmittalSummaryRec extends DataSubmittal.SubmittalSummaryRec {
        public boolean concatenateFiles = true;
        public boolean onlyIncludeStationRecordsWithData = true;
        /**
         * One list of output files per card type, indexed by the type's ordinal; the constructor
         * fills each slot, so addCard never meets a null list.
         */
        private final ArrayList<File>[] files = new ArrayList[TMG2022MotorizedOutputType.values().length];

        protected File sFile_2022_TXT;
        protected File readmeFile;

        public FHWA2022SubmittalSummaryRec() {
            super();
            for (int i=0; i<files.length; ++i) {
                files[i] = new ArrayList<>();
            }
        }

        @Override
        public List<String[]> getOtherDataDetails() {
            // There are no extra details for this submittal, so an empty list is returned.
            ArrayList<String[]> result = new ArrayList<>();
            return result;
        }


        public void addCard(TMG2022MotorizedOutputType cardId, File f) {
            // Appends with no checks; empty or null files are filtered out later by addIfWeShould.
            this.files[cardId.ordinal()].add(f);
        }


       public HashSet<String> getSelectedFiles(TMG2022MotorizedOutputType cardId, boolean addOthers) {
            HashSet<String> result = new HashSet<>();
            addTrafficFilesWithData(result, cardId);
            if (addOthers) {
                addOtherFilesWithData(result);
            }
            return result;
        }

        private void addTrafficFilesWithData(HashSet<String> result, TMG2022MotorizedOutputType cardId) {
            for (int i = 0; i < files[cardId.ordinal()].size(); i++) {
                File f = files[cardId.ordinal()].get(i);
                if (addIfWeShould(f)) result.add(f.getAbsolutePath());
            }
        }

        public void addOtherFilesWithData(HashSet<String> result) {
            if (addIfWeShould(this.sFile_2022_TXT)) {
                result.add(this.sFile_2022_TXT.getAbsolutePath());
            }
        }

        /**
         * A file counts as having data when it is longer than 2 bytes. Shorter files are included
         * only when onlyIncludeStationRecordsWithData is false, and null is never included.
         */
        private boolean addIfWeShould(File f) {
            if (f == null) {
                return false;
            }
            if (f.length() > 2) {
                return true;
            } else {
                return !onlyIncludeStationRecordsWithData;
            }
        }



        /**
         * Lists every registered card file in card-type order, plus, with addOthers, the station
         * file and readme when they are set; doProcess uses this for cleanup.
         */
        public List<File> getAllFiles(boolean addOthers) {
            ArrayList<File> result = new ArrayList<File>();
            for (TMG2022MotorizedOutputType type : TMG2022MotorizedOutputType.values()) {
                for (File f : files[type.ordinal()]) {
                    result.add(f);
                }
            }

            if (addOthers) {
                if (this.sFile_2022_TXT != null) result.add(this.sFile_2022_TXT);
                if (this.readmeFile != null) result.add(this.readmeFile);
            }
            return result;
        }
    }


}
