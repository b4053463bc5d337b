/*
 * Finds stations within a radius of a point. The center comes either from an existing station's
 * coordinates, when stationid is given, or from the required lat and lng. The radius rkm is
 * clamped to 0.01–10 km, and center and radius are packed into one centroid array for a station
 * search capped at 1000 results. The list is then formatted for the requested output format.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.io.json.SimpleJSONWriter;

public class StationsNearJSON extends TrafficServerJSONHandler {

    /**
     * Default radius in km, advertised in describe and used when rkm is omitted.
     */
    private double default_radiuskm = 2.0d;

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.setInfo("Search for stations around a coordinate", JSONInputParamDescription.InputQueryType.stations, false, true, "station");
        result.addInputParam("stationid", "Station ID", null);
        result.addInputParam("lat", "Latitude", null);
        result.addInputParam("lng", "Longitude", null);
        result.addInputParam("rkm", "Radius in km - Maximum 10, Minimum 0.01 (10 meters)", default_radiuskm);
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception {
        int maxNumber = 1000;
        double rkm = request.<Double>getParameter("rkm", default_radiuskm);
        // Clamping example: rkm 25 becomes 10.0, rkm 0.001 becomes 0.01, and rkm 2 is kept.
        if(rkm > 10.0) {
            rkm = 10.0;
        }
        else if(rkm < 0.01) {
            rkm = 0.01;
        }

        // AADT and survey data are never added here; both flags stay false for either format.
        boolean addAADT = false;
        boolean addSurvey = false;

        // Layout passed to the BY_CENTROID search: latitude, longitude, radius in km; the first
        // two are filled below.
        double[] centroid = new double[]{0.0, 0.0, rkm};
        String stationid = request.getParameter("stationid");
        // stationid takes precedence, so lat and lng are ignored whenever it is present.
        if(stationid != null) {
            TrafficMonitoringStation station =
                    service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationid, false);
            centroid[0] = station.getLatLng()[0];
            centroid[1] = station.getLatLng()[1];
        }
        else {
            centroid[0] = request.<Double>assertDouble("lat");
            centroid[1] = request.<Double>assertDouble("lng");
        }

        StationList sts = new StationList();
        service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_CENTROID, centroid, false, false, maxNumber, sts);

        // For any format other than the two handled cases, result stays null and null is written.
        Object result = null;
        switch(outputFormat) {
            case trafficserver:
                result = StationFinderJSON.formatTrafficServer(sts, addAADT, addSurvey, false, false);
                break;
            case geojson:
                result = StationFinderJSON.formatGeoJSON(sts, addAADT, addSurvey, false, false);
                break;
        }
        json.writeObject(result);
    }
}
