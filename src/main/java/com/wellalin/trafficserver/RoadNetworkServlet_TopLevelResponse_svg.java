/*
 * Renders one network object as SVG for parts of the form [svg, geotype, refid]. items[1] selects
 * the GeoJSON converter and items[2] the feature, which is looked up under the server's network
 * ID, with the owner replaced as in the index response. The feature is converted by
 * SVGNetworkObjectBuilder and printed to the writer. When no feature is found the body stays
 * empty.
 */
package com.wellalin.trafficserver;

import com.wellalin.trafficserver.screens.SVGNetworkObjectBuilder;
import com.ixnovia.io.json.GeoJSONFeature;

import solvedex.domod.SolveDexProjectFileTypeEnum;
import solvedex.opengeodb.OpenGeoNetworkID;

import jakarta.servlet.http.HttpServletRequest;

import java.io.PrintWriter;

public class RoadNetworkServlet_TopLevelResponse_svg implements RoadNetworkServlet.TopLevelResponse_Get {
	@Override
	public String MIME(HttpServletRequest request) {
		return SolveDexProjectFileTypeEnum.svg.mime;
	}
	@Override
	public void doGet(String[] items, TrafficServer ts, HttpServletRequest request, PrintWriter out) throws Exception {
		String owner = request.getParameter("owner");
		OpenGeoNetworkID networkID = ts.getOpenGeoNetworkID();
		
		if (owner != null) {
			// For example, owner "abc" with state ID "7" gives the network ID string "abc_7".
			networkID = OpenGeoNetworkID.fromString(owner + "_" + networkID.getStateID());
		}

		AbstractToGeoJSON g = ts.getAsGeoJSON(items[1]); 
		GeoJSONFeature feature = g.get(networkID, items[2]);
		// A missing feature ends the request with an empty body, although the SVG content type has
		// already been set.
		if (feature == null) return;
		SVGNetworkObjectBuilder svgBuilder = new SVGNetworkObjectBuilder();
		SVGNetworkObjectBuilder.print(svgBuilder.toSVG(feature), out);
	}
}
