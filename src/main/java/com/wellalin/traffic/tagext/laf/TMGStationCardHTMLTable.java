/*
 * Builds an HTML card table with a Field label column and sixteen record columns in right-aligned
 * 12px Courier. Each addRows call appends a gray numbered header row, then one row per string
 * array, and getResult styles the label column before handing the table back.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.ixnovia.io.StringTool;

import java.util.List;

public class TMGStationCardHTMLTable {
	private HTMLTable table;
	private int numberOfStations = 0;

	public TMGStationCardHTMLTable() {
		table = new HTMLTable("Field", "Rec 1", "Rec 2", "Rec 3", "Rec 4",
				"Rec 5", "Rec 6", "Rec 7", "Rec 8", "Rec 9", "Rec 10",
				"Rec 11", "Rec 12", "Rec 13", "Rec 14", "Rec 15", "Rec 16");

		table.getTableStyle().fontStyle.setFontFamily("Courier");
		table.getTableStyle().fontStyle.setFontSizePx(12);
		table.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
	}

	public void addRows(List<String[]> propertyForAllLanes) {
		// The counter is bumped before use, so the first call's header reads "# 1".
		numberOfStations++;

		HTMLTableRow tr = table.addBodyRow();
		tr.getRowStyle().backgroundStyle.setBackgroundColor("#C0C0C0");
		tr.getCell(0).setValue("# " + numberOfStations);
		
		for (int r = 0; r < propertyForAllLanes.size(); r++) {
			String[] rowValues = propertyForAllLanes.get(r);
			
			tr = table.addBodyRow();
			
			// Element 0 is the row label, shown with underscores as spaces; the remaining elements
			// fill the record columns in order.
			tr.getCell(0).setValue(rowValues[0].replace('_', ' '));
			
			for (int i = 1; i < rowValues.length; i++) {
					// Spaces become &nbsp; so values do not wrap, and NUL characters are shown as
					// '?'.
					tr.getCell(i).setValue(
							StringTool.replaceAll(rowValues[i], " ",
									"&nbsp;").replace((char)0, '?'));
			}
			
			// The tooltip counts from 2, so the first array's label gets "Column 2".
			tr.getCell(0).setTitle("Column " + (r+2));
			
			tr.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			tr.getCell(0).getCellStyle().textStyle.noWrap();
			tr.getCell(0).getCellStyle().fontStyle.setFontFamily("Verdana");
			tr.getCell(0).getCellStyle().fontStyle.setBold();
			tr.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#F0F0F0");
		}
	}


	public HTMLTable getResult() {
		table.columnOperations(0).setBodyStyleClass("tdsubtitle");
		return table;
	}
}
