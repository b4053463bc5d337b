/*
 * Reports year-on-year AADT growth in three ways. The first compares publication records for a
 * year and the year before, collected into one structure. The second derives growth from adjoining
 * counts. The third reads historical growth rates over a year range. Each method hands a result
 * structure to a publications query, which fills it, and then converts it to a
 * BlanketCountReportResult. A per-RFC accumulator holds station counts, AADT totals and a growth
 * histogram.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

public class _BlanketCountReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo info = new ReportInfo("blanketcount", 
				"1", 
				true,
				false,
				false,
				false,
				true,
				false,
				false,
				false,
				1088, 
				1089);
		return info;
	}

	@Override
	protected ReportResult doReport(ReportRequest req) throws Exception {
		// The request path always groups by the regn category.
		StationGroupCategory select = StationGroupCategory.regn;
		
		// "_yearfrom" is required. "maxgrowth" defaults to 0.0.
		BlanketCountReportResult result = this.reportAdjoiningYears(req.assertInt("_yearfrom"), 
				req.getParameter("maxgrowth", 0.0),
				select,
				req.getUser(),
				this.getMeter());
		
		return result;
	}
	
	/**
	 * Runs two queries into one structure. The flag is set before each query so records from
	 * `year` and from `year - 1` are kept apart. Swapping the order or skipping a flag change
	 * would mix the two years.
	 */
	public BlanketCountReportResult reportAdjoiningYears(int year, double maxGrowth, 
			StationGroupCategory select, 
			User currentUser, 
			WimnetProgressMeter meter) throws Exception {
		
		// A null group name is passed to the record query for both years.
		String stationGroupName = null;
		
		
		BlanketCountAdjoiningYearResultStructure structure = new BlanketCountAdjoiningYearResultStructure(currentUser, meter, maxGrowth);
	
		structure.setFilterCurrentOrPrevious(true);
		super.getService().getPs().getPsPublications().getRecords(stationGroupName, year, "aadt", null, false, structure);
		
		structure.setFilterCurrentOrPrevious(false);
		super.getService().getPs().getPsPublications().getRecords(stationGroupName, year - 1, "aadt", null, false, structure);
		
		BlanketCountReportResult result = new BlanketCountReportResult();
		result.putSummary(year, 20);
		structure.toResult(this.getService().getPs().getPsSite(), this.getService().getPs().getPsSitegroup(), select, result);
		return result;
	}
	
	
	public BlanketCountReportResult reportAdjoiningCounts(int year, String type, 
			StationGroupCategory select, 
			String stationGroupName, 
			boolean measured_only,
			double maxGrowth,
			VehicleFilter optionalFullDetail,
			User currentUser,
			WimnetProgressMeter meter) throws Exception {
		
		GrowthFromAdjoiningCountResultStructure structure = new GrowthFromAdjoiningCountResultStructure(currentUser, measured_only, maxGrowth, select,
				optionalFullDetail,
				this.getService().getPs().getPsSite(), this.getService().getPs().getPsSitegroup(), this.getService().getPs().getPsPublications(), 
				meter);
		// With measured_only false, a null accuracy array is passed to the query.
		int[] accuracy = measured_only ? AnnualPublicationAccuracy.getMeasuredRatings() : null;	
	
		super.getService().getPs().getPsPublications().getRecords(stationGroupName, year, type, accuracy, false, structure);
		
		return structure.toResult(year);
	}


	public BlanketCountReportResult reportHistoricalGrowths(int startYear, int endYear, String type,
			boolean measured_only,
			double maxGrowth,
			StationGroupCategory sgCat,
			User currentUser,
			WimnetProgressMeter meter) throws Exception {
		GrowthFromHistoricalResultStructure structure = new GrowthFromHistoricalResultStructure(currentUser, sgCat, maxGrowth,
				this.getService().getPs().getPsSite(), this.getService().getPs().getPsSitegroup(), this.getService().getPs().getPsPublications(), 
				meter);
		// The structure is initialised with null before the growth rates query fills it.
		structure.init(null);
		int[] accuracy = measured_only ? AnnualPublicationAccuracy.getMeasuredRatings() : null;	

		this.getService().getPs().getPsPublications().getGrowthRates(startYear, endYear, type, accuracy, structure);
		return structure.toResult(endYear);
	}

	
	
	/**
	 * Accumulates, for one RFC value, station and lane counts and AADT totals for the current and
	 * previous years, plus a running growth sum and histogram.
	 */
	static class GrowthDataForRFC {
		public final int RFC;
		public int currentStationCount;
		public int previousStationCount;
		
		public double currentAADT;
		public double previousAADT;
		
		public int currentLaneCount;
		public int previousLaneCount;
		
		public double totalGrowthPerStation;
		public double stationsUsedForGrowth;
		
		
		protected GrowthDataForRFC(int RFC) {
			this.RFC = RFC;
		}
		
		/**
		 * Row 0 counts positive growths and row 1 counts zero or negative ones. Each row has 20
		 * buckets, one per whole percentage point of magnitude.
		 */
		public final int[][] frequencyOfGrowths = new int[2][20];
		
		public void addGrowth(double growth) {
			totalGrowthPerStation += growth;
			stationsUsedForGrowth++;
			
			// Zero growth falls on side 1. For example, 0.053 goes to side 0, bucket 5. A growth
			// of -0.25 gives 25, which is clamped to bucket 19.
			int side = (growth > 0) ? 0 : 1;
			int sideFactor = (int) Math.floor(Math.abs(growth) * 100);
	
			if (sideFactor >= frequencyOfGrowths[0].length) {
				sideFactor = frequencyOfGrowths[0].length - 1;
			}
			frequencyOfGrowths[side][sideFactor] += 1;
		}
		
		/**
		 * The averages return 0 rather than dividing when nothing has been counted.
		 */
		public double getCurrentAverageAADT() {
			return (currentStationCount != 0) ? currentAADT / currentStationCount : 0;
		}
		
		public double getPreviousAverageAADT() {
			return (previousStationCount != 0) ? previousAADT / previousStationCount : 0;
		}
		
		public double getAverageGrowth() {
			return (stationsUsedForGrowth != 0) ? totalGrowthPerStation / stationsUsedForGrowth : 0;
		}

	}
}
