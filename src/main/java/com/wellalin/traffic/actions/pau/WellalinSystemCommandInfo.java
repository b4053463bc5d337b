package com.wellalin.traffic.actions.pau;

public class WellalinSystemCommandInfo {
	
	/**
	 * Who may see and run this command
	 */
	public WellalinSystemCommand.CommandVisibility visibility = WellalinSystemCommand.CommandVisibility.ispublic;
	
	/**
	 * The command to which this info belongs
	 */
	public String command;
	
	/**
	 * The group the command is in, or null
	 */
	public CommandGroup commandGroup = null;
	
	/**
	 * Short info about the command.
	 */
	public String summaryInfo;
	
	/**
	 * Documentation to tell the user about the context in which this command runs and any specific facts.
	 */
	public String contextInfo;

	/**
	 * A human-readable string explaining what the return value is.  Eg is it a status or an ID value?  In some ways
	 * this could be read to mean if the command is meant to return a value at all.
	 */
	public String returnValue;
	
	/**
	 * Any non-null text, even an empty string, counts as having a return value to show; only null
	 * hides it.
	 */
	public boolean showReturnValue() {
		return returnValue != null;
	}
	
	/**
	 * If a command takes more than a second or so to complete, indicate that here.
	 */
	public boolean isLongRunning = true;
	
	/**
	 * What to print once the command has completed
	 */
	public WellalinSystemCommand.CompletionPrintOperation printResultOnCompletion = WellalinSystemCommand.CompletionPrintOperation.printreturnvalue;
	
	/**
	 * Whether to log execution of this command
	 */
	public boolean shouldLog = true;

	/**
	 * Nullable link that indicates an entry in ts help 
	 */
	private String helpTopicLink;

	/**
	 * The link is stored as "category:id", followed by a space and the label only when a label is
	 * given, so a later call replaces the earlier link.
	 */
	public void addHelpTopicLink(String category, String id, String label) {
		StringBuffer sb = new StringBuffer();
		sb.append(category);
		sb.append(":");
		sb.append(id);
		if (label != null) {
			sb.append(' ');
			sb.append(label);
		}
		this.helpTopicLink = sb.toString();
	}

	public String getHelpTopicLink() {
		return this.helpTopicLink;
	}

	/**
	 * Left at 0 unless a command's initInfo sets it.
	 */
	public int since;

	

}
