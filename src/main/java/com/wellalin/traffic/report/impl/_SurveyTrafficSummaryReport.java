/*
 * Builds a traffic summary for one station over a date range from hourly tallies. Each tally is
 * grouped by day and hour into vehicle-class counts and day/night speed data, once under all days
 * and once under either weekdays or weekends. getResult widens the window to whole days and hands
 * the result object to the tally producer, which calls doFilter(WimnetTally) for each tally.
 * CountOfPeriod then derives totals, average daily traffic, truck shares and AM/PM peaks from
 * those hour arrays. The result's classifier, activity clock and coordinates must be set before
 * tallies arrive, because doFilter and addToHours read them.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.PeakHour;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TruckSpeedLimit;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class _SurveyTrafficSummaryReport extends Report {

	/**
	 * The ordinal of each constant indexes counts_by_weekperiod, and toString gives the display
	 * label.
	 */
	public enum WeekPeriod {
		ALLDAYS("All days"),
		WEEKDAYS("Week days"),
		WEEKEND("Week end");

		private String desc;
		WeekPeriod(String d) {
			desc= d;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	@Override
	public ReportInfo getInfo() {
		ReportInfo result= new ReportInfo(
				"stsurvsumm",
				"1.0", //version
				false,	/* consolidating */
				true,	/* single */
				false,	/* combined */
				true,	/* import vehicles */
				true,	/* import additional */
				false,	/* import BCM */
				false,	/* import tallies */
				false,	/* import survey data */
				-1,
				-1
				);
		return result;
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		// The zero-filled coordinate array means the day/night speed split is worked out at
		// latitude 0, longitude 0, and no station ID is set.
		HumanActivityClock activityClock= super.getService()
		.getApplicationCustomizationFactory().getHumanActivityClock();
		return getResult(locids, new double[2],
				request.getFromTime(), request.getToTime(), request.getVehicleClassifier(), activityClock);
	}

	/**
	 * Returns null when the survey's date range starts at or before 0. Otherwise the station is
	 * found by the site ID of the survey's first file.
	 */
	public SurveyTrafficSummaryReportResult getResultBySurveyID(int surveyID) throws Exception {
		TrafficDataFileList files =
			getService().getPs().getPsFileControl().getFilesBySurveyId(surveyID);
		long[] dates = files.getDateRange();
		if (dates[0] <= 0) return null;
		TrafficMonitoringStation station =
			getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, files.getFile(0).getSiteId(), true);
		return getResultBySurveyID(files, station);
	}

	public SurveyTrafficSummaryReportResult getResultBySurveyID(TrafficDataFileList files, TrafficMonitoringStation station) throws Exception {
		long[] dates = files.getDateRange();
		HumanActivityClock activityClock= getService().getApplicationCustomizationFactory().getHumanActivityClock();
		VehicleClassifier vc= getService().getUDVCQuery().getClassifier(station.getVehicleClassifier());
		// The station's own classifier and monitored positions drive the tally query.
		// setStationInfo is then called again so that the result also carries the station's client
		// ID.
		SurveyTrafficSummaryReportResult result=
			getResult(station.getMonitoredPositions().toArray(), station.getLatLng(),
					dates[0], dates[1], vc, activityClock);
		result.setStationInfo(station.getClientID(), station.getLatLng());
		return result;
	}

	public SurveyTrafficSummaryReportResult getResult(
			int[] locids, double[] latLng, long fromTime, long toTime, VehicleClassifier vc, HumanActivityClock activityClock
	) throws Exception {
		SurveyTrafficSummaryReportResult result=
			new SurveyTrafficSummaryReportResult();
		// Data hours come from the raw request times, before the window is widened below.
		result.setActualDataHours(TimeUtils.hoursDifference(fromTime, toTime));
		result.vc= vc;
		result.activityClock= activityClock;
		result.setStationInfo(null, latLng);

		// Both ends are widened to day boundaries, so only whole days of tallies are fetched. For
		// example, Monday 14:30 to Wednesday 09:00 becomes Monday 00:00 to Thursday 00:00: the end
		// is reset to midnight of its own day and then moved forward one day.
		fromTime= TimeUtils.resetMidnight(TimeUtils.newCalendar(fromTime));
		GregorianCalendar gcTo= TimeUtils.newCalendar(toTime);
		TimeUtils.resetMidnight(gcTo);
		gcTo.add(java.util.GregorianCalendar.DATE, 1);
		toTime= gcTo.getTimeInMillis();

		PsVehicleTallies.PsExportTallies psExport=
			getService().getPs().getPsVehicleTallies().getProducer(locids, getMeter());
		// The result itself is passed as the filter, so each fetched tally reaches its
		// doFilter(WimnetTally).
		psExport.getTallies(fromTime, toTime, true, null, false, result);
		return result;
	}

	public class SurveyTrafficSummaryReportResult extends ReportResult {

		public VehicleClassifier vc;
		public HumanActivityClock activityClock;
		private String _stationID;
		private double[] latLng;
		private double timeZoneOffsetHours;

		/**
		 * Negative longitudes are moved into 0..360, so -122.3 becomes 237.7. The caller's array
		 * is changed in place. The time-zone offset is converted from milliseconds to hours.
		 */
		public void setStationInfo(String stationID, double[] ll) {
			_stationID= stationID;
			latLng= ll;
			if (latLng[1] < 0)
				latLng[1]+= 360;
			timeZoneOffsetHours= TimeUtils.getOffset() / TimeUtils.MSEC_IN_HOUR;
		}

		/**
		 * Holds one CountOfPeriod per WeekPeriod, in ordinal order, all created in the
		 * constructor.
		 */
		private final CountOfPeriod[] counts_by_weekperiod= new CountOfPeriod[WeekPeriod.values().length];
		private CountOfPeriod maxDay;

		public SurveyTrafficSummaryReportResult() {
			for (int i= 0; i < WeekPeriod.values().length; i++)
				counts_by_weekperiod[i]= new CountOfPeriod(this, WeekPeriod.values()[i]);
			maxDay= new CountOfPeriod(this, WeekPeriod.WEEKDAYS);
		}

		@Override
		public void readStream(InputStream in) throws Exception {
		}

		@Override
		public void writeStream(OutputStream os, String EOL) throws Exception {
		}

		@Override
		public boolean doFilter(Vehicle veh) throws Exception {
			return true;
		}

		/**
		 * Creates the 24 hour slots for a day key the first time that key is seen, then adds the
		 * tally's class counts and speeds to its hour. tally.getHour() must be within 0..23.
		 */
		private void addToHours(CountOfPeriod period, WimnetTally tally) {
			VehClassAndSpeedCount[] hours= null;
			if (!period.dataHoursByDay.containsKey(tally.getDay())) {
				hours= new VehClassAndSpeedCount[24];
				for (int h= 0; h < hours.length; h++)
					hours[h]= new VehClassAndSpeedCount(h);
				period.dataHoursByDay.put(tally.getDay(), hours);
			} else hours= period.dataHoursByDay.get(tally.getDay());

			hours[tally.getHour()].addVehClass(tally, vc);
			hours[tally.getHour()].addVehSpeed(tally, latLng, timeZoneOffsetHours);
		}

		@Override
		public boolean doFilter(WimnetTally tally) throws Exception {
			// The activity clock decides whether the tally's time counts as a weekday.
			boolean isWeekdayOrWeekend= activityClock.isWeekday(
					TimeUtils.newCalendar(tally.getTime())
			);
			WeekPeriod weekPeriod= isWeekdayOrWeekend ? WeekPeriod.WEEKDAYS : WeekPeriod.WEEKEND;
			CountOfPeriod allPeriodCount= getPeriodResult(WeekPeriod.ALLDAYS);
			CountOfPeriod weekPeriodCount= getPeriodResult(weekPeriod);
			// Every tally is added twice, so the ALLDAYS counts equal the WEEKDAYS and WEEKEND
			// counts combined.
			addToHours(allPeriodCount, tally);
			addToHours(weekPeriodCount, tally);
			return true;
		}

		public CountOfPeriod getPeriodResult(WeekPeriod period) {
			return counts_by_weekperiod[period.ordinal()];
		}

		/**
		 * Scans the daily totals of all three periods and keeps the day with the most vehicles.
		 * Because the comparison is strict, the first of several equal days wins. When no day has
		 * vehicles, an all-zero object is returned.
		 */
		public ThisIsAnnoying getMaxDayADT_And_CV() {
			ThisIsAnnoying result= new ThisIsAnnoying();
			for (CountOfPeriod cp : counts_by_weekperiod) {
				ThisIsAnnoying[] adts= cp.getADTForEachDay();
				for (int i= 0; i < adts.length; i++)
					if (adts[i].vehs > result.vehs)
						result= adts[i];
			}
			return result;
		}

		public AM_PM_Peak getAMPMPeakHourValues() {
			return getPeriodResult(WeekPeriod.ALLDAYS).getAMPMPeakHourValues();
		}

		/**
		 * Speeds are reported only when a classifier has been set.
		 */
		public boolean hasSpeeds() {
			return vc != null;
		}

	}

	/**
	 * Holds the counts for one hour of one day. hasValue turns true as soon as any tally is added,
	 * even one with zero counts, and countHours relies on it.
	 */
	public class VehClassAndSpeedCount {
		public boolean hasValue= false;
		public final SpeedCountData speedDay= new SpeedCountData();
		public final SpeedCountData speedNight= new SpeedCountData();
		public int _other;
		public int _cars; //aka "light", "passenger cars"
		public int _short; //single-unit trucks and buses
		public int _long; //combination trucks
		@SuppressWarnings("unused")
		public final int HOUR; //hour of day
		public VehClassAndSpeedCount(int hour) {
			HOUR= hour;
		}

		public int getTrucks() {
			return _short + _long;
		}

		public int getTotal() {
			return _other + _cars + getTrucks();
		}

		public void addVehClass(WimnetTally tally, VehicleClassifier vc) {
			hasValue= true;
			// Walks every class number from the minimum to the maximum, inclusive. A class is
			// skipped when its count is 0 or it has no super type.
			for (int vclass= vc.getMinimum(); vclass < vc.getMaximum() + 1; vclass++) {
				int classCount= tally.getVehClassCount(vclass);
				VehicleClassificationSuperType vcst= vc.getVehicleClassType(vclass);
				if (classCount > 0 && vcst != null)
					addVehClass(vcst, classCount);
			}
		}
		private void addVehClass(VehicleClassificationSuperType vcst, int classCount) {
			// Motorcycles and any unlisted super type go to _other, and buses are counted with
			// single-unit trucks in _short.
			switch (vcst) {
			case motorcycles:
				_other+= classCount; break;
			case passenger_cars:
				_cars+= classCount; break;
			case single_unit_trucks:
				_short+= classCount; break;
			case combination_trucks:
				_long+= classCount; break;
			case buses:
				_short+= classCount; break;
			default:
				_other+= classCount; break;
			}
		}

		public void addVehSpeed(WimnetTally tally, double[] ll, double timeZoneOffsetHours) {
			try {
				// The day or night bucket is chosen from the station's coordinates and time-zone
				// offset at the tally's time. If this check or the speed add throws, the hour
				// keeps its class counts but gets no speeds.
				boolean dayOrNight= TruckSpeedLimit.isDayOrNight(ll, timeZoneOffsetHours, 0,
						new Date(tally.getTime()));
				if (dayOrNight)
					speedDay.add(tally.getSpeeds());
				else
					speedNight.add(tally.getSpeeds());
			} catch (Exception e) {
			}	// speeds unavailable, ignored
		}
	}

	/**
	 * counts stays null until the first add, and until then every getter returns 0.
	 */
	public class SpeedCountData {
		private HourlyTallyRecord.HourlySpeedTallyRecord counts;

		public double getBinStart(int speedBin) {
			return counts != null ? counts.getSpeedBinStart(speedBin) : 0;
		}
		public int numberOfBins() {
			return counts != null ? counts.numberOfBins() : 0;
		}
		public double getAverageSpeedKph() {
			return counts != null ? counts.getAverageSpeed() : 0;
		}
		public double getPercentile(double percentile) {
			return counts != null ? counts.getPercentile(percentile) : 0;
		}
		public double cumulativeFraction(int speedBinID) {
			return counts != null ? counts.cumulativeFraction(speedBinID) : 0;
		}
		public double getFraction(int speedBinID) {
			return counts != null ? counts.getCount(speedBinID) : 0;
		}
		public void add(HourlyTallyRecord.HourlySpeedTallyRecord speeds) throws Exception {
			if (counts == null)
				counts= new HourlyTallyRecord.HourlySpeedTallyRecord(speeds);
			counts.add(speeds);
		}
		/**
		 * Returns false and leaves this object unchanged when the input has no data. Otherwise it
		 * creates a record with the input's bin layout if needed and then merges the input into
		 * it.
		 */
		public boolean add(SpeedCountData input) throws Exception {
			if (input.counts == null) return false;
			if (counts == null)
				counts= new HourlyTallyRecord.HourlySpeedTallyRecord(
						input.counts.numberOfBins()-1, input.counts.firstRegularBinKph(), input.counts.regularBinWidthKph());
			counts.add(input.counts);
			return true;
		}
	}

	/**
	 * Per-day hour arrays keyed by tally.getDay(), filled only through addToHours.
	 */
	public class CountOfPeriod {
		public final WeekPeriod period;

		private CountOfPeriod(SurveyTrafficSummaryReportResult r, WeekPeriod period) {
			this.period= period;
		}

		public int countOther() {
			int result= 0;
			// Like the other count methods, this sums the field over every stored day and all 24
			// hours.
			for (VehClassAndSpeedCount[] day : dataHoursByDay.values())
				for (int h= 0; h < 24; h++)
					result+= day[h]._other;
			return result;
		}

		public int countCars() {
			int result= 0;
			for (VehClassAndSpeedCount[] day : dataHoursByDay.values())
				for (int h= 0; h < 24; h++)
					result+= day[h]._cars;
			return result;
		}

		public int countShortTrucks() {	// short, single-unit and buses
			int result= 0;
			for (VehClassAndSpeedCount[] day : dataHoursByDay.values())
				for (int h= 0; h < 24; h++)
					result+= day[h]._short;
			return result;
		}

		public int countLongTrucks() {
			int result= 0;
			for (VehClassAndSpeedCount[] day : dataHoursByDay.values())
				for (int h= 0; h < 24; h++)
					result+= day[h]._long;
			return result;
		}

		/**
		 * Gives one total per stored day, in HashMap iteration order, so an index does not match
		 * calendar order.
		 */
		public ThisIsAnnoying[] getADTForEachDay() {
			ThisIsAnnoying[] result= new ThisIsAnnoying[dataHoursByDay.size()];
			int D= 0;
			for (VehClassAndSpeedCount[] day : dataHoursByDay.values()) {
				result[D]= new ThisIsAnnoying();
				for (int h= 0; h < 24; h++) {
					result[D].vehs+= day[h].getTotal();
					result[D].trucks+= day[h].getTrucks();
				}
				D++;
			}
			return result;
		}

		private HashMap<Long,VehClassAndSpeedCount[]> dataHoursByDay=
			new HashMap<Long, VehClassAndSpeedCount[]>();

		public Iterable<Long> getDays() {
			return dataHoursByDay.keySet();
		}

		public VehClassAndSpeedCount[] getDay(long value) {
			return dataHoursByDay.get(value);
		}

		/**
		 * Merges the speeds of all days. The flags choose day bins, night bins or both, and with
		 * both false the result is empty.
		 */
		public SpeedCountData getSpeed(boolean day, boolean night) throws Exception {
			SpeedCountData result= new SpeedCountData();
			for (Long d : dataHoursByDay.keySet())
				result.add(getSpeed(d, day, night));
			return result;
		}

		/**
		 * value must be a key returned by getDays, since getDay gives null for unknown days.
		 */
		public SpeedCountData getSpeed(long value, boolean day, boolean night) throws Exception {
			VehClassAndSpeedCount[] hours= getDay(value);
			SpeedCountData result= new SpeedCountData();
			for (int h= 0; h < hours.length; h++) {
				if (day) result.add(hours[h].speedDay);
				if (night) result.add(hours[h].speedNight);
			}
			return result;
		}

		/**
		 * Counts the hour slots that received a tally. countDays divides this by 24, so 36 hours
		 * with data make 1.5 days, and an ADT is then the count divided by 1.5.
		 */
		public int countHours() {
			int result= 0;
			for (VehClassAndSpeedCount[] o : dataHoursByDay.values())
				for (VehClassAndSpeedCount x : o) {
					if (x.hasValue)
						result++;
				}
			return result;
		}

		public double countDays() {
			return countHours() / 24.0;
		}

		/**
		 * Each ADT method returns 0 when no hour has data.
		 */
		public double getADTCars() {
			double days= countDays();
			if (days == 0) return 0;
			return countCars() / days;
		}
		public double getADTShortTrucks() {
			double days= countDays();
			if (days == 0) return 0;
			return countShortTrucks() / days;
		}
		public double getADTLongTrucks() {
			double days= countDays();
			if (days == 0) return 0;
			return countLongTrucks() / days;
		}
		public double getADTTrucks() {
			return getADTShortTrucks() + getADTLongTrucks();
		}

		public AM_PM_Peak getAMPMPeakHourValues() {
			AM_PM_Peak result= new AM_PM_Peak();
			int[] volumes24= new int[24];
			// For each day, PeakHour finds the AM and PM peaks. The highest peak over all days is
			// kept, together with the truck count of that day's peak hour. volumes24 is fully
			// overwritten for each day.
			for (VehClassAndSpeedCount[] day : dataHoursByDay.values()) {
				for (int h= 0; h < 24; h++) {
					volumes24[h]= day[h].getTotal();
				}
				PeakHour ph= new PeakHour();
				ph.setFromHours(volumes24);
				if (ph.AMPeakValue > result.Peak_AM) {
					result.Peak_AM= ph.AMPeakValue;
					result.CV_AM= day[ph.AMPeakHour].getTrucks();
				}
				if (ph.PMPeakValue > result.Peak_PM) {
					result.Peak_PM= ph.PMPeakValue;
					result.CV_PM= day[ph.PMPeakHour].getTrucks();
				}
			}
			return result;
		}

		public int getCountTrucks() {
			return countShortTrucks() + countLongTrucks();
		}
		public int getCountTotal() {
			return countOther() + countCars() + getCountTrucks();
		}
		public double getFractionTrucks() {
			double total= getCountTotal();
			if (total == 0) return 0;
			return getCountTrucks() / total;
		}
		/**
		 * For example, 3000 vehicles over 48 data hours give 3000 / 2.0 = 1500 vehicles per day.
		 */
		public double getADT() {
			double total= getCountTotal();
			if (total == 0) return 0;
			double countDays= countDays();
			if (countDays == 0) return 0;
			return total / countDays;
		}

	}

	/**
	 * The CVPct values are the truck count at the peak hour divided by the peak volume, and they
	 * are 0 when there is no peak.
	 */
	public class AM_PM_Peak {
		public double Peak_AM;
		public double CV_AM;
		public double Peak_PM;
		public double CV_PM;
		public double CVPct_AM() {
			return Peak_AM > 0 ? CV_AM / Peak_AM : 0;
		}
		public double CVPct_PM() {
			return Peak_PM > 0 ? CV_PM / Peak_PM : 0;
		}
	}
	/**
	 * Holds the vehicle and truck totals of one day.
	 */
	public class ThisIsAnnoying {
		public double vehs, trucks;
		public double getFractionTrucks() {
			return vehs > 0 ? trucks / vehs : 0;
		}
	}
}
