/*
 * Collects the URI, geo type, ID and title for the network browser page from the request.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.trafficserver.RoadNetworkServlet;
import com.wellalin.trafficserver.TrafficServer;

import solvedex.traffic.network.io.GeoType_Additional;

import jakarta.servlet.http.HttpServletRequest;

public class NetworkBrowserWidget {
	public String gcfuri;
	public String gcfuri_focus;
	public String geotype;
	public String TITLE;
	public String jscript;
	public String id;
	public NetworkBrowserWidget(TrafficServer ts, HttpServletRequest request) {
		//get the GCFURI
		gcfuri = (String) request.getAttribute("gcfuri");
		// The focus URI comes from the request attribute, before the fallback URI below is built.
		gcfuri_focus = RoadNetworkServlet.getFocusObjectUri(gcfuri);
		geotype = (String) request.getAttribute("geotype");
		if(geotype == null)
			geotype = GeoType_Additional.network.getId();
		id = request.getParameter("id");
		if(gcfuri == null){
			// Without a gcfuri attribute, the URI is built from the request, e.g. geotype "route"
			// and id "42" with no geosubtype give "/index/route/42".
			gcfuri = "/index/"+geotype+"/"+(id != null ? id :"");
			String geosubtype = request.getParameter("geosubtype"); 
			if(geosubtype != null){
				gcfuri += "/"+geosubtype;
			}
		}
		//strip the leading "/index/"
		TITLE = gcfuri.substring(7);
		jscript = ts.getRoadNetworkRoot() + gcfuri;
	}
}
