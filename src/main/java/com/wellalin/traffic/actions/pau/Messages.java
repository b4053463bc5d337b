/*
 * Implements the "alert" command, which adds or removes alert and hint messages. The number of
 * parameters decides the operation: two parameters add a message and one removes it. In both paths
 * MsgAnchorType.lookup maps the anchor text to a type, and the type selects the
 * WarningMessageSystem call. For numeric hint anchors the same text is also parsed as the hint
 * number.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WarningMessageSystem;
import com.wellalin.traffic.WimnetProgressMeter;

/**
 * 
 * Add warning messages to the application
 * 
 *
 */
public class Messages extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "alert";
		result.summaryInfo = "Creates or removes alert and hint messages";
		result.shouldLog = false;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
	
		
		// Any other count, such as zero or three parameters, falls through without doing anything
		// and the command still returns null.
		switch(command.numberOfParams()) {
		case 2:
			addHint(command.getParam(0), command.getParam(1));
		break;
		
		case 1:
			removeMessage(command.getParam(0));
		break;
		
		}
		
		
		
		
		
		return null;
	}
	
	private void addHint(String msganchor, String message) throws Exception {
		// The anchor type decides the target. For a hintid anchor the anchor text itself is the
		// hint number, so "16,This is hint number 16" calls addHint(16, message).
		WarningMessageSystem.MsgAnchorType msgloc = WarningMessageSystem.MsgAnchorType.lookup(msganchor);
		
		switch(msgloc) {
		case login: 
			this.getService().getWarningMessageSystem().createLoginFile(message);
		break;
		
		
		case allscreens:
			this.getService().getWarningMessageSystem().createAllScreensFile(message);
		break;
		
		case onescreen:
			// For a single screen, the raw anchor string, such as "sitefinder", is passed as the
			// screen key.
			this.getService().getWarningMessageSystem().createOneScreenHint(msganchor, message);
		break;
		
		case hintid:
			this.getService().getWarningMessageSystem().addHint(Integer.parseInt(msganchor), message);
		break;
		
		}
	}
	
	/**
	 * Mirrors addHint case for case, calling the matching remove method for each anchor type.
	 */
	private void removeMessage(String msganchor) {
		WarningMessageSystem.MsgAnchorType msgloc = WarningMessageSystem.MsgAnchorType.lookup(msganchor);
		switch(msgloc) {
		
		case login:
			this.getService().getWarningMessageSystem().removeLoginAlert();
		break;
		
		case allscreens:
			this.getService().getWarningMessageSystem().removeAllScreensAlert();
		break;
		
		case onescreen:
			this.getService().getWarningMessageSystem().removeScreenMessage(msganchor);
		break;
		
		case hintid:
			// Parses the anchor as the hint number, so "alert 16" removes hint 16.
			this.getService().getWarningMessageSystem().removeHint(Integer.parseInt(msganchor));
		}
		
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
	
		out.printCommandSyntax(this.getCommand(), "msganchor,message");
		
		// Both parameters are shown as optional because the parameter count, not a flag, chooses
		// between adding and removing.
		out.printHelpParameter("msganchor", ParamRequiredStatus.notrequired, "The position in the application to attach the message", null, WarningMessageSystem.MsgAnchorType.values());
		out.printHelpParameter("message", ParamRequiredStatus.notrequired, "The text to display");
		out.println("If you do not supply the 'message' parameter, the message at msganchor will be removed.");
		
		String examplemsg = "Office party TONIGHT!";
		out.printExample(this.getCommand() + " " + WarningMessageSystem.MsgAnchorType.allscreens .name() + "," + examplemsg, "Adds the system message '"+examplemsg+"' to every screen", null);
		out.printExample(this.getCommand() + " 16,This is hint number 16", "Adds a message to hint #16", null);
		out.printExample(this.getCommand() + " 16", "Removes hint #16", null);
		
		// Per its note, this example clears only the screen message and not hints.
		out.printExample(this.getCommand() + " sitefinder", "Removes the system message on the Station Finder screen", "This does not clear hints");
	}

}
