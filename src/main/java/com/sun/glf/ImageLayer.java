package com.sun.glf;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A layer that draws an image at its own size, its top left corner at the composition's.
 */
public class ImageLayer extends Layer {

	private final BufferedImage image;

	public ImageLayer(LayerComposition composition, BufferedImage image) {
		this.image = image;
	}

	@Override
	public Rectangle2D getBounds() {
		// The bounds are the image's size at the origin, the same place paint draws it.
		return new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
	}

	@Override
	void paint(Graphics2D g) {
		// No observer is needed because a BufferedImage is already fully in memory.
		g.drawImage(image, 0, 0, null);
	}
}
