/*
 * Builds an in-memory index, keyed by station id, of each station's road functional class and site
 * groups, filled as objects pass through doFilterOther. Station records set the class and
 * station-group records append a group. Both write to one record, created on first sight, so they
 * may arrive in any order. setMeter must be called before filtering starts, because every object
 * ticks the meter. Lookups return defaults for stations never seen.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteGroup;

import java.util.HashMap;

/**
 * StationStationGroupLookupCache keeps a list of groups (eg. A,B,C) each station belongs to,
 * along with the road functional class of each station.
 */
class StationStationGroupLookupCache extends VehicleFilter
{
    private HashMap<String, StationStationGroupLookupCacheRec> stations = new HashMap<String, StationStationGroupLookupCacheRec>();
    private WimnetProgressMeter.MeterCounter meter;

    public void setMeter(WimnetProgressMeter.MeterCounter meter) {
       this.meter = meter;
    }

    private void putSSG(PsSiteGroup.StationStationGroup stationStationGroup) throws Exception
    {
        StationStationGroupLookupCacheRec rec = stations.get(stationStationGroup.getStationId());
        if (rec == null) {
            rec = new StationStationGroupLookupCacheRec();
            rec.stationId = stationStationGroup.getStationId();
            stations.put(stationStationGroup.getStationId(), rec);
        }
        rec.groups.add(stationStationGroup.getGroup());

        // TODO make sure the groups list is uniq? so that the caller of getGroupsForStation does not need to concern themself with that?
    }

    private void putRFC(String stationId, int roadFunctionalClass)
    {
        StationStationGroupLookupCacheRec rec = stations.get(stationId);
        if (rec == null) {
            rec = new StationStationGroupLookupCacheRec();
            rec.stationId = stationId;
            stations.put(stationId, rec);
        }
        rec.rfc = roadFunctionalClass;
    }

    @Override
    public boolean doFilterOther(Object obj) throws Exception
    {
        this.meter.add();

        if (obj instanceof TrafficMonitoringStation) {
           TrafficMonitoringStation station = (TrafficMonitoringStation) obj;
           // A later station record with the same id replaces the earlier class.
           this.putRFC(station.getClientID(), station.getRoadClassAsInt(0)); // TODO currentOrLast flag?
        }
        else if (obj instanceof PsSiteGroup.StationStationGroup) {
            PsSiteGroup.StationStationGroup ssgR = (PsSiteGroup.StationStationGroup) obj;
            this.putSSG(ssgR);
        }
        // Returns true for every object, including types it ignores.
        return true;
    }

    public SiteGroupList getGroupsForStation(String stationId)
    {
        StationStationGroupLookupCacheRec result = stations.get(stationId);
        // An unknown station gets a new empty list. A known station gets the stored list itself,
        // so changes the caller makes land in the cache.
        if (result == null)
           return new SiteGroupList(); // empty list
        else
           return result.groups;
    }

    public int getRoadClassForStation(String stationId)
    {
        StationStationGroupLookupCacheRec result = stations.get(stationId);
        // Zero marks a station never seen. A station known only from group records also reads 0,
        // the record's default.
        if (result == null)
           return 0; // unknown station
        else
           return result.rfc;
    }

} // StationStationGroupLookupCache
