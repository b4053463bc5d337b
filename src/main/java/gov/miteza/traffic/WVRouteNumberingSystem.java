/*
 * Plugs a numbering convention into the route framework; every override here returns null or zero
 * and init ignores its arguments, so callers receive null for formatting, parsing, system name,
 * route codes, description and URLs.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.RoadSystemCode;
import com.wellalin.traffic.common.RouteNumber;
import com.wellalin.traffic.common.RouteNumberingConvention;

import java.util.List;

public class WVRouteNumberingSystem extends RouteNumberingConvention {

	@Override
	public String format(RouteNumber rn) throws Exception {
		return null;
	}

	@Override
	public List<RoadSystemCode> getRouteCodes() {
		return null;
	}

	@Override
	public String getSystemName() {
		return null;
	}

	@Override
	public void init(String stateId, String formatTokens) {

	}

	@Override
	public RouteParseSuccessType parse(String number, RouteNumber result)
			throws Exception {
		return null;
	}

	@Override
	public String getExtensionDescription() {
		return null;
	}

	@Override
	public String toURL(RouteNumber route) {
		return null;
	}

	@Override
	public int getMaxID() {
		return 0;
	}

}
