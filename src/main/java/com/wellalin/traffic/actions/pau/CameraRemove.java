/*
 * Removes one camera, identified by index ID and camera ID, from the camera network and returns
 * whether the removal succeeded as "true" or "false".
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

/**
 * call format:deletecamera <indexID> <id>
 */
public class CameraRemove extends WellalinSystemCommand {
	
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "deletecamera";
		result.since = 46;
		result.summaryInfo = "Removes a camera from the list";
	}
	
	@Override
	protected String doPerform(	PAUCommandStructure command,
								 	ScriptExecutionEnvironment env,
								 	MonitorDisplay consoleOut,
								 	WimnetProgressMeter meter) throws Exception {
		// An omitted index ID falls back to 0, the first index; cameraID has no default.
		int indexID = command.getParam(0, 0);
		String cameraID = command.getParam(1);
		boolean result = super.getService().getApplicationCustomizationFactory().getCameraNetwork().removeCamera(env.getUser(), indexID, cameraID);
		return Boolean.toString(result);
	}

	public void printHelpUsage(User _user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "indexID,cameraID");
		out.printHelpParameter("indexID", ParamRequiredStatus.always, "The camera index ID. This first index is 0");
		out.printHelpParameter("cameraID", ParamRequiredStatus.always, "The camera ID");
		out.printExample(getCommand() + " 0,cam123", "Removes camera cam123 from the first camera index", null);
	}
}
