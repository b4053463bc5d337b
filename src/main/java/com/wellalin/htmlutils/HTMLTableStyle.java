/*
 * Bundles one box, font, background, text and general style holder, each created with the object
 * and never replaced.
 */
package com.wellalin.htmlutils;

public class HTMLTableStyle {

	public final CSSBoxStyle boxStyle = new CSSBoxStyle();
	public final CSSFontStyle fontStyle = new CSSFontStyle();
	public final CSSBackgroundStyle backgroundStyle = new CSSBackgroundStyle();
	public final CSSTextStyle textStyle = new CSSTextStyle();
	public final CSSGeneralStyle generalStyle = new CSSGeneralStyle();
}
