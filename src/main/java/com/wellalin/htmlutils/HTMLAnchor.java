package com.wellalin.htmlutils;

/**
 * An a element: a link to href, a named anchor, or a link that runs a script when clicked. The
 * text is either plain text (written as is) or an HTMLObject, such as an image.
 */
public class HTMLAnchor extends HTMLObject {

	private String href;
	private String target;
	private String name;
	/**
	 * Plain text or an HTMLObject, kept as given and not converted.
	 */
	private Object text;
	private final CSSFontStyle fontStyle = new CSSFontStyle();
	private final ScriptActions actions = new ScriptActions();

	public HTMLAnchor() {
	}

	public HTMLAnchor(CharSequence href, Object text) {
		// Any CharSequence is stored as its string at this moment; a null href stays null.
		this.href = href != null ? href.toString() : null;
		this.text = text;
	}

	/**
	 * A link that runs the script when clicked; its href is "#", so the page stays where it is.
	 */
	public static HTMLAnchor createAsOnclick(Object text, String onClick) {
		// Only the click script is set; href and target stay null.
		HTMLAnchor result = new HTMLAnchor(null, text);
		result.actions.setOnClick(onClick);
		return result;
	}

	/**
	 * A named anchor, the target of a link to "#name".
	 */
	public static HTMLAnchor createAsName(String name) {
		HTMLAnchor result = new HTMLAnchor();
		result.name = name;
		return result;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String value) {
		href = value;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String value) {
		target = value;
	}

	/**
	 * Opens the link in a new browser window or tab.
	 */
	public void setToOpenNewWindow() {
		target = "_blank";
	}

	public String getName() {
		return name;
	}

	public Object getText() {
		return text;
	}

	public void setText(Object value) {
		text = value;
	}

	public CSSFontStyle getFontStyle() {
		return fontStyle;
	}

	@Override
	public ScriptActions getActions() {
		return actions;
	}

	@Override
	public String toString() {
		// Shows the text, so an anchor reads as its label; with no text, Object's default is used.
		return text != null ? text.toString() : super.toString();
	}
}
