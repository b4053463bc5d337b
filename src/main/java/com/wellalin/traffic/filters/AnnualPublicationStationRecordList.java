/*
 * Collects the annual publication station records that pass through the filter chain into a list.
 * It reports the running count to an optional progress meter and lets callers iterate over the
 * collected records afterwards.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnnualPublicationStationRecordList 
		extends VehicleFilter
		implements Iterable<AnnualPublicationStationRecord>
{
	public	final List<AnnualPublicationStationRecord> result = new ArrayList<AnnualPublicationStationRecord>();
	
	private WimnetProgressMeter meter;
	
	public AnnualPublicationStationRecordList(WimnetProgressMeter meter) {
		this.meter = meter;
	}

	public void addPub(AnnualPublicationStationRecord rec) {
		result.add(rec);
	}
	
	@Override
	public boolean doFilterOther(Object obj) throws Exception
	{
		// Each non-vehicle object is cast unchecked, so anything other than an
		// AnnualPublicationStationRecord throws ClassCastException here; returning true passes the
		// object on down the chain.
		addPub((AnnualPublicationStationRecord)obj);
		
		if(meter != null)
			meter.progress(result.size());
	
		return true;
	}
	
	@Override
	public Iterator<AnnualPublicationStationRecord> iterator()
	{
		return result.iterator();
	}
	
}
