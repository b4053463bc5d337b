/*
 * Writes HTML selects and labels for ChannelDirEnum values. Integer codes are converted with
 * fromCode, and any exception leaves the value as undefined.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.tagext.ConvertWriter;

import solvedex.traffic.formats.ChannelDirEnum;

import java.io.PrintWriter;
import java.io.Writer;

public class DirectionalityWidget {
	final PrintWriter pw;
	public DirectionalityWidget(Writer out) {
		this.pw = ConvertWriter.toPW(out);
	}

	public void printSelect(String id, int currentDir){
		ChannelDirEnum current = ChannelDirEnum.undefined;
		try{
			// A code fromCode rejects leaves current as undefined, so the select still renders
			// with undefined selected.
			current = ChannelDirEnum.fromCode(currentDir);
		}catch (Exception e) {
		}
		printSelect(id, current);
	}

	public void printSelect(String id, ChannelDirEnum current){
		pw.println("<select id=\""+id+"\">");
		// Lists every enum constant in declaration order and marks only the one equal to current.
		for (ChannelDirEnum e : ChannelDirEnum.values()) {
			printDir(e, current == e);
		}
		pw.println("</select>");
	}

	public static String toSimpleString(int currentDir){
		ChannelDirEnum current = ChannelDirEnum.undefined;
		try{
			current = ChannelDirEnum.fromCode(currentDir);
		}catch (Exception e) {
		}
		// Gives the description alone, without the HTML symbol that toString adds.
		return current.getDescription();
	}

	public static String toString(int currentDir){
		ChannelDirEnum current = ChannelDirEnum.undefined;
		try{
			current = ChannelDirEnum.fromCode(currentDir);
		}catch (Exception e) {
		}
		return toString(current);
	}
	public static String toString(ChannelDirEnum e){
		return e.toHTML() + " " + e.getDescription();
	}

	private void printDir(ChannelDirEnum e, boolean isSelected) {
		// The option value is the numeric code, so the form returns a value that fromCode can
		// parse.
		pw.print("<option value=\"" + e.getCode() + "\"");
		if(isSelected)
			pw.print( " selected");
		pw.print( ">");
		pw.print( e.toHTML());
		pw.print( ' ');
		pw.print( e.getDescription() );
		pw.println("</option>");
	}

}
