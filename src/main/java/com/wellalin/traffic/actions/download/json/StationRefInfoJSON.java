/*
 * Answers a point query with the nearest linear-referenced road element. writeJSON reads lat, lng
 * and a tolerance, asks the application's LRS for the nearest match within that tolerance,
 * flattens the match into a map through toJSON and writes that map. When the match has no primary
 * region ID, a standard ArcGIS server query by coordinate is tried, and its answer or its
 * exception message is added to the same map. toShortStationProps builds a smaller map from a
 * station using the same key names.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.CustomLinearReferencingService;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.thirdparty.esri.ArcGISServerStandardQueries;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.HashMap;
import java.util.Map;

public class StationRefInfoJSON extends TrafficServerJSONHandler {

    /**
     * Default search tolerance in meters, used both as the advertised default of "tol" in describe
     * and as the fallback when the request omits it.
     */
    private double default_tolerance_m = 10;

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.inputQueryType = JSONInputParamDescription.InputQueryType.referencing;
        result.description = "Gets a nearby linear element from a coordinate";
        result.addInputParam("lat", "Latitude", null);
        result.addInputParam("lng", "Longitude", null);
        result.addInputParam("tol", "Tolerance in meters", default_tolerance_m);
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception {
        // A missing lat or lng falls back to 0.0 rather than failing, so a request without
        // coordinates still queries the point (0, 0).
        double[] latLng = new double[] {
                request.<Double>getParameter("lat", 0.0),
                request.<Double>getParameter("lng", 0.0)
        };
        double toleranceMeters = request.<Double>getParameter("tol", default_tolerance_m);

        CustomLinearReferencingService.LRSResult lrsResult =
                service.getApplicationCustomizationFactory().getLRS().getNearest(latLng, toleranceMeters);

        HashMap<String,Object> _info = toJSON(lrsResult);

        // The external region lookup runs only when the LRS result lacks a region ID, and it goes
        // under "primary_region_name", a separate key from the "primaryregion" set by toJSON.
        if(lrsResult.getPrimaryRegionID() == null) {
            try {
                String ID = ArcGISServerStandardQueries.getPrimaryRegion(new double[] { latLng[0], latLng[1] });
                if(ID != null) {
                    _info.put("primary_region_name", ID);
                }
            } catch(Exception ex) {
                _info.put("error", ex.getMessage());
            }
        }

        json.writeObject(_info);
    }

    /**
     * Copies each LRS result field under its JSON key as returned, so a null getter gives a null
     * entry; "num_lanes" is taken from result.size().
     */
    private static HashMap<String, Object> toJSON(CustomLinearReferencingService.LRSResult result) throws Exception {

        HashMap<String, Object> _info = new HashMap<String, Object>();
        _info.put("srcrecid", result.REC_ID);
        _info.put("primary_region_id", result.getPrimaryRegionID());
        _info.put("primaryregion", result.getPrimaryRegionName());
        _info.put("city", result.getCity());
        _info.put("lrsid", result.getLRSId());
        _info.put("lrsmeasure", result.getLRSDFO());
        _info.put("rfc", result.getRoadClassAsInt());
        _info.put("road_system", result.getFunctionalSystem());
        _info.put("route", result.getPostedRouteNumber());
        _info.put("route_2", result.getRoutes().getSecondaryRouteNumber());
        _info.put("road", result.getRoad());
        _info.put("description", result.getDescription());
        _info.put("num_lanes", result.size());
        _info.put("map_ref", result.getMapRef());
        _info.put("exitno", result.getExitNumber());
        _info.put("lrs_startkm", result.getLRS_SegmentDFOStart());
        _info.put("lrs_endkm", result.getLRS_SegmentDFOEnd());
        _info.put("lrs_segmentid", result.getLRS_ClientSegmentID());
        return _info;
    }

    /**
     * Uses the same key names as toJSON for the six fields they share, so a client can read
     * station props and LRS results alike.
     */
    public static Map<String,Object> toShortStationProps(TrafficMonitoringStation station) {
        HashMap<String,Object> m = new HashMap<String, Object>();
        m.put("route", station.getPostedRouteNumber());
        m.put("primaryregion", station.getPrimaryRegionName());
        m.put("primary_region_id", station.getPrimaryRegionID());
        m.put("rfc", station.getRoadClassAsInt());
        m.put("lrsid", station.getLRSId());
        m.put("lrsmeasure", station.getLRSDFO());
        return m;
    }
}
