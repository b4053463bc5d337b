package com.wellalin.htmlutils;

/**
 * Base of the CSS style groups. A group reports itself as modified once any of its
 * properties has been set, and only modified groups are written out by the renderer.
 */
public abstract class CSS_Base {

	/**
	 * Units a length is given in: PIXELS is written as "px", PERCENT as "%".
	 */
	public enum UNITS {
		PIXELS, PERCENT;
	}

	/**
	 * Never reset: a group stays written once any setter has run, even if that setter was given
	 * null.
	 */
	private boolean modified = false;

	public boolean modified() {
		return modified;
	}

	protected void setModified() {
		modified = true;
	}
}
