/*
 * Computes traffic growth between each current-year publication record and that station's most
 * recent earlier publication of the same property. It totals the growth per station group and
 * statewide. For each record, doFilterOther fetches the earlier publication from PsPublications,
 * resolves the station's road class and site id through PsSite, and takes its groups in the
 * selected category from PsSiteGroup. It updates one RegionAADTValue per group plus the shared
 * StatewideAADTValue. An optional listener receives one row per station. toResult must run after
 * filtering to turn the totals into a BlanketCountReportResult.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

import java.util.HashMap;
import java.util.Iterator;

class GrowthFromAdjoiningCountResultStructure extends VehicleFilter {
	private WimnetProgressMeter.MeterCounter meter; // stores progress information and passes messages

	private PsSite psSite;
	private PsSiteGroup psSitegroup;
	private PsPublications psPubs;
	private StationGroupCategory selectedCategory;

	/**
	 * Accumulators are created on demand the first time a group name is seen.
	 */
	private HashMap<String, RegionAADTValue> groupByRoadClassResult = new HashMap<>();
	// main container that stores accumulated result for station
	// groups. Indexed by group name

	private final StatewideAADTValue stateWide;// stores all accumulated data
												// regardless of group

	private int[] accuracyRatings;

	private double maxGrowthAllowed;

	private VehicleFilter optionalListener;

	/**
	 * Counts current records that have no earlier publication, and is shown in each related
	 * progress message.
	 */
	private int countNoPreviousResult = 0;

	public GrowthFromAdjoiningCountResultStructure(User user, boolean actualOrAllCounts, double maxGrowthAllowed,
			StationGroupCategory cat, VehicleFilter optionalListener, PsSite psSite, PsSiteGroup psSitegroup,
			PsPublications psPubs, WimnetProgressMeter meter) throws Exception {
		this.meter = meter.createCounter(50);
		this.psSite = psSite;
		this.psSitegroup = psSitegroup;
		this.psPubs = psPubs;
		this.selectedCategory = cat;
		this.optionalListener = optionalListener;

		if (actualOrAllCounts)
			accuracyRatings = AnnualPublicationAccuracy.getMeasuredRatings();

		// The road class count of 20 matches the putSummary(year, 20) call in toResult.
		stateWide = new StatewideAADTValue(maxGrowthAllowed, 20);
		this.maxGrowthAllowed = maxGrowthAllowed;
	}


	/**
	 * Sums, over the records that have a previous publication, the time spent finding it (index 0)
	 * and the time spent looking up the station (index 1).
	 */
	private long[] timeSpentSearching = new long[3];


	@Override
	public boolean doFilterOther(Object value) throws Exception {

		meter.add();
		long[] splitTimes = new long[3];
		long start = TimeUtils.now(false);

		/**
		 * Current year stations
		 */
		AnnualPublicationStationRecord spvCurrent = (AnnualPublicationStationRecord) value;

		/**
		 * previous year stations
		 */
		AnnualPublicationStationRecord spvPrevious = psPubs.getMostRecentPublication(spvCurrent.getYear(),
				spvCurrent.getClientID(), spvCurrent.getProperty(), accuracyRatings);

		long later1 = TimeUtils.now(false);
		splitTimes[0] = later1 - start;
		// The -1 defaults are only seen if the station lookup fails, and in that case the method
		// returns before using them.
		int rfc = -1;
		String stationId = spvCurrent.getClientID();
		int siteId = -1;

		try {
			TrafficMonitoringStation station = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId,
					false);

			rfc = station.getRoadClassAsInt();
			siteId = station.getId();

		} catch (Exception ex) {
			this.meter.getMeter().error(stationId, ex);
			// Returning false rejects the record: nothing is accumulated and the listener is not
			// told about it.
			return false; // skip
		}
		splitTimes[1] = TimeUtils.now(false) - later1;

		if (spvPrevious != null) {

			long later2 = TimeUtils.now(false);
			SiteGroupList stationGroups = psSitegroup.getPublicStationGroups(siteId).getCategory(selectedCategory);
			// Under the region category each station is expected to belong to exactly one region;
			// any other count is only logged, and the station is still processed.
			if (selectedCategory == StationGroupCategory.regn) {
				if (stationGroups.size() != 1) {
					this.meter.getMeter().action("Invalid number of regions " + stationGroups.size(), stationId);
				}
			}

			splitTimes[2] = TimeUtils.now(false) - later2;

			for (int i = 0; i < 2; i++)
				timeSpentSearching[i] += splitTimes[i];

			Double growth = null;
			RegionAADTValue regionValue = null;

			// growth and regionValue keep the values from the last group in the loop; with no
			// groups they stay null, and the listener gets a null growth and "-".
			for (SiteGroup sg : stationGroups) {
				regionValue = groupByRoadClassResult.get(sg.getName());

				if (regionValue == null) {

					regionValue = new RegionAADTValue(sg.getName(), sg.getDescription(), maxGrowthAllowed, 20);

					groupByRoadClassResult.put(sg.getName(), regionValue);
				}
				// The year gap is the difference of publication years; for example, 2023 against
				// 2021 gives 2.
				growth = regionValue.addStationAADT(rfc, spvCurrent.getOverallValue(),
						spvPrevious.getOverallValue(), spvCurrent.getYear()
								- spvPrevious.getYear(), spvCurrent.numberOfLanes(),
						spvPrevious.numberOfLanes());
			}

			if (optionalListener != null) {
				// Row layout for the listener: id, road class, current and previous values
				// truncated to int, both years, growth and the group description.
				Object[] params = { stationId, // ==0
						rfc,	// ==1
						(int) spvCurrent.getOverallValue(),	// ==2
						(int) spvPrevious.getOverallValue(),// ==3
						spvCurrent.getYear(),			// ==4
						spvPrevious.getYear(),			// ==5
						growth, // ==6
						regionValue != null ? regionValue.regionDesc : "-"	// ==7, station may have no groups
				};
				optionalListener.consumeOther(params);
			}
			// Added once per station with a previous publication, even when it belongs to no
			// group; such stations are also counted just below.
			stateWide.addStationAADT(rfc, spvCurrent.getOverallValue(), spvPrevious.getOverallValue(),
					spvCurrent.getYear() - spvPrevious.getYear(), spvCurrent.numberOfLanes(),
					spvPrevious.numberOfLanes());

			if (stationGroups.size() == 0) {
				stateWide.stationsWithNoRelevantGroups++;
			}

		} else {
			countNoPreviousResult++;

			if (optionalListener != null) {

				// Without an earlier publication, the previous-year columns hold "-" so the row
				// keeps the same eight positions.
				Object[] params = { stationId, // ==0
						rfc,	// ==1
						(int) spvCurrent.getOverallValue(),	// ==2
						"-", // ==3
						spvCurrent.getYear(), // //==4
						"-",		// ==5
						"-",		// ==6
						"-",		// ==7
				};
				optionalListener.consumeOther(params);
			}
			this.meter.getMeter().action("No previous " + spvCurrent.getProperty() + " result",
					stationId + " : " + spvCurrent.getYear() + " (" + this.countNoPreviousResult + ")");
		}
		return true;
	}

	/**
	 * Must be called after filtering is finished.
	 * 
	 * Organizes the region-by-roadclass results for output to report
	 */
	public BlanketCountReportResult toResult(int year) throws Exception {

		// A new result is built on each call from the totals gathered so far.
		BlanketCountReportResult result = new BlanketCountReportResult();

		result.putSummary(year, 20);

		/**
		 * For output
		 */
		Iterator<RegionAADTValue> it2 = groupByRoadClassResult.values().iterator();
		while (it2.hasNext()) {
			RegionAADTValue regionValue = it2.next();
			// Average growth goes into the first average slot, and the second slot is null.
			result.putRegion(regionValue.region,

			regionValue.currentNumberOfStationsIncluded(), regionValue.previousNumberOfStationsIncluded(), regionValue
					.getAverageGrowth(), null,

			regionValue.currentNumberOfStationsRejected, regionValue.previousNumberOfStationsRejected);
		}

		result.putStatewide(stateWide.region,

		stateWide.currentNumberOfStationsIncluded(), stateWide.previousNumberOfStationsIncluded(), stateWide
				.getAverageGrowth(), null,

		stateWide.currentNumberOfStationsRejected, stateWide.previousNumberOfStationsRejected,

		stateWide.stationsWithNoRelevantGroups,

		stateWide.getRFC_By_Growth_Freq());

		return result;
	}
}
