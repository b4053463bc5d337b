package com.sun.glf;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

/**
 * Draws a shape by filling its inside with a paint, such as a colour.
 */
public class FillRenderer {

	private final Paint paint;

	public FillRenderer(Paint paint) {
		this.paint = paint;
	}

	void render(Graphics2D g, Shape shape) {
		Paint old = g.getPaint();
		g.setPaint(paint);
		g.fill(shape);
		// The old paint is put back so that later drawing on the same Graphics2D is unchanged.
		g.setPaint(old);
	}
}
