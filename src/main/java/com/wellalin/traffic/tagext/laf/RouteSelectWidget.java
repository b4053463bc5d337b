/*
 * Builds an HTML select of routes grouped into option groups by road system, using a route
 * numbering convention that is either passed in or taken from the application's customization
 * factory. toSelect assigns route numbers to the whole list first, then adds one group per system
 * code the convention reports, in that order, and optionally an "Unknown" group for routes
 * selectRoutes returns with a null code. Groups with no routes are skipped. Options add a leading
 * null item and switch the unknown group.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Road;
import com.wellalin.traffic.common.RoadSystemCode;
import com.wellalin.traffic.common.RouteList;
import com.wellalin.traffic.common.RouteNumberingConvention;

import java.util.List;

public class RouteSelectWidget {
	public class RouteSelectWidgetOptions extends WidgetOptions {
		private RouteSelectWidgetOptions(User u) {
			super(u);
		}
		public boolean addNoSelection = false;
		public boolean addUnknownSystemType = true;
	}
	public final RouteSelectWidgetOptions options;
	private final RouteNumberingConvention rnc;

	public RouteSelectWidget(User user) {
		this(user, WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRouteNumberingConvention());
	}

	public RouteSelectWidget(User user, RouteNumberingConvention _rnc) {
		this.options = new RouteSelectWidgetOptions(user);
		this.rnc = _rnc;
	}

	public HTMLSelect toSelect(String name, RouteList routes) throws Exception {
		HTMLSelect result = new HTMLSelect(name);
		// Added before the empty check, so an empty route list still yields a select holding just
		// this item when addNoSelection is set.
		if(options.addNoSelection) result.addNullItem(false);
		if(routes.size()==0)
			return result;

		List<RoadSystemCode> routeTypes = rnc.getRouteCodes();

		// pre calculate route ids
		rnc.assignRouteNumbers(routes);

		for(RoadSystemCode rsc : routeTypes) {
			RouteList routesOnSystem = rnc.selectRoutes(routes, rsc);
			addOptGroup(result, routesOnSystem, rsc.getDescription());
		}
		if(options.addUnknownSystemType) {
			RouteList routesOnSystem = rnc.selectRoutes(routes, null);
			addOptGroup(result, routesOnSystem, "Unknown");
		}
		return result;
	}
	public HTMLSelect toSelect(String name) throws Exception {
		// Without an explicit list, the routes offered are those returned by
		// getRoutesWithStations.
		RouteList routes = WimnetWebHelper.getWimnetService().getPs().getPsStationRoadReferencing().getRoutesWithStations();
		return this.toSelect(name, routes);
	}

	public void addOptGroup(HTMLSelect result, RouteList routesOnSystem, String rscDesc) {
		if(routesOnSystem.size()==0) return;
		// The group starts empty with no selected value; each route becomes an option whose value
		// is its client id and whose label is its upper-cased description, or null when it has
		// none; none are preselected.
		HTMLSelect.HTMLOptGroup og = result.addOptGroup(rscDesc, new Object[0], new Object[0], null);
        for(Road rd : routesOnSystem)
          og.addItem(rd.getClientId(),
        		  rd.getDescription()!=null ? rd.getDescription().toUpperCase() : null,
        		  false);
	}
}
