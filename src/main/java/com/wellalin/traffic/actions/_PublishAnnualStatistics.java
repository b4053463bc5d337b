/*
 * Turns annual traffic report results into annual publication records and back. The request entry
 * point loads a cached report item, or a template result if the cache lookup throws. If the item
 * succeeded and the publication type is standard volumes, it starts a publication job and feeds
 * one converted record per error-free lane result into the job's filter. convertNew builds
 * station-level records from per-lane results and optional site-level design-hour data, then
 * derives station totals, and can push everything into a filter. Within convertNew, lane records
 * must be added to each station record before station totals are read from it. The second
 * convertOld rebuilds a simple report result from a published record.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.StatisticsCalculator;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.report.util.AADTReportResult;
import com.wellalin.traffic.report.util.AADTReportResultSiteLevel;
import com.wellalin.traffic.report.util.AADTReportSimpleResult;

import solvedex.traffic.formats.WKClassificationSystemName;

import java.util.ArrayList;
import java.util.List;

public class _PublishAnnualStatistics extends WIMNetAction {

	/**
	 * Design hour used in both hour tables and as the hour under which short-term K, D and PHD
	 * values are published.
	 */
	public static final int REPORT_PERM_DESIGN_HOUR = 30;

	/**
	 * Hours checked for permanent stations; convertNew checks each of these hours and publishes it
	 * under the same number.
	 */
	private static final int[] kAndDFactorHours_Perm = new int[] { 1, 10, 20,
			REPORT_PERM_DESIGN_HOUR, 40, 50, 60, 70, 80, 85, 90, 100, 200, };

	/**
	 * Short-term table; convertNew reads only its first entry, hour 1, and publishes that result
	 * under REPORT_PERM_DESIGN_HOUR, so hour 1 appears as hour 30.
	 */
	private static final int[] kAndDFactorHours_Short = new int[] { 1,
			REPORT_PERM_DESIGN_HOUR, };

	/**
	 * true selects the short-term table, false the permanent one.
	 */
	public static int[] kAndDFactorHours(boolean shortOrPerm) {
		return shortOrPerm ? kAndDFactorHours_Short : kAndDFactorHours_Perm;
	}

	public _PublishAnnualStatistics() {
	}

	/**
	 * Reads the request and delegates. overwrite defaults to true and publicationtype defaults to
	 * the standard-volumes id; reportkey, totalaccuracy and truckaccuracy are read through the
	 * assert accessors.
	 */
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper req,
			WimnetProgressMeter meter) throws Exception {

		User user = req.getUser();
		String reportkeyString = req.assertString("reportkey");
		boolean overwrite = req.getParameter("overwrite", true);
		String templateresult = req.getParameter("templateresult");
		String templateresultitem = req.getParameter("templateresultitem");
		String typeOfPublication = req.getParameter("publicationtype",
				PublicationJob.PubJobOperationType.standardvolumes.getId());
		int totalAccuracy = req.assertInt("totalaccuracy");
		int truckAccuracy = req.assertInt("truckaccuracy");
		String comment = req.getParameter("comment");

		return doProcess(user, reportkeyString, overwrite, templateresult,
				templateresultitem, typeOfPublication, totalAccuracy,
				truckAccuracy, comment);

	}

	public String doProcess(User user, String reportkeyString,
			boolean overwrite, String templateresult,
			String templateresultitem, String typeOfPublication,
			int totalAccuracy, int truckAccuracy, String comment)
			throws Exception {
		// The parsed key supplies both the cache lookup and, in the fallback, the report name used
		// to find the template.
		ReportCacheKey reportkey = ReportCacheKey.fromKey(reportkeyString);

		ReportCacheItem item = null;

		// Any exception from the cache lookup switches to the template path, which selects a
		// result and item by the templateresult and templateresultitem names from the request.
		try {
			item = getWimnetService().getReporter().getCache()
					.retrieve(reportkey);
		} catch (Exception ex) {
			// from template
			item = getWimnetService().getTemplateManager()
					.get(reportkey.getReportname()).getResult(templateresult)
					.getItem(templateresultitem);
		}

		// Publishing happens only when the item reports success and the type is standard volumes;
		// otherwise nothing is written and the method still returns "ok".
		if (item.getResultInfo().success()
				&& typeOfPublication
						.equals(PublicationJob.PubJobOperationType.standardvolumes
								.getId())) {
			PsPublications ps = super.getWimnetService().getPs().getPsPublications();
			// The overwrite flag picks how the job treats existing data: overwrite when true,
			// merge when false. Converted records go to the filter returned by the job.
			VehicleFilter filter = ps
					.startJob(
							user,
							null,
							PublicationJob.PubJobOperationType.standardvolumes
									.getId(),
							comment,
							overwrite ? InsertTreatmentOfExisting.overwrite : InsertTreatmentOfExisting.merge)
					.getFilter();
			this.publishStandardVolumesNew(filter, item, user, totalAccuracy,
					truckAccuracy);
		}

		// The same "ok" is returned whether or not anything was published; failures surface only
		// as exceptions.
		return "ok";
	}

	/**
	 * Walks every result in the cache item and skips those with errors. Each remaining result must
	 * be an AADTReportResult, or the cast throws ClassCastException and stops the loop partway.
	 * Each record is built by the three-argument convertOld and handed to filter.consumeOther in
	 * item order.
	 */
	public void publishStandardVolumesNew(VehicleFilter filter,
			ReportCacheItem cacheitem, User user, int aadt_accuracy,
			int truck_accuracy) throws Exception {
		for (int i = 0; i < cacheitem.size(); i++) {
			ReportResult repres = cacheitem.get(i);
			if (!repres.hasError()) {
				PublishedAnnualRecord rec = convertOld(
						(AADTReportResult) repres, aadt_accuracy,
						truck_accuracy);
				filter.consumeOther(rec);
			}
		}
	}

	/**
	 * These are the four annual properties that the record-to-result convertOld reads at annual
	 * level; three of them are also read per month.
	 */
	public String[] getRequiredProperties() {
		return new String[] { "aadt", "aawt", "actualhours", "aadtt" };
	}

	/**
	 * Rebuilds an AADTReportSimpleResult for one lane from a published record. Each setter takes a
	 * pair: slot 0 is the normal value and slot 1 the all-data value. A key that cannot be read
	 * falls back to defaultValue through the populate helpers. The res array is shared across keys
	 * because every populate call overwrites both slots before the setter reads them.
	 */
	public AADTReportResult convertOld(PublishedAnnualRecord all, int locid,
			int endYear, int startMonth, double defaultValue) throws Exception {
		AADTReportSimpleResult result = new AADTReportSimpleResult();
		result.setStreamId(locid);
		double res[] = new double[2];

		populateAnnualResult(res, all, locid, "aadt", defaultValue);
		result.setAADT(res[0], res[1]);

		populateAnnualResult(res, all, locid, "aawt", defaultValue);
		result.setAAWT(res[0], res[1]);

		populateAnnualResult(res, all, locid, "actualhours", defaultValue);
		// Hours are published as doubles but stored as ints, so they are rounded; for example
		// 8759.6 becomes 8760.
		result.setActualHoursInYear((int) Math.round(res[0]),
				(int) Math.round(res[1]));

		populateAnnualResult(res, all, locid, "aadtt", defaultValue);
		result.setAADTT(res[0], res[1]);

		// Monthly pairs come from populateMonthlyResult, which fills both slots from the same
		// lookup, so normal and all-data monthly values are always equal here.
		for (int month = 0; month < 12; month++) {
			populateMonthlyResult(res, all, locid, month, "aadt", defaultValue);
			result.setADTM(month, res[0], res[1]);

			populateMonthlyResult(res, all, locid, month, "aawt", defaultValue);
			result.setAWTM(month, res[0], res[1]);

			populateMonthlyResult(res, all, locid, month, "actualhours",
					defaultValue);
			result.setActualHoursInMonth(month,
					(int) Math.round(res[0]),
					(int) Math.round(res[1]));
		}

		// Day indexes 0..6 here match the PUB_AADAILYPROFILE keys that the forward convertOld
		// writes for report days 1..7.
		for (int day = 0; day < 7; day++) {
			populateAnnualResult(res, all, locid,
					PublishedValueKeys.PUB_AADAILYPROFILE(day), defaultValue);
			result.setDailyVolume(day, res[0], res[1]);
		}

		for (int hour = 0; hour < 24; hour++) {
			populateAnnualResult(res, all, locid,
					PublishedValueKeys.PUB_AAHOURLYPROFILE_WEEKDAYS(hour),
					defaultValue);
			result.setHourlyProfileWeekdays(hour, res[0], res[1]);

			populateAnnualResult(res, all, locid,
					PublishedValueKeys.PUB_AAHOURLYPROFILE_ALL(hour),
					defaultValue);
			result.setHourlyProfile(hour, res[0], res[1]);
		}
		
		// The year and start month are set last and come from the caller, not from the published
		// record.
		result.setYear(endYear, startMonth);
		return result;
	}

	/**
	 * Flags that decide which station records convertNew adds to its output. isShortOrPerm is true
	 * for short-term stations.
	 */
	class OutputStatisticType {
		public boolean hasClass = true;
		public boolean hasWIM = true;
		/* short term monitoring (permanent otherwise) */
		public boolean isShortOrPerm;

		public boolean isPerm() {
			return !isShortOrPerm;
		}

		public boolean isShort() {
			return isShortOrPerm;
		}
	}

	/**
	 * Pairs the hour looked up in site-level data with the hour number used in the published K, D
	 * and PHD keys.
	 */
	class DesignHourCheck {
		int hourToCheck;
		int hourToReportAs;
	}

	/**
	 * Builds, for one station and year, a station record per property and adds one lane record per
	 * lane result. It then appends a station-total lane record (locid -1) that sums lanes, or
	 * takes their minimum for hour counts. Site-level K, D, PHD and peak-hour class values are
	 * added only when sl is non-null. The records are collected into StoredResults and, if
	 * shouldPublish is set, passed to db in that order. It returns null when there are no lane
	 * results.
	 */
	public StoredResults convertNew(AADTReportResult locResults[],
			AADTReportResultSiteLevel sl,
			TrafficMonitoringStation station,
			VehicleClassifier vc, 
			int year,
			boolean shouldPublish, 
			User user, VehicleFilter db) throws Exception {

		//
		// Output settings!
		//

		OutputStatisticType outputTypes = new OutputStatisticType();

		/*
		 * Initialize based on data.
		 * 
		 * For now assume WIM and classification are present.
		 */
		outputTypes.hasClass = true;
		// hasClass is recomputed later from the AADTT total; this initial value only holds until
		// then.
		outputTypes.hasWIM = true;

		// short term monitoring (permanent otherwise)
		outputTypes.isShortOrPerm = station.isShortTermMonitoring();

		// Short-term example: one check with hourToCheck 1 and hourToReportAs 30. Permanent
		// stations get 13 checks, each reported as its own hour.
		DesignHourCheck kAndDFactorHours[] = null;

		if (outputTypes.isShortOrPerm) {
			kAndDFactorHours = new DesignHourCheck[] { new DesignHourCheck() };
			kAndDFactorHours[0].hourToCheck = kAndDFactorHours_Short[0];
			kAndDFactorHours[0].hourToReportAs = REPORT_PERM_DESIGN_HOUR;
		} else {

			kAndDFactorHours = new DesignHourCheck[kAndDFactorHours_Perm.length];
			for (int i = 0; i < kAndDFactorHours.length; i++) {
				kAndDFactorHours[i] = new DesignHourCheck();
				kAndDFactorHours[i].hourToCheck = kAndDFactorHours_Perm[i];
				kAndDFactorHours[i].hourToReportAs = kAndDFactorHours_Perm[i];
			}
		}

		//
		// End of settings
		//

		double maxHoursFound = 0;
		// One more than the classifier maximum, so class numbers 1..max can index arrays directly;
		// for example max 13 gives length 14. Index 0 stays null in every class array.
		final int MAX_VEH_CLASS = vc.getMaximum() + 1;

		// Callers must handle the null return for a station with no lane results.
		if (locResults.length == 0) {
			return null;
		}

		String stationId = station.getClientID();

		// Station Level
		AnnualPublicationStationRecord PUB_AADT = new AnnualPublicationStationRecord(
				year, stationId, "aadt");
		AnnualPublicationStationRecord PUB_COUNTRAW = new AnnualPublicationStationRecord(
				year, stationId, "countraw");
		AnnualPublicationStationRecord PUB_LINKLEN = new AnnualPublicationStationRecord(
				year, stationId, "linklen");

		AnnualPublicationStationRecord PUB_AADTT = new AnnualPublicationStationRecord(
				year, stationId, "aadtt");
		AnnualPublicationStationRecord PUB_AAWT = new AnnualPublicationStationRecord(
				year, stationId, "aawt");
		AnnualPublicationStationRecord PUB_ACTUALHOURS_VOL = new AnnualPublicationStationRecord(
				year, stationId, "actualhours");
		AnnualPublicationStationRecord PUB_ACTUALHOURS_CLASS = new AnnualPublicationStationRecord(
				year, stationId, "actualhourscls");

		// One station record per day index 0..6, for all vehicles and for trucks.
		AnnualPublicationStationRecord PUB_AADAILYPROFILE[] = new AnnualPublicationStationRecord[7];
		AnnualPublicationStationRecord PUB_AADAILYTRUCKPROFILE[] = new AnnualPublicationStationRecord[7];
		for (int day = 0; day < 7; day++) {
			PUB_AADAILYPROFILE[day] = new AnnualPublicationStationRecord(year,
					stationId, PublishedValueKeys.PUB_AADAILYPROFILE(day));

			PUB_AADAILYTRUCKPROFILE[day] = new AnnualPublicationStationRecord(
					year, stationId,
					PublishedValueKeys.PUB_AADAILYTRUCKPROFILE(day));
		}

		AnnualPublicationStationRecord PUB_DAY_HOUR_AVERAGE[][] = new AnnualPublicationStationRecord[7][24];
		for (int day = 0; day < 7; day++) {
			for (int hour = 0; hour < 24; hour++) {
				PUB_DAY_HOUR_AVERAGE[day][hour] = new AnnualPublicationStationRecord(
						year, stationId,
						PublishedValueKeys.PUB_DAY_HOUR_AVERAGE(day, hour));
			}
		}

		// hour hourly profiles, special Mon->Fri, and all days
		AnnualPublicationStationRecord PUB_AAHOURLYPROFILE_WEEKDAYS[] = new AnnualPublicationStationRecord[24];
		AnnualPublicationStationRecord PUB_AAHOURLYPROFILE_ALL[] = new AnnualPublicationStationRecord[24];
		for (int hour = 0; hour < 24; hour++) {
			PUB_AAHOURLYPROFILE_WEEKDAYS[hour] = new AnnualPublicationStationRecord(
					year, stationId,
					PublishedValueKeys.PUB_AAHOURLYPROFILE_WEEKDAYS(hour));
			PUB_AAHOURLYPROFILE_ALL[hour] = new AnnualPublicationStationRecord(
					year, stationId,
					PublishedValueKeys.PUB_AAHOURLYPROFILE_ALL(hour));
		}

		// WIM class profiles
		AnnualPublicationStationRecord PUB_VOLCLASS[] = new AnnualPublicationStationRecord[MAX_VEH_CLASS];
		for (int vehclass = 1; vehclass < MAX_VEH_CLASS; vehclass++) {
			PUB_VOLCLASS[vehclass] = new AnnualPublicationStationRecord(year,
					stationId, PublishedValueKeys.PUB_VOLCLASS(vehclass));
		}

		// WIM and volume quality
		AnnualPublicationAccuracy aadt_accuracy = AnnualPublicationAccuracy.NOT_RATED;
		AnnualPublicationAccuracy truck_accuracy = AnnualPublicationAccuracy.NOT_RATED;

		for (int i = 0; i < locResults.length; i++) {

			if (locResults[i].getActualDataHours() > maxHoursFound)
				maxHoursFound = locResults[i].getActualDataHours();

			// The rating is based on days of data; for example 4380 actual data hours gives 182.5.
			aadt_accuracy = AnnualPublicationAccuracy
					.getRating(locResults[i].getActualDataHours() / 24.0);
			truck_accuracy = aadt_accuracy; // for now!

			// Lane level
			AnnualPublicationLaneRecord lanePUB_AADT = new AnnualPublicationLaneRecord();
			updateAnnualPublicationLaneRecord(lanePUB_AADT, stationId, year,
					locResults[i].getStreamId(), "aadt",
					locResults[i].AADT(), aadt_accuracy);

			AnnualPublicationLaneRecord lanePUB_COUNTRAW = new AnnualPublicationLaneRecord();
			updateAnnualPublicationLaneRecord(lanePUB_COUNTRAW, stationId,
					year, locResults[i].getStreamId(), "countraw",
					locResults[i].countRaw(), aadt_accuracy);

			AnnualPublicationLaneRecord lanePUB_AADTT = new AnnualPublicationLaneRecord();
			updateAnnualPublicationLaneRecord(lanePUB_AADTT, stationId, year,
					locResults[i].getStreamId(), "aadtt",
					locResults[i].AADTT(), truck_accuracy);

			AnnualPublicationLaneRecord lanePUB_AAWT = new AnnualPublicationLaneRecord();
			updateAnnualPublicationLaneRecord(lanePUB_AAWT, stationId, year,
					locResults[i].getStreamId(), "aawt",
					locResults[i].AAWT(), aadt_accuracy);

			AnnualPublicationLaneRecord lanePUB_ACTUALHOURS_VOL = new AnnualPublicationLaneRecord();
			updateAnnualPublicationLaneRecord(lanePUB_ACTUALHOURS_VOL,
					stationId, year, locResults[i].getStreamId(),
					"actualhours",
                    locResults[i].getActualHoursVol(),
                    aadt_accuracy);

			AnnualPublicationLaneRecord lanePUB_ACTUALHOURS_CLASS = new AnnualPublicationLaneRecord();
			updateAnnualPublicationLaneRecord(lanePUB_ACTUALHOURS_CLASS,
					stationId, year, locResults[i].getStreamId(),
					"actualhourscls", locResults[i].getActualHoursTrucks(),
					aadt_accuracy);

			AnnualPublicationLaneRecord lanePUB_AADAILYPROFILE[] = new AnnualPublicationLaneRecord[7];
			AnnualPublicationLaneRecord lanePUB_AADAILYTRUCKPROFILE[] = new AnnualPublicationLaneRecord[7];
			// Result getters take days 1..7 while the keys and arrays use 0..6, hence day - 1; for
			// example day 1 fills index 0.
			for (int day = 1; day < 8; day++) {
				lanePUB_AADAILYPROFILE[day - 1] = new AnnualPublicationLaneRecord();
				updateAnnualPublicationLaneRecord(lanePUB_AADAILYPROFILE[day - 1],
						stationId, year, locResults[i].getStreamId(), PublishedValueKeys.PUB_AADAILYPROFILE(day - 1),
						locResults[i].getDailyVolume(day), aadt_accuracy);
				lanePUB_AADAILYTRUCKPROFILE[day - 1] = new AnnualPublicationLaneRecord();
				updateAnnualPublicationLaneRecord(lanePUB_AADAILYTRUCKPROFILE[day
						- 1], stationId, year, locResults[i]
						.getStreamId(), PublishedValueKeys
						.PUB_AADAILYTRUCKPROFILE(day - 1), locResults[i]
						.getDailyTrucks(day), truck_accuracy);
			}

			AnnualPublicationLaneRecord lanePUB_AAHOURLYPROFILE_ALL[] = new AnnualPublicationLaneRecord[24];
			AnnualPublicationLaneRecord lanePUB_AAHOURLYPROFILE_WEEKDAYS[] = new AnnualPublicationLaneRecord[24];
			for (int hour = 0; hour < 24; hour++) {
				lanePUB_AAHOURLYPROFILE_ALL[hour] = new AnnualPublicationLaneRecord();
				lanePUB_AAHOURLYPROFILE_WEEKDAYS[hour] = new AnnualPublicationLaneRecord();

				double hVol[] = locResults[i].getHourlyVolumeAllDays(hour);
				updateAnnualPublicationLaneRecord(lanePUB_AAHOURLYPROFILE_ALL[hour],
						stationId, year, locResults[i].getStreamId(),
						PublishedValueKeys.PUB_AAHOURLYPROFILE_ALL(hour), hVol,
						aadt_accuracy);

				hVol = locResults[i].getHourlyVolumeWeekdays(hour);
				updateAnnualPublicationLaneRecord(lanePUB_AAHOURLYPROFILE_WEEKDAYS[hour],
						stationId, year, locResults[i].getStreamId(),
						PublishedValueKeys.PUB_AAHOURLYPROFILE_WEEKDAYS(hour),
						hVol, aadt_accuracy);
			}

			AnnualPublicationLaneRecord lanePUB_VOLCLASS[] = new AnnualPublicationLaneRecord[MAX_VEH_CLASS];
			for (int vehclass = 1; vehclass < MAX_VEH_CLASS; vehclass++) {
				lanePUB_VOLCLASS[vehclass] = new AnnualPublicationLaneRecord();
				updateAnnualPublicationLaneRecord(lanePUB_VOLCLASS[vehclass],
						stationId, year, locResults[i].getStreamId(),
						PublishedValueKeys.PUB_VOLCLASS(vehclass), locResults[i]
								.getVehClass(vehclass), truck_accuracy);
			}

			/*
			 * Day-of-week by hour averages
			 */
			AnnualPublicationLaneRecord lanePUB_DAY_HOUR_AVERAGE[][] = new AnnualPublicationLaneRecord[7][24];
			// AADTDH is called with -1 here for the annual day-hour value; the monthly loop below
			// passes the month 0..11 in the same position.
			for (int day = 1; day < 8; day++) {
				for (int hour = 0; hour < 24; hour++) {
					double value = locResults[i].KFactorInfo_PleaseRefactorMe
							.AADTDH(-1, day, hour);
					lanePUB_DAY_HOUR_AVERAGE[day - 1][hour] = new AnnualPublicationLaneRecord();
					updateAnnualPublicationLaneRecord(
							lanePUB_DAY_HOUR_AVERAGE[day - 1][hour], stationId,
							year, locResults[i].getStreamId(),
							PublishedValueKeys
									.PUB_DAY_HOUR_AVERAGE(day - 1, hour), value,
							aadt_accuracy);

				}
			}

			/*
			 * Monthly values
			 */

			final int ALL_DATA = 1;

			// Monthly values are set on the lane records created above, after their annual fields,
			// so each record carries both before it is added to its station record.
			for (int month = 0; month < 12; month++) {
				lanePUB_AADT.setMonthValue(month, locResults[i]
						.ADTM(month)[ALL_DATA]);
				lanePUB_COUNTRAW.setMonthValue(month, locResults[i]
						.countRaw(month)[ALL_DATA]);
				lanePUB_AADTT.setMonthValue(month, locResults[i]
						.AADTTM(month)[ALL_DATA]);
				lanePUB_AAWT.setMonthValue(month, locResults[i]
						.AWTM(month)[ALL_DATA]);
				lanePUB_ACTUALHOURS_VOL.setMonthValue(month, locResults[i]
						.getActualHoursInMonthVol()[month][ALL_DATA]);
				lanePUB_ACTUALHOURS_CLASS.setMonthValue(month, locResults[i]
						.getActualHoursInMonthTrucks()[month][ALL_DATA]);

				// dayOfWeek runs 1..7 to match the result getters and is shifted to 0..6 for the
				// arrays.
				for (int dayOfWeek = 1; dayOfWeek < 8; dayOfWeek++) {
					for (int hour = 0; hour < 24; hour++) {
						double v = locResults[i].KFactorInfo_PleaseRefactorMe
								.AADTDH(month, dayOfWeek, hour);

						lanePUB_DAY_HOUR_AVERAGE[dayOfWeek - 1][hour]
								.setMonthValue(month, v);
					}

					lanePUB_AADAILYPROFILE[dayOfWeek - 1].setMonthValue(month,
							locResults[i].getDailyVolumeForMonth(month,
									dayOfWeek)[ALL_DATA]);
					lanePUB_AADAILYTRUCKPROFILE[dayOfWeek - 1].setMonthValue(
							month, locResults[i].getDailyTruckVolumeForMonth(
									month, dayOfWeek)[ALL_DATA]);
				}

				for (int vehclass = 1; vehclass < MAX_VEH_CLASS; vehclass++) {
					lanePUB_VOLCLASS[vehclass].setMonthValue(month, locResults[i]
							.getVehClassForMonth(month, vehclass)[ALL_DATA]);
				}
			}

			// Add the lane records to the station records
			PUB_AADT.addRecord(lanePUB_AADT);
			PUB_COUNTRAW.addRecord(lanePUB_COUNTRAW);
			PUB_AADTT.addRecord(lanePUB_AADTT);
			PUB_AAWT.addRecord(lanePUB_AAWT);
			PUB_ACTUALHOURS_VOL.addRecord(lanePUB_ACTUALHOURS_VOL);
			PUB_ACTUALHOURS_CLASS.addRecord(lanePUB_ACTUALHOURS_CLASS);

			for (int day = 0; day < 7; day++) {
				PUB_AADAILYPROFILE[day].addRecord(lanePUB_AADAILYPROFILE[day]);
				PUB_AADAILYTRUCKPROFILE[day]
						.addRecord(lanePUB_AADAILYTRUCKPROFILE[day]);
			}

			for (int hour = 0; hour < 24; hour++) {
				PUB_AAHOURLYPROFILE_WEEKDAYS[hour].addRecord(lanePUB_AAHOURLYPROFILE_WEEKDAYS[hour]);
				PUB_AAHOURLYPROFILE_ALL[hour].addRecord(lanePUB_AAHOURLYPROFILE_ALL[hour]);
			}

			for (int vehclass = 1; vehclass < MAX_VEH_CLASS; vehclass++) {
				PUB_VOLCLASS[vehclass].addRecord(lanePUB_VOLCLASS[vehclass]);
			}

			for (int day = 0; day < 7; day++) {
				for (int hour = 0; hour < 24; hour++) {
					// A failure adding one day-hour lane record is printed and skipped, so the
					// remaining day-hour cells and lanes still get processed.
					try {
						PUB_DAY_HOUR_AVERAGE[day][hour]
								.addRecord(lanePUB_DAY_HOUR_AVERAGE[day][hour]);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}

		}

		// Peak-hour rows for class volumes. The first index of sl.higestHourClass is the position
		// in this array (0 or 1), not the hour number.
		final int[] peakHourIndexesForClass = new int[] { 1, REPORT_PERM_DESIGN_HOUR };

		// These arrays are filled and later added to the output only when sl is non-null.
		AnnualPublicationStationRecord PUB_K[] = new AnnualPublicationStationRecord[kAndDFactorHours.length];
		AnnualPublicationStationRecord PUB_D[] = new AnnualPublicationStationRecord[kAndDFactorHours.length];
		AnnualPublicationStationRecord PUB_PHD[] = new AnnualPublicationStationRecord[kAndDFactorHours.length];
		AnnualPublicationStationRecord PUB_VOLCLASS_PEAKHOUR[][] = new AnnualPublicationStationRecord[peakHourIndexesForClass.length][MAX_VEH_CLASS];

		// Created for every station, but it gets a lane record only when sl is non-null; it is
		// added to the output in either case.
		AnnualPublicationStationRecord VEHICLECLASSIFIER = new AnnualPublicationStationRecord(
				year, stationId, "vehclassifier");

		/* Site level has k,d values - if present */
		if (sl != null) {

			for (int designHourIndex = 0; designHourIndex < kAndDFactorHours.length; designHourIndex++) {

				// hourToCheck selects the site-level entry and hourToReportAs names the key. For a
				// short-term station, sl.hour(1) is published under PUB_K(30).
				int hourToCheck = kAndDFactorHours[designHourIndex].hourToCheck, hourToReportAs = kAndDFactorHours[designHourIndex].hourToReportAs;

				PUB_K[designHourIndex] = new AnnualPublicationStationRecord(
						year, stationId, PublishedValueKeys.PUB_K(hourToReportAs));

				AnnualPublicationLaneRecord lanePUB_K = new AnnualPublicationLaneRecord();
				// Site-level values are not lane-specific, so they are stored with locid -1.
				updateAnnualPublicationLaneRecord(
						lanePUB_K,
						stationId,
						year,
						-1,
						PublishedValueKeys.PUB_K(hourToReportAs),
						sl.hour(hourToCheck).K_Factor,
						aadt_accuracy);
				PUB_K[designHourIndex].addRecord(lanePUB_K);

				// D-stuff

				PUB_D[designHourIndex] = new AnnualPublicationStationRecord(
						year, stationId, PublishedValueKeys.PUB_D(hourToReportAs));

				AnnualPublicationLaneRecord lanePUB_D = new AnnualPublicationLaneRecord();
				updateAnnualPublicationLaneRecord(
						lanePUB_D,
						stationId,
						year,
						-1,
						PublishedValueKeys.PUB_D(hourToReportAs),
						sl.hour(hourToCheck).D_Factor, aadt_accuracy);
				PUB_D[designHourIndex].addRecord(lanePUB_D);

				// PHD
				PUB_PHD[designHourIndex] = new AnnualPublicationStationRecord(
						year, stationId, PublishedValueKeys.PUB_PHD(hourToReportAs));

				AnnualPublicationLaneRecord lanePUB_PHD = new AnnualPublicationLaneRecord();

				// PHD stores the day of year of the design hour, not a volume.
				updateAnnualPublicationLaneRecord(
						lanePUB_PHD,
						stationId,
						year,
						-1,
						PublishedValueKeys.PUB_PHD(hourToReportAs),
						sl.hour(hourToCheck).Design_Hour.dayOfYear,
						aadt_accuracy);

				PUB_PHD[designHourIndex].addRecord(lanePUB_PHD);
			}

			for (int idx = 0; idx < peakHourIndexesForClass.length; idx++) {
				final int peakHourIndexForClass = peakHourIndexesForClass[idx];

				for (int vehclass = 1; vehclass < MAX_VEH_CLASS; vehclass++) {
					String key = PublishedValueKeys.PUB_VOLCLASS_NHOUR(vehclass,
							peakHourIndexForClass);
					PUB_VOLCLASS_PEAKHOUR[idx][vehclass] = new AnnualPublicationStationRecord(
							year, stationId, key);
					AnnualPublicationLaneRecord lanePUB_VOLCLASS_PEAKHOUR = new AnnualPublicationLaneRecord();

					// The int peak-hour class volume widens to double through the single-value
					// overload.
					int phc = sl.higestHourClass[idx][vehclass];

					updateAnnualPublicationLaneRecord(
							lanePUB_VOLCLASS_PEAKHOUR,
							stationId,
							year,
							-1,
							key, phc, truck_accuracy);

					PUB_VOLCLASS_PEAKHOUR[idx][vehclass]
							.addRecord(lanePUB_VOLCLASS_PEAKHOUR);
				}
			}

			AnnualPublicationLaneRecord stationPUB_VEHICLECLASSIFIER = new AnnualPublicationLaneRecord();

			// Month -1 sends the classifier id to the annual fields, because
			// _updatePublicationLaneRecord treats any negative month as annual.
			updateMonthlyPublicationLaneRecord(stationPUB_VEHICLECLASSIFIER,
					stationId, year,
					-1,
					"vehclassifier",
					WKClassificationSystemName.fromName(vc.getName()).WKID,
					aadt_accuracy);
			VEHICLECLASSIFIER.addRecord(stationPUB_VEHICLECLASSIFIER);

		}

		// Station-total lane records use locid -1, set by updateMonthlyPublicationLaneRecord.
		AnnualPublicationLaneRecord stationPUB_AADT_STATION = new AnnualPublicationLaneRecord();
		AnnualPublicationLaneRecord stationPUB_AADTT_STATION = new AnnualPublicationLaneRecord();
		AnnualPublicationLaneRecord stationPUB_AAWT_STATION = new AnnualPublicationLaneRecord();
		AnnualPublicationLaneRecord stationPUB_ACTUALHOURS_VOL = new AnnualPublicationLaneRecord();
		AnnualPublicationLaneRecord stationPUB_ACTUALHOURS_CLASS = new AnnualPublicationLaneRecord();
		AnnualPublicationLaneRecord stationPUB_COUNTRAW_STATION = new AnnualPublicationLaneRecord();

		// Station totals: m == -1 is the annual value, 0..11 the months
		for (int m = -1; m < 12; m++) {

			double totalValue = PUB_AADT.getSumLaneValueForMonth(m);
			updateMonthlyPublicationLaneRecord(stationPUB_AADT_STATION,
					stationId, year, m, "aadt",
					totalValue,
					aadt_accuracy);

			double totalValueAADTT = PUB_AADTT.getSumLaneValueForMonth(m);
			updateMonthlyPublicationLaneRecord(stationPUB_AADTT_STATION,
					stationId, year, m, "aadtt",
					totalValueAADTT, truck_accuracy);

			double totalValueAAWT = PUB_AAWT.getSumLaneValueForMonth(m);
			updateMonthlyPublicationLaneRecord(stationPUB_AAWT_STATION,
					stationId, year, m, "aawt",
					totalValueAAWT, aadt_accuracy);

			double totalValueHoursVol = PUB_ACTUALHOURS_VOL
					.getMinLaneValueForMonth(m);
			updateMonthlyPublicationLaneRecord(stationPUB_ACTUALHOURS_VOL,
					stationId, year, m, "actualhours",
					totalValueHoursVol,
					AnnualPublicationAccuracy.Precise);

			double totalValueHoursClass = PUB_ACTUALHOURS_CLASS
					.getMinLaneValueForMonth(m);
			updateMonthlyPublicationLaneRecord(stationPUB_ACTUALHOURS_CLASS,
					stationId, year, m, "actualhourscls",
					totalValueHoursClass,
					AnnualPublicationAccuracy.Precise);

			double totalCountRaw = PUB_COUNTRAW.getSumLaneValueForMonth(m);
			updateMonthlyPublicationLaneRecord(stationPUB_COUNTRAW_STATION,
					stationId, year, m, "countraw",
					totalCountRaw,
					AnnualPublicationAccuracy.Precise);
		}

		// Totals are computed before these station-total records are added, so they are built from
		// lane records only.
		PUB_AADT.addRecord(stationPUB_AADT_STATION);

		PUB_AADTT.addRecord(stationPUB_AADTT_STATION);
		PUB_AAWT.addRecord(stationPUB_AAWT_STATION);

		PUB_ACTUALHOURS_VOL.addRecord(stationPUB_ACTUALHOURS_VOL);
		PUB_ACTUALHOURS_CLASS.addRecord(stationPUB_ACTUALHOURS_CLASS);
		PUB_COUNTRAW.addRecord(stationPUB_COUNTRAW_STATION);

		AnnualPublicationLaneRecord stationPUB_AADAILYPROFILE[] = new AnnualPublicationLaneRecord[7];
		AnnualPublicationLaneRecord stationPUB_AADAILYTRUCKPROFILE[] = new AnnualPublicationLaneRecord[7];

		for (int day = 0; day < 7; day++) {
			stationPUB_AADAILYPROFILE[day] = new AnnualPublicationLaneRecord();
			stationPUB_AADAILYTRUCKPROFILE[day] = new AnnualPublicationLaneRecord();

			for (int m = -1; m < 12; m++) {


				double totalVolValue = PUB_AADAILYPROFILE[day]
						.getSumLaneValueForMonth(m);
				updateMonthlyPublicationLaneRecord(
						stationPUB_AADAILYPROFILE[day],
						stationId, year, m,
						PublishedValueKeys.PUB_AADAILYPROFILE(day),
						totalVolValue,
						aadt_accuracy);

				double totalTruckValue = PUB_AADAILYTRUCKPROFILE[day]
						.getSumLaneValueForMonth(m);
				updateMonthlyPublicationLaneRecord(
						stationPUB_AADAILYTRUCKPROFILE[day],
						stationId, 
						year, m,
						PublishedValueKeys.PUB_AADAILYTRUCKPROFILE(day),
						totalTruckValue,
						truck_accuracy);
			}

			PUB_AADAILYPROFILE[day].addRecord(stationPUB_AADAILYPROFILE[day]);
			PUB_AADAILYTRUCKPROFILE[day]
					.addRecord(stationPUB_AADAILYTRUCKPROFILE[day]);
		}

		AnnualPublicationLaneRecord stationPUB_AAHOURLYPROFILE_WEEKDAYS[] = new AnnualPublicationLaneRecord[24];
		AnnualPublicationLaneRecord stationPUB_AAHOURLYPROFILE_ALL[] = new AnnualPublicationLaneRecord[24];

		// Hourly profiles get only an annual station total, with no monthly values.
		for (int hour = 0; hour < 24; hour++) {
			stationPUB_AAHOURLYPROFILE_WEEKDAYS[hour] = new AnnualPublicationLaneRecord();

			double totalValue = PUB_AAHOURLYPROFILE_WEEKDAYS[hour]
					.getSumLaneValueForMonth(-1);

			updateMonthlyPublicationLaneRecord(
					stationPUB_AAHOURLYPROFILE_WEEKDAYS[hour],
					stationId, year, -1,
					PublishedValueKeys.PUB_AAHOURLYPROFILE_WEEKDAYS(hour),
					totalValue,
					aadt_accuracy);
			PUB_AAHOURLYPROFILE_WEEKDAYS[hour]
					.addRecord(stationPUB_AAHOURLYPROFILE_WEEKDAYS[hour]);

			stationPUB_AAHOURLYPROFILE_ALL[hour] = new AnnualPublicationLaneRecord();

			totalValue = PUB_AAHOURLYPROFILE_ALL[hour]
					.getSumLaneValueForMonth(-1);

			updateMonthlyPublicationLaneRecord(
					stationPUB_AAHOURLYPROFILE_ALL[hour],
					stationId, year, -1,
					PublishedValueKeys.PUB_AAHOURLYPROFILE_ALL(hour),
					totalValue,
					aadt_accuracy);
			PUB_AAHOURLYPROFILE_ALL[hour]
					.addRecord(stationPUB_AAHOURLYPROFILE_ALL[hour]);
		}

		// Link length depends on the station only
		AnnualPublicationLaneRecord stationPUB_LINKLEN = new AnnualPublicationLaneRecord();

		// Link length depends only on the station and is stored as an annual value with Precise
		// accuracy.
		double sectionLengthKm = station.getLRS_SegmentLengthKm();

		updateMonthlyPublicationLaneRecord(stationPUB_LINKLEN, stationId,
				year, -1, "linklen",
				sectionLengthKm,
				AnnualPublicationAccuracy.Precise);
		PUB_LINKLEN.addRecord(stationPUB_LINKLEN);

		AnnualPublicationLaneRecord stationPUB_VOLCLASS[] = new AnnualPublicationLaneRecord[MAX_VEH_CLASS];
		for (int vehclass = 1; vehclass < MAX_VEH_CLASS; vehclass++) {
			stationPUB_VOLCLASS[vehclass] = new AnnualPublicationLaneRecord();
			// Class totals cover the annual value and each month. Their annual values later form
			// the class mix for the axle factors.
			for (int m = -1; m < 12; m++) {
				double totalValue = PUB_VOLCLASS[vehclass]
						.getSumLaneValueForMonth(m);

				updateMonthlyPublicationLaneRecord(
						stationPUB_VOLCLASS[vehclass], stationId, year, m,
						PublishedValueKeys.PUB_VOLCLASS(vehclass),
						totalValue, truck_accuracy);
			}

			PUB_VOLCLASS[vehclass].addRecord(stationPUB_VOLCLASS[vehclass]);
		}

		// Class outputs are emitted only when the AADTT record's summed lane value is positive.
		outputTypes.hasClass = PUB_AADTT.getSumLaneValue() > 0;

		AnnualPublicationStationRecord PUB_AXLE_AND_CLASS[] = null;

		// Short term stations keep no monthly AADT / AADTT values
		if (outputTypes.isShortOrPerm) {
			for (int m = 0; m < 12; m++) {
				PUB_AADT.removeMonthValue(m);
				PUB_AADTT.removeMonthValue(m);
			}
		}

		// createAxleAndClassFactors can return null; the null check before output covers that
		// case.
		if (outputTypes.hasClass) {
			PUB_AXLE_AND_CLASS = createAxleAndClassFactors(year,
					stationId, vc, stationPUB_VOLCLASS, truck_accuracy);
		}

		// Output order is fixed: base volumes, then profiles, class data and site-level values.
		// Publishing consumes the records in this order.
		StoredResults allPubs = new StoredResults();
		allPubs.add(PUB_AADT);
		allPubs.add(PUB_COUNTRAW);
		allPubs.add(PUB_LINKLEN);
		allPubs.add(PUB_ACTUALHOURS_VOL);
		allPubs.add(PUB_ACTUALHOURS_CLASS);
		allPubs.add(PUB_AAWT);
		allPubs.add(VEHICLECLASSIFIER);

		// Daily, day-by-hour and weekday hourly profiles are emitted only for permanent stations.
		if (outputTypes.isPerm()) {
			for (int day = 0; day < 7; day++) {
				allPubs.add(PUB_AADAILYPROFILE[day]);
				if (outputTypes.hasClass)
					allPubs.add(PUB_AADAILYTRUCKPROFILE[day]);

				for (int hour = 0; hour < 24; hour++) {
					allPubs.add(PUB_DAY_HOUR_AVERAGE[day][hour]);
				}
			}

			for (int hour = 0; hour < 24; hour++) {
				allPubs.add(PUB_AAHOURLYPROFILE_WEEKDAYS[hour]);
				allPubs.add(PUB_AAHOURLYPROFILE_ALL[hour]);
			}
		}

		// Short and perm is used for AAHOURLY

		for (int hour = 0; hour < 24; hour++) {
			allPubs.add(PUB_AAHOURLYPROFILE_ALL[hour]);
		}

		if (outputTypes.hasClass) {
			allPubs.add(PUB_AADTT);

			for (int vehclass = 1; vehclass < MAX_VEH_CLASS; vehclass++) {
				allPubs.add(PUB_VOLCLASS[vehclass]);
			}

			if (PUB_AXLE_AND_CLASS != null) {
				for (int i = 0; i < PUB_AXLE_AND_CLASS.length; i++)
					allPubs.add(PUB_AXLE_AND_CLASS[i]);
			}

		}

		// K, D and PHD records exist only when sl was present, so this guard must match the one
		// that filled them.
		if (sl != null) {
			for (int designHourIndex = 0; designHourIndex < kAndDFactorHours.length; designHourIndex++) {
				allPubs.add(PUB_K[designHourIndex]);
				allPubs.add(PUB_D[designHourIndex]);
				allPubs.add(PUB_PHD[designHourIndex]);

			}

			/*
			 * Loop ROWS (Peakhours)...
			 */

			if (outputTypes.hasClass) {
				for (int idx = 0; idx < peakHourIndexesForClass.length; idx++) {
					for (int vehclass = 1; vehclass < MAX_VEH_CLASS; vehclass++) {
						allPubs.add(PUB_VOLCLASS_PEAKHOUR[idx][vehclass]);
					}
				}
			}

		}

		// Every record is passed to db.consumeOther in list order, and countPublished counts them.
		// If shouldPublish is false, the records are still returned with the count left at 0.
		if (shouldPublish) {

			// Finally Save Everything
			for (AnnualPublicationStationRecord obj : allPubs.records) {
				db.consumeOther(obj);
				allPubs.countPublished++;
			}
		}

		return allPubs;

	}

	/**
	 * Holds convertNew's output in insertion order, plus a count of records handed to the filter.
	 * PUB_AADT points at the last added record whose property is "aadt", compared
	 * case-insensitively. The private constructor leaves creation to the enclosing class.
	 */
	public class StoredResults {

		public AnnualPublicationStationRecord PUB_AADT;

		private StoredResults() {

		}

		public final List<AnnualPublicationStationRecord> records = new ArrayList<AnnualPublicationStationRecord>();
		public int countPublished = 0;

		public void add(AnnualPublicationStationRecord p) {
			records.add(p);

			if (p.getProperty().equalsIgnoreCase("aadt")) {
				PUB_AADT = p;
			}
		}

	}

	/**
	 * Builds six annual station records: axles per vehicle, motorcycles, single-unit trucks,
	 * combination trucks, passenger cars and axles per truck. They are computed from the annual
	 * values of the station class totals. It returns null when either axle average is zero. All
	 * values are stored at month -1 with the truck accuracy index.
	 */
	public AnnualPublicationStationRecord[] createAxleAndClassFactors(
			int year, 
			String stationId,
			VehicleClassifier vc,
			AnnualPublicationLaneRecord[] stationPUB_VOLCLASS,
			AnnualPublicationAccuracy truck_accuracy) {

		AnnualPublicationStationRecord result[] = new AnnualPublicationStationRecord[6];

		result[0] = new AnnualPublicationStationRecord(year, stationId,
				"axlepv");
		result[1] = new AnnualPublicationStationRecord(year, stationId,
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.motorcycles));
		result[2] = new AnnualPublicationStationRecord(year, stationId,
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.single_unit_trucks));
		result[3] = new AnnualPublicationStationRecord(year, stationId,
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.combination_trucks));
		result[4] = new AnnualPublicationStationRecord(year, stationId,
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.passenger_cars));
		result[5] = new AnnualPublicationStationRecord(year, stationId,
				"axlept");

		// classMix is one longer than the class array. Entries for null records, including index
		// 0, and the extra last slot stay 0; for example 14 class slots give a 15-entry mix.
		double classMix[] = new double[stationPUB_VOLCLASS.length + 1];
		for (int vehClass = 0; vehClass < stationPUB_VOLCLASS.length; vehClass++) {
			if (stationPUB_VOLCLASS[vehClass] != null)
				classMix[vehClass] = stationPUB_VOLCLASS[vehClass].value;
		}

		double axlePerVeh = vc.averageAxlesPerVehicle(classMix);
		if (axlePerVeh == 0)
			return null;

		double axlePerTruck = vc.averageAxlesPerTruck(classMix);
		if (axlePerTruck == 0)
			return null;

		double mcycles = vc.sumVehicleClassificationSuperType(
				VehicleClassificationSuperType.motorcycles, classMix);
		double cars = vc.sumVehicleClassificationSuperType(
				VehicleClassificationSuperType.passenger_cars, classMix);
		double singleTrucks = vc.sumVehicleClassificationSuperType(
				VehicleClassificationSuperType.single_unit_trucks, classMix);
		double comboTrucks = vc.sumVehicleClassificationSuperType(
				VehicleClassificationSuperType.combination_trucks, classMix);

		result[0].addRecord(-1, axlePerVeh, truck_accuracy.getIndex());
		result[1].addRecord(-1, mcycles, truck_accuracy.getIndex());

		// When the classifier reports buses separately, they are counted with single-unit trucks.
		if (vc.bussesSeparateToSingleUnits()) {
			double buses = vc.sumVehicleClassificationSuperType(
					VehicleClassificationSuperType.buses, classMix);
			result[2].addRecord(-1, singleTrucks + buses,
					truck_accuracy.getIndex());
		} else {
			result[2].addRecord(-1, singleTrucks, truck_accuracy.getIndex());
		}

		result[3].addRecord(-1, comboTrucks, truck_accuracy.getIndex());
		result[4].addRecord(-1, cars, truck_accuracy.getIndex());
		result[5].addRecord(-1, axlePerTruck, truck_accuracy.getIndex());

		return result;
	}

	/**
	 * Annual update for a lane: passes month -1 so the values land in valuenormal and value. A
	 * single double is duplicated into both slots.
	 */
	private void updateAnnualPublicationLaneRecord(
			AnnualPublicationLaneRecord result, String stationId, int year,
			int locid, String property, double value,
			AnnualPublicationAccuracy accuracy) {

		_updatePublicationLaneRecord(result, stationId, year, -1, locid, property,
				new double[] { value, value }, accuracy);
	}

	/**
	 * Converts an int pair to the double pair that the shared helper expects.
	 */
	private void updateAnnualPublicationLaneRecord(
			AnnualPublicationLaneRecord result, String stationId, int year,
			int locid, String property, int[] valueNormalAndAll,
			AnnualPublicationAccuracy accuracy) {

		_updatePublicationLaneRecord(result, stationId, year, -1, locid, property,
				new double[] { valueNormalAndAll[0], valueNormalAndAll[1] },
				accuracy);
	}

	private void updateAnnualPublicationLaneRecord(
			AnnualPublicationLaneRecord result, String stationId, int year,
			int locid, String property, double[] valueNormalAndAll,
			AnnualPublicationAccuracy accuracy) {

		_updatePublicationLaneRecord(result, stationId, year, -1, locid, property,
				valueNormalAndAll, accuracy);
	}

	/**
	 * Station-level update with locid -1. A negative month writes the annual fields and 0..11
	 * writes that month. A single double fills both slots, but only slot 1 is used for months.
	 */
	private void updateMonthlyPublicationLaneRecord(
			AnnualPublicationLaneRecord result, String stationId, int year,
			int month, String property, double value,
			AnnualPublicationAccuracy accuracy) {

		_updatePublicationLaneRecord(result, stationId, year, month,
				-1, property, new double[] {
						value, value }, accuracy);
	}

	private void updateMonthlyPublicationLaneRecord(
			AnnualPublicationLaneRecord result, String stationId, int year,
			int month, String property, double[] valueNormalAndAll,
			AnnualPublicationAccuracy accuracy) {

		_updatePublicationLaneRecord(result, stationId, year, month,
				-1, property, valueNormalAndAll,
				accuracy);
	}

	/**
	 * Sets the record's identity fields on every call, so repeated calls on one record overwrite
	 * the station, year, locid and property. A negative month stores slot 0 as valuenormal and
	 * slot 1 as value. A month 0..11 stores only slot 1 as that month's value.
	 */
	private void _updatePublicationLaneRecord(
			AnnualPublicationLaneRecord result, String stationId, int year,
			int month, int locid, String property, double[] valueNormalAndAll,
			AnnualPublicationAccuracy accuracy) {

		result.setStationId(stationId);
		result.year = year;
		result.locid = locid;
		result.property = property;

		if (month < 0) {
			result.valuenormal = valueNormalAndAll[0];
			result.value = valueNormalAndAll[1];
		} else {
			result.setMonthValue(month, valueNormalAndAll[1]);
		}

		result.accuracy = accuracy.getIndex();
	}

	/**
	 * Builds a published record for one lane, keyed by the site's client id and end year. Each
	 * property's lane record takes the all-data value (index 1) as its value and index 0 as
	 * valuenormal; monthly values use index 1. AADTT is added only when its all-data value is
	 * above zero. Daily and hourly profiles are annual only.
	 */
	public PublishedAnnualRecord convertOld(AADTReportResult res,
			int aadt_accuracy, int truck_accuracy) throws Exception {

		PublishedAnnualRecord result = new PublishedAnnualRecord(res
				.getRequest().getSite().getClientID(), res.getEndYear());

		int locid = res.getStreamId();

		AnnualPublicationLaneRecord rec = result.addLaneRecord(locid,
				"aadt", res.AADT()[1], aadt_accuracy);
		rec.valuenormal = res.AADT()[0];

		for (int month = 0; month < 12; month++) {

			rec.setMonthValue(month, res.ADTM(month)[1]);
		}

		rec = result.addLaneRecord(locid, "aawt", res.AAWT()[1],
				aadt_accuracy);
		rec.valuenormal = res.AAWT()[0];
		
		for (int month = 0; month < 12; month++) {
			rec.setMonthValue(month, res.AWTM(month)[1]);
		}

		
		rec = result.addLaneRecord(locid,
				"actualhours",
			res.getActualHoursVol()[1],
				aadt_accuracy);
		rec.valuenormal = res.getActualHoursVol()[0];
		
		for (int month = 0; month < 12; month++) {
			rec.setMonthValue(month, res.getActualHoursInMonthVol()[month][1]);
		}

		double aadtt = res.AADTT()[1];
		if (aadtt > 0) {
		
			rec = result.addLaneRecord(locid, "aadtt",
				aadtt, truck_accuracy);
			rec.valuenormal = res.AADTT()[0];

			for (int month = 0; month < 12; month++) {
				rec.setMonthValue(month, res.AADTTM(month)[1]);
			}
		}

		// Report days 1..7 map to profile keys 0..6.
		for (int day = 1; day < 8; day++) {
		
			rec = result.addLaneRecord(locid, PublishedValueKeys.PUB_AADAILYPROFILE(day-1),
				res.getDailyVolume(day)[1],
				aadt_accuracy);
			

			rec.valuenormal = res.getDailyVolume(day)[0];

		}

		for (int hour = 0; hour < 24; hour++) {
		
			rec = result.addLaneRecord(locid,
				PublishedValueKeys.PUB_AAHOURLYPROFILE_WEEKDAYS(hour),
				res.getHourlyVolumeWeekdays(hour)[1], aadt_accuracy);
			
			rec.valuenormal = res.getHourlyVolumeWeekdays(hour)[0];

			rec = result.addLaneRecord(locid,
				PublishedValueKeys.PUB_AAHOURLYPROFILE_ALL(hour),
				res.getHourlyVolumeAllDays(hour)[1], aadt_accuracy);
			
			rec.valuenormal = res.getHourlyVolumeAllDays(hour)[0];

		}

		// Day-by-hour averages are written only when the result has a calculator. Their lane
		// records get a value but no valuenormal.
		StatisticsCalculator cal = res.getAllCalculator();

		if (cal != null) {
			// Annual averages are indexed [dayOfWeek][hour]; the monthly array is indexed
			// [month][dayOfWeek][hour].
			double annualDOW[][] = cal.getAverageDaysOfWeek(1);
			double annualDOWInMonth[][][] = cal
					.getAverageDaysOfWeekOfMonth(1);

			for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
				for (int h = 0; h < 24; h++) {
				        
					rec = result.addLaneRecord(locid,
						PublishedValueKeys.PUB_DAY_HOUR_AVERAGE(dayOfWeek, h),
						annualDOW[dayOfWeek][h], aadt_accuracy);

					for (int month = 0; month < 12; month++) {
						// only months with volume data get a monthly value
						if (res.getActualHoursInMonthVol()[month][1] > 0) {
							
							rec.setMonthValue(month,
								annualDOWInMonth[month][dayOfWeek][h]);
						}
					}

				}
			}

		}

		return result;
	}

	/**
	 * Slot 0 reads the annual value with the extra true flag, and slot 1 reads it without. Each
	 * slot falls back to defaultValue on its own exception, so a missing key sets both slots to
	 * the default.
	 */
	private static void populateAnnualResult(double[] result,
			PublishedAnnualRecord all, int locid, String key,
			double defaultValue) {

		try {
			result[0] = all.getAnnualValue(locid, key, true);
		} catch (Exception ex) {
			result[0] = defaultValue;
		}

		try {
			result[1] = all.getAnnualValue(locid, key);
		} catch (Exception ex) {
			result[1] = defaultValue;
		}
	}

	/**
	 * Both slots come from the same lookup, so they are either equal or both defaultValue.
	 */
	private static void populateMonthlyResult(double[] result,
			PublishedAnnualRecord all, int locid, int month, String key,
			double defaultValue) {

		try {
			result[0] = all.getMonthlyResult(locid, month, key);
		} catch (Exception ex) {
			result[0] = defaultValue;
		}

		try {
			result[1] = all.getMonthlyResult(locid, month, key);
		} catch (Exception ex) {
			result[1] = defaultValue;
		}
	}
}
