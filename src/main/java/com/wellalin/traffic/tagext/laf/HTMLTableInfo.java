/*
 * Holds a table with an optional title and direction line, and appends them to an HTML object list
 * as styled spans, then two line breaks, then the table.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;

import java.util.HashMap;

public class HTMLTableInfo {
	public String title;
	public String directionInfo;
	public HTMLTable table;
	
	public final HashMap<String,Object> otherObjects = new HashMap<String,Object>(); 
	
	public void addHTMLList(final HTMLObjectList result) {
		
		if(title!=null) {
			addSpan(title, 14, result);
		}
		if(directionInfo!=null) {
			// A break goes between the two spans only when both are present.
			if(title!=null) {
				result.addBR();
			}
			addSpan(directionInfo, 12, result);
		}
		// These two breaks are always added before the table, even when there is no heading.
		result.addBR();
		result.addBR();
		result.addHTML(table);
		
	}
	public HTMLObjectList asHTMLList() {
		HTMLObjectList result = new HTMLObjectList();
		
		addHTMLList(result);
		
		return result;
	}
	
	private void addSpan(final String value,final int fontSizePx,final HTMLObjectList result) {
		
		HTMLObjectList.HTMLSpan span = result.addSPAN(null, value);
		
		span.setStyleClass("tdsubtitle");
		span.getFontStyle().setFontSizePx(fontSizePx);
	}
	
}
