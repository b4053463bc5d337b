/*
 * Builds a ZIP of TMG-format traffic files for every station in a station group, covering one
 * month or, when the month is -1, a whole year. doProcess copies the request options from the
 * parameter map into an FHWASubmittalSummaryRec. It then exports volume (card 3), class (card 4),
 * speed (card 8), per-vehicle (card 6) and weight (card 7) files for each station into the temp
 * directory, registering each file in the record under its card number. After the loop it writes
 * station summary files for the stations kept, plus a readme, and zips either one concatenated
 * file per card or the individual files. It copies the ZIP into the template report directory,
 * writes a summary beside it, and deletes the component files and the temporary ZIP. The summary
 * record is the shared state: its flags, card lists and counters decide which files are exported,
 * zipped and cleaned up.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.security.User;

import com.caldelin.wim.fhwa.FHWAC7Writer;
import com.caldelin.wim.fhwa.LTPPFilename;
import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.caldelin.wim.fhwa.TMG2013MotorizedSiteFormatter;
import com.caldelin.wim.fhwa.TMGHTMLFormatter;
import com.caldelin.wim.fhwa.TMGSiteFormatter;
import com.caldelin.wim.fhwa.TMGSiteNavigator;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.VehiclesDownload;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.templates.TemplateResult;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.Zipper;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.operators.CombineTallies;
import solvedex.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedOutputType;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedTrafficExport;

import gov.selvovan.hpms.HPMSRoadFunctionalClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Set up a download (ZIP file) of TMG format files for a monthly submittal
 * 
 */
public class _FHWADataSubmittal extends MonthlyDataSubmittal {


    @Override
    public String getVersion()
    {
        return "3.12";
    }

    /**
     * Each constant's name() is the key of its option in the request parameter map passed to
     * doProcess, so renaming a constant changes the expected request key.
     */
    public enum FHWADataSubmitParams {
        output_3,
        output_c,
        output_d,
        output_w,
        output_tmg_vn,  // 2001 / 2013
        output_class2,
        output_class14,
        output_ltpplane,
        output_concat,
        output_nodatas,
        output_maxvol,
        output_summarizebydir,
        output_filenameconv,
        output_reclassifyrfc,
        output_padwithspaceorzero
        ;
        /**
         * Returns null when the key is absent, because this is a plain Map lookup.
         */
        public String get(Map<String, String> allParams) { return allParams.get(name()); }
        public void set(Map<String, String> allParams, String value) { allParams.put(name(), value); }
        /**
         * Booleans are stored as the strings "true" or "false", the same form a checkbox value is
         * tested against in doProcess.
         */
        public void set(Map<String, String> allParams, boolean value) { set(allParams, Boolean.toString(value)); }
        /**
         * Preset for LTPP submittals: volume, class and weight cards, design-lane filtering,
         * stations-with-data-only and the ltpp file naming are on; speed, TMG 2013, extra weight
         * classes, concatenation, reclassification and per-direction summaries are off. It does
         * not set output_maxvol. Padding is stored as "false", and because that is not "zero",
         * doProcess pads station IDs with spaces.
         */
        public static void setLTPPDefaults(Map<String, String> allParams) {
            output_3.set(allParams, true);
            output_c.set(allParams, true);
            output_d.set(allParams, false);
            output_w.set(allParams, true);
            output_tmg_vn.set(allParams, false);
            output_class2.set(allParams, false);
            output_class14.set(allParams, false);
            output_ltpplane.set(allParams, true);
            output_concat.set(allParams, false);
            output_nodatas.set(allParams, true);
            output_summarizebydir.set(allParams, false);
            output_filenameconv.set(allParams, FileNameConvention.ltpp.name());
            output_reclassifyrfc.set(allParams, false);
            output_padwithspaceorzero.set(allParams, false);
        }
    }

    /**
     * Builds the monthly submittal ZIP for all stations in the station group.
     */
    @Override
    public void doProcess(Application app, User user, SiteGroup sitegroup,
            String timefiltervol, String timefilterclass, String timefilterwim, String qafilter,
            int _year, int _month, Map<String,String> allParams, WimnetProgressMeter meter) throws Exception
    {
        // When the wellalin.logfhwa property is true, each intermediate RawTrafficData set is also
        // dumped as text into tmasDebugDir, one file per station and data set.
        boolean printDebug = getWimnetService().getConfiguration().getProperty("wellalin.logfhwa", false);
        // The debug folder is named with the card convention and no site ID or extension. The
        // zero-based month is printed plus one, so January (0) ends in "01", and a whole-year run
        // (-1) ends in "00".
        File tmasDebugDir = new File(getWimnetService().getConfiguration().getVariableDataDir()
                + "/debug/fhwasubmittal/" + createCardFilename(_year,_month,null));
        // The folder is created on every run, even when debug output is off.
        tmasDebugDir.mkdirs();

        FHWASubmittalSummaryRec summaryRec = new FHWASubmittalSummaryRec();
        // fill out the HTML output
        summaryRec.timefiltervol = timefiltervol;
        summaryRec.timefilterclass = timefilterclass;
        summaryRec.timefilterwim = timefilterwim;
        summaryRec.qafilter = qafilter;
        int defaultStateCode = getWimnetService().getConfiguration().getProgramOptions().getStateAsInt();
        summaryRec.destination = "TVT-TMAS-LTPP";
        summaryRec.state = StationRecordFieldEnum.FIPS_State_Code.get2001Label(defaultStateCode);
        summaryRec.dataFormat = "TMG Formats";
        summaryRec.setYearMonth(_year, _month);
        summaryRec.addVolume = isChecked.test(FHWADataSubmitParams.output_3.get(allParams));
        summaryRec.addClass = isChecked.test(FHWADataSubmitParams.output_c.get(allParams));
        summaryRec.addSpeed = isChecked.test(FHWADataSubmitParams.output_d.get(allParams));
        summaryRec.addWeight = isChecked.test(FHWADataSubmitParams.output_w.get(allParams));
        summaryRec.useTMG2013 = isChecked.test(FHWADataSubmitParams.output_tmg_vn.get(allParams));
        summaryRec.addClassW_123 = isChecked.test(FHWADataSubmitParams.output_class2.get(allParams));
        summaryRec.addClassW_14_15 = isChecked.test(FHWADataSubmitParams.output_class14.get(allParams));
        summaryRec.OnlyUseLTPPDesignLane = isChecked.test(FHWADataSubmitParams.output_ltpplane.get(allParams));
        summaryRec.ConcatenateFiles = isChecked.test(FHWADataSubmitParams.output_concat.get(allParams));
        summaryRec.OnlyIncludeStationRecordsWithData = isChecked.test(FHWADataSubmitParams.output_nodatas.get(allParams));
        // When output_maxvol is missing or cannot be read, the current field value (2000) is
        // passed as the fallback.
        summaryRec.absoluteMaximumVolume = getInt(FHWADataSubmitParams.output_maxvol.get(allParams), summaryRec.absoluteMaximumVolume);
        summaryRec.padWithSpaceOrZero = !FHWADataSubmitParams.output_padwithspaceorzero.get(allParams).equals("zero"); // "zero" pads with zeros, anything else with spaces
        summaryRec.summarizeByDirection = isChecked.test(FHWADataSubmitParams.output_summarizebydir.get(allParams));
        // valueOf throws for a missing or unknown name, and the catch then keeps the card
        // convention that the field was initialized with.
        try {
            summaryRec.fileNameConvention = FileNameConvention.valueOf(FHWADataSubmitParams.output_filenameconv.get(allParams));
        }
        catch (Exception e) { /* ignore errors */ }

        // Takes effect only together with an HPMS road classification system; see
        // reclassifyRoadAsTMG2001 on the record.
        summaryRec.ReclassifyHPMSAs2001 = isChecked.test(FHWADataSubmitParams.output_reclassifyrfc.get(allParams));

        // write the information that will be displayed to the user to riffle through
        updateSummaryRec(summaryRec, sitegroup, user);


        // Per-station progress ticks are kept out of the meter history so that only the action
        // lines are recorded.
        meter.setAddProgressUpdatesToHistory(false);
        meter.action("Selecting stations", sitegroup.getDescription());

        // select all stations in the station group
        StationList lsl = new StationList();
        // Fills lsl with the stations that belong to the group name. The station count drives the
        // loop and the progress target.
        getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sitegroup.getName(), true, true, -1, lsl);

        //
        // download data, create each station's files
        //

        List<TMGSiteNavigator> listOfTMGStationsAdded = new ArrayList<TMGSiteNavigator>();
        // Counters are reset before the loop and incremented once per station below. WIM is
        // counted on every attempt, while the others are counted only when tallies were found.
        summaryRec.wim_sites = summaryRec.class_sites = summaryRec.speed_sites = summaryRec.volume_sites = 0;
        File tempDir   = new File(getWimnetService().getConfiguration().getTempDir());
        // The target equals the station count, and progress(i+1) is reported at the start of each
        // station, so the first station shows 1 of n.
        meter.setProgressTarget(lsl.size());
        meter.action("Extracting traffic data", Integer.toString(lsl.size()));
        for (int i=0;i<lsl.size();i++)
        {
            meter.progress(i+1);

            // keep track if any data is in the summary records for this monitoring time period
            boolean volStationHadData = false;
            boolean classStationHadData = false;
            boolean speedStationHadData=false;
            // Three states: noData when no weight output is attempted, triedButFailed when the
            // card 7 download produced an empty file, and hasData when either card 7 or the
            // vehicle records had content.
            StationHadDataEnum wimStationHadData = StationHadDataEnum.noData;

            TrafficMonitoringStation spn   = lsl.get(i);
            TMGSiteNavigator tmg_spn = new TMGSiteNavigator(spn);
            // The pad character follows the output_padwithspaceorzero option: "zero" gives '0' and
            // any other value gives a space.
            tmg_spn.setStationIdPadChar(summaryRec.padWithSpaceOrZero ? ' ' : '0');
            // A station without a state takes the program's default state code, so that later
            // station records always carry a state.
            if (spn.getState() == null) spn.setState(Integer.toString(defaultStateCode));

            // Rewrites the station's road class before the STA files are written, so the new class
            // appears in every summary card for this station.
            if (summaryRec.reclassifyRoadAsTMG2001())
            {
                int newRFC = reclassifyRoadAsTMG2001(tmg_spn.getFunctionalClassification());
                spn.setRoadClass(newRFC);
            }

            // A return above -1 means the station was changed, and that is noted in the readme QC
            // information for this station.
            if (summaryRec.OnlyUseLTPPDesignLane)
            {
                int locid = tmg_spn.removeNonLTPPDesignLanesFromStation();
                if (locid > -1)
                {
                    DataSubmittal.SubmittalQCRec qc = summaryRec.createOrAddReadmeInformation(spn.getClientID(), spn.getTMGID(), spn.toDatatypeString());
                    qc.addSubmittalQCRecReadmeInfo("Non-LTPP design lanes were removed");
                }
            }

            // Each output needs both the station type and its requested option. Speed output is
            // also allowed for WIM sites, which can be served by rebuilding speeds from vehicle
            // records.
            boolean writeWIM = tmg_spn.isWIMSite() && summaryRec.addWeight ;
            boolean writeVol = tmg_spn.isVolumeSite() && summaryRec.addVolume;
            boolean writeClass = tmg_spn.isClassSite() && summaryRec.addClass;
            boolean writeSpeed = (tmg_spn.isSpeedSite() || tmg_spn.isWIMSite()) && summaryRec.addSpeed;
            // Card 7 weight file: VehiclesDownload writes it with FHWAC7Writer. The properties
            // pass the class 1–3 and 14/15 choices (classes 14 and 15 share one option) and the
            // TMG version string "2013" or "2001".
            if (writeWIM)
            {
                Properties wimprops = new Properties();
                wimprops.setProperty("writer", FHWAC7Writer.class.getName());
                wimprops.setProperty("addcars", ""+summaryRec.addClassW_123);
                wimprops.setProperty("addclass14", ""+summaryRec.addClassW_14_15);
                wimprops.setProperty("addclass15", ""+summaryRec.addClassW_14_15);
                wimprops.setProperty("tmgversion", summaryRec.useTMG2013?"2013":"2001");
                // The name follows the chosen convention. With card, the station ID is followed by
                // the year part, the month plus one in two digits and then the W extension. With
                // ltpp, LTPPFilename builds the name with day 1.
                File outfilename = new File(tempDir, createTempFilename(summaryRec.fileNameConvention, tmg_spn.get2001StationID(), summaryRec.getYear(), summaryRec.getMonth(), LTPPFilename.LTPPFileDataType.W.extension));
                // The file is registered before the download, so it is still zipped or deleted
                // even if the download throws.
                summaryRec.addCard(7, outfilename);
                try
                {
                    VehiclesDownload vd = new VehiclesDownload();
                    vd.doProcess("vehicles", user, spn, null, Stream.STREAM_TYPE.DIRECTION_TO, summaryRec.getFromTime(), summaryRec.getToTime(), wimprops, summaryRec.timefilterwim, 0, false, null, summaryRec.qafilter, true, outfilename.getAbsolutePath(), -1L, meter);
                    // A zero-length output file is treated as a failed attempt rather than as
                    // missing data.
                    wimStationHadData = outfilename.length() > 0 ? StationHadDataEnum.hasData : StationHadDataEnum.triedButFailed;
                }
                catch (Exception ex)
                {
                    // A failure is logged to the readme QC information and the meter, and the loop
                    // goes on to the next output type and station.
                    DataSubmittal.SubmittalQCRec qc = summaryRec.createOrAddReadmeInformation(spn.getClientID(), spn.getTMGID(), spn.toDatatypeString());
                    qc.addSubmittalQCRecReadmeInfo(ex.getMessage());
                    meter.error(spn.getClientID(), ex);
                }
                // Counted as a WIM site whether or not the download succeeded.
                summaryRec.wim_sites++;
            }


            // only need to extract data if volume, speed or class is requested
            if (writeVol || writeClass || writeSpeed)
            {
                PsFactory ps = getWimnetService().getPs();

                // Each time filter group is looked up by name only when a name was given. A null
                // group is passed to getMonth unchanged.
                TimeFilterGroup volumeTF = null;
                if (timefiltervol != null)
                {
                    volumeTF = ps.getPsTimeFilters().getGroup(timefiltervol);
                }
                TimeFilterGroup clssTf = null;
                if (timefilterclass != null)
                {
                    clssTf = ps.getPsTimeFilters().getGroup(timefilterclass);
                }
                TimeFilterGroup wimTF = null;
                if (timefilterwim != null)
                {
                    wimTF = ps.getPsTimeFilters().getGroup(timefilterwim);
                }

                // Called for every station with the same three groups; the record keeps the last
                // call's values.
                summaryRec.setTimeFilters(volumeTF, clssTf, wimTF);

                // get requested month's tallies and filter with the time filter(s)
                int startMonth = _month == -1 ? 0 : _month;
                // A month of -1 requests twelve months starting at month 0; any other value
                // requests one month starting at that zero-based month.
                int numMonths = _month == -1 ? 12 : 1;

                // Shared by the class and speed exports. It is fetched at most once, with the
                // class time filter, by whichever of the two runs first.
                RawTrafficData rtdClassSpeed = null;
                // Tally downloads use the Pvr_options.none field selection. Only the rebuilt speed
                // data and the vehicle export below ask for more fields.
                Configuration.IVRIncludedFieldSelection ivrTally = getWimnetService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.none);


                if (writeVol)
                {
                    RawTrafficData rtdVolume = ps.getGCExport().getMonth(spn,
                            _year,
                            startMonth, numMonths,
                            false,
                            Configuration.Tally_options.completehours,
                            ivrTally,
                            UnitsUsed.SystemOfUnits.metric,
                            volumeTF,
                            meter);
                    // Tallies are combined before export and before the tally count is checked, so
                    // the card 3 file and volStationHadData both see the combined data.
                    CombineTallies combiner = new CombineTallies();
                    combiner.operate(rtdVolume);
                    if (printDebug)
                    {
                        RawTrafficDataFileTXTEncoder.writeData( new File(tmasDebugDir, spn.getClientID() + "rtdVolume.txt"), rtdVolume);
                    }
                    TMG2016MotorizedTrafficExport exporter = new TMG2016MotorizedTrafficExport();
                    exporter.options.outputType = TMG2016MotorizedOutputType.VOL;
                    exporter.options.stationID = tmg_spn.get2001StationID();
                    exporter.options.use2001 = !summaryRec.useTMG2013;
                    exporter.options.includeDayInFileName = true;
                    exporter.options.setOutputDir(tempDir);
                    exporter.operate(rtdVolume);
                    // Registered as card 3 even if empty. Whether it is zipped depends on its size
                    // and on OnlyIncludeStationRecordsWithData.
                    summaryRec.addCard(3, exporter.getOutputFile());

                    if (rtdVolume.numberOfTallies() > 0) {
                        volStationHadData = true;
                    }
                }

                if (writeClass)
                {
                    // On this path CombineTallies runs on the shared data, so a speed export that
                    // follows reuses the combined tallies.
                    if (rtdClassSpeed == null)
                    {
                        rtdClassSpeed = ps.getGCExport().getMonth(spn,
                                _year,
                                startMonth, numMonths,
                                false,
                                Configuration.Tally_options.completehours,
                                ivrTally,
                                UnitsUsed.SystemOfUnits.metric,
                                clssTf,
                                meter);
                        CombineTallies combiner = new CombineTallies();
                        combiner.operate(rtdClassSpeed);
                        if (printDebug)
                        {
                            RawTrafficDataFileTXTEncoder.writeData( new File(tmasDebugDir, spn.getClientID() + "rtdClassSpeed.txt"), rtdClassSpeed);
                        }
                    }
                    TMG2016MotorizedTrafficExport exporter = new TMG2016MotorizedTrafficExport();
                    exporter.options.outputType = TMG2016MotorizedOutputType.CLA;
                    exporter.options.stationID = tmg_spn.get2001StationID();
                    exporter.options.use2001 = !summaryRec.useTMG2013;
                    // A station using the fhwaschemef classifier is cut to 13 classes unless
                    // classes 14 and 15 were requested.
                    if (spn.getVehicleClassifier().equals("fhwaschemef") && !summaryRec.addClassW_14_15) {
                        exporter.options.maxClasses = 13;
                    }
                    exporter.options.includeDayInFileName = true;
                    exporter.options.setOutputDir(tempDir);
                    exporter.operate(rtdClassSpeed);
                    summaryRec.addCard(4, exporter.getOutputFile());

                    if (rtdClassSpeed.numberOfTallies() > 0) {
                        classStationHadData = true;
                    }
                }

                if (writeSpeed)
                {
                    // Reached with null only when class output is off. This fetch uses the class
                    // time filter and does not run CombineTallies.
                    if (rtdClassSpeed == null)
                    {
                        rtdClassSpeed = ps.getGCExport().getMonth(spn,
                                _year,
                                startMonth, numMonths,
                                false,
                                Configuration.Tally_options.completehours,
                                ivrTally,
                                UnitsUsed.SystemOfUnits.metric,
                                clssTf,
                                meter);
                    }

                    // a single speed bin means the speeds are rebuilt from the vehicle records
                    int numSpeedBins = rtdClassSpeed.header.T.TS.getNumberOfBinsInRecord();
                    // With one bin there is no speed breakdown, so the month is fetched again with
                    // every vehicle field and the WIM time filter. Its hourly tallies are then
                    // rebuilt from the individual vehicles.
                    if (numSpeedBins == 1)
                    {
                        RawTrafficData speedFromIVR = ps.getGCExport().getMonth(spn,
                                _year,
                                startMonth, numMonths,
                                false,
                                Configuration.Tally_options.completehours,
                                getWimnetService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.all),
                                UnitsUsed.SystemOfUnits.metric,
                                wimTF,
                                meter);
                        // The speed bin definition on the header is replaced before the rebuild,
                        // so the rebuilt hourly tallies follow this layout rather than the stored
                        // one.
                        speedFromIVR.header.T.TS.setFrom("", 24 ,8.0467 ,16.0934);

                        RebuildHourlyTalliesFromVehicles buildTalliesOperator = new RebuildHourlyTalliesFromVehicles();
                        buildTalliesOperator.operate(speedFromIVR);

                        // The debug dump below is written after the export, so it shows the data
                        // as exported.
                        speedStationHadData = exportSpeedData(speedFromIVR, tmg_spn.get2001StationID(), tempDir, summaryRec);
                        if (printDebug)
                        {
                            RawTrafficDataFileTXTEncoder.writeData( new File(tmasDebugDir, spn.getClientID() + "speedFromIVR.txt"), speedFromIVR);
                        }
                    }
                    else
                    {
                        speedStationHadData = exportSpeedData(rtdClassSpeed, tmg_spn.get2001StationID(), tempDir, summaryRec);
                    }
                }

                if (writeWIM)
                {
                    // Field selection for the card 6 vehicle file: with classes 1–3 requested it
                    // uses all fields including calculated values, otherwise all fields without
                    // them.
                    Configuration.IVRIncludedFieldSelection ivrWIM = null;
                    if (summaryRec.addClassW_123)
                    {
                        // all includes calcvalues
                        ivrWIM =getWimnetService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.all);
                    }
                    else
                    {
                        // calcvalues excluded
                        ivrWIM =getWimnetService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.allnocv);
                    }

                    RawTrafficData rtdVehicles = ps.getGCExport().getMonth(spn,
                            _year,
                            startMonth, numMonths,
                            false,
                            Configuration.Tally_options.completehours,
                            ivrWIM,
                            UnitsUsed.SystemOfUnits.metric,
                            wimTF,
                            meter);
                    TMG2016MotorizedTrafficExport exporter = new TMG2016MotorizedTrafficExport();
                    // PVF output is registered as card 6 and is zipped and cleaned up with the
                    // weight files.
                    exporter.options.outputType = TMG2016MotorizedOutputType.PVF ;
                    exporter.options.stationID = tmg_spn.get2001StationID();
                    exporter.options.use2001 = !summaryRec.useTMG2013;
                    exporter.options.includeDayInFileName = true;
                    exporter.options.setOutputDir(tempDir);
                    exporter.operate(rtdVehicles);
                    if (printDebug)
                    {
                        RawTrafficDataFileTXTEncoder.writeData( new File(tmasDebugDir, spn.getClientID() + "rtdVehicles.txt"), rtdVehicles);
                    }

                    summaryRec.addCard(6, exporter.getOutputFile());

                    // Vehicle records upgrade the WIM state to hasData even if the card 7 download
                    // failed or was empty.
                    if (rtdVehicles.numberOfMonitoringEvents() > 0) {
                        wimStationHadData = StationHadDataEnum.hasData; // distinguishes from triedButFailed
                    }
                }
            }

            // count if there's data in hour files
            if (volStationHadData) {
                // The counters reflect tallies found, not files written; an empty volume file does
                // not count.
                summaryRec.volume_sites++;
            }
            if (classStationHadData) {
                summaryRec.class_sites++;
            }
            if (speedStationHadData) {
                summaryRec.speed_sites++;
            }

            if (summaryRec.OnlyIncludeStationRecordsWithData) {
                // Speed data alone does not keep a station in the STA files; only volume, class or
                // WIM data with hasData does.
                if (volStationHadData || classStationHadData || wimStationHadData == StationHadDataEnum.hasData) {
                    listOfTMGStationsAdded.add(tmg_spn);
                }
            } else {
                listOfTMGStationsAdded.add(tmg_spn);
            }

        } // for each monitoring station in the stationgroup



        //
        // station summary files
        //

        // field 7 keeps the HPMS road class when the RFC is HPMS and is not reclassified as 2001
        summaryRec.sFile_2001 = new File(tempDir, "CARD_1.STA");
        // Card 1 STA file in 2001 layout, built only from the stations kept in
        // listOfTMGStationsAdded. setDefaults gets the year and the default state code.
        TMGSiteFormatter sf01 = new TMGSiteFormatter();
        sf01.setField7_use2013Or2001(!summaryRec.ReclassifyHPMSAs2001 && FHWASubmittalSummaryRec.getRFC_Is_HPMS());
        sf01.setDefaults(_year, defaultStateCode);
        sf01.write(summaryRec.sFile_2001, listOfTMGStationsAdded, user);

        // The 2013 text STA must be written before the HTML view, because the HTML is converted
        // from that text file.
        summaryRec.sFile_2013_TXT = new File(tempDir, "TMG_2013.STA");
        TMG2013MotorizedSiteFormatter sf13 = new TMG2013MotorizedSiteFormatter();
        sf13.setDefaults(_year,defaultStateCode);
        sf13.write(summaryRec.sFile_2013_TXT, listOfTMGStationsAdded, user);
        summaryRec.sFile_2013_HTML = new File(tempDir, "TMG_2013.html");
        TMGHTMLFormatter sf13HTML = new TMGHTMLFormatter();
        sf13HTML.convertStationCardToHTML(summaryRec.sFile_2013_TXT, summaryRec.sFile_2013_HTML, false, false);


        //
        // repeat some of the info in the HTML report in a text file (one is more human readable)
        //
        summaryRec.readmeFile = new File(tempDir, "readme.txt");
        // The readme is written before zipping so that both branches below can include it.
        createReadmeDoc(summaryRec, false, summaryRec.readmeFile);

        // combine all files in one ZIP
        File zipFile = new File(tempDir, createCardFilename(summaryRec.getYear(), summaryRec.getMonth(), "zip"));


        // Concatenated mode writes one file per requested card type. Card 6 PVF files are not part
        // of this list.
        if (summaryRec.ConcatenateFiles) {

            List<String> listOfFileNames = new ArrayList<String>();

            if (summaryRec.addVolume) {
                File humungousFile_CARD3 = new File(tempDir, "CARD_3.VOL");
                // getSelectedFiles applies the size rule of addIfWeShould, and the files are
                // joined in HashSet iteration order, not in station order.
                concatenateFiles(summaryRec.getSelectedFiles(3, false), humungousFile_CARD3);
                listOfFileNames.add(humungousFile_CARD3.getAbsolutePath());
            }
            if (summaryRec.addClass) {
                File humungousFile_CARD4 = new File(tempDir, "CARD_C.CLA");
                concatenateFiles(summaryRec.getSelectedFiles(4, false), humungousFile_CARD4);
                listOfFileNames.add(humungousFile_CARD4.getAbsolutePath());
            }
            if (summaryRec.addSpeed) {
                File humungousFile_CARDD = new File(tempDir, "CARD_D.SPD");
                concatenateFiles(summaryRec.getSelectedFiles(8, false), humungousFile_CARDD);
                listOfFileNames.add(humungousFile_CARDD.getAbsolutePath());
            }
            if (summaryRec.addWeight) {
                File humungousFile_CARD7 = new File(tempDir, "CARD_W.WGT");
                concatenateFiles(summaryRec.getSelectedFiles(7, false), humungousFile_CARD7);
                listOfFileNames.add(humungousFile_CARD7.getAbsolutePath());
            }


            // In this branch the STA, HTML and readme files are added without the size check that
            // addOtherFilesWithData applies in the other branch.
            listOfFileNames.add(summaryRec.sFile_2001.getAbsolutePath());
            listOfFileNames.add(summaryRec.sFile_2013_TXT.getAbsolutePath());
            listOfFileNames.add(summaryRec.sFile_2013_HTML.getAbsolutePath());
            listOfFileNames.add(summaryRec.readmeFile.getAbsolutePath());

            // write out the ZIP file
            Zipper.zipList(listOfFileNames, zipFile.getAbsolutePath());
        }
        else
        {
            HashSet<String> listOfFileNames = new HashSet<String>(); // keeps the ZipEntry names unique
            // Card order here is volume, class, speed (card 8), PVF (card 6), then weight. Files of two
            // bytes or less are dropped when only stations with data are wanted.
            summaryRec.addTrafficFilesWithData(listOfFileNames, 3);
            summaryRec.addTrafficFilesWithData(listOfFileNames, 4);
            summaryRec.addTrafficFilesWithData(listOfFileNames, 8);
            summaryRec.addTrafficFilesWithData(listOfFileNames, 6);
            summaryRec.addTrafficFilesWithData(listOfFileNames, 7);
            summaryRec.addOtherFilesWithData(listOfFileNames);
            Zipper.zipList(listOfFileNames, zipFile.getAbsolutePath());
        }


        // copy the ZIP to the report directory as result.zip
        File toFile = new File(getWimnetService().getConfiguration().getTemplateDir() + "fhwasubmittal/rep_"
                + createCardFilename(summaryRec.getYear(), summaryRec.getMonth(), null) + "/result.zip");
        // The template directory is joined without a separator, so its configured path must end
        // with one; mkdirs creates the rep_ folder on first use.
        toFile.getParentFile().mkdirs();
        // The ZIP is copied rather than moved, so the temp copy is removed separately below.
        TreeCopy.copyFile(zipFile, toFile);
        // and the .txt, a summary that is displayed
        TemplateResult.writeSimpleSummary(toFile.getParentFile(), summaryRec.getDescription(user),
                summaryRec.timeOfGeneration);

        // delete the component traffic and text files
        cleanUp(summaryRec.getAllFiles(true));

        // Deleted only after the copy, and only after the component files have been cleaned up.
        zipFile.delete();

    }

    /**
     * This writes one SPD file for the station, registers it as card 8, and reports whether the
     * source held any tallies. The TMG version is the one chosen for the other exports.
     */
    private boolean exportSpeedData(RawTrafficData speedFile, String stationID, // station used for file name
            File tempDir, FHWASubmittalSummaryRec summaryRec) throws Exception
    {
        // All speed files for a station are registered as card 8, the same card used for the
        // CARD_D.SPD concatenation and for cleanup under addSpeed.
        TMG2016MotorizedTrafficExport exporter = new TMG2016MotorizedTrafficExport();
        exporter.options.outputType = TMG2016MotorizedOutputType.SPD;
        exporter.options.stationID = stationID;
        exporter.options.use2001 = !summaryRec.useTMG2013;
        exporter.options.includeDayInFileName = true;
        exporter.options.setOutputDir(tempDir);
        exporter.operate(speedFile);
        summaryRec.addCard(8, exporter.getOutputFile());

        // The result reflects tallies in the source, not whether the written file has content.
        return speedFile.numberOfTallies() > 0;
    }




    /**
     * Builds a file name from a zero-based month. The card convention gives site ID, year part,
     * month plus one in two digits and an optional extension. The ltpp convention uses the first
     * character of the extension as the LTPP data type, with day 1. Any other convention returns
     * null.
     */
    private static String createTempFilename(FileNameConvention fnc, String siteId, int year, int month, String extension)
    {
        switch (fnc)
        {
            case card:
            {
                StringBuilder sb = new StringBuilder();
                // A null site ID becomes empty, so card names built by createCardFilename start
                // directly with the year part.
                if (siteId == null) {
                    siteId = "";
                }
                sb.append(siteId);
                sb.append(TimeUtils.thunkY2K(year));
                // The increment converts the month to one-based before padding: 8 becomes "09", 9
                // becomes "10", and -1 (whole year) becomes "00".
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
            case ltpp:
            {
                LTPPFilename fileName = new LTPPFilename();
                // Here the extension must be non-null and its first character must map to an LTPP
                // data type. The month is passed unchanged, zero-based, and the day is fixed at 1.
                fileName.set(LTPPFilename.LTPPFileDataType.fromChar(extension.charAt(0)), siteId, year, month, 1);
                return fileName.toString();
            }
            default:
                return null;
        }
    }

    /**
     * Used for run-level names (debug folder, ZIP, report folder) that are not tied to a station.
     */
    private static String createCardFilename(int year, int month, String extension)
    {
        return createTempFilename(FileNameConvention.card, null, year, month, extension);
    }

    /**
     * Converts an HPMS road functional class to the TMG 2001 class
     */
    private int reclassifyRoadAsTMG2001(int hpmsRFC_1_14)
    {
        // Converts the HPMS class number through HPMSRoadFunctionalClass.getTMG2001.
        return HPMSRoadFunctionalClass.getTMG2001(hpmsRFC_1_14);
    }


    /**
     * Appends every file in the set to result in the set's iteration order, replacing any existing
     * result file. Both input and output streams are closed in finally blocks even if a copy step
     * throws.
     */
    private void concatenateFiles(HashSet<String> files, File result) throws Exception
    {
        FileOutputStream fos = new FileOutputStream(result);
        try {

            // A 1 MiB buffer; each read writes only the bytes actually returned.
            byte[] chunk = new byte[1048576];
            Iterator<String> it = files.iterator();
            while (it.hasNext()) {

                FileInputStream fis = new FileInputStream(it.next());
                try {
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
     * Collects one station's tallies for the summary period into per-day directional data. It then
     * marks each day as passing or failing the station-level volume and class time filters.
     */
    private MonthlyClassVolumeDirectionalData extractMonthlyData(TrafficMonitoringStation spn, boolean needClassStats,
            FHWASubmittalSummaryRec summaryRec) throws Exception
    {
        MonthlyClassVolumeDirectionalData monthlyVolumeAndClass = new MonthlyClassVolumeDirectionalData(spn, summaryRec.getDaysInPeriod());
        PsVehicleTallies.PsExportTallies export = super.getWimnetService().getPs().getPsVehicleTallies().getProducer(spn, null);

        // When class statistics are not needed, the field name "numvehs" is passed instead of null
        // to narrow the tallies fetched.
        export.getTallies(summaryRec.getFromTime(), summaryRec.getToTime(), true, needClassStats ? null : "numvehs", true, monthlyVolumeAndClass);

        // now apply the filter based on whether the day is to be included, modifies the hourly volume data above
        VOL_CLASS_Filtering filtering = new VOL_CLASS_Filtering(super.getWimnetService(), spn.getId(), summaryRec.timefiltervol, summaryRec.timefilterclass);
        // Starts at the period's from time and moves one calendar day per step, so the loop runs
        // getDaysInPeriod times; a 31-day month sets day-of-month 1 to 31.
        GregorianCalendar gc = TimeUtils.newCalendar(summaryRec.getFromTime());
        for(int i=0;i<summaryRec.getDaysInPeriod();i++)
        {
            boolean passVolume_Class[] = filtering.pass(gc.getTimeInMillis());
            // Days are keyed by day of month, which matches a period inside one month.
            monthlyVolumeAndClass.setFilterDay(gc.get(Calendar.DAY_OF_MONTH), passVolume_Class[0], passVolume_Class[1]);
            gc.add(Calendar.DAY_OF_MONTH, 1);
        }

        return monthlyVolumeAndClass;
    }

    /**
     * Evaluates a volume time filter and a class time filter at station level. A filter that is
     * missing or fails lookup stays null and lets every time pass.
     */
    public static class VOL_CLASS_Filtering
    {
        private TimeFilter volumeFilter = null;
        private TimeFilter classFilter = null;

        /**
         * Lookup errors are swallowed on purpose, so a missing filter name means no filtering
         * rather than a failure.
         */
        public VOL_CLASS_Filtering(WimnetServiceImpl service, int siteID, String tfVol, String tfClass)
        {
            try { volumeFilter = service.getPs().getPsTimeFilters().getByNameAndObjectId(tfVol, Integer.toString(siteID), TimeFilterGroupLevel.STATION); } catch (Exception e) { /* ignore time filter not found */ }
            try { classFilter = service.getPs().getPsTimeFilters().getByNameAndObjectId(tfClass, Integer.toString(siteID), TimeFilterGroupLevel.STATION); } catch (Exception e) { /* ignore time filter not found */ }
        }
        /**
         * Returns a two-element array, with volume at index 0 and class at index 1. Each element
         * is true unless its filter exists and rejects the time.
         */
        public boolean[] pass(long time)
        {
            boolean[] passVolume_Class = {true, true};
            if (volumeFilter != null) {
                passVolume_Class[0] = volumeFilter.doFilter(time);
            }
            if (classFilter != null) {
                passVolume_Class[1] = classFilter.doFilter(time);
            }
            return passVolume_Class;
        }
    }


    /**
     * Per-run record of the options, per-card output files, site counters and summary files.
     * doProcess fills it, the zip and cleanup steps read it, and it is passed to the readme
     * writer.
     */
    public static class FHWASubmittalSummaryRec extends DataSubmittal.SubmittalSummaryRec
    {

        /**
         * Time filter group names and the QA filter name as given in the request; null means none.
         */
        public String timefiltervol;
        public String timefilterclass;
        public String timefilterwim;
        public String qafilter;

        public boolean addVolume = true;
        public boolean addClass = true;
        public boolean addWeight = true;         // W
        public boolean addSpeed = false;         // D
        public boolean useTMG2013 = false;       // false is the default
        public boolean addClassW_123 = false;
        public boolean addClassW_14_15 = false;
        public boolean ReclassifyHPMSAs2001 = true;

        public boolean OnlyUseLTPPDesignLane   = false;
        public boolean ConcatenateFiles        = true;    // combines all files into one download
        public boolean OnlyIncludeStationRecordsWithData   = true;  // the STA file only has stations that had data to write in this monthly period
        public int absoluteMaximumVolume       = 2000;
        /**
         * True pads station IDs with spaces, false with zeros.
         */
        public boolean padWithSpaceOrZero      = true;
        public boolean summarizeByDirection    = false;
        /**
         * Decides how per-station card 7 weight files are named; the exporter-built files use
         * their own naming.
         */
        public FileNameConvention fileNameConvention   = FileNameConvention.card;

        public boolean WriteClassRecordIfTrucksEqualZero = true;

        // collection of the output files created so site record can be written
        private ArrayList<File>[] files = new ArrayList[9];  // arrays are indexed by the card ID!

        // files to add to the ZIP download besides the traffic files
        protected File sFile_2001;
        protected File sFile_2013_TXT; // put here so don't have to recompute
        protected File sFile_2013_HTML;
        protected File readmeFile;

        /**
         * Every slot gets an empty list, so addCard and the loops below never meet null.
         */
        public FHWASubmittalSummaryRec()
        {
            super();
            for(int i=0; i<files.length; i++) {
                files[i] = new ArrayList<File>();
            }
        }


        // put the non-strongly typed items in the report
        @Override
        public List<String[]> getOtherDataDetails()
        {
            // Label and value pairs for the report: whether the road class system is HPMS, and the
            // reclassification option.
            ArrayList<String[]> result = new ArrayList<String[]>();
            result.add(new String[] { "RFC is HPMS", Boolean.toString(getRFC_Is_HPMS()) });
            result.add(new String[] { "Convert HPMS RFC", Boolean.toString(ReclassifyHPMSAs2001) });
            return result;
        }




        /**
         * Files are appended in registration order; the same file could be listed twice and would
         * then be deleted twice.
         */
        public void addCard(int cardId, File f)
        {
            files[cardId].add(f);
        }

        /**
         * Returns absolute paths, so duplicates collapse. Files that fail the size rule of
         * addIfWeShould are left out.
         */
        public HashSet<String> getSelectedFiles(int cardId, boolean addOthers)
        {
            HashSet<String> result = new HashSet<String>();

            addTrafficFilesWithData(result, cardId);
            if (addOthers) {
                addOtherFilesWithData(result);
            }

            return result;
        }


        /**
         * Adds each file of the card that passes addIfWeShould as an absolute path.
         */
        public void addTrafficFilesWithData(HashSet<String> result, int cardId)
        {
            for(int i=0;i<files[cardId].size();i++)
            {
                File f = files[cardId].get(i);
                if (addIfWeShould(f))
                {
                    result.add(f.getAbsolutePath());
                }
            }

        }

        /**
         * Adds the two STA files, the HTML station report and the readme, each under the same size
         * rule. Any that are still null are skipped.
         */
        public void addOtherFilesWithData(HashSet<String> result)
        {
            if (addIfWeShould(sFile_2001))
                result.add(sFile_2001.getAbsolutePath());

            if (addIfWeShould(sFile_2013_TXT))
                result.add(sFile_2013_TXT.getAbsolutePath());

            if (addIfWeShould(sFile_2013_HTML))
                result.add(sFile_2013_HTML.getAbsolutePath());

            if (addIfWeShould(readmeFile))
                result.add(readmeFile.getAbsolutePath());

        }


        /**
         * For example, with OnlyIncludeStationRecordsWithData true a 0-byte card file is dropped
         * and a 3-byte one is kept; with it false both are kept.
         */
        private boolean addIfWeShould(File f)
        {
            if (f == null)
                return false;
            else if (f.length() > 2) { // files of 2 bytes or less count as empty
                return true;
            } else {
                return !OnlyIncludeStationRecordsWithData;
            }
        }

        /**
         * Lists files for deletion by card type, gated on the same add flags that gate their
         * export. Size is not checked here, so empty files are cleaned up too.
         */
        public List<File> getAllFiles(boolean addOthers)
        {
            ArrayList<File> result = new ArrayList<File>();
            if (addVolume) {
                for(int i=0;i<files[3].size();i++)
                {
                    File f = files[3].get(i);
                    result.add(f);
                }

            }
            if (addClass) {
                for(int i=0;i<files[4].size();i++)
                {
                    File f = files[4].get(i);
                    result.add(f);
                }
            }
            // Speed cleanup takes all of card 8.
            if (addSpeed) {
                for(int i=0;i<files[8].size();i++)
                {
                    File f = files[8].get(i);
                    result.add(f);
                }

            }
            // Card 6 PVF files are only written for WIM sites with weight output, so they are
            // cleaned up under the weight flag.
            if (addWeight) {
                for(int i=0;i<files[7].size();i++)
                {
                    File f = files[7].get(i);
                    result.add(f);
                }
                for(int i=0;i<files[6].size();i++)
                {
                    result.add(files[6].get(i));
                }
            }
            // Summary files are included only once created; a run that fails before the summary
            // step leaves them null and they are skipped.
            if (addOthers)
            {
                if (sFile_2001 != null)
                    result.add(sFile_2001);
                if (sFile_2013_TXT != null)
                    result.add(sFile_2013_TXT);
                if (sFile_2013_HTML != null)
                    result.add(sFile_2013_HTML);
                if (readmeFile != null)
                    result.add(readmeFile);
            }
            return result;

        }

        /**
         * True only when the configured road classification system is HPMS and the reclassify
         * option is on.
         */
        public boolean reclassifyRoadAsTMG2001()
        {
            return getRFC_Is_HPMS() && ReclassifyHPMSAs2001;
        }

        /**
         * Reads the road classification system from the application customization through the
         * global web helper, not through this record's state.
         */
        public static boolean getRFC_Is_HPMS()
        {
            return WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadClassificationSystem() instanceof HPMSRoadFunctionalClass;
        }

    }

}
