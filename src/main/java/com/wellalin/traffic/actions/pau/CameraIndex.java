/*
 * Registers a new camera system index with the camera network. doPerform reads the URL template
 * and the optional display settings into a TrafficCameraIndex, gives it an ID equal to the current
 * number of indexes, and adds it on behalf of the user.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficCameraIndex;
import com.wellalin.traffic.WimnetProgressMeter;

/**
 * Add a camera index for a single camera system
 */
public class CameraIndex extends WellalinSystemCommand {
	
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "addcameraindex";
		result.since = 48;
		result.summaryInfo = "Creates an online camera system definition";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.addHelpTopicLink("topic", "cameras", "Managing Traffic Cameras");
	}
	
	@Override
	protected String doPerform(	PAUCommandStructure command,
								 	ScriptExecutionEnvironment env,
								 	MonitorDisplay consoleOut,
								 	WimnetProgressMeter meter) throws Exception {
		TrafficCameraIndex cindex = new TrafficCameraIndex();
		// The count is read before adding, so IDs follow creation order; with two existing indexes
		// the new one gets ID 2.
		int indexID = super.getService().getApplicationCustomizationFactory().getCameraNetwork().getNumberOfIndexes(); 
		cindex.setUrlTemplate(command.getParam(0));
		// imgorframe defaults to true (an image URL), and height and width default to -1 when
		// omitted.
		cindex.urlIsImageOrPage = command.getParamAsBoolean(1, true);
		cindex.imgHeight = command.getParam(2, -1);
		cindex.imgWidth = command.getParam(3, -1);
		cindex.indexUrl = command.getParam(4, null);
		cindex.credit = command.getParam(5, null);
		cindex.id = indexID;
		// The index ID must already be set on cindex before addIndex is called.
		super.getService().getApplicationCustomizationFactory().getCameraNetwork().addIndex(env.getUser(), cindex);

		// No return value is produced; the info only asks for a plain ok on completion.
		return null;
	}

	public void printHelpUsage(User _user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "camurl,imgorframe,imght,imgwd,indexurl,credit");
		out.printHelpParameter("camurl", ParamRequiredStatus.always, "URL template of the camera system. This can contain placeholders for camera parameters.");
		out.printHelpParameter("imgorframe", ParamRequiredStatus.notrequired, "Whether the camera system delivers an image (eg jpeg or png) or html frame");
		out.printHelpParameter("imght", ParamRequiredStatus.notrequired, "Image (or frame) height, for scaling. Setting this to zero means to use the original size");
		out.printHelpParameter("imgwd", ParamRequiredStatus.notrequired, "Image (or frame) width, for scaling. Setting this to zero means to use the original size");
		out.printHelpParameter("indexurl", ParamRequiredStatus.notrequired, "URL of an index or homepage");
		out.printHelpParameter("credit", ParamRequiredStatus.notrequired, "Information about the agency responsible for delivering the camera system");
		out.printExample(getCommand() + " http://www.511ga.org/mapup/cctv/GDOT-CAM-{0}.jpg,true, , ,http://www.georgia-navigator.com/traffic/cam.php,Georgia Navigator 511",
				"Adds a camera system index for 'Georgia Navigator 511'", null);
	}
}
