package com.wellalin.htmlutils;

/**
 * A canvas element for scripts to draw on. A width or height of -1 is not written.
 */
public class HTMLCanvas extends HTMLObject.HTMLObjectNoActions {

	/**
	 * Public fields with no setters; assign the pixel sizes directly.
	 */
	public int widthPx = -1;

	public int heightPx = -1;
}
