/*
 * Holds one data set for a table: cell values for the header, body and footer, plus optional style
 * classes for each body cell and body row. The constructor sizes the arrays from the table shape.
 */
package com.wellalin.htmlutils.js;

import com.wellalin.htmlutils.HTMLTable;

public class JSTableData {
	public String linkText;
	public Object caption;
	public final Object[][] header;
	public final Object[][] body;
	public final String[][] bodyCellStyleClass;
	public final String[]   bodyRowStyleClass;
	public final Object[][] footer;
	public JSTableData(HTMLTable table) {
		header = new Object[table.numberOfHeaderRows()][table.numberOfColumns()];
		body = new Object[table.numberOfBodyRows()][table.numberOfColumns()];
		footer = new Object[table.numberOfFooterRows()][table.numberOfColumns()];
		bodyCellStyleClass = new String[table.numberOfBodyRows()][table.numberOfColumns()];
		bodyRowStyleClass = new String[table.numberOfBodyRows()];
	}
	/**
	 * Builds a body-only set with zero header and footer rows; caption and linkText stay null
	 * until assigned.
	 */
	public JSTableData(int cols, int bodyRows) {
		header = new Object[0][cols];
		body = new Object[bodyRows][cols];
		footer = new Object[0][cols];
		bodyCellStyleClass = new String[bodyRows][cols];
		bodyRowStyleClass = new String[bodyRows];
	}
}
