/*
 * Tags or untags the vehicle records of one location when they match any of a list of group
 * patterns. doProcess looks up the location's station and that station's vehicle classifier, and
 * parses the pattern list into sorted GroupArray values. It then hands all of these to a
 * _TagFilterByConfig, which the location's vehicle producer feeds across the request's time range.
 * The filter is initialised before production starts and is closed in the finally block whether
 * production succeeds or fails.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.ixnovia.apputils.TProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * vehicle measures matching bin tagging action
 */
public class _TagVehiclesByConfiguration extends WIMNetAction
{
   public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter progressMeter) throws Exception
   {
		int locationId = r.assertInt("_locid");
		TrafficMonitoringStation spn = super.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locationId, true);
		VehicleClassifier vc = this.getClassifier(spn.getVehicleClassifier());
		int tagindex = r.assertInt("tagid");
		// taguntag defaults to true here, while _TagVehiclesByTime defaults the same parameter to
		// false.
		boolean tagUntag = r.getParameter("taguntag", true);
		
		ArrayList<GroupArray> patterns = this.getPatterns(r.assertString("patterns"), ",");
		LocationContext lc = r.updateTimePlace();
		
		// The request's tagid is one-based and the filter takes a zero-based index, so tagid 3
		// becomes index 2.
		_TagFilterByConfig filter = new _TagFilterByConfig(r.getUser(), locationId, tagindex - 1, tagUntag, patterns, vc, progressMeter);
		try
		{
			PsVehicle.PsExportVehicle psExport = super.getWimnetService().getPs().getPsVehicle().getProducer(locationId, progressMeter);
			filter.init(spn, (TProperties)null);
			psExport.produceFromLocation(lc.getFromTime(), lc.getToTime(), -1, -1, -1, -1, true, -1, filter);
		}
    	catch (SQLException ex)
    	{
    		// Only SQLException is routed through ThrowWimnetException with the location id; any
    		// other exception propagates unchanged after the filter is closed.
    		ThrowWimnetException.SQLException(ex, locationId);
    	}
    	finally
    	{
    		filter.close();
    	}
    	return "ok";
   }

   /**
    * Any failure during the lookup yields null, so the filter can be built with a null classifier
    * instead of the request failing.
    */
   private VehicleClassifier getClassifier(String id)
   {
   		try
   		{
   			return this.getWimnetService().getUDVCQuery().getClassifier(id);
   		}
   		catch (Exception ex)
   		{   			
   			return null;
   		}
   }

   /**
    * StringTokenizer skips empty tokens, so "a,,b" gives two patterns and an empty string gives an
    * empty list. Each pattern is converted with "-" as its inner delimiter, and the result is
    * sorted by GroupArray's natural order.
    */
   private ArrayList<GroupArray> getPatterns(String patterns, String interPatternDelim) throws Exception
   {
		ArrayList<GroupArray> result = new ArrayList<GroupArray>();
		StringTokenizer st = new StringTokenizer(patterns, interPatternDelim);		
		VehicleTextGraphics vtg = new VehicleTextGraphics();
		while (st.hasMoreTokens())
		{
			result.add(new GroupArray(vtg.convertGroupPattern(st.nextToken(), "-")));
		}
		Collections.sort(result);
		return result;
	}
}
