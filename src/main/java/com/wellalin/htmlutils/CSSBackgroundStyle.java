package com.wellalin.htmlutils;

/**
 * The background properties of a CSS style. Unset properties are null and are not written.
 */
public class CSSBackgroundStyle extends CSS_Base {

	/**
	 * Values are kept as CSS text and never parsed; each setter marks the group modified, so it is
	 * written.
	 */
	private String backgroundColor;
	private String backgroundAttachment;
	private String backgroundImage;
	private String backgroundPosition;
	private String backgroundRepeat;

	public String backgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String value) {
		backgroundColor = value;
		setModified();
	}

	/**
	 * Takes the colour as six hex digits, e.g. {'f','f','7','f','7','f'} gives "#ff7f7f".
	 */
	public void setBackgroundColor(char[] rgbHex) {
		// The chars are not checked; they are written after '#' exactly as given.
		setBackgroundColor("#" + new String(rgbHex));
	}

	public String backgroundAttachment() {
		return backgroundAttachment;
	}

	public String backgroundImage() {
		return backgroundImage;
	}

	public String backgroundPosition() {
		return backgroundPosition;
	}

	public String backgroundRepeat() {
		return backgroundRepeat;
	}
}
