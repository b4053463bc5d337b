/*
 * Renders console help, messages and tables as HTML on the writer inherited from PlainDisplay,
 * sending all output through its print and println. With iframeOrDiv true, printStart writes a
 * whole HTML head whose stylesheet takes its colors from the user preferences, and printEnd closes
 * the document after an optional script call. Otherwise only a pre block is opened and closed.
 * printStart also caches four colors that later spans use, so it should run first. Every
 * help-parameter overload ends in the three-argument form, which prints the styled name and a
 * status label; option lists are then appended one line each.
 */
package com.wellalin.traffic.actions.pau.ui;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand.ParamRequiredStatus;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.PrintWriter;

public class HTMLMonitorDisplay extends PlainDisplay {

	/**
	 * True selects the standalone-document mode (the factory's iframe type); false writes a
	 * fragment to embed in a hosting page (div).
	 */
	private boolean iframeOrDiv;
	/**
	 * Cached by printStart; until then a null here is concatenated into style text as the word
	 * null.
	 */
	private String screenColor=null;
	private String titleColor=null;
	private String helpParamColor=null;
	private String helpConstColor=null;
	/**
	 * Public and mutable: the JavaScript function that printEnd calls with a null argument in
	 * iframe mode; set it to null to omit the script tag.
	 */
	public String onPAUComplete = "parent.endPAUEvent";
	
	public HTMLMonitorDisplay(PrintWriter pw, boolean iframeOrDiv) {
		super(pw);
		this.iframeOrDiv = iframeOrDiv;
	}

	@Override
	public void printStart(UserPreferences userProfile) {

		this.screenColor=userProfile.getColor_PAUFontScreen();
		this.titleColor=userProfile.getColor_PAUFontTitle();
		this.helpParamColor=userProfile.getColor_PAUFontHelpParam();
		this.helpConstColor=userProfile.getColor_PAUFontHelpConst();

		// Only a whole document can carry its own stylesheet, so the classes title, syntax,
		// helpparam and helpconst used by printSpan are defined here; in div mode the hosting page
		// must supply them.
		if( this.iframeOrDiv ) {
			print("<html><head>");
			println("<style type=\"text/css\">");

			println("body {");
			println("font-family: Verdana;");
			println("font-size: 12px;");
			println("color: " + this.screenColor + ";");
			println("background: " + userProfile.getColor_PAUBackground() + ";");
			println("margin: 1px 1px 1px 1px;");	
			println("}");

			println("#paumonitor {");
			println("background: " + userProfile.getColor_PAUBackground() + ";");
			println("font-size: 16px;");
			println("color: red;");
			println("}");

			println("table {");
			println("font-family: Verdana;");
			println("font-size: 12px;");
			println("margin: 1px 1px 1px 1px;");	
			println("}");

			println(".title {");
			println("font-family: Verdana;");
			println("font-size: 12px;");
			println("font-weight: bold;");
			println("color: " + this.titleColor + ";");
			println("}");

			println(".syntax {");
			println("font-family: Courier;");
			println("font-size: 16px;");
			println("font-weight: bold;");
			println("border-bottom: 1px solid silver;");
			println("}");

			println(".helpparam {");
			println("color: " + this.helpParamColor + ";");
			println("padding-left: 15px;");
			println("width: 200px;");
			println("}");

			println(".helpconst {");
			println("color: " + this.helpConstColor + ";");
			println("padding-left: 15px;");
			println("width: 200px;");
			println("}");

			println("</style>");
			println("</head><body>");
		}
		// Both modes wrap output in pre so plain println lines keep their breaks and spacing;
		// printEnd closes it.
		println("<pre>");
	}
	
	public void printEnd() {
		println("</pre>");
		// With the default callback, iframe mode ends with
		// <script>parent.endPAUEvent(null);</script> and then closes body and html.
		if( this.iframeOrDiv ) {
			if( this.onPAUComplete != null ) {
				println("<script>" + this.onPAUComplete + "(null);</script>");
			}
			println("</body></html>");
		}
	}
	
	@Override
	public void printHelpConstant(Object constValue, String meaning) {
		// Constants reuse the parameter layout with the constant status, which picks the helpconst
		// class and the ENTER AS SHOWN label; a null meaning becomes "Constant value", while
		// constValue itself must not be null.
		printHelpParameter(constValue.toString(), ParamRequiredStatus.constant,
				meaning != null ? meaning : "Constant value");
	}
	
	
	@Override
	public void printHelpParameter(String paramName,
			String usage) {
		// With no status given, unknown is used, whose label is empty.
		printHelpParameter(paramName, ParamRequiredStatus.unknown, usage);
	}

	@Override
	public void printHelpParameter(
			String paramName,
			ParamRequiredStatus required, 
			String usage,
			String[] optionKeys, 
			String[] optionKeyMeanings) {

		this.printHelpParameter(paramName, required, usage, optionKeys, optionKeyMeanings, null);
	}

	/**
	 * Prints the parameter line, then a heading and one line per key, such as "    - 'true' :
	 * yes". optionKeys must not be null, and optionKeyMeanings must be at least as long. A null
	 * title becomes "The options are".
	 */
	protected void printHelpParameter(
			String paramName,
			ParamRequiredStatus required, 
			String usage,
			String[] optionKeys, 
			String[] optionKeyMeanings, 
			String optionsTitle) {

		printHelpParameter(paramName, required, usage);

		if( optionsTitle == null )
			optionsTitle = "The options are";
		println("  " + optionsTitle + ":");
		for( int i = 0; i < optionKeys.length; i++ ) {
			println("    - '" + optionKeys[i] + "' : " + optionKeyMeanings[i]);
		}
	}

	

	@Override
	public void printHelpParameter(
			String paramName, ParamRequiredStatus required, String usage, String optionsTitle, NameDescriptionInterface[] options) {

		// Null options become an empty array, so only the heading is printed, with no option
		// lines.
		if( options == null )
			options = new NameDescriptionInterface[0];

		String[] keys = new String[options.length];
		String[] desc = new String[options.length];
		for( int i = 0; i < options.length; i++ ) {
			keys[i] = options[i].getId();
			desc[i] = options[i].getDescription();
		}
		printHelpParameter(paramName, required, usage, keys, desc, optionsTitle);
	}

	@Override
	public void printHelpParameter(
		String paramName, 
		ParamRequiredStatus required, 
		String usage) {
		
		// The span gets no line break, so the status and usage follow on the same line.
		printSpan(required != ParamRequiredStatus.constant ? "helpparam" : "helpconst", paramName, false);

		String requiredStatus = null;
		
		// A status not listed below leaves requiredStatus null, which prints as the text null.
		switch( required ) {
			case always:
				requiredStatus = "<b>REQUIRED</b>"; 
				break;
			case depends:
				requiredStatus = "DEPENDS"; 
				break;
			case notrequired:
				requiredStatus = "OPTIONAL";
				break;
			case unknown:
				requiredStatus = "";
				break;
			case constant:
				requiredStatus = "<b>ENTER AS SHOWN</b>";
				break;
		}
				
		println(" " + requiredStatus + " - " + usage);
		
	}
	
	@Override
	public void printHelpParameterAsBoolean(String paramName, 
			ParamRequiredStatus required, String usage, String ifTrue, String ifFalse) {
		
		// A boolean parameter is shown as a two-entry option list under the default heading.
		String[] keys = {"true", "false"};
		String[] desc = {ifTrue, ifFalse};
		printHelpParameter(paramName, required, usage, keys, desc, null);
		
	}
	
	@Override
	public void printHelpParameterAsProperties(String paramName, 
			ParamRequiredStatus required, String usage, NameDescriptionInterface[] options) {
		
		// Adds the name=value format to the usage. The heading says whether names are listed; with
		// null options only that heading prints.
		printHelpParameter(paramName, required, 
				usage + ". Represented by a semicolon-separated list of properties (name1=value1;name2=value2;etc...)",
				options != null ? "Property names may be any of the following" : "Options for names are not described here",
				options);
	}

	@Override
	public void printCommandSyntax(String command, String params) {
		// The non-breaking space and break put a blank line above the syntax; null params leave
		// just the command.
		print("&nbsp;<br />");
		printSpan("syntax", command + (params != null ? " " + params : ""), true);
	}

	public void printTitle(String value) {
		printSpan("title", value.toUpperCase(), true);
	}

	public void printSubtitle(String value) {
		printSpan("title", value, true);
	}

	/**
	 * value is written as-is, so callers must pass markup or already-escaped text; printCell
	 * passes escaped text.
	 */
	private void printSpan(String className, String value, boolean newLine) {
		print("<span class=\"" + className + "\">" + value + "</span>");
		if( newLine ) print("<br />");
	}

	@Override
	public void printWarning(String value) {
		// The message is escaped so it shows literally, and it is colored with helpParamColor.
		printInHTMLColor(this.helpParamColor, "NOTE: " + escapeHtml(value), true);
	}

	/**
	 * Prints an example command line followed by its explanations.
	 */
	@Override
	public void printExample(String commandLine, String explanation1, String explanation2) {
		printInHTMLColor("cyan", "EXAMPLE:", true);
		printInHTMLColor("cyan", commandLine, true);
		println(explanation1);
		if( explanation2 != null )
			println(explanation2);
	}

	@Override
	public void printError(String value) {
		printInHTMLColor("orange", "ERROR: " + escapeHtml(value), true);
	}

	/**
	 * Replaces the five HTML-significant characters with entities, so a<b becomes a&lt;b; null is
	 * returned as null, which print then skips.
	 */
	private static String escapeHtml(String value) {
		if( value == null )
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt(i);
			switch( c ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void printInHTMLColor(String color, String text, boolean newLine) {
		print("<span style=\"color: " + color + "\">" + text + "</span>");
		if( newLine ) print("<br />");
	}
	
	@Override
	public void printHeaderRow(Object[] values) {
		// The header row opens the table, so it must precede printBodyRow, and printCloseTable
		// closes it; the tr's title class styles the cells.
		println("<table>");
		print("<tr class=\"title\">");
		for( int i = 0; i < values.length; i++ )
			printCell(values[i], false);
		println("</tr>");
	}
	
	@Override
	public void printBodyRow(Object[] values) {
		print("<tr>");
		for( int i = 0; i < values.length; i++ )
			printCell(values[i], false);
		println("</tr>");		
	}

	@Override
	public void printCloseTable() {
		println("</table>");
	}

	/**
	 * Every cell is nowrap, and Number values are right-aligned. Null becomes a non-breaking space
	 * so the cell still renders. With isHeading set, the escaped text goes through printTitle and
	 * is uppercased.
	 */
	protected void printCell(Object value, boolean isHeading) {
		StringBuilder style = new StringBuilder("style=\"white-space:nowrap;");
		String v = null;
		if( value == null ) {
			v = "&nbsp;";
		}
		else {
			if( value instanceof Number ) {
				style.append(" text-align: right;");
			}
			v = escapeHtml(value.toString());
		}
		style.append('"');
		print("<td " + style.toString() + ">");
		if( isHeading )
			printTitle(v);
		else
			print(v);
		print("</td>");
	}		
}
