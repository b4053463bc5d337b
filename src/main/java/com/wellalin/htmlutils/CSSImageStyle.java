package com.wellalin.htmlutils;

/**
 * The style of an image: cursor, display and visibility, with its box (size, padding, margin and
 * border).
 */
public class CSSImageStyle extends CSS_Base {

	public final CSSBoxStyle boxStyle = new CSSBoxStyle();

	private String cursor;
	private String display;
	private String visibility;

	public String cursor() {
		return cursor;
	}

	public String display() {
		return display;
	}

	public String visibility() {
		return visibility;
	}

	/**
	 * Removes the border around the image, which browsers draw when the image is a link.
	 */
	public void noBorder() {
		// Changes only the nested border style; boxStyle's own flag and this group's flag stay as
		// they were.
		boxStyle.borderStyle.noBorder();
	}
}
