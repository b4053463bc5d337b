package org.w3c.svg;

/**
 * An SVG &lt;line&gt; from p1 to p2.
 */
public class SVGLine extends SVG.Shape {
	/**
	 * The points are final, so they are moved through set and never replaced.
	 */
	public final SVG.Point p1 = new SVG.Point();
	public final SVG.Point p2 = new SVG.Point();
}
