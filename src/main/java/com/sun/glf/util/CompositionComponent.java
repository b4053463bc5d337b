package com.sun.glf.util;

import com.sun.glf.LayerComposition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Renders a composition into an offscreen image of its size, to be encoded or shown.
 */
public class CompositionComponent {

	private final LayerComposition composition;
	private BufferedImage offscreen;

	public CompositionComponent(LayerComposition composition) {
		this.composition = composition;
	}

	/**
	 * Paints the composition into a new opaque RGB image, over a white ground.
	 */
	public void prepareOffscreen() {
		Dimension size = composition.getSize();
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			// TYPE_INT_RGB pixels start black, so the white fill gives the ground wherever the
			// composition paints nothing.
			g.setColor(Color.white);
			g.fillRect(0, 0, size.width, size.height);
			composition.paint(g);
		} finally {
			g.dispose();
		}
		// Assigned only after painting completes, so if paint throws, the previous image stays the
		// one returned.
		offscreen = image;
	}

	/**
	 * @return the image painted by the last prepareOffscreen
	 * @throws IllegalStateException before prepareOffscreen
	 */
	public BufferedImage getOffscreen() {
		if (offscreen == null) {
			throw new IllegalStateException("prepareOffscreen has not run");
		}
		return offscreen;
	}
}
