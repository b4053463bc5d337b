package com.wellalin.htmlutils;

/**
 * An iframe element showing the page at src. A height or width below zero is not written.
 */
public class HTMLIFrame extends HTMLObject.HTMLObjectNoActions {

	private String src;
	private String name;
	/**
	 * -1 means unset; any negative value is left out.
	 */
	private int heightPx = -1;
	private int widthPx = -1;
	/**
	 * A separate style; setHeightPx and setWidthPx set the tag's own attributes, not this style's
	 * size.
	 */
	private final CSSBoxStyle iframeStyle = new CSSBoxStyle();

	public HTMLIFrame(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}

	public String getName() {
		return name;
	}

	public int getHeight() {
		return heightPx;
	}

	public void setHeightPx(int value) {
		heightPx = value;
	}

	public int getWidth() {
		return widthPx;
	}

	public void setWidthPx(int value) {
		widthPx = value;
	}

	public CSSBoxStyle getIFrameStyle() {
		return iframeStyle;
	}
}
