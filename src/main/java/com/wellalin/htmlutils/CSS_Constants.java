package com.wellalin.htmlutils;

/**
 * Standard CSS keyword values for text-align and vertical-align.
 */
public class CSS_Constants {

	/**
	 * The first three are for CSSTextStyle.setTextAlign, the last two for setVerticalAlign.
	 */
	public static final String left = "left";
	public static final String right = "right";
	public static final String center = "center";
	public static final String top = "top";
	public static final String bottom = "bottom";
}
