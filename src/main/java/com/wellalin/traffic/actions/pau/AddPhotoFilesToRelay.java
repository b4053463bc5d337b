/*
 * Lists or sends the survey photos stored for one date. The first parameter picks an
 * AddPhotoFilesToRelayEnum action and the second is a date parsed by RawFmtUtils. list prints the
 * survey-image content for that date as a table. send hands the date to
 * SurveyImageUpload.SendImageFilesToRelay, which works in its own temp subfolder and reports
 * through the console's writer.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.upload.SurveyImageUpload;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.NameDescriptionInterface;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;

public class AddPhotoFilesToRelay extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "addphotosrelay";
		result.visibility= CommandVisibility.experimental;
		result.summaryInfo = "Adds survey photos from the content database to a Supply Chain";
		result.returnValue = null;
		result.printResultOnCompletion= CompletionPrintOperation.printreturnvalue;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(this.getCommand(), "action,date,chainid");
		out.printHelpParameterAsProperties("action",  ParamRequiredStatus.always, "action to perform", AddPhotoFilesToRelayEnum.values());
		out.printHelpParameter("date", ParamRequiredStatus.always, "Date of photos yyyy/MM/dd");
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// valueOf needs the exact name list or send; any other text throws
		// IllegalArgumentException.
		AddPhotoFilesToRelayEnum action = AddPhotoFilesToRelayEnum.valueOf(command.getParam(0));
		long date = RawFmtUtils.parseUniversalDateTime23(command.getParam(1));
		if (action==AddPhotoFilesToRelayEnum.list) {
			// Only stored files whose purpose is survimg are picked up for the date.
			ImageObjectInfoList infoObjects =  super.getService().getPs().getPsSite().getFiles().getFilesOfPurposeForDate(date, ContentPurpose.survimg);
			SurveyUnbindFile.printTable(infoObjects, consoleOut);
		}
		if (action==AddPhotoFilesToRelayEnum.send) {
			// A dedicated subfolder of the configured temp directory keeps this command's working
			// files apart from other commands.
			File tempDir  = new File(super.getService().getConfiguration().getTempDir(), "addphotosrelay");
			SurveyImageUpload.SendImageFilesToRelay sender = new  SurveyImageUpload.SendImageFilesToRelay(super.getService(), env.getUser(), tempDir,  SurveyImageUpload.SendImageFilesToRelay.createConverter(), consoleOut.getPW());
			sender.sendFiles(date);
		}
		return "ok";
	}

	public enum AddPhotoFilesToRelayEnum implements NameDescriptionInterface{
		list("List any available survey photos") {
		},
		send("Send survey photos to Relay") {
		}
		;
		
		
		private final String description;
		
		private AddPhotoFilesToRelayEnum(String description) {
			this.description=description;
		}
		
		@Override
		public String getId() {
					// The id is the constant name, matching the text doPerform passes to valueOf.
					return name();
		}

		@Override
		public String getDescription() {
			return description;
		}
	}
}
