/*
 * Base text display that formats each message as a line and sends it through println, which
 * appends CRLF and flushes. print writes raw text without flushing. Subclasses change the output
 * format by overriding println or single help and table methods. printStart, printEnd and
 * printCloseTable do nothing here.
 */
package com.wellalin.traffic.actions.pau.ui;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand.ParamRequiredStatus;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.PrintWriter;

public class PlainDisplay implements MonitorDisplay {

	/**
	 * Shared with subclasses; LogFileMonitor closes it in printEnd, while the other displays here
	 * leave it open.
	 */
	protected PrintWriter out;
	
	public PrintWriter getPW() {
		return this.out;
	}
	
	public PlainDisplay(PrintWriter pw) {
		this.out = pw;
	}
	
	public void printEnd() {
	}

	public void printCommandSyntax(String command, String params) {
		// Null params print the command alone, so "list" and "-a" give "list -a" but "list" and
		// null give "list".
		println(command + (params != null ? " " + params : ""));
	}

	public void printError(String value) {
		println("ERROR: " + value);
	}

	public void printExample(String commandLine, String explanation1, String explanation2) {
		println("Example: " + commandLine);
		println(explanation1);
		if( explanation2 != null )
			println(explanation2);
	}

	/**
	 * Joins id and params as printCommandSyntax does, then reuses the three-argument form.
	 */
	public void printExample(String commandID, String params, String explanation1, String explanation2) {
		String commandLine = commandID + (params != null ? " " + params : "");
		printExample(commandLine, explanation1, explanation2);
	}

	
	/**
	 * Null options print a generic sentence. In short mode each option's toString is joined on one
	 * line, e.g. "...2 different types of operations: a, b". Full mode prints one id and
	 * description line per option, then a blank line.
	 */
	public void printHelpMultipleCommandSyntax(NameDescriptionInterface[] options, boolean fullListOfAllOptions) {
		if( options == null ) {
			println("This command can perform different types of operations depending on the list of parameters");
			return;
		}
		if( ! fullListOfAllOptions ) {
			StringBuilder line = new StringBuilder("This command can perform ");
			line.append(options.length);
			line.append(" different types of operations: ");
			for( int i = 0; i < options.length; i++ ) {
				if( i > 0 ) line.append(", ");
				line.append(options[i]);
			}
			println(line.toString());
		}
		else {
			StringBuilder line = new StringBuilder("This command can perform ");
			line.append(options.length);
			line.append(" different types of operations");
			println(line.toString());
			for( NameDescriptionInterface moc : options )
				println(" - [" + moc.getId() + "] " + moc.getDescription());
			println(null);
		}
	}

	
	public void printHelpConstant(Object constValue, String meaning) {
		println(constValue + " - Enter as shown. " + meaning);
	}

	@Override
	public void printHelpConstant(NameDescriptionInterface nd) {
		// Uses the id as the value to enter and the description as its meaning.
		printHelpConstant(nd.getId(), nd.getDescription());
	}

	public void printHelpParameter(String paramName,
			String usage) {

	}

	public void printHelpParameterAsBoolean(String paramName,
			ParamRequiredStatus required, String usage, String ifTrue,
			String ifFalse) {
		
	}
	
	public void printHelpParameter(
			String paramName,
			ParamRequiredStatus required, 
			String usage,
			String[] optionKeys, 
			String[] optionKeyMeanings) {

	}

	public void printHelpParameter(String paramName, ParamRequiredStatus required, String usage) {
		// The status prints through the enum's toString, e.g. "Param name : always - usage".
		println("Param " + paramName + " : " + required + " - " + usage);
	}

	public void printHelpParameter(
			String paramName,
			ParamRequiredStatus required, 
			String usage,
			String optionsTitle,
			NameDescriptionInterface[] options) {
	}

	@Override
	public void printHelpParameterAsProperties(String paramName, ParamRequiredStatus required, String info, NameDescriptionInterface[] options) {
		println("Properties Param " + paramName + " : " + required + " - " + info);		
	}

	public void printHeaderRow(Object[] values) {
		StringBuilder sb = new StringBuilder();
		// Every cell, the last included, is followed by ", ", so values a and null print "A,  , ".
		for( Object o : values ) {
			if( o != null )
				sb.append(o.toString().toUpperCase());
			else
				sb.append(" ");
			sb.append(", ");
		}
		println(sb.toString());
	}
	
	public void printBodyRow(Object[] values) {
		StringBuilder sb = new StringBuilder();
		for( Object o : values ) {
			if( o != null )
				sb.append(o.toString());
			else
				sb.append(" ");
			sb.append(", ");
		}
		println(sb.toString());
	}
	
	public void printCloseTable() {
	}
	
	@Override
	public void printStart(UserPreferences user) {
		
	}
	

	@Override
	public void printTitle(String value) {
		println(value.toUpperCase());
	}

	@Override
	public void printSubtitle(String value) {
		println(value);
	}

	@Override
	public void printWarning(String value) {
		println("WARNING! " + value);
	}

	/**
	 * Null prints only the line ending. Flushing makes each line reach the reader at once;
	 * JSONMonitorDisplay overrides this to wrap lines.
	 */
	public void println(String value) {
		if( value != null )
			out.print(value);
		out.print("\r\n");
		out.flush();
	}

	/**
	 * No line ending or flush; the text appears when a later println flushes the writer.
	 */
	protected void print(String value) {
		if( value != null )
			out.print(value);
	}
}
