/*
 * Turns a station's stored traffic data into RawTrafficData files: tallies and per-vehicle records
 * for a time range, a header-only survey file, a survey rebuilt from tallies alone, and monthly
 * values taken from a published annual record. getMonth, getDay and getSurvey work out a
 * millisecond range and call the streaming get, which feeds stored tallies into
 * ContinuousAnnualExportToSolvedexFilter, builds the header with createGCData, hands that header
 * to a callback, streams vehicles through the same filter, and then writes the buffered tallies
 * and the overall time range. The instance methods all read the service set by init, so init must
 * run before any of them. getYear hands the published record to POX, which builds one tally per
 * month per channel.
 */
package com.wellalin.traffic.ps;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TimeFilterBroker;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.TrafficDataFileListHelper;
import com.wellalin.traffic.common.FreightCalculator;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.StandardAxle;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;

import solvedex.formats.io.RawTrafficDataFileDecoderCallback;
import solvedex.traffic.formats.ChannelAggregationEnum;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneUsageType;
import solvedex.traffic.formats.ClassifiedSpeedDef;
import solvedex.traffic.formats.EnumHeaderRecords;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TallyRecordsDef;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PsGCExport implements PsInitializable {
	/**
	 * Set only by init and read by every instance method, so it is null, and those methods fail,
	 * until init has run.
	 */
	private WimnetServiceImpl service;
	
	@Override
	public void init(WimnetServiceImpl service) throws Exception {
		this.service = service;
	}
	
	@Override
	public void start() throws Exception {

	}

	@Override
	public void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception {
	}

    /**
     * Builds a file with the single channel 0 whose monitoring events are the rules of the
     * station-level time filter found in the named group, and returns it with the group that was
     * looked up.
     */
    public RawTrafficDataPlusTimeFilterGroup getStationLevelTimeFilter(TrafficMonitoringStation station, String tfName, int yearEnding_NOTUSEDYET, int monthJanEq0_NOTUSEDYET) throws Exception {
        RawTrafficDataPlusTimeFilterGroup result = new RawTrafficDataPlusTimeFilterGroup();
        
        // The station's client ID goes into the header, and channel 0 is added so that every event
        // created below can name channel 0.
        result.data.header.S.SI.set(station.getClientID());
        result.data.header.S.addChannel(0);
        
        TimeFilter volTF = null;
        // Any failure in either lookup is swallowed. If getGroup throws, tfg stays null, and if it
        // returns null, tfg.getName() throws and is swallowed too; in both cases the file is
        // returned with no events.
        try {
            result.tfg = service.getPs().getPsTimeFilters().getGroup(tfName);
            volTF = service.getPs().getPsTimeFilters().getByNameAndObjectId(result.tfg.getName(), Integer.toString(station.getId()), TimeFilterGroupLevel.STATION);
        } catch (Exception ex) {
        }
        if (volTF != null) {
            // Each rule becomes one event at the rule's starting time, with the rule's description
            // as its text.
            for (TimeFilterRule rule: volTF) {
                GregorianCalendar gc = TimeUtils.newCalendar(rule.getStarting());
                MonitoringEventRec rec = MonitoringEventRec.createNoTZ(gc.getTimeInMillis());
                rec.channelID = 0;
                rec.text = rule.getDescription();
                result.data.addMonitoringEvent(rec);
            }
        }
        
        return result;
    }
    
    /**
     * Pairs a file with the time filter group used to build it. data is created in the constructor
     * and is never null; tfg stays null until a caller sets it.
     */
    public static class RawTrafficDataPlusTimeFilterGroup {
        public final RawTrafficData data;
        public TimeFilterGroup tfg;
        
        public RawTrafficDataPlusTimeFilterGroup() {
            this.data = new RawTrafficData();
            this.tfg = null;
        }
    }
        
 	/**
	 * convert the POX table into an RawTrafficData
	 * @return monthly statistics of the published annual record
	 * @throws Exception 
	 */
	public RawTrafficData getYear(TrafficMonitoringStation tms, int year, TallyDurationEnum TD, ChannelAggregationEnum CA) throws Exception {
		// The published record is looked up by the station's client ID, not by its internal ID.
		PsPublications psPubs = service.getPs().getPsPublications();
		PublishedAnnualRecord par = psPubs.getRecord(tms.getClientID(), year);
		
		POX pox = new POX();
 
		// The TD argument plays no part in the conversion; POX always writes monthly tallies.
		RawTrafficData result = pox.toGCFormatMonthlyStats(tms, par, CA);
		
		return result;
	}
    
    /**
     * Loads a month of data into the caller's callback
     */
    public boolean getMonth(TrafficMonitoringStation station
            , int year, int monthJanEq0, int numberOfMonths
            , boolean addDirectionDescriptions
            , Configuration.Tally_options includeTallies
            , Configuration.IVRIncludedFieldSelection pvrOption            
            , UnitsUsed.SystemOfUnits units
            , TimeFilterGroup timeFilter
            , WimnetProgressMeter meter
            , RawTrafficDataFileDecoderCallback target
    ) throws Exception {
        
        // Clamps the month count to 1..12, so 0 becomes 1 and 15 becomes 12.
        if (numberOfMonths < 1)
            numberOfMonths = 1;
        else if (numberOfMonths > 12)
            numberOfMonths = 12;
        
        // The range starts at hour 0 on day 1 of the month. Adding months to the same calendar
        // rolls the year over, so month index 11 with 2 months ends at the start of month index 1
        // of the next year.
        GregorianCalendar from = RawFmtUtils.newGregorianCalendar(year, monthJanEq0, 1, 0);
        long dateFrom = from.getTimeInMillis();
        from.add(Calendar.MONTH, numberOfMonths);
        long dateTo = from.getTimeInMillis();
            
        get(station, dateFrom, dateTo, addDirectionDescriptions, includeTallies, pvrOption, units, timeFilter, meter, target);

        // Always true; every failure reaches the caller as an exception instead.
        return true;
    }
    
    public RawTrafficData getMonth(String stationID, int year, int monthJanEq0, int numberOfMonths
            , boolean addDirectionDescriptions
            , Configuration.Tally_options includeTallies
            , Configuration.IVRIncludedFieldSelection pvrOption
            , UnitsUsed.SystemOfUnits units
            , TimeFilterGroup timeFilter
            , WimnetProgressMeter meter
    ) throws Exception {
        // Finds the station by station ID before delegating to the buffered overload.
        TrafficMonitoringStation station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);

        return getMonth(station, year, monthJanEq0, numberOfMonths, addDirectionDescriptions, includeTallies, pvrOption, units, timeFilter, meter);
    }
    /**
     * Unlike the callback overload, this one does not clamp numberOfMonths, so 0 gives a dateTo
     * equal to dateFrom.
     */
    public RawTrafficData getMonth(TrafficMonitoringStation station, int year, int monthJanEq0, int numberOfMonths
            , boolean addDirectionDescriptions
            , Configuration.Tally_options includeTallies
            , Configuration.IVRIncludedFieldSelection pvrOption
            , UnitsUsed.SystemOfUnits units
            , TimeFilterGroup timeFilter
            , WimnetProgressMeter meter
    ) throws Exception {
        
        GregorianCalendar from = RawFmtUtils.newGregorianCalendar(year, monthJanEq0, 1, 0);
        long dateFrom = from.getTimeInMillis();
        from.add(Calendar.MONTH, numberOfMonths);
        long dateTo = from.getTimeInMillis();
            
        return get(station, dateFrom, dateTo, addDirectionDescriptions, includeTallies, pvrOption, units, timeFilter, meter);
    }
    
    public RawTrafficData getDay(String stationID, int year, int monthJanEq0, int dayOfMonth, int numberOfDays
            , boolean addDirectionDescriptions
            , Configuration.Tally_options includeTallies
            , Configuration.IVRIncludedFieldSelection pvrOption
            , UnitsUsed.SystemOfUnits units
            , TimeFilterGroup fimeFilter
            , WimnetProgressMeter meter
    ) throws Exception {
        // Unlike getMonth, this lookup uses the combined station-or-logger ID key.
        TrafficMonitoringStation station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationID, true);

        return getDay(station, year, monthJanEq0, dayOfMonth, numberOfDays, addDirectionDescriptions, includeTallies, pvrOption, units, fimeFilter, meter);
    }
    public RawTrafficData getDay(TrafficMonitoringStation station, int year, int monthJanEq0, int dayOfMonth, int numberOfDays
            , boolean addDirectionDescriptions
            , Configuration.Tally_options includeTallies
            , Configuration.IVRIncludedFieldSelection pvrOption
            , UnitsUsed.SystemOfUnits units
            , TimeFilterGroup fimeFilter
            , WimnetProgressMeter meter
    ) throws Exception {

        // Clamps the day count to 1..42, so 50 becomes 42 and 0 becomes 1.
        if (numberOfDays < 1)
            numberOfDays = 1;
        else if (numberOfDays > 42)
            numberOfDays = 42;
        
        // Adding days on the calendar carries into the next month, so day 30 with 5 days ends 5
        // calendar days later, whatever the month length.
        GregorianCalendar from = RawFmtUtils.newGregorianCalendar(year, monthJanEq0, dayOfMonth, 0);
        long dateFrom = from.getTimeInMillis();
        from.add(Calendar.DATE, numberOfDays);
        long dateTo = from.getTimeInMillis();
            
        return get(station, dateFrom, dateTo, addDirectionDescriptions, includeTallies, pvrOption, units, fimeFilter, meter);
    }
    
    /**
     * Builds a file name from the survey's station and survey IDs. The start date is set only when
     * the survey has a positive actual start. When check is given, it receives the year the file
     * name reports and must return true, or the call throws.
     */
    public static RawTrafficDataFilename toRawTrafficDataFilename(TrafficSurvey survey, Function<Integer, Boolean> check) throws Exception {
        RawTrafficDataFilename fn = new RawTrafficDataFilename();
        
        fn.setStationID(survey.getStationId());
        fn.fileID = survey.getSurveyId();
        if (survey.field.getActualStart() > 0)
            fn.setStartDate(RawFmtUtils.newGregorianCalendar(survey.field.getActualStart()));
        
        if (check != null && !check.apply(fn.getYear()))
            throw new Exception("This year has not been made public: " + fn.getYear());
        
        return fn;
    }
    /**
     * Returns a header-only file for a survey, with no tallies or vehicles. It uses channel
     * aggregation, no speed bins and no IVR settings, and adds direction descriptions but no
     * annual-stat fields.
     */
    public RawTrafficDataPlusFilename getSurveyNoData(long surveyID) throws Exception {
        TrafficSurvey survey = service.getPs().getPsSurveySchedule().getSurvey((int) surveyID);
        RawTrafficDataFilename fn = toRawTrafficDataFilename(survey, null);
        TrafficMonitoringStation station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, survey.getStationId(), true);

        VehicleClassifier vc = null;
        // A classifier that cannot be loaded leaves vc null, and the header then carries no class
        // settings.
        try {
            vc = service.getUDVCQuery().getClassifier(station.getVehicleClassifier());
        } catch (Exception ex) {
        }
        
        WellalinPRNData taiPRN = createGCData(station, ChannelAggregationEnum.channel, vc, null, null/*noIVR*/, true, false
                , service.getConfiguration().getGCServiceID()
                , service.getConfiguration().getProgramOptions().getState()
                );

        WellalinPRNData.applySurveyLabels(survey, taiPRN.header);
        
        return new RawTrafficDataPlusFilename(taiPRN, fn);
    }
	/**
	 * Exports a survey's tallies and vehicles for the date range of its stored files. It returns
	 * null when the survey has no files or the range start is 0.
	 */
	public RawTrafficDataPlusFilename getSurvey(long surveyID, Configuration.Tally_options tallyOption, Configuration.Pvr_options includePVR, boolean removeTaggedRecords, UnitsUsed.SystemOfUnits units, Function<Integer, Boolean> check, WimnetProgressMeter meter) throws Exception {
        TrafficSurvey survey = service.getPs().getPsSurveySchedule().getSurvey((int) surveyID);
        RawTrafficDataFilename fn = toRawTrafficDataFilename(survey, check);
        
        TrafficDataFileListHelper fileData = new TrafficDataFileListHelper(
                    service.getPs().getPsFileControl().getFilesBySurveyId((int) surveyID)
            );
        if (!fileData.hasData())
            return null;
        
        long[] dates = fileData.getFiles().getDateRange();
        if (dates[0] == 0)
            return null;
        // Moves the range end one day past the last file date returned, so that day lies before
        // dateTo.
        dates[1] += TimeUtils.MSEC_IN_DAY;
        
        // Falls back to the first file date when the survey had no actual start to name the file
        // with.
        if (fn.startDateTime[0] == 0)
            fn.setStartDate(RawFmtUtils.newGregorianCalendar(dates[0]));
                    
        // The station comes from the site ID of the survey's files, not from the survey's own
        // station ID.
        TrafficMonitoringStation station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, fileData.getSiteId(), true);
        fileData.setStation(station);
        
        StationList stations = new StationList(station);
        service.getPs().getPsSitegroup().attachPrimaryRegions(stations);
        
        boolean completeHoursOrSubPeriods = !station.isIntersection();
        // The removeTaggedRecords flag is written onto the object the configuration returns,
        // before it is passed to get.
        Configuration.IVRIncludedFieldSelection pvrOption = service.getConfiguration().getIVRForSurvey(includePVR);
        pvrOption.removeTaggedRecords = removeTaggedRecords;
        // Uses the buffered get with direction descriptions on and no time filter group.
        RawTrafficData prn = get(station, dates[0], dates[1], true, tallyOption, pvrOption, units, null, meter);

        WellalinPRNData.applySurveyLabels(survey, prn.header);

        return new RawTrafficDataPlusFilename(prn, fn);        
    }
	/**
	 * Rebuilds a survey file from tallies alone: no vehicle records are read, and class names are
	 * stored as a station label.
	 */
	public RawTrafficDataPlusFilename getSurvey_THEOLDWAY_NOPVR(long surveyID, Function<Integer, Boolean> check, WimnetProgressMeter wpm) throws Exception {
        TrafficSurvey survey = service.getPs().getPsSurveySchedule().getSurvey((int) surveyID);
        RawTrafficDataFilename fn = toRawTrafficDataFilename(survey, check);
        
        TrafficDataFileListHelper fileData = new TrafficDataFileListHelper(
                    service.getPs().getPsFileControl().getFilesBySurveyId((int) surveyID)
            );
        if (!fileData.hasData())
            return null;
        
        long[] dates = fileData.getFiles().getDateRange();
        if (dates[0] == 0)
            return null;
        dates[1] += TimeUtils.MSEC_IN_DAY;
        
        if (fn.startDateTime[0] == 0)
            fn.setStartDate(RawFmtUtils.newGregorianCalendar(dates[0]));
                    
        TrafficMonitoringStation station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, fileData.getSiteId(), true);
        fileData.setStation(station);
        
        StationList stations = new StationList(station);
        service.getPs().getPsSitegroup().attachPrimaryRegions(stations);
        
        ReceiveTallies_THEOLDWAY receiver = new ReceiveTallies_THEOLDWAY(service);
        // setup must run before any tally is delivered, because doFilter reads the station and the
        // file it creates.
        receiver.setup(station);
        
        PsVehicleTallies.PsExportTallies export = service.getPs().getPsVehicleTallies().getProducer(station, wpm);
        boolean completeHoursOrSubPeriods = !station.isIntersection();
        // Tallies are requested as complete hours or sub-periods unless the station is an
        // intersection.
        export.getTallies(dates[0], dates[1], completeHoursOrSubPeriods, null, false, receiver);

        // Sub-hourly tallies take precedence over hourly ones when any were received.
        RawTrafficData prn = receiver.completePRN();
        
        prn.header.S.SL.addOtherSystemStationLabel(WellalinPRNData.TrafficServerSystemLabels.tssurveyid.name(), surveyID);
        prn.header.S.SL.addStationLabel(StationLabelElementField.groupname, survey.getProjectId());

        //add class labels to the station labels so they remain in the survey file
        VehicleClassifier vClass = service.getUDVCQuery().getClassifier(station.getVehicleClassifier());
        if (vClass != null) {
            StringBuilder sb = new StringBuilder();
            // Runs numberOfClasses + 1 times, for indices 0..N. A null class record adds no text,
            // but a comma still follows every index below N. With N of 12, index 3 reads "Class 03
            // name"; with N of 9, it reads "Class 3 name".
            for (int vClassIdx = 0; vClassIdx < vClass.getNumberOfClasses() + 1; vClassIdx++) {
                VehicleClassification v = vClass.getVehicleClassRecord(vClassIdx);
                if (v != null) {
                    sb.append("Class ");
                    if ( (vClass.getNumberOfClasses() >= 10) && (vClassIdx < 10) )
                        sb.append("0");
                    sb.append(vClassIdx);
                    sb.append(" ");
                    sb.append(v.getName());
                }
                if (vClassIdx < vClass.getNumberOfClasses()) {
                    sb.append(",");
                }
            }
            prn.header.S.SL.addStationLabel(StationLabelElementField.TC, sb.toString());
        }

        return new RawTrafficDataPlusFilename(prn, fn);        
    }
    
    /**
     * Tally receiver for the tally-only survey export. It sorts hourly and sub-hourly tallies into
     * separate lists and builds the file's header as tallies arrive.
     */
    static class ReceiveTallies_THEOLDWAY extends VehicleFilter {
        private WellalinPRNData _prn;
        private TrafficMonitoringStation station;
        private HourlyTallyRecord.HourlySpeedTallyScheme speedBins = null;
        private VehicleClassifier vehicleClassifier = null;
        private List<VehicleTallyRec> hourlyRecs = new ArrayList<>();
        private TallyDurationEnum subhourlyRecs_TD;
        private List<VehicleTallyRec> subhourlyRecs = new ArrayList<VehicleTallyRec>();
        private final WimnetServiceImpl svc;
        ReceiveTallies_THEOLDWAY(WimnetServiceImpl svc) {
            this.svc = svc;
        }
        /**
         * Writes out the sub-hourly list if it has any entries, otherwise the hourly list, with
         * the duration set to that of the last sub-hourly tally seen. An empty result returns with
         * no sort and no time range set.
         */
        protected WellalinPRNData completePRN() {
            List<VehicleTallyRec> recs = hourlyRecs;
            if (subhourlyRecs.size() > 0) {
                _prn.header.T.TD = subhourlyRecs_TD;
                recs = subhourlyRecs;
            }
            for (VehicleTallyRec rec: recs)
                _prn.addTally(rec);

            if (_prn.numberOfTallies() == 0)
                return _prn;
            
            _prn.sortTallies();

            // After the sort, the range runs from the first tally's time to the last tally's
            // actual end.
            _prn.header.S.SR.set(_prn.getFirstTally().getTime(), _prn.getLastTally().getTimeActualEnd());

            return _prn;
        }
        @Override
        public boolean doFilter(WimnetTally tally) throws Exception {
            // The channel comes from the station's logging position that matches the tally's
            // location ID.
            int channelID = station.getPositionById(tally.getLocId()).getChannel();
            tally.setChannel(channelID);
            
            // The first tally carrying speed bins fixes the speed scheme; later tallies are not
            // compared with it. The label includes the bin count, so 10 bins give "unknown_10".
            if (speedBins == null && tally.hasSpeedBins()) {
                speedBins = tally.getSpeeds();
                
                _prn.header.T.TS.setFrom("unknown_" + speedBins.numberOfBins()
                    , speedBins.numberOfBins()
                    , speedBins.regularBinWidthKph()
                    , speedBins.firstBinWidth()
                 );
            }

            // The duration follows each tally as it arrives; completePRN overrides it when any
            // sub-hourly tally exists.
            if (tally.isSubPeriod() == false) {
                _prn.header.T.TD = TallyDurationEnum.hr;
            } else {
                subhourlyRecs_TD = TallyDurationEnum.fromMinutes(tally.getDurationMins());
                _prn.header.T.TD = subhourlyRecs_TD;//set to the last tally
            }
            
            // Conversion reads the header as it stands, which is why the speed scheme and duration
            // are set first.
            VehicleTallyRec rec = WellalinPRNData.convertTally(tally, vehicleClassifier, _prn.header);
            if (tally.isSubPeriod()) {
                subhourlyRecs.add(rec);
            } else {
                hourlyRecs.add(rec);
            }
            
            return true;
        }

        /**
         * Must be called before any tallies are delivered. A classifier that cannot be loaded
         * leaves vehicleClassifier null, and tallies are then converted without one.
         */
        public void setup(TrafficMonitoringStation s) throws Exception {
            this.station = s;
            try {
                vehicleClassifier = svc.getUDVCQuery().getClassifier(station.getVehicleClassifier());
            } catch (Exception ex) {
            }
            boolean addDirectionDescriptions = true;
            boolean addTF_AnnualStats = false;
            Configuration.IVRIncludedFieldSelection noivr = svc.getConfiguration().noIVR();
            // Channel aggregation, no speed bins, no IVR fields, direction descriptions on and
            // annual-stat fields off.
            _prn = createGCData(s, ChannelAggregationEnum.channel, vehicleClassifier, null, noivr, addDirectionDescriptions, addTF_AnnualStats
                    , svc.getConfiguration().getGCServiceID()
                    , svc.getConfiguration().getProgramOptions().getState()
                );
            //in the old way the axles are not exported
            _prn.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
            
            // Stays off until the first tally sets an hourly or sub-hourly duration.
            _prn.header.T.TD = TallyDurationEnum.off;
        }
    }
    
    /**
     * Returns null when no default volume time filter name is set.
     */
    public static TimeFilterGroup getVolumeTFGroup(WimnetServiceImpl svc) throws Exception {
        String tfName_vol = svc.getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_VOL();
        if (tfName_vol == null)
            return null;
        else
            return svc.getPs().getPsTimeFilters().getGroup(tfName_vol);
    }
    /**
     * Returns null when no default WIM time filter name is set.
     */
    public static TimeFilterGroup getWIMTFGroup(WimnetServiceImpl svc) throws Exception {
        String tfName_wim = svc.getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_WIM();
        if (tfName_wim == null)
            return null;
        else
            return svc.getPs().getPsTimeFilters().getGroup(tfName_wim);
    }
    
	/**
	 * Collects everything from the streaming get into a RawTrafficData created when the header
	 * arrives, and returns it.
	 */
	public RawTrafficData get(TrafficMonitoringStation station, long dateFrom, long dateTo
            , boolean addDirectionDescriptions
            , Configuration.Tally_options tallyOption
            , Configuration.IVRIncludedFieldSelection pvrOption
			, UnitsUsed.SystemOfUnits units
            , TimeFilterGroup timeFilter
            , WimnetProgressMeter meter
	) throws Exception {
        RawTrafficDataFileDecoderCallbackImpl impl = new RawTrafficDataFileDecoderCallbackImpl();
        PsGCExport.this.get(station, dateFrom, dateTo, addDirectionDescriptions, tallyOption, pvrOption, units, timeFilter, meter, impl);
        return impl.data;
	}

	/**
	 * convert the wim data into an RawTrafficData delivered to the target callback
	 * @throws Exception 
	 */
	public void get(TrafficMonitoringStation station, long dateFrom, long dateTo
            , boolean addDirectionDescriptions
            , Configuration.Tally_options tallyOption
            , Configuration.IVRIncludedFieldSelection pvrOption
			, UnitsUsed.SystemOfUnits units
            , TimeFilterGroup timeFilter
            , WimnetProgressMeter meter
            , RawTrafficDataFileDecoderCallback target
	) throws Exception {
        // A null option means no tallies are requested, and getFile then filters an empty tally
        // list.
        if (tallyOption == null)
            tallyOption = Configuration.Tally_options.none;

        // Always true here, so every header built by this path lists the motorized and axles tally
        // fields.
        boolean ADD_TF_ANNUAL_STATS = true;
        
		VehicleClassifier vc = null;
		try {
			vc = service.getUDVCQuery().getClassifier(station.getVehicleClassifier());
		} catch (Exception e) {} //okay if not valid
		
		// Left null, so the filter keeps no daily counts.
		YearlyFileFilter yearlyFileFilter = null;
		
        // The time filtering built here decides which vehicles and which tallies reach the target.
        TimeFilterBroker.TimeFiltering tf = TimeFilterBroker.createForPsGCExport(service, station, timeFilter);
        ContinuousAnnualExportToSolvedexFilter receiveRawData = new ContinuousAnnualExportToSolvedexFilter(pvrOption.typeOfIVR, dateFrom, station, vc, yearlyFileFilter, tf
                        , WellalinPRNData.SetQCFromEnum.from(pvrOption.setQCFromTag_or_VendorStatus)
			, meter, service);
        receiveRawData.removeTaggedPVR = pvrOption.removeTaggedRecords;
        // Must be set before vehicles arrive, because vehicle conversion reads target.getHeader().
        receiveRawData.target = target;

        try {
            // Tallies are read before the header is built because the first tally carrying speed
            // bins sets the speed binning that createGCData copies into the header. They stay
            // buffered in the filter until getFile.
            if (tallyOption != Configuration.Tally_options.none) {
                PsVehicleTallies.PsExportTallies exporter = service.getPs().getPsVehicleTallies().getProducer(station, meter);
                exporter.getTallies(dateFrom, dateTo, tallyOption == Configuration.Tally_options.completehours, null, true, receiveRawData);
            }

            WellalinPRNData taiPRN = createGCData(station, ChannelAggregationEnum.channel, vc, receiveRawData.getSpeedBinning(), pvrOption, addDirectionDescriptions, ADD_TF_ANNUAL_STATS
                    , service.getConfiguration().getGCServiceID()
                    , service.getConfiguration().getProgramOptions().getState()
                    , units
            );
            //send the header back to solvedex code
            receiveRawData.target.onHeader(taiPRN.header);
            
            if (pvrOption.typeOfIVR.hasPVR(station)) {
                PsVehicle.PsExportVehicle vehExporter = service.getPs().getPsVehicle().getProducer(station.getLoggingPositions().toArray(), meter);
                // Vehicles are read only when the PVR option allows them for this station, and
                // axles are included only when the option allows them.
                vehExporter.produceFromLocation(dateFrom, dateTo, -1, -1, -1, -1.0, -1.0, -1.0, -1.0, -1, pvrOption.typeOfIVR.allowAxles(), -1, receiveRawData);
            }

            // Stays null when the meter, its user or the ID lookup fails in any way.
            String userID = null;
            try {
                userID = Long.toString(meter.getUser().getGCID());
            } catch (Exception e) {
            }
            // getFile writes the tallies that pass the filter and sets the time range, and only
            // then are the adjustment notes added to that same header.
            ResultOfGetting resultOfGet = receiveRawData.getFile(tallyOption);
            addDataAdjustmentComments(resultOfGet, userID, pvrOption, timeFilter, receiveRawData.target.getHeader());
        } finally {
            // Closes the filter even when reading or conversion throws.
            receiveRawData.close();
        }
	}			

	/**
	 * Records on the header how many records the QC filters removed. Nothing is recorded when
	 * vehicles are not included, whatever the time filter removed.
	 */
	private void addDataAdjustmentComments(ResultOfGetting result, String userID, Configuration.IVRIncludedFieldSelection pvrOption, TimeFilterGroup timefilter,  RawTrafficDataHeader target) {
        // One timestamp is shared by every change entry written in this call.
        long dateTime = System.currentTimeMillis();
        
        if (pvrOption.typeOfIVR == Configuration.Pvr_options.none)
            return;

        if (pvrOption.removeTaggedRecords)
            target.F.FX.addChange(dateTime, "qcfilter_taggedvehs", userID, Integer.toString(result.taggedVehiclesRemoved));
        
        if (timefilter != null) {
            // Location-level filters report calibration-fault days and vehicles; station-level
            // filters report volume-filter days, tallies and vehicles. Each pair is written only
            // when at least one day was affected.
            if (timefilter.getLevel() == TimeFilterGroupLevel.LOCATION) {
                if (result.datesWithCalFaults.size() > 0) {
                    target.F.FX.addChange(dateTime, "qcfilter_wimdays", userID, Integer.toString(result.datesWithCalFaults.size()));
                    target.F.FX.addChange(dateTime, "qcfilter_wimvehs", userID, Integer.toString(result.wimCalFaultVehicleRemoved));
                }
            }
            
            if (timefilter.getLevel() == TimeFilterGroupLevel.STATION) {
                if (result.datesWithVolFilter.size() > 0) {
                    target.F.FX.addChange(dateTime, "qcfilter_voldays", userID, Integer.toString(result.datesWithVolFilter.size()));
                    target.F.FX.addChange(dateTime, "qcfilter_tallies", userID, Integer.toString(result.volFilterTallyRemoved));
                    target.F.FX.addChange(dateTime, "qcfilter_vehs",     userID, Integer.toString(result.volFilterVehicleRemoved));
                }
            }        
        }
    }
    
    /**
     * Adds a channel with the position's channel ID, its direction (with true passed) and its lane
     * number. The from-direction is set only for a positive code from getDirection(false).
     */
    private static ChannelData _addChannel(LoggingPosition lp, boolean isRoad, RawTrafficDataStation S) {
        
        ChannelData result = S.addChannel(lp.getChannel(), lp.getDirection(true), lp.getLaneAsInt());

        if (isRoad)
            result.to1.laneType = ChannelLaneUsageType.road;
        
        int fromDirCode = lp.getDirection(false);
        if (fromDirCode > 0)
            result.from.setDir(fromDirCode);
        
        return result;
    }
    
    /**
     * Uses metric units when the caller does not choose any.
     */
    public static WellalinPRNData createGCData(TrafficMonitoringStation tms, ChannelAggregationEnum CA, VehicleClassifier vc, SpeedBinningGlue speedBins, Configuration.IVRIncludedFieldSelection ivr, boolean addDirectionDescriptions, boolean addTF_AnnualStats
            , String serviceID, String defaultStateCode) throws Exception {
        return createGCData(tms, CA, vc, speedBins, ivr, addDirectionDescriptions, addTF_AnnualStats, serviceID, defaultStateCode, UnitsUsed.SystemOfUnits.metric);
    }
    
    public static WellalinPRNData createGCData(TrafficMonitoringStation tms, ChannelAggregationEnum CA, VehicleClassifier vc, SpeedBinningGlue speedBins, Configuration.IVRIncludedFieldSelection ivr, boolean addDirectionDescriptions, boolean addTF_AnnualStats
            , String serviceID, String defaultStateCode, UnitsUsed.SystemOfUnits units
    ) throws Exception {
        
        tms.recalculateIfVirtualAndNonUniqueChannelIDs();
        
        // A null aggregation is treated as channel.
        if (CA == null)
			CA = ChannelAggregationEnum.channel;
        
        // Writes the default state onto the station object itself, so the caller's instance keeps
        // it after the call.
        if (tms.getState() == null) {
            tms.setState(defaultStateCode);
        }
        
        WellalinPRNData result = new WellalinPRNData();
	
        WellalinPRNData.setHeader(result.header, null, serviceID);
        
        result.header.F.FU.setFrom(units.createDefault());
        
        boolean IS_ROAD_FIXME = true;
        
        DirectionDescriptionComputer dirComputer = new DirectionDescriptionComputer();
        
		// Channel aggregation adds one channel per logging position, and station aggregation adds
		// a single channel 0; any other value adds no channels.
		switch (CA) {
			case channel :
                for (LoggingPosition lp: tms.getLoggingPositions()) {
                    ChannelData channel = _addChannel(lp, IS_ROAD_FIXME, result.header.S);
                    // Positions in the same direction overwrite each other's description, so the
                    // last one with a usable description wins.
                    dirComputer.addFromChannel(channel, lp.getDescription());

                    double speedLimit = lp.getSpeed();
                    // A speed limit label is added only when the position's speed is positive.
                    if (speedLimit > 0) {
                        result.header.S.SL.addChannelLabel(channel.getChannelID(), StationLabelElementField.speedlimit, Double.toString(speedLimit));
                    }
                }
				break;
			case station :
				result.header.S.addChannel(0);
				break;

			default:
				break;
		}

		// Station and equipment labels are applied after the channels exist.
		WellalinPRNData.applyStationLabels(tms, true, result.header.F.FU, result.header.S);
        WellalinPRNData.applyEquipmentLabelsNoChannels(tms, result.header.F.FU, result.header.S.SE);
        
        // Each direction receives a path name only if some position in that direction had a
        // description of two or more characters.
        if (addDirectionDescriptions) {
            //add direction descriptions taken from the logging position descriptions
            for (ChannelDirEnum dir: dirComputer.directions()) {
                String desc = dirComputer.getDescription(dir);
                result.header.S.SL.addDirectionLabel(dir, StationLabelElementField.pathname, desc);
            }
        }
        
		if (addTF_AnnualStats) {
			result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
			result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.axles);
		}

        String vcName = null;
        if (vc != null) {
            // The classifier is named by its GC ID when it has one, and otherwise by its name.
            vcName = vc.hasGCID() ? Long.toString(vc.getGCID()) : vc.getName();
            result.header.T.TC.setAll(vcName, vc.getMaximum(), vc.getMinimum());
        }
        
        if (speedBins != null) {
            speedBins.assignTo(result.header.T.TS);
        }
        
        // A null selection leaves the header without IVR settings.
        if (ivr != null) {
            ivr.assignTo(result.header);
        }
        return result;
	}
    
	@SuppressWarnings("unused")
	private void filterClass(RawTrafficData file, TimeFilter tf, int siteID) throws Exception {
		if (tf == null) return;
		
		if (hasClassData(file) == false && hasClassTimeFilterSet(file, tf, siteID)) {
			file.header.T.TC.HighestClassID = -1; //there is no classification data and one can assume that a filter was set that removed it all
		}
	}
	
  	/**
  	 * True as soon as any tally with a positive motorized total has a positive count for some
  	 * vehicle type.
  	 */
  	private boolean hasClassData(RawTrafficData file) {
		for (VehicleTallyRec rec: file.tallies()) {
			if (rec.trafficmonitoring.totalMotorized > 0) {
				for (int val: rec.countsVehType.asInt()) {
					if (val > 0)
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True as soon as the filter rejects the time of any tally; an empty file gives false.
	 */
	private boolean hasClassTimeFilterSet(RawTrafficData file, TimeFilter tf, int siteID) throws Exception {
		for (VehicleTallyRec rec: file.tallies()) {
			if (tf.doFilter(rec.getTime()) == false)
				return true;
		}

		return false;
	}
    
    /**
     * Keeps one path description per direction. The map is a HashMap, so directions come back in
     * no fixed order.
     */
    private static class DirectionDescriptionComputer {
        private final HashMap<ChannelDirEnum, String> labels = new HashMap<>();
        
        public void addFromChannel(ChannelData channel, String desc) {
            // A one-character description such as "N" is skipped along with null and empty ones.
            if (desc == null || desc.length() < 2) //ignore missing and single-character descriptions
                return;
            
            ChannelDirEnum dir = channel.to1.getDir();
            // Channels with an undefined direction add no label.
            if (dir != ChannelDirEnum.undefined) {
                labels.put(dir, desc);
            }
        }
        
        public Iterable<ChannelDirEnum> directions() {
            return labels.keySet();
        }
        
        public String getDescription(ChannelDirEnum dir) {
            return labels.get(dir);
        }
    }
    
    /**
     * Buffers every callback into a RawTrafficData. data is null until onHeader, so a tally,
     * vehicle or event added before the header throws; close does nothing.
     */
    private static class RawTrafficDataFileDecoderCallbackImpl implements RawTrafficDataFileDecoderCallback {

        private RawTrafficData data;
        
        @Override
        public void close() throws Exception {
        }

        @Override
        public boolean onHeader(RawTrafficDataHeader header) {
            // Each call starts a new file, which drops anything added after an earlier header.
            data = new RawTrafficData(header);
            return true;
        }

        @Override
        public RawTrafficDataHeader getHeader() {
            return data.header;
        }

        @Override
        public boolean addTally(VehicleTallyRec tly) throws Exception {
            data.addTally(tly);
            return true;
        }

        @Override
        public boolean addObservation(VehicleRec obs) throws Exception {
            data.addObservation(obs);
            return true;
        }

        public boolean addMonitoringEvent(MonitoringEventRec evt) throws Exception {
            data.addMonitoringEvent(evt);
            return true;
        }
        
    }
	/**
	 * Receives tallies and vehicles from the producers. Tallies are buffered until getFile applies
	 * the tally option and time filter; vehicles are checked, enriched and sent to the target at
	 * once. Counts, feature flags and the time range build up in result.
	 */
	private static class ContinuousAnnualExportToSolvedexFilter extends VehicleFilter {
		private final TrafficMonitoringStation tms;
		private final VehicleClassifier vc;
		private final Configuration.Pvr_options includePVR;
        /**
         * Set by get after construction; when true, vehicles with a nonzero tag are counted and
         * not written.
         */
        private boolean removeTaggedPVR = false;
        
		private final ArrayList<WimnetTally> tallies;
        /**
         * Counts every vehicle delivered, including those the time filter rejects and those
         * removed for a tag.
         */
        private int numVehicles = 0;
        private int numTallies = 0;
        
		private final YearlyFileFilter yearlyFileFilter;
		private FreightCalculator freightCalculator;
		private EnforcementFilter enforceCalculator;
		private StandardAxle esalCalculator;
        private SpeedBinningGlue speedBinning;
		private final WellalinPRNData.SetQCFromEnum setQCFromTag_or_VendorStatus;
        private final TimeFilterBroker.TimeFiltering timeFiltering;
		private final ResultOfGetting result = new ResultOfGetting();

		private RawTrafficDataFileDecoderCallback target;

		private ContinuousAnnualExportToSolvedexFilter(Configuration.Pvr_options includePVR, long fromDate, TrafficMonitoringStation tms, VehicleClassifier vc, YearlyFileFilter yearlyFF, TimeFilterBroker.TimeFiltering timeFiltering
                        , WellalinPRNData.SetQCFromEnum setQCFromTag_or_VendorStatus, WimnetProgressMeter meter, WimnetServiceImpl svc
                        ) throws Exception {
			this.includePVR = includePVR;
			this.tms = tms;
			this.vc = vc;
			this.yearlyFileFilter = yearlyFF;
			this.tallies = new ArrayList<>();
            this.timeFiltering = timeFiltering;
			this.setQCFromTag_or_VendorStatus = setQCFromTag_or_VendorStatus;

			// Each calculator is created from a configured class name by reflection. A null name,
			// a missing class or a wrong type leaves that calculator null, and
			// computeTareAndLegalWeights then swallows the failure for that step.
			try {
				String className1 = svc.getConfiguration().getProgramOptions().getTareCalculatorClass();
				freightCalculator = (FreightCalculator) Class.forName(className1).newInstance();			
				freightCalculator.init(tms);
			} 
			catch (Exception e1) {
				//this is fine
			}
			try {
				String className2 = svc.getConfiguration().getProgramOptions().getDefaultLegalCalculatorClass();
				enforceCalculator = (EnforcementFilter) Class.forName(className2).newInstance();
				enforceCalculator.init(tms);
			}
			catch (Exception e1) {
				//this is fine
			}
			try {
				String className3 = svc.getConfiguration().getProgramOptions().getESALCalculatorClass();
				esalCalculator = (StandardAxle) Class.forName(className3).newInstance();			
				esalCalculator.init(tms);
			} 
			catch (Exception e1) {
				//this is fine
			}
		}

        public SpeedBinningGlue getSpeedBinning() {
            return speedBinning;
        }
        
		@Override
		protected boolean doFilter(WimnetTally tally) throws Exception {
            // Every tally is kept; the time filter is applied only later in getFile.
            numTallies++;
			// The first tally carrying speed bins sets the binning. A failed construction leaves
			// it null, so a later tally can try again.
			if (tally.hasSpeedBins() && speedBinning == null) {
                try {
                    speedBinning = new SpeedBinningGlue(tally.getSpeeds());
				} catch (Exception ex) {
                    speedBinning = null;
                }
            }
            
			tallies.add(tally);
            
            // Adds the tally to the day counts only when a yearly file filter was supplied.
            if (yearlyFileFilter != null) {
                GregorianCalendar gc = TimeUtils.newCalendar(tally.getTime());
                yearlyFileFilter.addCount(gc, tally);
            }
            
			return true;
		}
		
        /**
         * Long.MAX_VALUE means that no vehicle has been written yet.
         */
        private long vehicleMinTime = Long.MAX_VALUE;
        private long vehicleMaxTime = 0;
        
		@Override
		protected boolean doFilter(Vehicle veh1) throws Exception {
            numVehicles++;
            
            // Vehicles that the time filter rejects are only counted, by day; those that pass get
            // their weights and channel and then set the feature flags.
            if (timeFiltering.test(veh1.getLocId(), veh1.getTime())) {

                computeTareAndLegalWeights(veh1);
                veh1.setChannel(getChannel(veh1));

                // Axle spacing counts only for vehicles with more than two axles.
                if (veh1.numberOfAxles() > 2 && veh1.hasAxleSpacing())
                    result.hasAxleSpacing = true;
                if (veh1.numberOfAxles() > 0)
                    result.hasNaxles = true;
                if (veh1.getLength() > 0)
                    result.hasLength = true;
                if (veh1.wheelBase() > 0)
                    result.hasWheelbase = true;

                // A tagged vehicle is still counted in the feature flags above, but it is not
                // written and does not widen the vehicle time range.
                if (removeTaggedPVR && veh1.getTransmetrictag() != 0)
                    result.taggedVehiclesRemoved++;
                else {
                    // Reads the target's header, so onHeader must already have been called; get
                    // ensures that order.
                    VehicleRec vr = WellalinPRNData.convertVehicle(veh1, includePVR.allowAxles(), target.getHeader().VG.isRecording(), setQCFromTag_or_VendorStatus);
                    target.addObservation(vr);

                    if (vr.getTime() < vehicleMinTime)
                        vehicleMinTime = vr.getTime();
                    if (vr.getTime() > vehicleMaxTime)
                        vehicleMaxTime = vr.getTime();
                }
            } else { //volFilter
                result.removedVehicleWithVolFault(veh1.getTime());
            }
			return true;
		}
		
		private int getChannel(WimnetObject obj) {
			return tms.getPositionById(obj.getLocId()).getChannel();
		}
		
		/**
		 * Applies the tally option to the buffered tallies, sets each tally's channel, and widens
		 * the time range with every filtered tally's start and end. This happens before the time
		 * filter test, so rejected tallies still shape the range; only tallies that pass are
		 * written.
		 */
		public ResultOfGetting getFile(Configuration.Tally_options tallyOption) throws Exception {
			List<WimnetTally> fltered_tallies = tallyOption.filter(tallies);
            
            //write the tally duration
            target.getHeader().T.TD = tallyOption.TD;
            if (target.getHeader().T.TD == TallyDurationEnum.off) {
            }

            result.hasTallySpeeds = false;
            for (WimnetTally wt: fltered_tallies) {
                wt.setChannel(getChannel(wt));

                if (wt.hasSpeedBins())
                    result.hasTallySpeeds = true;
                
                result.applyStartEndTime(wt.getTime());
                result.applyStartEndTime(wt.getEndTime());
                
				VehicleTallyRec vtr = WellalinPRNData.convertTally(wt, vc, target.getHeader());
                if (timeFiltering.test(wt.getLocId(), wt.getTime())) {
                    target.addTally(vtr);
                }
			}
			
			// The written vehicles' first and last times join the range only when vehicles are
			// included and at least one was written.
			if (includePVR.hasPVR(tms) && numVehicles > 0 && vehicleMinTime != Long.MAX_VALUE) {
                result.applyStartEndTime(vehicleMinTime);
                result.applyStartEndTime(vehicleMaxTime);
                
                // With vehicles but no tallies, the range is widened to whole hours: vehicles at
                // 10:20 and 13:45 give a range of 10:00 to 14:00.
                if (vehicleMaxTime > 0 && tallies.size() == 0) {
                    //There are vehicles but no tallies. Extend the time range of the file to whole hours
                    //so that it at least shows there was vehicle data
                    result.startTime = RawFmtUtils.trimHour(result.startTime).getTimeInMillis();
                    GregorianCalendar _endTime = RawFmtUtils.trimHour(result.endTime);
                    _endTime.add(Calendar.HOUR_OF_DAY, 1);
                    result.endTime = _endTime.getTimeInMillis();
                }
            }
            
            // A start still at Long.MAX_VALUE means that neither a tally nor a written vehicle
            // touched the range, so a note is stored in place of a time range.
            if (result.startTime != Long.MAX_VALUE)
                target.getHeader().S.SR.set(result.startTime, result.endTime);
            else
                target.getHeader().F.FE = "This file has no count data";

            return result;
		}
		
		/**
		 * Each step runs in its own try block, so a failure in one, including a null classifier or
		 * calculator, does not stop the steps after it.
		 */
		private void computeTareAndLegalWeights(Vehicle vehicle) {
			try {
				vc.reGroup(vehicle);
			} catch (Exception e2) {
				//are many reasons why this wouldn't work
			}

			try {
				double tareMass = freightCalculator.calculateTare(vehicle);
				vehicle.setTareMass(tareMass);
			}
			catch (Exception e) {
				//There are lots of reasons why this could fail
			}
			
			//legalGVM
			try {
				double legalMass = enforceCalculator.getLegalGVM(vehicle);
				vehicle.setLegalMass(legalMass);
			}
			catch (Exception e) {
				//There are lots of reasons why this could fail
			}
			
			//TODO: we need to pass turn the VehicleClassifier into a VehicleAxleGroupClassifier and remove this calculation below
			try {
				double esal = esalCalculator.calculateESA(vehicle);
				vehicle.setESA(esal);
			}
			catch (Exception e) {
				//There are lots of reasons why this could fail
			}
			
		}

		@Override
		protected void doClose() throws Exception {
		}
	}
	
	/**
	 * Counts and flags gathered during one export. The time range starts inverted (MAX to MIN), so
	 * the first value applied sets both ends.
	 */
	static class ResultOfGetting {
		//this is a general catchall class to be extended on a per need basis
		public int taggedVehiclesRemoved = 0;
        public int wimCalFaultVehicleRemoved = 0;
        public int volFilterVehicleRemoved = 0;
        public int volFilterTallyRemoved = 0;
		private final HashSet<Long> datesWithCalFaults = new HashSet<>();
		private final HashSet<Long> datesWithVolFilter = new HashSet<>();
		
        //total time range of the records in the file
        long startTime = Long.MAX_VALUE; //default state for not having reset these values
        long endTime = Long.MIN_VALUE;
        /**
         * Widens the range to include time; for 5 then 3 then 9, the range ends up as 3..9.
         */
        private void applyStartEndTime(long time) {
            if (time < startTime)
                startTime = time;
            if (time > endTime)
                endTime = time;
        }

        boolean hasTallySpeeds = false;
        boolean hasAxleSpacing = false;
		boolean hasLength = false;
        boolean hasWheelbase = false;
		boolean hasNaxles = false;
        
		/**
		 * The counter counts vehicles, while the set holds day-trimmed timestamps, so three
		 * removals on one day give 3 and a set size of 1.
		 */
		public void removedVehicleWithWIMCalFault(long time) {
			wimCalFaultVehicleRemoved++;
			datesWithCalFaults.add(RawFmtUtils.trimDay(time).getTimeInMillis());
		}
        
		public void removedVehicleWithVolFault(long time) {
			volFilterVehicleRemoved++;
			datesWithVolFilter.add(RawFmtUtils.trimDay(time).getTimeInMillis());
		}
        
		/**
		 * Counts tallies only; no day is recorded.
		 */
		public void removedTallyWithVolFault(long time) {
			volFilterTallyRemoved++;
		}
    }


    /**
     * Sums every tally for one channel and one day into a single record that starts at the given
     * time.
     */
    private static class DailyCount extends VehicleTallyRec {
        
        public DailyCount(TallyRecordsDef T, LoggingPosition lp, long timeUTCIsAccountedFor) {
            super(T, lp.getChannel(), 0);
            super.time = timeUTCIsAccountedFor;
        }

        public boolean hasData() {return numberOfTallies > 0;}
        public int numberOfTallies = 0;
        
        public void add(WimnetTally tally) {
            ++numberOfTallies;
            
            trafficmonitoring.totalMotorized += tally.getVehCount();
            // If the class counts cannot be read, the tally's motorized count has already been
            // added, so the total still includes it.
            try { //occur when no class is set
                int[] vehClasses = tally.getRawClassCounts();

                // Adds each raw class count to the vehicle-type count at the same index.
                for (int vc=0; vc<vehClasses.length; vc++) {
                    countsVehType.add(vc, vehClasses[vc]);
                }
            } catch (Exception ex) {
            }
        }
    }
    
	/**
	 * Keeps one DailyCount per day of the given year for each logging position, keyed by location
	 * ID, and sets the file to daily tallies without the axles field.
	 */
	private static class YearlyFileFilter {
		final HashMap<Integer, DailyCount[]> counts_By_LocID = new HashMap<>();

		final WellalinPRNData result;
        
        private int numberOfTallies = 0;
        
		private YearlyFileFilter(TrafficMonitoringStation stn, int year, WellalinPRNData file) {
			result = file;
			result.header.T.TF.removeField(TrafficMonitoringTallyFieldNamespace.axles);
            
			result.header.T.TD = TallyDurationEnum.day;
			for (LoggingPosition lp: stn.getLoggingPositions()) {
				// Each position's array starts from a fresh calendar at month 0, day 1 of the
				// year, so every array covers the same days.
				GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1);
                // 365 or 366 entries, depending on the year.
                int daysInYear = gc.getActualMaximum(Calendar.DAY_OF_YEAR);
				DailyCount[] counts = new DailyCount[daysInYear];
				for (int i=0; i<counts.length; i++) {
                    counts[i] = new DailyCount(result.header.T, lp, gc.getTimeInMillis());
					gc.add(Calendar.DATE, 1);
                }

                counts_By_LocID.put(lp.getId(), counts);
			}
		}
		
		public void addCount(GregorianCalendar gc, WimnetTally tally) {
            DailyCount[] counts = counts_By_LocID.get(tally.getLocId());
            // Tallies from a location ID with no array are ignored and are not counted.
            if (counts == null)
                return;
            
            numberOfTallies++;

            // The index is the day of the year minus one, so day 60 goes to index 59; only the day
            // number is used, not the year.
            counts[gc.get(Calendar.DAY_OF_YEAR)-1].add(tally);
            
		}
	}

    /**
     * Names a tally speed scheme so that it can be written into a header. The name defaults to
     * "unknown", gains the regular bin width when a scheme exists, and is replaced by the first
     * well-known scheme that matches exactly.
     */
    public static class SpeedBinningGlue {
		final HourlyTallyRecord.HourlySpeedTallyRecord scheme;
		String name = "unknown";
        
        public SpeedBinningGlue(HourlyTallyRecord.HourlySpeedTallyRecord speeds) {
            scheme = speeds;
            // A null scheme keeps the name "unknown", and assignTo then does nothing.
            if (scheme == null)
                return;
            
            name = "unknown_" + RawFmtUtils.df1.format(scheme.regularBinWidthKph());
			
			for (WKClassificationSystemName testAgainst: WKClassificationSystemName.getRelatesTo(EnumHeaderRecords.TS)) {
				if (schemeEquals(testAgainst)) {
					name = testAgainst.getName();
					break;
				}
            }
        }
        
		/**
		 * Fills a temporary header from the well-known scheme and compares the bin count, the
		 * first bin step and the regular bin width. The double values must be exactly equal.
		 */
		private boolean schemeEquals(WKClassificationSystemName test) {
			RawTrafficDataHeader header = new RawTrafficDataHeader();
			test.set(header.T);
			
			//compare
			if ( header.T.TS.numberOfBins 
				!= scheme.numberOfBins() 
				)
				return false;
			if ( header.T.TS.getFirstBinStepKph() 
				!= scheme.firstRegularBinKph() 
				)
				return false;
			if ( header.T.TS.getOtherBinStepKph() 
				!= scheme.regularBinWidthKph() 
				)
				return false;
			
			return true;
		}
        
        public void assignTo(ClassifiedSpeedDef TS) {
            if (scheme == null)
                return; //no speed data
            
            scheme.assignTo(name, TS);
        }
    }

	/**
	 * Builds a monthly tally file from a published annual record. It reaches the service through
	 * WimnetWebHelper and not through the enclosing export.
	 */
	private static class POX {
		public POX() {
		}
		
		public RawTrafficData toGCFormatMonthlyStats(TrafficMonitoringStation station, PublishedAnnualRecord par, ChannelAggregationEnum CA) throws Exception {
            // Stays 0 unless the station is a WIM station with a classifier whose maximum is
            // positive; a null classifier throws inside the try, which is swallowed.
            int wimMaxClass = 0;
            if (station.isWIMStation()) {
                VehicleClassifier vc = null;
                try {
                    vc = getService().getUDVCQuery().getClassifier(station.getVehicleClassifier());
                    if (vc.getMaximum() > 0)
                        wimMaxClass = vc.getMaximum();
                } catch (Exception e) {} //okay this can be NULL
            }
            
			// Passes true, so values are read per month.
			return toGCFormat_CCS(getTSCCSMonthlyProperties(CA, wimMaxClass), station, par, true, CA);
		}
		
		public RawTrafficData toGCFormat_CCS(String[] tsMonthlyProps, TrafficMonitoringStation station, PublishedAnnualRecord par, boolean monthOrYear, ChannelAggregationEnum CA) throws Exception {			
			// The range runs from month 0, day 1 of the record's year to the same point of the
			// next year, and gc1 then steps through the months.
			GregorianCalendar gc1 = RawFmtUtils.newGregorianCalendar(par.getYear(), 0, 1, 0);
			long start = gc1.getTimeInMillis();
			GregorianCalendar gc2 = RawFmtUtils.newGregorianCalendar(par.getYear()+1, 0, 1, 0);
			long stop = gc2.getTimeInMillis();
			
			boolean addDirectionDescriptions = true;
            boolean addTF_AnnualStats = false;
            Configuration.IVRIncludedFieldSelection no_ivr = getService().getConfiguration().noIVR();
			RawTrafficData data = PsGCExport.createGCData(station, CA, null, null, no_ivr
                    , addDirectionDescriptions, addTF_AnnualStats
                    , getService().getConfiguration().getGCServiceID()
                    , getService().getConfiguration().getProgramOptions().getState()
                    );
			data.header.T.TD = TallyDurationEnum.month;

            data.header.S.SR.set(start, stop);
			
            // Without a property list, the record's own statistic names become the tally fields.
            if (tsMonthlyProps == null) {
				tsMonthlyProps = par.getStatisticsAsArray();
            }
			
			HashMap<String, TallyCountField> monthly_tcfs = new HashMap<>();
			for (String fieldName: tsMonthlyProps) {
				// Adds one tally field per property name and keeps it by name, for setting values
				// per tally.
				TallyCountField tcf = data.header.T.TF.addField(fieldName);
				
				monthly_tcfs.put(fieldName, tcf);
			}
			
			double totalVol = 0;
			// Twelve passes, one per month. gc1 is advanced only after the month's tallies have
			// taken their start time from it.
			for (int month=0; month < 12; month++) {
				switch (CA) {
					case channel :

                        for (LoggingPosition lp: station.getLoggingPositions()) {
                            totalVol += doOneLaneOrStation(data, lp.getChannel(), lp.getId(), month, monthOrYear, monthly_tcfs, par, gc1);
						}				

						break;
					case station :
						// Station aggregation writes channel 0 and looks values up with location
						// ID -1.
						totalVol += doOneLaneOrStation(data, 0, -1, month, monthOrYear, monthly_tcfs, par, gc1);
						break;

					default:
						break;
				}
				gc1.add(GregorianCalendar.MONTH, 1);
			}
			
			// A total of zero over all months, channels and fields, including when every lookup
			// failed, leads to clearAllEvents on the result.
			if (totalVol==0) {
				//no published values were found for the site
				data.clearAllEvents();
			}
			return data;
		}
			
		/**
		 * Always adds one tally for the channel and month, even when no value is found. NaN and
		 * failed lookups are skipped, and the sum of all values found, whatever they measure, is
		 * returned.
		 */
		private double doOneLaneOrStation(RawTrafficData data, int channelid, int locid, int month, boolean monthOrYear, HashMap<String, TallyCountField> monthly_tcfs, PublishedAnnualRecord par, GregorianCalendar gc1) throws Exception {
				double totalVol = 0;
                VehicleTallyRec vtr = data.header.T.create(channelid, 0, gc1.getTimeInMillis());
                data.addTally(vtr);
				
				for (Map.Entry<String, TallyCountField> e: monthly_tcfs.entrySet()) {
					String monthlykey = e.getKey();
					
					double value = Double.NaN;
					try {
						if (monthOrYear)
							value = par.getMonthlyValue(locid, month, monthlykey);
						else {
							// In annual mode the monthly field name is first mapped to an annual
							// key.
							String annualkey = getTSKey(monthlykey);
							value = par.getAnnualValue(locid, annualkey);
						}
					} catch (Exception e1) {
						//value is NaN
					}
					
					if (!Double.isNaN(value)) {
						totalVol += value;
						e.getValue().set(value, null, vtr);
					}
				}
				
				return totalVol;
		}

		/**
		 * A name with an underscore is read as a per-hour key: "x_7" maps to the annual hourly
		 * profile for hour 7. A non-numeric suffix throws, and the caller turns that into NaN.
		 * Other names give "pctcv" for truckpct and null otherwise.
		 */
		private String getTSKey(String monthkey) {
			int pos = monthkey.lastIndexOf('_');
			if (pos > -1) {
				int hr = Integer.parseInt(monthkey.substring(pos+1));
				return PublishedValueKeys.PUB_AAHOURLYPROFILE_ALL(hr);
			}
			else if (monthkey.equals(TrafficMonitoringTallyFieldNamespace.truckpct.name())) {
				return "pctcv";
			}
			
			return null;
		}

		private WimnetServiceImpl getService() {
            return WimnetWebHelper.getWimnetService();
        }

		/**
		 * The size matches what is filled: 2 fixed names, 168 day-and-hour averages for channel
		 * aggregation, and one ESAL key per class. Channel aggregation with 13 classes gives 2 +
		 * 168 + 13 = 183.
		 */
		private String[] getTSCCSMonthlyProperties(ChannelAggregationEnum CA, int wimMaxClass) {
			String[] result = new String[
					2                         // aadt, sadt
                            + (CA == ChannelAggregationEnum.channel ? (24 * 7) : 0) // hourly averages for each day of the week
					+ wimMaxClass                    // one ESAL value per class
					] ;
			
			int i=0;
			result[i++] = "aadt";
			result[i++] = "sadt";
			
			if (CA == ChannelAggregationEnum.channel) {
				for (int dayofweek = 0; dayofweek < 7; dayofweek++) {
					for (int hr = 0; hr < 24; hr++)
						result[i++] = PublishedValueKeys.PUB_DAY_HOUR_AVERAGE(dayofweek, hr);
				}
			}
            
            // ESAL keys use 1-based class numbers, 1..wimMaxClass.
            for (int classid=0; classid<wimMaxClass; classid++) {
                result[i++] = PublishedValueKeys.PUB_ESALCLASS(classid+1);
            }
			
			return result;
		}		
	}
}
