package com.wellalin.traffic.actions.pau;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.PrintWriter;

/**
 * 
 * Interface for communicating with a data receptor
 *
 */
public interface MonitorDisplay {
	
	/**
	 * Sets up any text blocks and other delimiters as set by the user
	 * @param prefs
	 */
	public void printStart(UserPreferences prefs);
	
	/**
	 * Close any text blocks and other delimiters as set by the user
	 */
	public void printEnd();
	
	/**
	 * Prints a line of plain text.
	 */
	public void println(String str);
	
	/**
	 * Prints the syntax for a given command
	 * @param command
	 * @param parameters
	 */
	public void printCommandSyntax(String command, String parameters);
	
	/**
	 * Prints the syntax for commands whose first parameter is one of the given constants.
	 */
	public void printHelpMultipleCommandSyntax(NameDescriptionInterface[] params, boolean singleSyntax);
	/**
	 * 
	 * @param const_id Should return a word or short string
	 * @param value Describes the constant. This value may contain inline HTML
	 */
	public void printHelpConstant(Object const_id, String value);
	/**
	 * Prints a constant using its own ID and description.
	 */
	public void printHelpConstant(NameDescriptionInterface con);
	
	public void printHelpParameter(String paramName, String desc);
	public void printHelpParameter(String paramName, WellalinSystemCommand.ParamRequiredStatus requiredToRun, String desc);
	
	/**
	 * Prints a boolean parameter together with the texts given for its true and false values.
	 */
	public void printHelpParameterAsBoolean(String param, WellalinSystemCommand.ParamRequiredStatus requiredToRun, String desc, String valueTrues, String valueFalse);
	
	/**
	 * Prints a help item, which includes a parameter or method name and its description
	 * @param paramName
	 * @param requiredToRun
	 * @param desc
	 * @param constants
	 * @param constants_desc
	 */
	public void printHelpParameter(String paramName, WellalinSystemCommand.ParamRequiredStatus requiredToRun, String desc, String[] constants, String[] constants_desc);
	
	/**
	 * Prints a parameter that takes one of the given constants, under the given heading.
	 */
	public void printHelpParameter(String paramName, WellalinSystemCommand.ParamRequiredStatus requiredToRun, String desc, String constants_title, NameDescriptionInterface[] constants);
	
	/**
	 * Prints a monitor property
	 * @param name The name of the property
	 * @param requiredToRun 
	 * @param desc The property's description
	 * @param props Further reading about the properties
	 */
	public void printHelpParameterAsProperties(String name, WellalinSystemCommand.ParamRequiredStatus requiredToRun, String desc, NameDescriptionInterface[] props);
	
	/**
	 * Prints the title, which can potentially fill the whole window
	 * @param title
	 */
	public void printTitle(String title);
	
	/**
	 * Prints a subtitle to delineate a section
	 * @param commandDescription
	 */
	public void printSubtitle(String commandDescription);
	public void printWarning(String warning);
	/**
	 * Prints an example command, the result it gives, and an optional note, which may be null.
	 */
	public void printExample(String example, String expected, String notes);
	
	public void printExample(String example, String expected, String notes1, String notes2);
	
	public void printError(String error);
	
	/**
	 * The header row, body rows and printCloseTable are used together to print one table.
	 */
	public void printHeaderRow(Object... row);
	public void printBodyRow(Object... row);
	public void printCloseTable();
	
	/**
	 * Writer for direct output that bypasses the formatting helpers.
	 */
	public PrintWriter getPW();
}
