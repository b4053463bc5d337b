/*
 * Holds a box's width, height, padding, margin and overflow, and every setter calls setModified so
 * the group reports itself as modified. Width and height each pair a value with its units, and the
 * private setters change the two together. Padding and margin go through one helper that stores
 * four sides in CSS order.
 */
package com.wellalin.htmlutils;

/**
 * The box properties of a CSS style: width and height (in pixels or percent), padding and margin
 * (in pixels, CSS order top, right, bottom, left; -1 leaves a side unset), overflow and the border.
 */
public class CSSBoxStyle extends CSS_Base {

	/**
	 * The border is a separate group with its own modified flag, so setting it does not mark this
	 * box as modified.
	 */
	public final CSSBorderStyle borderStyle = new CSSBorderStyle();

	/**
	 * -1 means unset; hasWidth tests greater than -1, so a width of 0 counts as set.
	 */
	private int width = -1;
	/**
	 * Changed only together with the width, by setWidthPx or setWidthPct.
	 */
	private UNITS widthUnits = UNITS.PIXELS;
	private int height = -1;
	private UNITS heightUnits = UNITS.PIXELS;
	private final int[] padding = { -1, -1, -1, -1 };
	private final int[] margin = { -1, -1, -1, -1 };
	private String overflow;
	private String overflowX;
	private String overflowY;

	public boolean hasWidth() {
		return width > -1;
	}

	public int width() {
		return width;
	}

	public UNITS getWidthUnits() {
		return widthUnits;
	}

	public void setWidthPx(int value) {
		setWidth(value, UNITS.PIXELS);
	}

	public void setWidthPct(int value) {
		setWidth(value, UNITS.PERCENT);
	}

	private void setWidth(int value, UNITS units) {
		width = value;
		widthUnits = units;
		setModified();
	}

	public boolean hasHeight() {
		return height > -1;
	}

	public int height() {
		return height;
	}

	public UNITS getHeightUnits() {
		return heightUnits;
	}

	public void setHeightPx(int value) {
		setHeight(value, UNITS.PIXELS);
	}

	public void setHeightPct(int value) {
		setHeight(value, UNITS.PERCENT);
	}

	private void setHeight(int value, UNITS units) {
		height = value;
		heightUnits = units;
		setModified();
	}

	/**
	 * Returns the stored array itself, and writes made through it do not call setModified.
	 */
	public int[] paddingPx() {
		return padding;
	}

	public void setPadding(int px) {
		setPadding(px, px, px, px);
	}

	public void setPadding(int top, int right, int bottom, int left) {
		set(padding, top, right, bottom, left);
	}

	public int[] marginPx() {
		return margin;
	}

	public void setMargin(int px) {
		setMargin(px, px, px, px);
	}

	public void setMargin(int top, int right, int bottom, int left) {
		set(margin, top, right, bottom, left);
	}

	/**
	 * Stores the sides in CSS order, so setPadding(4) gives {4, 4, 4, 4}.
	 */
	private void set(int[] box, int top, int right, int bottom, int left) {
		box[0] = top;
		box[1] = right;
		box[2] = bottom;
		box[3] = left;
		setModified();
	}

	public String getOverflow() {
		return overflow;
	}

	public String getOverflowX() {
		return overflowX;
	}

	public String getOverflowY() {
		return overflowY;
	}

	/**
	 * Sets overflow-x and overflow-y; a null leaves that direction unset.
	 */
	public void setOverflow(String x, String y) {
		overflowX = x;
		overflowY = y;
		setModified();
	}
}
