package com.sun.glf;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A layer that draws a shape, placed in the composition by a Position.
 */
public class ShapeLayer extends Layer {

	private final Shape shape;
	private final FillRenderer renderer;

	public ShapeLayer(LayerComposition composition, Shape shape, FillRenderer renderer, Position position) {
		// The shape is placed once here, so getBounds and paint both use the placed shape.
		this.shape = position.getTransform(shape.getBounds2D(), composition.getBounds()).createTransformedShape(shape);
		this.renderer = renderer;
	}

	@Override
	public Rectangle2D getBounds() {
		return shape.getBounds2D();
	}

	@Override
	void paint(Graphics2D g) {
		renderer.render(g, shape);
	}
}
