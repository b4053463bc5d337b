/*
 * Builds a four-row table for a station's main route and its three alternate routes. Each row
 * holds the field's label, the route number (upper-cased by default) as plain text or an edit
 * input, and a third cell holding either a link to the segments on that route or, when editable
 * with no station, a route dropdown and an arrow anchor that copies the chosen route into the
 * row's input. With a null station, every route number is null and every system id is -1. Options
 * hold the station, DOM id, style class and display flags.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a table of route numbers associated with individual stations.
 */
public class RouteTableWidget {
	public final RouteTableWidgetOptions options;

	public static class RouteTableWidgetOptions extends WidgetOptions {
		private final TrafficMonitoringStation station;

		private RouteTableWidgetOptions(User u, TrafficMonitoringStation s) {
			super(u);
			this.station = s;
			this.styleClass = "routestable";
		}
		public boolean editable = false;
		public boolean showLinks = true;
		public String tableStyleClass() {
			return styleClass;
		}
		public boolean showRoutesAsUpperCase = true;
	}
	public RouteTableWidget(User u, TrafficMonitoringStation s) {
		this.options = new RouteTableWidgetOptions(u, s);
	}
	public HTMLTable toRoutesTable() throws Exception {
		// Index 0 is the main route and 1 to 3 the alternates, in the same order as the four rows
		// built below.
		final String [] routeNums = {
				getRouteNum(options.station, 0), getRouteNum(options.station, 1),
				getRouteNum(options.station, 2), getRouteNum(options.station, 3)
		};
		// Each route's system table order, or -1 for all four when there is no station.
		final int [] routeSystemIDs =
			{ getRouteSystemTableID(options.station,0), getRouteSystemTableID(options.station,1),
			  getRouteSystemTableID(options.station,2), getRouteSystemTableID(options.station,3) };

		HTMLTable routesTable = new HTMLTable(0, 0, 0, 3);
		routesTable.setId(options.domID);
		routesTable.setStyleClass(options.tableStyleClass());

		List<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
		// The field name given to each row is both the input's name and its DOM id, and also the
		// key the dropdown script writes into.
		rows.add(toRoutesRow(StationFieldEnum.route,      "ref_roadno",    routeNums[0],  routeSystemIDs[0]));
		rows.add(toRoutesRow(StationFieldEnum.routealt1,  TrafficMonitoringStation.TAG_ROUTEALT1, routeNums[1],  routeSystemIDs[1]));
		rows.add(toRoutesRow(StationFieldEnum.routealt2,  "ref_roadno2", routeNums[2],  routeSystemIDs[2]));
		rows.add(toRoutesRow(StationFieldEnum.routealt3,  "ref_roadno3", routeNums[3],  routeSystemIDs[3]));
		routesTable.appendBodyRows(rows.iterator());
		return routesTable;
	}

    private HTMLTableRow toRoutesRow(StationFieldEnum field,
    						  String roadNumFieldName,
    						  String routeNum,
    						  int routeSystemID) throws Exception {
    	HTMLTableRow result = new HTMLTableRow(3);
    	result.getCell(0).setValue(options.getMessage(field));

        HTMLObject routeRef = null;
    	// showLinks wins over editable: while it is true the dropdown branch is never reached, and
    	// a link is made only for a non-empty route number, otherwise the third cell stays null.
    	if(options.showLinks) {
            if(routeNum!=null && routeNum.length()>0) {
                String href = ViewStationHTMLAnchor.viewSegmentsOnRoute(routeNum, null).getHref();
                routeRef = new HTMLAnchor(href, options.getMessage(497));
            }
    	}
        else if(options.editable && options.station==null) {
    		HTMLObjectList wl = new HTMLObjectList();

    		RouteSelectWidget rsw = new RouteSelectWidget(options.user);
    		// Routes with no known system are left out of this dropdown.
    		rsw.options.addUnknownSystemType = false;
    		// For example, "ref_roadno2" gives "X_ref_roadno2_allroutes", used as the select's
    		// name and DOM id.
    		String allRoutes = "X_" + roadNumFieldName + "_allroutes";
    		HTMLSelect routeSelect = rsw.toSelect(allRoutes);
    		routeSelect.setId(allRoutes);
    		// When no route groups were added the select is empty, so routeRef stays null and no
    		// helper is shown.
    		if(routeSelect.numberOfItems()>0) {
        		// Copies the dropdown's selected value into the input whose id is
        		// roadNumFieldName; that input exists because this branch needs editable, which
        		// builds it below.
        		String onC = "document.getElementById('" + roadNumFieldName + "').value  = document.getElementById('" + allRoutes + "').value;";
        		HTMLAnchor addClick = HTMLAnchor.createAsOnclick(HTMLArrowGlyphs.West.toString(), onC);
        		wl.addHTML(addClick);
        		wl.addSpacer();
        		wl.addHTML(routeSelect);
        		routeRef = wl;
    		}
    	}

    	if(options.editable) {
    		HTMLInput hi =  HTMLInput.newEdit(roadNumFieldName, routeNum, 12, 0);
    		hi.setId(roadNumFieldName);
    		hi.getTextStyle().setTextAlign(CSS_Constants.left);
        	result.getCell(1).setValue(hi);
    	}
    	else result.getCell(1).setValue(routeNum);

    	// May be null when there is no link and no dropdown helper.
    	result.getCell(2).setValue(routeRef);
		return result;
	}

	private String getRouteNum(TrafficMonitoringStation station, int routeIndex) {
		// Null station gives null, so the row shows an empty route and, with showLinks, no link.
		if(station==null) return null;
		String result = station.getRoutes().getRouteNumber(routeIndex);
		if(options.showRoutesAsUpperCase)
			return result!=null ? result.toUpperCase() : null;
		else return result;
	}

	private int getRouteSystemTableID(TrafficMonitoringStation station, int routeIndex) {
		if(station==null) return -1;
		// Order value of the route system for the route at routeIndex, read from the station's
		// route data.
		return station.getRoutes().getRouteSystemTableOrder(routeIndex);
	}
}
