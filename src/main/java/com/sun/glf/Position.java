package com.sun.glf;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Places a layer's content in the composition: the content's anchor point goes to the same anchor
 * point of the composition, moved by (dx, dy). With TOP_LEFT and (10, 20), the content's top left
 * corner lands at (10, 20).
 */
public class Position {

	private final Anchor anchor;
	private final float dx;
	private final float dy;

	public Position(Anchor anchor, float dx, float dy) {
		this.anchor = anchor;
		this.dx = dx;
		this.dy = dy;
	}

	/**
	 * @param content the bounds of the content where it is drawn now
	 * @param layout the area it is placed in
	 * @return the translation that moves the content into place
	 */
	AffineTransform getTransform(Rectangle2D content, Rectangle2D layout) {
		Point2D from = anchor.pointOn(content);
		Point2D to = anchor.pointOn(layout);
		// For example, content at (5, 5) with layout at (0, 0), dx 10 and dy 20 gives a
		// translation of (5, 15).
		return AffineTransform.getTranslateInstance(to.getX() - from.getX() + dx, to.getY() - from.getY() + dy);
	}
}
