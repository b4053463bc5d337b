package com.wellalin.htmlutils;

/**
 * General layout properties of a CSS style: cursor, table-layout, display, visibility and
 * position, with the top and left offsets in pixels (0 is not written).
 */
public class CSSGeneralStyle extends CSS_Base {

	private String cursor;
	private String tableLayout;
	private String display;
	private String visibility;
	private String position;
	/**
	 * Both start at 0, which counts as unset; nothing in this class changes them.
	 */
	private int topPx;
	private int leftPx;

	public String cursor() {
		return cursor;
	}

	public void setCursor(String value) {
		cursor = value;
		setModified();
	}

	public String tableLayout() {
		return tableLayout;
	}

	public String display() {
		return display;
	}

	public void setDisplay(String value) {
		display = value;
		setModified();
	}

	public String visibility() {
		return visibility;
	}

	public void setVisible(boolean value) {
		// false gives hidden: the element keeps its space, unlike display none.
		visibility = value ? "visible" : "hidden";
		setModified();
	}

	public String position() {
		return position;
	}

	public int getTopPx() {
		return topPx;
	}

	public int getLeftPx() {
		return leftPx;
	}
}
