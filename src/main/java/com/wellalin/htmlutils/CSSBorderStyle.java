package com.wellalin.htmlutils;

/**
 * The border properties of a CSS style. The widths are held in CSS order: top, right, bottom,
 * left, in pixels; -1 leaves a side unset. Style and colour apply to all four sides.
 */
public class CSSBorderStyle extends CSS_Base {

	/**
	 * -1 is unset. Callers may change this array in place without calling setModified, which is
	 * why modified() also checks it.
	 */
	private final int[] borderWidth = { -1, -1, -1, -1 };
	private String borderColor;
	private String borderStyle;
	/**
	 * -1 leaves border-spacing unset.
	 */
	private int borderSpacing = -1;
	private String borderCollapse;

	/**
	 * The four widths (top, right, bottom, left); callers may set them in place.
	 */
	public int[] borderWidth() {
		return borderWidth;
	}

	/**
	 * Also modified once any width has been set in place through borderWidth().
	 */
	@Override
	public boolean modified() {
		// Widths set through the array never reach setModified, so any width above -1 counts here
		// as well.
		if (super.modified())
			return true;
		for (int w : borderWidth) {
			if (w > -1)
				return true;
		}
		return false;
	}

	public String borderColor() {
		return borderColor;
	}

	public void setBorderColor(String value) {
		borderColor = value;
		setModified();
	}

	public String borderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(String value) {
		borderStyle = value;
		setModified();
	}

	public int borderSpacing() {
		return borderSpacing;
	}

	public void setBorderSpacing(int px) {
		borderSpacing = px;
		setModified();
	}

	public String borderCollapse() {
		return borderCollapse;
	}

	/**
	 * Collapses adjacent cell borders into one (border-collapse: collapse).
	 */
	public void collapse() {
		borderCollapse = "collapse";
		setModified();
	}

	/**
	 * Sets all four sides to the same width.
	 */
	public void setWidth(int px) {
		for (int i = 0; i < borderWidth.length; i++)
			borderWidth[i] = px;
		// Needed even for setWidth(-1): the width check alone would then report the group as
		// unmodified.
		setModified();
	}

	public void setAll(int widthPx, String style, String color) {
		setWidth(widthPx);
		setBorderStyle(style);
		setBorderColor(color);
	}

	/**
	 * Draws the border on one side only: side is 0 top, 1 right, 2 bottom, 3 left. Sides not yet
	 * given a width get 0, so the style does not draw them at the browser's default width; sides
	 * set before are kept.
	 */
	public void setOneBorder(int side, int widthPx, String style, String color) {
		for (int i = 0; i < borderWidth.length; i++) {
			if (borderWidth[i] < 0)
				borderWidth[i] = 0;
		}
		// A side outside 0..3 throws ArrayIndexOutOfBoundsException, and the other sides have
		// already been zeroed by then.
		borderWidth[side] = widthPx;
		setBorderStyle(style);
		setBorderColor(color);
	}

	/**
	 * Removes the border on every side.
	 */
	public void noBorder() {
		// The colour is left as it was.
		setWidth(0);
		setBorderStyle("none");
	}
}
