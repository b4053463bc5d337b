/*
 * Turns a route, named either by a numeric key or by a name, into a GeoJSON feature or into
 * statistics filled on a caller-supplied result. get tries the key first and falls back to a name
 * lookup that yields a route pair, while setNetworkObjectStats takes exactly one of these two
 * paths.
 */
package com.wellalin.trafficserver;

import com.ixnovia.io.json.GeoJSONFeature;
import com.ixnovia.io.json.GeoJSONParser;

import solvedex.domod.IsGCObjectKey;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkRoutePair;
import solvedex.traffic.network.io.GCNetworkObjectToGeoJson;

public class ToGeoJSON_Route extends AbstractToGeoJSON {


  @Override
  public GeoJSONFeature get(OpenGeoNetworkID networkID, String ID) throws Exception {

    GeoJSONFeature feature = null;

    // A string accepted as a key is parsed as a long, and a route found by it becomes a single
    // LineString.
    if (IsGCObjectKey.isID(ID)) {
      long refID = Long.parseLong( ID);
      GCNetworkRoute route = ps.getPsRoutes().getRoute(networkID,refID , true);
      if (route != null) {
        GCNetworkObjectToGeoJson.GeoJSONElement<GeoJSONParser.LineString> geojson = gcprinter.networkRouteToLineString(route);
        feature = geojson.toGeoJSONFeature();

      }
    }

    // Reached when the ID is no key or no route has it; a name match becomes a MultiLineString,
    // otherwise null is returned.
    if (feature==null) {

      GCNetworkRoutePair routePair = ps.getPsRoutes().getRouteFromName(networkID, ID, true);

      if (routePair.hasData()) {

        GCNetworkObjectToGeoJson.GeoJSONElement<GeoJSONParser.MultiLineString> geojson = gcprinter.networkRoutePairToLineStrings(routePair);
        feature = geojson.toGeoJSONFeature();
      }

    }

    return feature;
  }


  @Override
  public void setNetworkObjectStats(OpenGeoNetworkID networkID, String ID, NetworkObjectStats result) throws Exception {

    if ( IsGCObjectKey.isID(ID)) {

      result.refID = Long.parseLong(ID);
      result.record = ps.getPsRoutes().getItem(networkID, result.refID);

    } else {
      GCNetworkRoutePair routePair = ps.getPsRoutes().getRouteFromName(networkID, ID, true);
      result.record = routePair;
      result.refID = routePair.getAsLong();
    }

    // A refID of zero skips loading years and point segments, leaving those fields untouched.
    if (result.refID != 0) {

      result.years = ps.getPsStatistics().getYears(networkID, result.refID);

      result.pointSegments = ps.getPsRoutes().getPsRouteSegments().getSegments(networkID, result.refID);

    }
  }


}
