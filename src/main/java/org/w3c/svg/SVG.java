package org.w3c.svg;

import com.ixnovia.apputils.PointXY;
import com.ixnovia.apputils.PointXYMath;

import java.util.ArrayList;
import java.util.List;

/**
 * An SVG 1.1 drawing: the user coordinate system given by its viewBox, and the shapes of its body
 * in painting order.
 */
public class SVG {

	/**
	 * Width and height start at 0, and in SVG a zero viewBox width or height disables rendering.
	 */
	public final ViewBox viewBox = new ViewBox();

	/** painted first to last, so later shapes lie on top */
	public final List<Shape> body = new ArrayList<>();

	/**
	 * The viewBox attribute: min-x, min-y, width and height of the visible area in user units.
	 */
	public static class ViewBox {
		public final Point min = new Point();
		public double width;
		public double height;
	}

	/**
	 * A position in user units.
	 */
	public static class Point extends PointXYMath.SimplePointXY {
		/**
		 * This copies the coordinates and does not keep p.
		 */
		public void set(PointXY p) {
			set(p.getX(), p.getY());
		}
	}

	/**
	 * The presentation attributes the shapes share. A null colour leaves the attribute out, so
	 * SVG's default applies (no stroke, black fill).
	 */
	public abstract static class Shape {
		public String stroke;
		/**
		 * 1.0 is also SVG's own default stroke-width.
		 */
		public double stroke_width = 1.0;
		public String fill;
	}
}
