/*
 * Writes an HTML select for a boolean direction, with options true and false labelled +ve and -ve.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.tagext.ConvertWriter;

import java.io.PrintWriter;
import java.io.Writer;

public class CardinalityWidget {
	final PrintWriter pw;
	public CardinalityWidget(Writer out) {
		this.pw = ConvertWriter.toPW(out);
	}
	public static String toString(boolean dir){
		return dir ? "+ve" : "-ve";
	}

	public void printSelect(String id, boolean current){
		pw.println("<select id=\""+id+"\">");
		printDir(true, current);
		// Passing the negation marks exactly one option selected: true selects +ve, false selects
		// -ve.
		printDir(false, !current);
		pw.println("</select>");
	}

	private void printDir(boolean e, boolean isSelected) {
		pw.print("<option value=\"" + e  + "\"");
		if(isSelected)
			pw.print( " selected");
		pw.print( ">");
		pw.print( toString(e));
		pw.println("</option>");
	}

}
