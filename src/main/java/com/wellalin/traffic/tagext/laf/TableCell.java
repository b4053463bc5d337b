/*
 * Holds one table cell's raw and formatted values, six-character color code, font and section
 * flags, and span.
 */
package com.wellalin.traffic.tagext.laf;

public class TableCell {
	Object formattedData;
	Object rawData;
	final char[] colorCode = new char[6];
	boolean fontBlack_or_White;
	boolean body_or_footer;
	public int colspan = 1;
	public String cellStyle;
	public boolean isOverridenByAnotherCell;

}
