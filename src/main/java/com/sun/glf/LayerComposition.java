package com.sun.glf;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

/**
 * A picture of a given size built of layers, painted first to last so that each lies over the
 * ones before it, with the rendering hints set for the whole composition.
 */
public class LayerComposition {

	private final Dimension size;
	/**
	 * A null map starts with no hints. Only hints that are set get added to the graphics.
	 */
	private final RenderingHints hints = new RenderingHints(null);
	private Layer[] layers = new Layer[0];

	public LayerComposition(Dimension size) {
		// Dimension can be changed, so a copy is kept in and a copy handed out.
		this.size = new Dimension(size);
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public void setRenderingHint(RenderingHints.Key key, Object value) {
		hints.put(key, value);
	}

	/**
	 * @param layers bottom first; null entries are passed over
	 */
	public void setLayers(Layer[] layers) {
		// The array is copied, but the layers themselves are shared.
		this.layers = layers.clone();
	}

	/**
	 * Paints the layers in order with the composition's hints, clipped to its size.
	 */
	public void paint(Graphics2D g) {
		// Drawing goes through a copy of the graphics, so the hints and clip end with paint.
		// dispose runs in finally, even when a layer throws.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.addRenderingHints(hints);
			// The clip meets any clip the caller has already set.
			g2.clip(getBounds());
			for (Layer layer : layers) {
				if (layer != null) {
					layer.paint(g2);
				}
			}
		} finally {
			g2.dispose();
		}
	}

	/** the composition's area: (0, 0) to its size */
	Rectangle2D getBounds() {
		return new Rectangle2D.Double(0, 0, size.width, size.height);
	}
}
