package com.sun.glf;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * One layer of a LayerComposition: something drawn over the layers below it.
 */
public abstract class Layer {

	/**
	 * @return the area the layer draws in, in the composition's coordinates
	 */
	public abstract Rectangle2D getBounds();

	/**
	 * Draws the layer in the composition's coordinates.
	 */
	abstract void paint(Graphics2D g);
}
