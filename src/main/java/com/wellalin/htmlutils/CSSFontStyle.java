package com.wellalin.htmlutils;

/**
 * The font properties of a CSS style: font-family, font-size (in pixels), font-style,
 * font-variant and font-weight. Unset properties are null (or -1 for the size) and are not written.
 */
public class CSSFontStyle extends CSS_Base {

	private String fontFamily;
	/**
	 * -1 means unset.
	 */
	private int fontSizePx = -1;
	private String fontStyle;
	private String fontVariant;
	private String fontWeight;

	public String fontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String value) {
		fontFamily = value;
		setModified();
	}

	public int fontSizePx() {
		return fontSizePx;
	}

	public void setFontSizePx(int value) {
		fontSizePx = value;
		setModified();
	}

	public String fontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String value) {
		fontStyle = value;
		setModified();
	}

	public String fontVariant() {
		return fontVariant;
	}

	public String fontWeight() {
		return fontWeight;
	}

	/**
	 * The weight is set directly; this class has no setter for fontWeight or fontVariant.
	 */
	public void setBold() {
		fontWeight = "bold";
		setModified();
	}

	public void setItalic() {
		// Goes through setFontStyle, so it replaces any earlier font-style.
		setFontStyle("italic");
	}
}
