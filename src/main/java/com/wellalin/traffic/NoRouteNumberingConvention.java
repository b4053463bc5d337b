package com.wellalin.traffic;

import com.wellalin.traffic.common.RoadSystemCode;
import com.wellalin.traffic.common.RouteNumber;
import com.wellalin.traffic.common.RouteNumberingConvention;

import java.util.ArrayList;
import java.util.List;

/**
 * The default route numbering convention, used when no system is defined. No route number is ever parsed.
 */
class NoRouteNumberingConvention extends RouteNumberingConvention{

	public NoRouteNumberingConvention(){
	}

	public void init(String stateId, String formatTokens){
	}


	public String getSystemName(){
		return "No system defined";
	}

	public int getMaxID(){
		return 0;
	}


	public boolean isExtended(){
		return false;
	}

	public String getExtensionDescription(){
		return getSystemName();
	}

	public List<RoadSystemCode> getRouteCodes(){
		return new ArrayList<RoadSystemCode>();
	}

	/**
	 * Every route string fails to match, and rn is left untouched.
	 */
	public RouteParseSuccessType parse(String routeNumber, RouteNumber rn) throws Exception{

		return RouteParseSuccessType.nomatch;
	}

	public String format(RouteNumber rn) throws Exception{
		// With no convention, the raw id is shown as is.
		return rn.getId();
	}

	/**
	 * Returns non-null only where the function or route number has a corresponding web page that represents this number
	 */
	public String toURL(RouteNumber route){
		return null;
	}


}
