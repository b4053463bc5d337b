/*
 * Collects one _AnnualStationStat per monitoring station and fills each with published AADT/AADTT
 * values and an annual growth factor. Stations must be added with addNewStation before
 * publications or factors arrive, because addNewPublication and receiveFactor drop anything whose
 * station is not already in the map. Publications come in as objects passing through the filter
 * hook doFilterOther. Growth factors come from StationFactorFinder callbacks, and
 * assignRemainingGrowthFactors gives every station still without one a statewide value by road
 * class.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.processor.StationFactorFinder;
import com.wellalin.traffic.ps.PsSiteGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class _AnnualStatCache extends VehicleFilter implements Iterable<_AnnualStationStat>, StationFactorFinder.ReceiveStationWithFactor{

	/**
	 * Counts every publication whose station is in the cache, including ones whose property is
	 * neither aadt nor aadtt.
	 */
	private int pubsReceived;

	/**
	 * Keyed by the station's client ID as set in addNewStation, so adding a second station with
	 * the same client ID replaces the earlier entry.
	 */
	private final HashMap<String, _AnnualStationStat> data;
	private final StationFactorFinder sff;
	
	/**
	 * Optional; when set, doFilterOther ticks it once for every object it sees, whether or not
	 * that object is a publication.
	 */
	public WimnetProgressMeter.MeterCounter meter;
	
	public _AnnualStatCache(StationFactorFinder growthProfiles) {
		this.data = new HashMap<String, _AnnualStationStat>();
		this.sff = growthProfiles;
	}
	
	
	public _AnnualStationStat addNewStation(TrafficMonitoringStation station) {
		_AnnualStationStat stat = new _AnnualStationStat(station.getId());
		stat.stationId = station.getClientID();
		stat.RFC = station.getRoadClassAsInt();
		stat.parentStationId = station.getParentStationId();
		stat.sectionLengthKm = station.getLRS_SegmentLengthKm();
    	
    	this.data.put(stat.stationId, stat);
    	return stat;
	}

	/**
	 * Returns the integer site IDs, not the client-ID strings used as map keys.
	 */
	public Set<Integer> getStationsWithoutGrowthFactors() {
		HashSet<Integer> result = new HashSet<Integer>();
		for(_AnnualStationStat stat: this.data.values())  
    		if (stat.growthFactorSource == null)
    			result.add(stat.siteID);
    	return result;
	}


	/**
	 * Only stations with no source yet are filled, so factors set earlier by receiveFactor are
	 * kept; the factor is looked up by the station's road class.
	 */
	public void assignRemainingGrowthFactors(TrafficFactor factors) {
		for(_AnnualStationStat stat: data.values())  
    		if (stat.growthFactorSource == null) {
    			double factor = factors.getValue(stat.RFC);
    			stat.setGrowthFactor(factor, "STATEWIDE");
    		}
	}


	@Override
	public void receiveFactor(PsSiteGroup.StationStationGroup ssg, double factor) {
		// Factors for stations that are not in the cache are ignored.
		_AnnualStationStat stat = data.get(ssg.getStationId());
		if (stat == null) return;
		stat.setGrowthFactor(factor, ssg.getGroup().getDescription());
	}
	
	public _AnnualStationStat addNewPublication(AnnualPublicationStationRecord obj)
	{
		// Returns null and counts nothing when the client ID is unknown.
		_AnnualStationStat stat = data.get(obj.getClientID());
		if (stat != null)
		{
			if (obj.getProperty().equals("aadt"))
				stat.AADT.set(obj);
			else if (obj.getProperty().equals("aadtt"))
				stat.AADTT.set(obj);
			pubsReceived++;
		}
		return stat;
	}

	
	// Annual Stations Filter
    @Override
    public boolean doFilterOther(Object v) throws Exception {
		if(v instanceof AnnualPublicationStationRecord)
			addNewPublication((AnnualPublicationStationRecord) v);
		if (this.meter != null)
			this.meter.add();
    	return false;
   }

   public _AnnualStationStat getStat(String stationId)
   {
 	   return this.data.get(stationId);
   }


	@Override
	public Iterator<_AnnualStationStat> iterator() {
		return this.data.values().iterator();
	}
	
	public int size()
	{
		return this.data.size();
	}
	
	public int numberOfPublications()
	{
		return this.pubsReceived;
	}
}
