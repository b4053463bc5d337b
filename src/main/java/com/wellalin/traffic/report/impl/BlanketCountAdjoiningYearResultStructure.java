/*
 * Gathers annual publication station records into a per-station map, then turns them into
 * current-year and previous-year AADT totals per station group and statewide. Records come in
 * through doFilterOther in two passes. Before each pass, setFilterCurrentOrPrevious decides
 * whether its records fill a station's current-year or previous-year side. After both passes,
 * toResult looks up each station's road class and its public groups in the selected category. It
 * feeds each station's pair of values into one RegionAADTValue per group and into one
 * StatewideAADTValue, then writes both into the given BlanketCountReportResult.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

import java.util.HashMap;
import java.util.Iterator;

class BlanketCountAdjoiningYearResultStructure extends VehicleFilter {
	private WimnetProgressMeter.MeterCounter meter; // stores progress information and passes messages

	/**
	 * Must be set before each filtering pass, because add passes it to StationPublicationValue to
	 * pick the year side that a record fills.
	 */
	private boolean currentYearIsFiltering; // reinitialized by given method

	// accumulated publication data, keyed by station id
	private HashMap<String, StationPublicationValue> stationPublicationValueLookup = new HashMap<>();

	private double maxGrowthAllowed;

	public BlanketCountAdjoiningYearResultStructure(User user, WimnetProgressMeter meter, double maxGrowthAllowed) {
		this.meter = meter.createCounter(500);
		this.maxGrowthAllowed = maxGrowthAllowed;
	}

	public void setFilterCurrentOrPrevious(boolean value) {
		currentYearIsFiltering = value;
	}

	/*
	 * this assumes each AnnualPublicationStationRecord is unique and only appears once
	 * 
	 * @see com.wellalin.traffic.filters.VehicleFilter#doFilterOther(java.lang.Object)
	 */
	@Override
	public boolean doFilterOther(Object value) throws Exception {

		// Any value that is not an AnnualPublicationStationRecord throws ClassCastException here.
		AnnualPublicationStationRecord rec = (AnnualPublicationStationRecord) value;

		// Always returns true, so every record is accepted and stored.
		add(currentYearIsFiltering, rec.getClientID(), rec.getYear(), rec.getOverallValue(), rec.numberOfLanes());
		return true;
	}

	/**
	 * Stores accumulated data for each station.
	 * 
	 * @param currentOrLastYear
	 * @param stationId
	 * @param stationAADT
	 * @throws Exception
	 */
	private void add(boolean currentOrLastYear, String stationId, int year, double stationAADT, int numberOfLanes)
			throws Exception {
		meter.add();

		// A station's first record creates its entry, and later records for the same id (such as
		// its record from the other year pass) merge into it.
		StationPublicationValue existingData = stationPublicationValueLookup.get(stationId);
		if (existingData == null) {
			existingData = new StationPublicationValue(stationId);
			stationPublicationValueLookup.put(stationId, existingData);
		}
		existingData.addStationData(year, stationAADT, numberOfLanes, currentOrLastYear);
	}

	/**
	 * Must be called after filtering is finished.
	 * 
	 * Sets a lookup by region-by-roadclass results and organizes for output to report
	 */
	public void toResult(PsSite psSite, PsSiteGroup psSitegroup, StationGroupCategory selected_category,
			BlanketCountReportResult result) throws Exception {

		HashMap<String, RegionAADTValue> regionByRoadClassResult = new HashMap<>();
		Iterator<StationPublicationValue> it = stationPublicationValueLookup.values().iterator();

		// The meter is restarted to count stations rather than records for the result-building
		// phase.
		meter.reset("Building result");
		meter.setProgressTarget(stationPublicationValueLookup.size());
		meter.setInterval(1000L);
		StationPublicationValue spv;

		// The statewide accumulator uses the report's road class count, so its per-class tallies
		// line up with the result's columns.
		StatewideAADTValue stateWide = new StatewideAADTValue(maxGrowthAllowed, result.numberOfRoadClasses());

		while (it.hasNext()) {
			meter.add();
			spv = it.next();

			try {
				// If the station lookup or group lookup fails, the catch below logs the error
				// against the station id and moves on to the next station.
				TrafficMonitoringStation station = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID,
						spv.stationId, false);

				// A station can belong to several groups of the category, and each of them
				// receives the same values; a station with no groups still counts statewide.
				SiteGroupList regionalGroups = psSitegroup.getPublicStationGroups(station.getId()).getCategory(
						selected_category);

				for (int i = 0; i < regionalGroups.size(); i++) {

					SiteGroup sg = regionalGroups.getGroup(i);

					RegionAADTValue regionValue = regionByRoadClassResult.get(sg.getName());

					if (regionValue == null) {

						regionValue = new RegionAADTValue(sg.getName(), sg.getDescription(), maxGrowthAllowed,
								result.numberOfRoadClasses());
						regionByRoadClassResult.put(sg.getName(), regionValue);
					}

					regionValue.addStationAADT(station.getRoadClassAsInt(), spv.currentAADT, spv.lastAADT,
							spv.yearDifference(), spv.currentLanesCounted, spv.lastLanesCounted);
				}

				// Each resolved station is added statewide exactly once, whatever its group count.
				stateWide.addStationAADT(station.getRoadClassAsInt(), spv.currentAADT, spv.lastAADT,
						spv.yearDifference(), spv.currentLanesCounted, spv.lastLanesCounted);

			} catch (Exception ex) {
				this.meter.getMeter().error(spv.stationId, ex);
			}
		}

		// LOAD RESULT
		Iterator<RegionAADTValue> it2 = regionByRoadClassResult.values().iterator();
		// Regions are written in HashMap iteration order, so their order in the result is not
		// sorted.
		while (it2.hasNext()) {
			RegionAADTValue regionValue = it2.next();

			result.putRegion(regionValue.region,

			regionValue.currentNumberOfStationsIncluded(), regionValue.previousNumberOfStationsIncluded(), regionValue
					.getCurrentAverageAADT(), regionValue.getPreviousAverageAADT(),

			regionValue.currentNumberOfStationsRejected, regionValue.previousNumberOfStationsRejected);

		}

		result.putStatewide(stateWide.region,

		stateWide.currentNumberOfStationsIncluded(), stateWide.previousNumberOfStationsIncluded(), stateWide
				.getCurrentAverageAADT(), stateWide.getPreviousAverageAADT(),

		stateWide.currentNumberOfStationsRejected, stateWide.previousNumberOfStationsRejected,

		stateWide.stationsWithNoRelevantGroups,

		stateWide.getRFC_By_Growth_Freq());

	}
}
