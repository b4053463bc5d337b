/*
 * Averages yearly growth values from annual publication lane records per station group and
 * statewide. doInit must run first: it streams station-to-group links and every station's road
 * class from PsSiteGroup and PsSite into a cache. doFilterOther then caps each record's growth to
 * plus or minus maxGrowthAllowed. It adds the capped value to the RegionAADTValue of each group
 * the cache holds for the station, and to the StatewideAADTValue. toResult writes the averages
 * into a result object that this instance keeps as a field.
 */
package com.wellalin.traffic.report.impl;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

import java.util.HashMap;
import java.util.Iterator;

class GrowthFromHistoricalResultStructure extends VehicleFilter {

	private int countResults = 0;

	/**
	 * The result is a field, so each toResult call adds to and returns the same object.
	 */
	private final BlanketCountReportResult result = new BlanketCountReportResult();

	private WimnetProgressMeter.MeterCounter counter; // stores progress information and passes messages
	private PsSiteGroup psSitegroup;
	private PsSite psStation;
	private StationGroupCategory selectedCategory;

	private HashMap<String, RegionAADTValue> regionByRoadClassResult = new HashMap<>();
	// main container that stores accumulated result for station
	// groups. Indexed by group name

	private StatewideAADTValue stateWide;// stores all accumulated data regardless of group

	/**
	 * Filled once in doInit, then read for every record, so there is no per-record lookup against
	 * PsSiteGroup or PsSite.
	 */
	private StationStationGroupLookupCache forStoringStationStationGroupRelationships = new StationStationGroupLookupCache();

	private double maxGrowthAllowed;

	public GrowthFromHistoricalResultStructure(User user, StationGroupCategory sgCat, double maxGrowthAllowed,
			PsSite psSite, PsSiteGroup psSitegroup, PsPublications ps, WimnetProgressMeter meter) throws Exception {

		this.counter = meter.createCounter(5000);

		this.selectedCategory = sgCat;

		this.psStation = psSite;
		this.psSitegroup = psSitegroup;
		this.maxGrowthAllowed = maxGrowthAllowed;

		// zero means no cap
		if (this.maxGrowthAllowed == 0)
			this.maxGrowthAllowed = Double.MAX_VALUE;

		stateWide = new StatewideAADTValue(maxGrowthAllowed, 20);

	}

	@Override
	protected void doInit() throws Exception {

		// The cache reports its loading progress through the same counter.
		forStoringStationStationGroupRelationships.setMeter(counter);
		this.counter.reset();

		this.counter.getMeter().action("Finding", this.selectedCategory.getDescription() + " station groups");
		this.psSitegroup.getStationStationGroups(this.selectedCategory, -1,
				forStoringStationStationGroupRelationships);

		this.counter.reset();
		this.counter.getMeter().action("Finding", "road class");
		this.psStation.getStations(PsSiteSearchKey.ALL, null, false, false, -1, forStoringStationStationGroupRelationships);

		this.counter.reset();
		// This only labels the next phase, in which the publication records arrive through
		// doFilterOther.
		this.counter.getMeter().action("Finding", "annual publications");
	}

	/*
	 * this assumes each AnnualPublicationStationRecord is unique and only
	 * appears once
	 * 
	 * @see com.wellalin.traffic.filters.VehicleFilter#doFilterOther(java.
	 * lang.Object)
	 */
	@Override
	public boolean doFilterOther(Object value) throws Exception {

		countResults++;

		AnnualPublicationLaneRecord growthRec = (AnnualPublicationLaneRecord) value;

		this.counter.add();

		// Example cap: with maxGrowthAllowed 0.1, a growth of -0.25 becomes -0.1, while 0.05 is
		// kept as it is.
		double growth = growthRec.value;
		if (Math.abs(growth) > maxGrowthAllowed)
			growth = growth > 0 ? maxGrowthAllowed : -maxGrowthAllowed;

		SiteGroupList regionalGroups = forStoringStationStationGroupRelationships.getGroupsForStation(growthRec
				.getStationId());

		int rfc = forStoringStationStationGroupRelationships.getRoadClassForStation(growthRec.getStationId());

		for (int i = 0; i < regionalGroups.size(); i++) {

			SiteGroup sg = regionalGroups.getGroup(i);
			RegionAADTValue regionValue = regionByRoadClassResult.get(sg.getName());

			if (regionValue == null) {

				this.counter.getMeter().action("addgroup", sg.getDescription());

				regionValue = new RegionAADTValue(sg.getName(), sg.getDescription(), maxGrowthAllowed, 20);
				regionByRoadClassResult.put(sg.getName(), regionValue);
			}

			// Each group the station belongs to gets the same capped value under the station's
			// road class.
			regionValue.addCappedGrowth(rfc, growth);
		}

		stateWide.addCappedGrowth(rfc, growth);
		return true;
	}

	public BlanketCountReportResult toResult(int year) {
		result.putSummary(year, 20);

		Iterator<RegionAADTValue> it2 = regionByRoadClassResult.values().iterator();
		while (it2.hasNext()) {
			RegionAADTValue regionValue = it2.next();
			// The same average growth fills both the current and the previous slots.
			result.putRegion(regionValue.region,

			regionValue.currentNumberOfStationsIncluded(), regionValue.previousNumberOfStationsIncluded(), regionValue
					.getAverageGrowth(), regionValue.getAverageGrowth(),

			regionValue.currentNumberOfStationsRejected, regionValue.previousNumberOfStationsRejected);
		}

		result.putStatewide(stateWide.region, stateWide.currentNumberOfStationsIncluded(),
				stateWide.previousNumberOfStationsIncluded(), stateWide.getAverageGrowth(),
				stateWide.getAverageGrowth(), stateWide.currentNumberOfStationsRejected,
				stateWide.previousNumberOfStationsRejected, stateWide.stationsWithNoRelevantGroups,
				stateWide.getRFC_By_Growth_Freq());
		return result;
	}
}
