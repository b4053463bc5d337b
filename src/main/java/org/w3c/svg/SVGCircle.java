package org.w3c.svg;

/**
 * An SVG &lt;circle&gt; of radius r about c.
 */
public class SVGCircle extends SVG.Shape {
	public final SVG.Point c = new SVG.Point();
	/**
	 * r starts at 0, and in SVG a circle of radius 0 is not rendered.
	 */
	public double r;
}
