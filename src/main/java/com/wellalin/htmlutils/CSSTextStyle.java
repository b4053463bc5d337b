package com.wellalin.htmlutils;

/**
 * The text properties of a CSS style. Unset string properties are null, unset lengths -1; neither
 * is written.
 */
public class CSSTextStyle extends CSS_Base {

	private String color;
	private String direction;
	/**
	 * Kept as text, unlike wordSpacing and textIndent, which are ints with -1 as unset.
	 */
	private String letterSpacing;
	private String textAlign;
	private String textDecoration;
	private int textIndent = -1;
	private String textShadow;
	private String textTransform;
	private String verticalAlign;
	private String whiteSpace;
	private int wordSpacing = -1;
	private int lineHeight = -1;

	public String color() {
		return color;
	}

	/**
	 * Kept as given, such as "#ff7f7f" or a colour name; it is not checked.
	 */
	public void setColor(String value) {
		color = value;
		setModified();
	}

	public String direction() {
		return direction;
	}

	public String letterSpacing() {
		return letterSpacing;
	}

	public String textAlign() {
		return textAlign;
	}

	/**
	 * @param value one of the CSS_Constants left, right or center
	 */
	public void setTextAlign(String value) {
		textAlign = value;
		setModified();
	}

	public String textDecoration() {
		return textDecoration;
	}

	public void setTextDecoration(String value) {
		textDecoration = value;
		setModified();
	}

	public int textIndent() {
		return textIndent;
	}

	public String textShadow() {
		return textShadow;
	}

	public String textTransform() {
		return textTransform;
	}

	public String verticalAlign() {
		return verticalAlign;
	}

	/**
	 * @param value one of the CSS_Constants top or bottom, or another vertical-align keyword
	 */
	public void setVerticalAlign(String value) {
		verticalAlign = value;
		setModified();
	}

	public String whiteSpace() {
		return whiteSpace;
	}

	/**
	 * Keeps the text on one line (white-space: nowrap).
	 */
	public void noWrap() {
		whiteSpace = "nowrap";
		setModified();
	}

	public int wordSpacing() {
		return wordSpacing;
	}

	/**
	 * The line height as a multiple of the font size (a unitless CSS line-height).
	 */
	public int lineHeight() {
		return lineHeight;
	}

	/**
	 * An int, so a fractional multiple such as 1.5 cannot be given; -1 leaves it unset.
	 */
	public void setLineHeight(int value) {
		lineHeight = value;
		setModified();
	}
}
