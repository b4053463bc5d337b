/*
 * Turns an unfactored K30 value into a design hour value by multiplying it by a peak hour factor.
 * Phvdhv factor profiles for the year are loaded once at construction, and for each site the
 * profile is chosen from the first pattp station group that has one. A profile holds 84 factors,
 * one per month and weekday, and the K30 day is mapped to its month and weekday to pick one.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Factors a K30 value using the factor table defined by the pattp group
 */
public class PeakHourFactoringProcess {
	private final EstimationProfileList factorTables;
	public final int year;
	private final WimnetServiceImpl service;
	public PeakHourFactoringProcess(WimnetServiceImpl svc, int year) throws Exception {
		this.service = svc;
		this.year = year;
		factorTables = service.getPs().getPsTrafficFactors().getProfilesForYear(
				EstimationProfile.FactorType.Phvdhv, year);
	}
	/**
	 * Throws when no pattp group of the site has a profile, so no unfactored value is returned in
	 * silence.
	 */
	public double getDHVValue(
			int siteID,
			int k30Day, // day of the year where the K30 was found
			double k30UnfactoredValue
			) throws Exception {
		PeakHourFactorTable factorTable = lookupPHFactorTable(siteID, factorTables);
		if (factorTable == null) {
			throw new Exception("Peak Hour Factor pattp table not found. "+
					"You can change the default behavior by setting 'shortterm.usepeakhourfactoring=false' "+
					"in annualstatshistory/0.properties");
		}
		double peakHourFactor=factorTable.getFactor(k30Day);
		return k30UnfactoredValue * peakHourFactor;
	}
	/**
	 * Reads the K30 value and its day (PHD30) from the station's publication for this year; the
	 * publication is looked up by client id, the factor table by numeric site id.
	 */
	public double getDHVValueFromPubs(TrafficMonitoringStation tms) throws Exception {
		PublishedAnnualRecord annualRecord = service.getPs().getPsPublications()
				.getPublication(
						tms.getClientID(), 
						year, 
						new String[] {
								PublishedValueKeys.PUB_K(30), 
								PublishedValueKeys.PUB_PHD(30)
								}, 
						false
						);
		int k30Day = (int)annualRecord.getAnnualResult(PublishedValueKeys.PUB_PHD(30));
		double k30UnfactoredValue = annualRecord.getAnnualResult(PublishedValueKeys.PUB_K(30));
		return getDHVValue(tms.getId(), k30Day, k30UnfactoredValue);
	}

	/**
	 * Returns the first pattp group whose name has a profile, or null when none does.
	 */
	private PeakHourFactorTable lookupPHFactorTable(int siteID, EstimationProfileList factorTables) throws Exception {
		SiteGroupList groups = service.getPs().getPsSitegroup().getPublicStationGroups(siteID);
		for (SiteGroup sg : groups) {
			if (sg.getCategory() == StationGroupCategory.pattp) {
				EstimationProfile ep = factorTables.getFromGroupName(sg.getName());
				if (ep != null) {
					return new PeakHourFactorTable(ep);
				}
			}
		}
		return null;
	}

	public static class PeakHourFactorTable {
		final EstimationProfile table;
		PeakHourFactorTable(EstimationProfile f) {
			this.table = f;
		}

		private int getIndex(
				int monthJanEq0, 
				int dowSunEq1) { // 1 to 7 1=sun 7=sat
			// Twelve months of seven days give indexes 0 to 83, e.g. February (1) on a Wednesday
			// (4) gives 1*7+3 = 10, and December on a Saturday gives 83.
			return monthJanEq0 * 7 + (dowSunEq1-1);
		}
		public double getFactorFrom84Values(
				int monthJanEq0, 
				int dowSunEq1) { // 1 to 7 1=sun 7=sat
			int factorIndex = getIndex(monthJanEq0, dowSunEq1);
			return table.getValue(factorIndex);
		}
		/**
		 * The day is added to 1 January of the table's year, so 0 maps to 1 January and 31 to 1
		 * February; Calendar's months start at 0 and its weekdays at Sunday = 1, matching
		 * getIndex.
		 */
		public double getFactor(int dayOfYear) {
			GregorianCalendar gc = TimeUtils.newCalendar(table.getYear(), Calendar.JANUARY, 1);
			gc.add(Calendar.DAY_OF_MONTH, dayOfYear);
			int monthJanEq0 = gc.get(Calendar.MONTH);
			int dowSunEq1 = gc.get(Calendar.DAY_OF_WEEK);
			return getFactorFrom84Values(monthJanEq0, dowSunEq1);
		}
	}
}
