/*
 * Adds one traffic camera to a camera index from up to eleven comma-separated parameters.
 * doPerform fills a TrafficCameraView from the positional parameters, with defaults for the
 * optional ones. It hands the camera to _NewCamera.addCamera together with the index ID and
 * nearest station ID, and returns the boolean outcome as text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficCameraView;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._NewCamera;

/**
 * Add a single camera 
 */
public class CameraAdd extends WellalinSystemCommand {
	
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "addcamera";
		result.since = 46;
		result.summaryInfo = "Adds a camera to a camera index";
		// The returned "true" or "false" string is what gets printed on completion.
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.returnValue = "Was added";
	}
	
	@Override
	protected String doPerform(	PAUCommandStructure command,
								 	ScriptExecutionEnvironment env,
								 	MonitorDisplay consoleOut,
								 	WimnetProgressMeter meter) throws Exception {
		// Parameters 0 to 4 are required, and their positions must match the syntax printed by
		// printHelpUsage, so reordering one means changing both.
		TrafficCameraView camera = new TrafficCameraView(command.getParam(0));
		camera.region = command.getParam(1);
		// Latitude goes in latLng[0] and longitude in latLng[1]; the help example "42.51,-91.33"
		// sets latLng to {42.51, -91.33}.
		camera.latLng[0] = command.getParamAsDouble(2);
		camera.latLng[1] = command.getParamAsDouble(3);
		camera.description = command.getParam(4);
		// When omitted, facing defaults to N; routeId, exitNo and stationID default to null, and
		// viewID and indexID default to 0, which is the first index.
		camera.setFacing(command.getParam(5, "N"));
		camera.routeId = command.getParam(6, null);
		camera.exitNo = command.getParam(7, null);
		camera.viewID = command.getParam(8, 0);
		int indexID = command.getParam(9, 0);
		String stationID = command.getParam(10, null);
		
		_NewCamera action = new _NewCamera();
		boolean result = action.addCamera(env.getUser(), indexID, camera, stationID);
		return Boolean.toString(result);
	}

	public void printHelpUsage(User _user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "cameraid,region,lat,lng,description,facing,routeid,exitno,viewid,indexid,stationid");
		out.printHelpParameter("cameraid", ParamRequiredStatus.always, "Camera ID. This must be unique across all cameras");
		out.printHelpParameter("region", ParamRequiredStatus.always, "Region");
		out.printHelpParameter("lat", ParamRequiredStatus.always, "Latitude");
		out.printHelpParameter("lng", ParamRequiredStatus.always, "Longitude");
		out.printHelpParameter("description", ParamRequiredStatus.always, "Description of location, such as a road name");
		out.printHelpParameter("facing", ParamRequiredStatus.notrequired, "Direction camera is facing");
		out.printHelpParameter("routeid", ParamRequiredStatus.notrequired, "Route ID");
		out.printHelpParameter("exitno", ParamRequiredStatus.notrequired, "Exit number");
		out.printHelpParameter("viewid", ParamRequiredStatus.notrequired, "View ID");
		out.printHelpParameter("indexid", ParamRequiredStatus.notrequired, "ID of the index to add this camera to. This defaults to 0");
		out.printHelpParameter("stationid", ParamRequiredStatus.notrequired, "ID of a station that is closest to this camera");
		out.printExample(getCommand() + " cam123,Inverness,42.51,-91.33,Wonderworld Way,N", "Adds a camera 'cam123'", null);
	}
}
