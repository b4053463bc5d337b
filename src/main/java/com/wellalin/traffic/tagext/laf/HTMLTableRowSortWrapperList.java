/*
 * Collects sortable table rows together with an sid and a header row. It sorts them by their
 * compareTo order and hands them back as a plain HTMLTableRow list.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLTableRow;

import java.util.ArrayList;
import java.util.Collections;

class HTMLTableRowSortWrapperList extends ArrayList<HTMLTableRowSortWrapper> {
	
	private static final long serialVersionUID = 1L;
	
	public String sid;
	public HTMLTableRow headerRow;
	
	public void sort() {
		Collections.sort(this);
	}
	
	public ArrayList<HTMLTableRow> toHTMLTableRowList() {
		ArrayList<HTMLTableRow> result = new ArrayList<HTMLTableRow>();
		// Copies the row references into a new list typed as the base row class.
		result.addAll(this);
		return result;
	}
}
