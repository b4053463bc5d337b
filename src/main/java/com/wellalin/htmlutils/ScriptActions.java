/*
 * Stores JavaScript source for common DOM event handlers and turns it into attribute entries for a
 * tag. Every setter passes its value to setModified, and addToProperties writes none of the common
 * handlers until a non-null value has arrived. The click helpers build navigation and window.open
 * code, escaping each caller string before placing it inside a single-quoted literal.
 */
package com.wellalin.htmlutils;

import java.util.Map;

public class ScriptActions {

	/**
	 * Once true it stays true: setting a handler back to null does not clear it, so hasAction can
	 * report true while every handler is null.
	 */
	private boolean modified;

	protected void setModified(String action)
	{
		if (action != null)
			modified = true;
	}

	private String onClick;
	private String onDoubleClick;
	private String onMouseOver;
	private String onMouseOut;
	private String onMouseMove;
	private String onMouseUp;
	private String onMouseDown;
	private String onChange;
	private String onKeyDown;
	private String onKeyUp;
	private String onFocus;
	private String onBlur;
	private String onError;

	public String getOnClick() {
		return onClick;
	}
	public void setOnClick(String value) {
		this.onClick = value;
		setModified(value);
	}

	public String getOnError() {
		return onError;
	}
	public void setOnError(String value) {
		this.onError = value;
		setModified(value);
	}

	public String getOnDoubleClick() {
		return onDoubleClick;
	}
	public void setOnDoubleClick(String value) {
		this.onDoubleClick = value;
		setModified(value);
	}

	public void setOnClickNavigateTo(String url)
	{
		// Example: the url a'b yields location.href='a\x27b'.
		setOnClick("location.href='" + escapeJSString(url) + "'");
	}

	public void setOnClickWindowOpen(String url)
	{
		StringBuilder sb = new StringBuilder("window.open('");
		sb.append(escapeJSString(url));
		sb.append("')");
		setOnClick(sb.toString());
	}

	private static String escapeJSString(String s)
	{
		// A null input becomes the text null, which inside the quotes yields the string 'null'.
		if (s == null)
			return "null";
		// Sixteen extra characters of capacity absorb a few escapes before the builder must grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				// Quotes, angle brackets and ampersands become hex escapes, so none of them
				// appears literally in the output; backslashes are doubled and line terminators
				// are escaped as well.
				case '\'': sb.append("\\x27"); break;
				case '"': sb.append("\\x22"); break;
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				case '&': sb.append("\\x26"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// resizable : Enables or disables the resize handles that appear at the corner of the popup window
	// status : Enables or disables the status bar at the bottom of the window

	public void setOnClickWindowOpen(String url, String windowHandleId, int top, int left, int width, int height, boolean resizable, boolean status, boolean menubar, String hotkeys)
	{
		StringBuilder sb = new StringBuilder("window.open('");
		sb.append(escapeJSString(url));
		sb.append("', '");
		sb.append(escapeJSString(windowHandleId));
		sb.append("', '");

		// Example: top 10, left 20, width 0, height 300, all flags false and hotkeys null give
		// window.open('u', 'w', 'top=10,left=20,height=300,resizable=no,status=no,menubar=no');
		// width and height appear only when positive.
		sb.append("top=");
		sb.append(top);
		sb.append(",left=");
		sb.append(left);
		if (width > 0)
		{
			sb.append(",width=");
			sb.append(width);
		}
		if (height > 0)
		{
			sb.append(",height=");
			sb.append(height);
		}
		sb.append(",resizable="); sb.append(resizable ? "yes" : "no");
		sb.append(",status="); sb.append(status ? "yes" : "no");
		sb.append(",menubar="); sb.append(menubar ? "yes" : "no");
		if (hotkeys != null)
		{
			// Hotkeys is escaped like the URL, but no quotes wrap it inside the feature list.
			sb.append(",hotkeys="); sb.append(escapeJSString(hotkeys));
		}

		sb.append("')");
		setOnClick(sb.toString());
	}

	public String getOnMouseOver()
	{
		return onMouseOver;
	}
	public void setOnMouseOver(String value) {
		this.onMouseOver = value;
		setModified(value);
	}

	public String getOnMouseOut() {
		return onMouseOut;
	}
	public void setOnMouseOut(String value) {
		this.onMouseOut = value;
		setModified(value);
	}

	public String getOnMouseMove() {
		return onMouseMove;
	}
	public void setOnMouseMove(String value) {
		this.onMouseMove = value;
		setModified(value);
	}

	public String getOnMouseUp() {
		return onMouseUp;
	}
	public void setOnMouseUp(String value) {
		this.onMouseUp = value;
		setModified(value);
	}

	public String getOnMouseDown() {
		return onMouseDown;
	}
	public void setOnMouseDown(String value) {
		this.onMouseDown = value;
		setModified(value);
	}

	public String getOnChange() {
		return onChange;
	}
	public void setOnChange(String value) {
		this.onChange = value;
		setModified(value);
	}

	public String getOnKeyDown() {
		return onKeyDown;
	}
	public void setOnKeyDown(String value) {
		this.onKeyDown = value;
		setModified(value);
	}

	public String getOnKeyUp() {
		return onKeyUp;
	}
	public void setOnKeyUp(String value) {
		this.onKeyUp = value;
		setModified(value);
	}

	public String getOnBlur() {
		return onBlur;
	}
	public void setOnBlur(String value) {
		this.onBlur = value;
		setModified(value);
	}

	public String getOnFocus() {
		return onFocus;
	}
	public void setOnFocus(String value) {
		this.onFocus = value;
		setModified(value);
	}

	public boolean hasAction()
	{
		return modified;
	}

	public void addToProperties(Map<String,String> props)
	{
		// Skips all common handlers while no setter has received a non-null value.
		if (!hasAction())
			return;

		addProperty("onclick", getOnClick(), props);
		addProperty("ondblclick", getOnDoubleClick(), props);
		addProperty("onchange", getOnChange(), props);
		addProperty("onmouseover", getOnMouseOver(), props);
		addProperty("onmouseout", getOnMouseOut(), props);
		addProperty("onmouseup", getOnMouseUp(), props);
		addProperty("onmousedown", getOnMouseDown(), props);
		addProperty("onmousemove", getOnMouseMove(), props);
		addProperty("onkeydown", getOnKeyDown(), props);
		addProperty("onkeyup", getOnKeyUp(), props);
		addProperty("onfocus", getOnFocus(), props);
		addProperty("onblur", getOnBlur(), props);
		addProperty("onerror", getOnError(), props);
	}

	/**
	 * Null handlers are skipped; the others get a trailing semicolon, so f() is stored as f();,
	 * and an existing key is overwritten.
	 */
	protected void addProperty(String actionName, String actionValue, Map<String,String> props)
	{
		if (actionValue == null)
			return;
		props.put(actionName, actionValue + ";");
	}
}
