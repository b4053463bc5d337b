/*
 * Holds a tree of navigation levels, each with a title, an optional button label and an optional
 * script call that opens a geo record. setLevel replaces the root, and addLevel on any level
 * appends a child. write renders the tree depth-first through the button-only writer. setLevel
 * must have set a root before write, since the writer reads fields of the level it is given.
 * hasInfo reports whether the root has at least one child.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.tagext.ConvertWriter;

import solvedex.formats.io.ToJSONValue;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class BreadCrumbsAndLinks {
	private BreadCrumbsAndLinksLevel topLevel = null;
	public boolean hasInfo(){
		// True only when a root exists and has children; a root alone does not count.
		return topLevel != null && topLevel.below.size() > 0;
	}
	//make a GCF compatible formated function call to trafficserver.viewGeoRecord()
	static class ViewGeoRecordWithMap {
		private Function<Object, String> toJScriptVariable = new ToJSONValue();
		/**
		 * Returns null only when both geoType and ID are null, and then the level gets no link and
		 * no default label; the first three arguments go through ToJSONValue and addToLayerGroup
		 * is appended as a plain number.
		 */
		public String toString( String geoType, Object ID, String name, int addToLayerGroup){
			if(geoType == null && ID == null)
				return null;
			StringBuilder link = new StringBuilder("trafficserver.viewGeoRecord(");
			link.append( toJScriptVariable.apply(geoType));
			link.append( ", ");
			link.append( toJScriptVariable.apply(ID));
			link.append( ", ");
			link.append( toJScriptVariable.apply(name));
			link.append( ", ");
			link.append( addToLayerGroup);
			link.append( ')');
			return link.toString();
		}
	}
	private static final ViewGeoRecordWithMap toViewGeoRecordWithMap = new ViewGeoRecordWithMap();

	public BreadCrumbsAndLinksLevel setLevel(String title, String linkTitle, String geoType, String ID, String name, int addToLayerGroup){
		// A null title leaves any earlier root in place and returns null.
		if( title == null)
			return null;
		topLevel = new BreadCrumbsAndLinksLevel(title, linkTitle, toViewGeoRecordWithMap.toString(geoType, ID, name, addToLayerGroup));
		return topLevel;
	}
	public void write(Writer out){
		Consumer<BreadCrumbsAndLinksLevel> writer = new BreadCrumbsAndLinksWriter_ButtonsOnly(out);
		writer.accept(topLevel);
	}

	//“Administrative Division” &rarr; “Region (2)” &rarr; “City (10)” &rarr; “Motorway (2)” &rarr; “MotorWay Junction (14)” &rarr; “Segment (2)” &rarr; “Segment (2)”
	//“Region (2)”, region, SOUTH WEST
	public static class BreadCrumbsAndLinksLevel {
		public String title;//Region (2)
		public String link;
		public String linkTitle;
		private BreadCrumbsAndLinksLevel(String ttle, String lnkTitle, String lnk) {
			title = ttle;
			// With no label given, "View" is used only when a link exists; with neither, linkTitle
			// stays null.
			if(lnkTitle == null){
				if(lnk != null)
					linkTitle = "View";
			}else
				linkTitle = lnkTitle;
			link = lnk;
		}
		public final List<BreadCrumbsAndLinksLevel> below = new ArrayList<>();
		public BreadCrumbsAndLinksLevel addLevel(String title, String linkTitle, String geoType, int addToLayerGroup){
			// Passes null ID and name, so a link is still built whenever geoType is non-null.
			return addLevel(title, linkTitle, geoType, null, null, addToLayerGroup);
		}

		public BreadCrumbsAndLinksLevel addLevel(String title, String linkTitle, String geoType, Object ID, String name, int addToLayerGroup){
			//build a 'link' string()
			String newlink = toViewGeoRecordWithMap.toString(geoType, ID, name, addToLayerGroup);
			BreadCrumbsAndLinksLevel result = new BreadCrumbsAndLinksLevel(title, linkTitle, newlink);
			below.add(result);
			return result;
		}
	}

	static class BreadCrumbsAndLinksWriter_ButtonsOnly implements Consumer<BreadCrumbsAndLinksLevel>{
		final PrintWriter pw;
		BreadCrumbsAndLinksWriter_ButtonsOnly(Writer out){
			pw = ConvertWriter.toPW(out);
		}
		@Override
		public void accept(BreadCrumbsAndLinksLevel l){
			// Repeats the "View" default because linkTitle is a public field and may have been
			// cleared after construction.
			if(l.linkTitle==null && l.link != null)
				l.linkTitle = "View";
			// A level missing either its link or its label prints no button, but still prints its
			// newline and its children.
			if( l.linkTitle != null && l.link != null )
				pw.print("<button onclick=\"" + l.link + "\">" + l.linkTitle +"</button><br />" );
			pw.println();
			
			//TODO: buttonize the crumbs - dropdown for below-list
			if(l.below.size() > 0) {
				for ( BreadCrumbsAndLinksLevel b : l.below) {
					accept(b);
				}
			}
			// Flushes after each level, including every nested one, so output reaches the writer
			// as it is produced.
			pw.flush();
		}
	}
	static class BreadCrumbsAndLinksWriter_Old implements Consumer<BreadCrumbsAndLinksLevel>{
		final PrintWriter pw;
		BreadCrumbsAndLinksWriter_Old(Writer out){
			pw = ConvertWriter.toPW(out);
		}
		@Override
		public void accept(BreadCrumbsAndLinksLevel l){
			// Unlike the button-only writer, this one prints every title and shows the label as
			// text when there is no link; children are nested as list items.
			pw.print(l.title);
			pw.print( ' ' );
			//we need GCF compliant function calls here
			if(l.linkTitle==null && l.link != null)
				l.linkTitle = "View";
			if( l.linkTitle != null ){
				if(l.link != null)
					pw.print("<button onclick=\"" +l.link+"\">"+ l.linkTitle +"</button>" );
				else
					pw.print( l.linkTitle );
			}
			pw.println();
			
			//TODO: buttonize the crumbs - dropdown for below-list
			if(l.below.size() > 0) {
				pw.println("<ul>");
				for ( BreadCrumbsAndLinksLevel b : l.below) {
					pw.print("<li>");
					accept(b);
					pw.println("</li>");
				}
				pw.println("</ul>");
			}
			pw.flush();
		}
	}
}
