/*
 * Saves edits to a logging location, either a physical channel or a virtual one tied to a site.
 * The physical path builds a LoggingPosition from the location id and channel, fills it from the
 * form map, persists it and returns its id. It then resets the session's location context if that
 * location is selected. The virtual path makes two modifyLoggingPositionVirtualSite calls, first
 * with the final flag false and then with it true, and returns "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteXMLParser;

import java.util.Map;

public class _UpdateLocation extends WIMNetAction {
	
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter m) throws Exception {
		int locid = request.assertInt("_locid");
		// A request without the real parameter takes the physical path.
		if (request.getParameter("real", true)) {
			String result = doProcessPhysical(request.getUser(), locid, request.assertInt("channel"), request.getParameter("clientid"), request.getParameterMap());
			LocationContext locContext = request.getLocationContext();
			// The context is reset only when the edited location is the selected one, so other
			// selections are kept.
			if (locContext.hasSelectedLocation(locid))
				locContext.reset(false, true);
			return result;
		}
		else {
			// Direction defaults to null, lane to "1", and the description is always empty.
			String result = doProcessVirtual(request.getUser(), locid, request.assertInt("siteid"), request.getParameter("ref_dir", null), request.getParameter("ref_lane", "1"), "");
			return result;
		}
	}

	private String doProcessPhysical(User user, int locid, int channelId, String newClientId, Map<String, String> _props) throws Exception {
		SiteXMLParser.StationV5CompatibilityBridge bridge = new SiteXMLParser.StationV5CompatibilityBridge();

		LoggingPosition lp = new LoggingPosition(locid, channelId);
		bridge.updateProperties(lp, _props, newClientId, true);
		UnitFormatter format = UnitFormatter.create(user); 
		// Day and night car and truck speeds are parsed through the user's unit formatter.
		lp.getSpeedData().setCarTruckDayNight(format, _props.get("ref_speed"), _props.get("ref_speednt"), _props.get("ref_speedt"), _props.get("ref_speedtnt"));
		// A missing or non-numeric latitude or longitude makes parseDouble throw, which aborts the
		// update before anything is saved.
		lp.setLatLng(Double.parseDouble(_props.get("ref_latitude")), Double.parseDouble(_props.get("ref_longitude")));
		lp.setLRS_SegmentID(_props.get("ref_segmentid"));
		checkBoxKludgeFalse(_props, "qa_cls");
		checkBoxKludgeFalse(_props, "qa_wim");
		lp.setFlow(LoggingPosition.LoggingPositionFlow.fromCode(_props.get("ref_flow")));
		
		getWimnetService().getPs().getPsSite().updateLocation(user, lp, true, true);
		// The log entry has the form id:clientid:speed:channel.
		log(user, "updatelocation", lp.getId() + ":" + lp.getClientID() + ":" + lp.getSpeed() + ":" + lp.getChannel());
		return Integer.toString(lp.getId());
	}

	
	/**
	 * Only an absent key gets "false"; a present value is kept, including an empty string.
	 */
	private void checkBoxKludgeFalse(Map<String, String> _props, String param) {
		String _class = _props.get(param);
		if (_class == null)
			_props.put(param, "false");
	}
	
	public String doProcessVirtual(User user, int locid, int siteid, String direction, String lane, String description) throws Exception {
		getWimnetService().getPs().getPsSite().modifyLoggingPositionVirtualSite(user, locid, siteid, direction, lane, description, false);
		getWimnetService().getPs().getPsSite().modifyLoggingPositionVirtualSite(user, locid, siteid, direction, lane, description, true);
		return "ok";
	}
}
