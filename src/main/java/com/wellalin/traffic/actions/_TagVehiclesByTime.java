/*
 * Tags or untags every vehicle record at one location within the request's time range by streaming
 * them from the location's vehicle producer through a _TagFilter, which is initialised first and
 * always closed.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsVehicle;
import com.ixnovia.apputils.TProperties;

import java.sql.SQLException;

public class _TagVehiclesByTime extends WIMNetAction
{
   public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter progressMeter) throws Exception
   {
		int locationId = r.assertInt("_locid");
		int tagindex = r.assertInt("tagid");
		// Defaults to false when taguntag is absent.
		boolean untag = r.getParameter("taguntag", false);
   		LocationContext lc = r.updateTimePlace();

		// The one-based tagid is shifted to the filter's zero-based index, e.g. 1 becomes 0.
		_TagFilter filter = new _TagFilter(r.getUser(), locationId, tagindex - 1, untag, progressMeter);
		try
		{
			PsVehicle.PsExportVehicle psExport = super.getWimnetService().getPs().getPsVehicle().getProducer(locationId, progressMeter);
			// The filter is initialised with a newly constructed TrafficMonitoringStation(1), not
			// with a station looked up for this location.
			filter.init(new TrafficMonitoringStation(1), (TProperties)null);
			psExport.produceFromLocation(lc.getFromTime(), lc.getToTime(), -1, -1, -1, -1, false, -1, filter);
		}
    	catch (SQLException ex)
    	{
    		// Only SQLException is converted with the location id; other exceptions propagate
    		// after the filter is closed.
    		ThrowWimnetException.SQLException(ex, locationId);
    	}
    	finally
    	{
    		filter.close();
    	}
    	return "ok";
   }
}
