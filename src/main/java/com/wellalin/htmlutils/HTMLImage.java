package com.wellalin.htmlutils;

/**
 * An img element. A height or width below zero is not written, so the image keeps its natural size.
 */
public class HTMLImage extends HTMLObject {

	private String src;
	/**
	 * -1 is unset; give 0 or more to have the value written.
	 */
	private int height = -1;
	private int width = -1;
	private String alt;
	private String useMap;
	private boolean isMap = false;
	private CSSImageStyle imgStyle;
	private ScriptActions actions;

	/**
	 * The crossorigin attribute ("anonymous" or "use-credentials"); null leaves it out.
	 */
	public String crossOrigin;

	public HTMLImage() {
	}

	public HTMLImage(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String value) {
		src = value;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int value) {
		height = value;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int value) {
		width = value;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String value) {
		alt = value;
	}

	public String getUseMap() {
		return useMap;
	}

	public boolean isMap() {
		return isMap;
	}

	/**
	 * Created on demand; the style attribute is written only once it has been asked for.
	 */
	public CSSImageStyle getImgStyle() {
		if (imgStyle == null)
			imgStyle = new CSSImageStyle();
		return imgStyle;
	}

	@Override
	public Object getStyle() {
		// Returns the field as it stands: null until getImgStyle is called, so this never creates
		// the style.
		return imgStyle;
	}

	/**
	 * Subclasses with more events (video) return their own kind of actions.
	 */
	protected ScriptActions createActions() {
		return new ScriptActions();
	}

	@Override
	public ScriptActions getActions() {
		// Built on first use through createActions, so a subclass's override is the one that takes
		// effect.
		if (actions == null)
			actions = createActions();
		return actions;
	}
}
