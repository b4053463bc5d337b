/*
 * Builds annual average daily traffic estimates for one monitoring position.
 * VolumeAndClassTallyGrids reads raw tally records for the channel whose label matches the
 * position and skips days excluded by VolClassStationTimeFilters. It accumulates hourly volume and
 * truck grids plus monthly class counts, while ClassDataDetection records whether speed or truck
 * data appeared. setLocID must run before doOnePosition, which reads those grids and hands them to
 * doReportTMG. doReportTMG picks factor-expanded short-term calculators when a factor set is
 * given, otherwise continuous calculators, and wraps them with the original grids in an
 * AADTReportResult.
 */
package com.wellalin.traffic.report.impl;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB;
import com.wellalin.traffic.adt.SELLERIOEstimator;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.StatisticsCalculator;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.util.AADTReportResult;

import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.VehicleTallyRec;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.sellerio.wimnet.SELLERIOContinuousStatisticsCalculator;
import org.sellerio.wimnet.SELLERIOShortTermStatisticsCalculator;
import org.sellerio.wimnet.SELLERIO_AADT_ExpansionFactors;
import org.selvovan.FHWA2022ContinuousStatisticsCalculator;

public class _AADTTwinProfileReport  {
	
	private static final String OBTAIN_FROM = "estimatefrom";
	private static final String TIMEFILTERALLVOL = "timefilterall";
	private static final String TIMEFILTERALLCLASS = "timefilterallclass";
	private static final String TIMEFILTERNORM = "timefilternormal";
	private static final String ESTIMATOR = "estimator";
	private static final String CALCULATOR = "calculator";
	private static final String COVERAGE_CHECK = "checkcoverage";
	private static final String REPORT_EXTENDED = "reportextended";

	public ReportInfo getInfo()  {
		ReportInfo result = new ReportInfo(
				"adtestimates", "2"
				,false //needsStationsCombined
				,true //canProcessPositionsSingly
				,false //canProcessPositionsCombined
				,false //needsWeekInfo
				,false //needsDayOfWeek
				,false //needsMonths
				,true //needsYear
				,false //needsTimeInfo
				,91
				,92
				);
		return result;
	}

	/**
	 * Precondition: setLocID has already been called on orig, otherwise its grids and class array
	 * are null. Both branches pass the same grids; only the factor set and the short-term flag
	 * differ.
	 */
	public AADTReportResult doOnePosition(WimnetServiceImpl service, VolumeAndClassTallyGrids orig, 
			TrafficFactorSet tpf, LoggingPosition lp
		,StatisticsCalculator.IncompleteDataResolution whatToDo
		,int minimumRequiredDays
		,_PublishAnnualStatisticsDirectlyToDB.AADT_Algorithm aadtAlgorithm
		) throws Exception {
		final int locid = lp.getId();
		final boolean NE_or_SW = lp.getDirection().positiveDirection();
		AADTReportResult result = null;
		// With no factor set the continuous calculators are used; with factors the short-term
		// SELLERIO calculator expands counts using month and day factors.
		if (tpf == null) {
			result = doReportTMG(NE_or_SW, orig.volumeData, orig.truckData, orig.vehClassByMonth, orig.vc.getAllVehicleClassTypes(), null, orig.yearMonthOfComputation, false
						,whatToDo, orig.useACF(), orig.roadClassID(), minimumRequiredDays, aadtAlgorithm
					);
		} else {
		
			result = doReportTMG(NE_or_SW, orig.volumeData, orig.truckData, orig.vehClassByMonth, orig.vc.getAllVehicleClassTypes(), tpf, orig.yearMonthOfComputation, true
				,whatToDo, orig.useACF(), orig.roadClassID(), minimumRequiredDays, aadtAlgorithm
				);
		}
		// The override flags computed while reading the tallies are copied onto the result, so
		// callers can see where the data contradicted the station's class or axle settings.
		result.overwroteStationClassInfo = orig.overrideStationHasClass;
		result.overwroteStationACF = orig.overrideStationUsesACF;
		return result;
	}
	
	/**
	 * Accumulates, across calls to assess, whether any record carried a positive average speed or
	 * truck counts; the flags only ever turn on here and are reset from outside by setLocID before
	 * each position.
	 */
	public static class ClassDataDetection {
		public final int[] truckClasses;
		public boolean hasSpeeds = false;
		public boolean hasClasses = false;
		public ClassDataDetection(VehicleClassifier vc) {
			truckClasses = vc.getTruckClasses();
		}
		
		/**
		 * Sums the counts of every configured truck class and truncates the total toward zero, so
		 * counts of 2.7 and 1.6 give 4.
		 */
		private int countTrucks(VehicleTallyRec vtr) {
			double result = 0;
			for (int truckClass : truckClasses) {
				result += vtr.countsVehType.getDouble(truckClass);
			}
			return (int)result;
		}
		
		//returns the number of trucks for one tally rec
		//(note: this is raw, unaltered data from the vehicle tally rec, 
		//it does NOT yet take into account whether or not the rec should be trusted.)
		public int assess(VehicleTallyRec rec) {
			if (rec.trafficmonitoring.speed.averageKph > 0) {
				hasSpeeds = true;
			}
			int result = countTrucks(rec);
			if (result > 0) {
				hasClasses = true;
			}
			return result;
		}
		
		/**
		 * Tally variant: sets the same sticky flags from the tally's average speed and its number
		 * of class tallies, without returning a count.
		 */
		public void assess(WimnetTally tally) {
			if (tally.getAvgSpeed() > 0) {
				hasSpeeds = true;
			}
			if (tally.getNumberOfClassTallies() > 0) {
				hasClasses = true;
			}
		}		
		public boolean appearsToHaveVehicleRecords() {
			return hasSpeeds || hasClasses;
		}
	}
	

	//Marks, per day, whether volume and/or class data are excluded by the time filters.
	public static class VolClassStationTimeFilters {
		/**
		 * Keyed by midnight-trimmed epoch millis; index 0 marks a volume filter and index 1 a
		 * class filter on that day, and a day named in both inputs holds {true,true} in one shared
		 * array.
		 */
		public final HashMap<Long, boolean[]> tf_VolAndClass_ByDate = new HashMap<Long, boolean[]>();
		/**
		 * Either input may be null, in which case its flag is never set; every event time is
		 * reduced to its day, so any event on a date excludes that whole day.
		 */
		public VolClassStationTimeFilters(RawTrafficData tf_Vol, RawTrafficData tf_Class)  {
			//preprocess the time filter data by DATE.
			if (tf_Vol != null) {
				for (MonitoringEventRec rec : tf_Vol.monitoringevents()) {
					long date = RawFmtUtils.trimDay(rec.getTime()).getTimeInMillis();
					boolean c_v[] = tf_VolAndClass_ByDate.get(date);
					if (c_v == null) {
						c_v = new boolean [] {false,false};
						tf_VolAndClass_ByDate.put(date, c_v);
					}
					c_v[0] = true;
				}
			}
			if (tf_Class != null) {
				for (MonitoringEventRec rec : tf_Class.monitoringevents()) {
					long date = RawFmtUtils.trimDay(rec.getTime()).getTimeInMillis();
					boolean c_v[] = tf_VolAndClass_ByDate.get(date);
					if (c_v == null) {
						c_v = new boolean [] {false,false};
						tf_VolAndClass_ByDate.put(date, c_v);
					}
					c_v[1] = true;
				}
			}
		}
		
		/**
		 * The queried time is trimmed to its day the same way as the keys, so any hour of a
		 * filtered date matches; dates absent from the map count as unfiltered.
		 */
		private boolean isVolumeFiltered(long date)  {
			date = RawFmtUtils.trimDay(date).getTimeInMillis();
			boolean v_c[] = tf_VolAndClass_ByDate.get(date);
			if (v_c == null) {
				return false;
			}
			return v_c[0];
		}
		private boolean isClassFiltered(long date)  {
			date = RawFmtUtils.trimDay(date).getTimeInMillis();
			boolean v_c[] = tf_VolAndClass_ByDate.get(date);
			if (v_c == null) {
				return false;
			}
			return v_c[1];
		}
	}
	
	
	/**
	 * Holds the per-position data rebuilt by setLocID; the grids, monthly class array and override
	 * flags are replaced on each call, so one instance serves several positions in turn.
	 */
	public static class VolumeAndClassTallyGrids {
		private VolClassStationTimeFilters tfData;
		public AnnualTallyGrid volumeData;
		public AnnualTallyGrid truckData;
		public int[][] vehClassByMonth;
		public boolean overrideStationUsesACF = false;
		public boolean overrideStationHasClass = false;
		public final AnnualStationStatisticsYearHistory.AnnualProcessRules yearMonthOfComputation;
		private final RawTrafficData allData;
		private final TrafficMonitoringStation station;
		public final VehicleClassifier vc;
		private final ClassDataDetection classDataDetection;
		
		public VolumeAndClassTallyGrids(RawTrafficData allData, AnnualStationStatisticsYearHistory.AnnualProcessRules yearMonthOfComputation, TrafficMonitoringStation station, VehicleClassifier vc
			,RawTrafficData tf_Vol, RawTrafficData tf_Class) {
			this.allData = allData;
			this.yearMonthOfComputation = yearMonthOfComputation;
			this.station = station;
			this.vc = vc;
			this.classDataDetection = new ClassDataDetection(vc);
			this.tfData = new VolClassStationTimeFilters(tf_Vol, tf_Class);
		}
		public RawTrafficData getRawData() {
			return allData;
		}
		
			//maps a system location id to a channel ElementID through the 'othersystemid' station labels; -1 if none matches
			private int getChannelIDFromDataLabels(Integer locid) {
				for (StationLabels.StationLabelRec rec : allData.header.S.SL.getLabelsForChannels()) {
					if (rec.field == StationLabelElementField.othersystemid) {
						StationLabels.OtherSystemIDLabelTextValue label = (StationLabels.OtherSystemIDLabelTextValue)rec.getText();
						if (label.getSystemName().equals(WellalinPRNData.TrafficServerSystemLabels.tslocid.name())) {
							String value = label.getSystemValueID();
							if (locid.toString().equals(value)) {
								return rec.ElementID;
							}
						}
					}
				}
				return -1;
			}		
		/**
		 * Both grids are sized from the rule set's ending year and seasonal start month; resetting
		 * the detection flags here keeps one position's findings from carrying into the next.
		 */
		public void setLocID(int locid) throws Exception {
			volumeData = new AnnualTallyGrid(yearMonthOfComputation.yearEnding, yearMonthOfComputation.startMonthForSeasonalFactors);
			truckData = new AnnualTallyGrid(yearMonthOfComputation.yearEnding, yearMonthOfComputation.startMonthForSeasonalFactors);

			//	12 months, each month has an array of 20 vehicle class counts
			vehClassByMonth = new int[12][20];
			classDataDetection.hasSpeeds = false;
			classDataDetection.hasClasses = false;
			overrideStationUsesACF = false;
			overrideStationHasClass = false;
			
			
			int channelID = getChannelIDFromDataLabels(locid);
			if (channelID == -1) {
				//no matching channel label: leave the grids empty
				return;
			}
		
			for (VehicleTallyRec rec : allData.tallies()) {
				if (rec.channelID != channelID) {
					continue;
				}

				GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(rec.getTime());
				int month = gc.get(GregorianCalendar.MONTH); //0-based
				//if we're filtering this, do absolutely nothing.
				if (tfData.isVolumeFiltered(gc.getTimeInMillis())) {
					continue;
				}
				
				// The existing hourly tally is read and the record's count added to it, so records
				// in the same hour sum: 40 and 55 vehicles place 95.
				int dayOfComputationYear = volumeData.getDayOfComputationYear(month,gc.get(GregorianCalendar.DAY_OF_MONTH)); 
				
				double currentVol = volumeData.getTally(dayOfComputationYear, gc.get(GregorianCalendar.HOUR_OF_DAY));
				volumeData.place(month, gc.get(GregorianCalendar.DAY_OF_MONTH), gc.get(GregorianCalendar.HOUR_OF_DAY), rec.trafficmonitoring.totalMotorized + currentVol, true, (short) 1, null);
				
				//if we're filtering this, do NOT bother adding to the TRUCK data grid
				if (tfData.isClassFiltered(gc.getTimeInMillis())) {
					continue;
				}
				
				// assess is reached only for records whose day is not class-filtered, so speed and
				// class detection ignore those days.
				int countTrucks = classDataDetection.assess(rec);
				double currentTrucks = truckData.getTally(dayOfComputationYear, gc.get(GregorianCalendar.HOUR_OF_DAY));
				
				truckData.place(month, gc.get(GregorianCalendar.DAY_OF_MONTH), gc.get(GregorianCalendar.HOUR_OF_DAY), countTrucks + currentTrucks, true, (short) 1, null);
				// Only positive class counts are added to the monthly totals.
				for (int vc=0; vc<rec.countsVehType.length; vc++) {
					if (rec.countsVehType.getInt(vc) > 0) {
						vehClassByMonth[month][vc] += rec.countsVehType.getInt(vc);
					}
				}
			}

			overrideStationUsesACF = false;
			overrideStationHasClass = false;
			
			//the station claims to store axles only, yet speed or truck class data were read
			if (classDataDetection.appearsToHaveVehicleRecords() && _stationSaysAxlesOnly()) {
				overrideStationUsesACF = true;
			}
			if (truckData.sum() > 0 && !_stationSaysHasClass()) {
			//if the station said it had no vehicle class but put some in it anyway:
				overrideStationHasClass = true;
			}
		}

		private boolean _stationSaysAxlesOnly() {
			return station.getDataStorageType() == TrafficMonitoringStation.DataStorageType.axles;
		}
		private boolean _stationSaysHasClass() {
			return station.isClassStation();
		}
		public int roadClassID() {
			return station.getRoadClassAsInt();
		}
		
		/**
		 * Supplies the ACF flag given to doReportTMG: false whenever the override is set,
		 * otherwise true only for axles-only stations.
		 */
		public boolean useACF() {
			if (overrideStationUsesACF) {
				//in this case we don't READ ACF anymore, and we keep the tally.
				return false;
			} else {
				return _stationSaysAxlesOnly();
			}
		}
	}

/**
 * When shortOrContinuous is true, factors must be non-null because the expansion factors are built
 * from it. The result's start time is 1 January of the rule set's ending year.
 */
private AADTReportResult doReportTMG(boolean NE_or_SW, AnnualTallyGrid volumegridOrig, AnnualTallyGrid truckgridOrig, int[][] vehClassByMonth, VehicleClassificationSuperType[] classSuperTypes, TrafficFactorSet factors
	,AnnualStationStatisticsYearHistory.AnnualProcessRules yearMonthStart, boolean shortOrContinuous, StatisticsCalculator.IncompleteDataResolution whatToDo, boolean useACF, int rfc
	,int minimumRequiredDays
	, _PublishAnnualStatisticsDirectlyToDB.AADT_Algorithm aadtAlgorithm
	) throws Exception {
		
		AADTReportResult result = new AADTReportResult();
		result.setFromTime(TimeUtils.newCalendar(yearMonthStart.yearEnding, Calendar.JANUARY, 1).getTimeInMillis());
		
		// calcNormal and calcAll each receive their own clones, while the grids passed in go
		// unchanged to the result along with both calculators.
		final AnnualTallyGrid volumegridAll = (AnnualTallyGrid)volumegridOrig.clone();
		AnnualTallyGrid volumegridNormal = (AnnualTallyGrid)volumegridOrig.clone();
		AnnualTallyGrid truckgridAll = (AnnualTallyGrid)truckgridOrig.clone();
		AnnualTallyGrid truckgridNormal = (AnnualTallyGrid)truckgridOrig.clone();

		StatisticsCalculator calcNormal;
		StatisticsCalculator calcAll;
		if (shortOrContinuous) {
			// Both short-term calculators share one expansion-factor object built from the month
			// and day factors, the ACF flag and the road class id.
			SELLERIO_AADT_ExpansionFactors sellerio_factors = new SELLERIO_AADT_ExpansionFactors();
			sellerio_factors.setMonthAndDay(factors, useACF, rfc);
			SELLERIOShortTermStatisticsCalculator _calcNormal = new SELLERIOShortTermStatisticsCalculator();
			_calcNormal.setFactors(sellerio_factors);
			SELLERIOShortTermStatisticsCalculator _calcAll = new SELLERIOShortTermStatisticsCalculator();
			_calcAll.setFactors(sellerio_factors);
			calcNormal = _calcNormal;
			calcAll = _calcAll;
		} else {
			// Continuous data use the FHWA2022 calculator only when that algorithm is requested;
			// any other value selects the SELLERIO calculator, which takes the minimum required
			// days.
			if (aadtAlgorithm  == _PublishAnnualStatisticsDirectlyToDB.AADT_Algorithm.FHWA2022) {
				calcNormal = new FHWA2022ContinuousStatisticsCalculator();
				calcAll = new FHWA2022ContinuousStatisticsCalculator();
			} else {
				calcNormal = new SELLERIOContinuousStatisticsCalculator(minimumRequiredDays);
				calcAll = new SELLERIOContinuousStatisticsCalculator(minimumRequiredDays);
			}
		}
		// Both calculators get the same direction flag, class array and incomplete-data rule; they
		// differ only in which grid clones they hold.
		calcNormal.setData(NE_or_SW, volumegridNormal, truckgridNormal, vehClassByMonth, whatToDo);
		calcAll.setData(NE_or_SW, volumegridAll, truckgridAll, vehClassByMonth, whatToDo);
		
		result.setPublicResultData(0.0, new SELLERIOEstimator()
				, calcNormal
				, calcAll
				, volumegridOrig, truckgridOrig, vehClassByMonth, classSuperTypes);
		return result;
	}

	private void checkWild(String name, AnnualTallyGrid grid) {
		System.out.println("Checking: " + name);
		for (int day=0; day < grid.getDaysInYear(); day++) {
			for (int hour=0; hour < 24; hour++) {
				double tally = grid.getTally(day, hour);
				if (tally < 0) {
					System.out.println("VALUE TOO LOW: " + day + " " + hour + " " + tally);
				}
				if (tally > 2000) {
					System.out.println("VALUE TOO HIGH: " + day + " " + hour + " " + tally);
				}
			}
		}
	}
}
