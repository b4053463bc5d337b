/*
 * Serves the list of routes as a JSON array of maps. writeJSON reads the addstationcounts flag,
 * getRoutes gathers the routes that have stations, and convertToJSON turns each Road into a map
 * with the keys id, code, name, label and stations. Registered routes are looked up again by
 * client id before conversion, but they keep their original id and client id.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.Road;
import com.wellalin.traffic.common.RouteList;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * returns a list of all the routes
 * 
 */
public class RoutesQueryJSON extends TrafficServerJSONHandler {
	@Override
	protected void describe(JSONInputParamDescription result) {
		result.setInfo("List all the routes", JSONInputParamDescription.InputQueryType.referencing, false, true, "route");
		result.addInputParam("addstationcounts", "Add current count of stations",  null);
	}

	@Override
	public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception {
		boolean addstationcounts =  request.getParameter("addstationcounts", true); 
		Map<String, Object>[] results = getRoutes(addstationcounts);
		json.writeObject(results);
	}
	public Map<String, Object>[] getRoutes(boolean addstationcounts)
			throws Exception {
		
		RouteList routes = getRoutesWithStations(addstationcounts);
		
		return convertToJSON(routes);
	}
	private Map<String, Object>[] convertToJSON(RouteList routes) {
		// The array is sized from routes.size(), so the counter i fills exactly one slot per Road.
		// A generic array has to be created as a raw Map, which is why the unchecked warning is
		// suppressed.
		@SuppressWarnings("unchecked")
		Map<String, Object>[] results = new Map[routes.size()];
		int i = 0;
		for (Road r : routes) {
			results[i++] = toMap(r);
		}
		return results;
	}
	public RouteList getRoutesWithStations(boolean addstationcounts)
			throws Exception {
		RouteList routesWithStations =  service.getPs()
				.getPsStationRoadReferencing().getRoutesWithStations();
		RouteList result = new RouteList();
		for (Road r : routesWithStations) {
			// registered routes are reloaded by client id, keeping the original client id and id
			if (r.registered) { 
				String clientRouteID = r.getClientId();
				int id = r.getId();
			 	// The loop variable is replaced by the route fetched by client id. The next two
			 	// lines copy back the saved client id and id, so the output still carries the
			 	// original identifiers rather than whatever the lookup returns.
			 	r = service.getPs().getPsStationRoadReferencing().getRoute(clientRouteID);
			 	r.setClientId(clientRouteID);
			 	r.setId(id);
			}
			result.add(r);
		}
		return result;
	}
	private HashMap<String, Object> toMap(Road rd) {
		HashMap<String,Object> result = new HashMap<>();
		// The map keys do not follow the Road getters: "code" holds the route number, "name" the
		// client id and "label" the description.
		result.put("id", rd.getId());
		result.put("code", rd.getRouteNumber());
		result.put("name", rd.getClientId());
		result.put("label", rd.getDescription());
		result.put("stations", rd.getNumberOfStations());
		return result;
	}
	
	
	
}
