/*
 * Loads a solid blue image and stacks it with a dark box and a line of text in a layer
 * composition. The composition is rendered offscreen and encoded as JPEG, and the decoded result
 * is sampled inside and below the box to check the draw order.
 */
package com.sun.glf;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.glf.util.CompositionComponent;
import com.sun.glf.util.JPEGEncoder;
import com.sun.glf.util.Toolbox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayerCompositionTest {

	@Test
	void bannerLayersAreDrawnInOrderAndEncodedAsJpeg(@TempDir File dir) throws Exception {
		BufferedImage photo = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				// Opaque pure blue in ARGB.
				photo.setRGB(x, y, 0xFF0000FF);
			}
		}
		File png = new File(dir, "photo.png");
		ImageIO.write(photo, "png", png);
		// Reloaded as RGB without alpha, the type the assertion checks.
		BufferedImage base = Toolbox.loadImage(png, BufferedImage.TYPE_INT_RGB);
		assertEquals(BufferedImage.TYPE_INT_RGB, base.getType());

		LayerComposition cmp = new LayerComposition(new Dimension(base.getWidth(), base.getHeight()));
		Layer image = new ImageLayer(cmp, base);
		// A 200 × 30 box at the top-left corner, covering the full width and the top 30 rows.
		Layer box = new ShapeLayer(cmp, new Rectangle(200, 30), new FillRenderer(Color.darkGray), new Position(Anchor.TOP_LEFT, 0, 0));
		// The text sits 2 across and 4 down from the top-left corner, wrapped to the composition's
		// width.
		Layer text = new TextLayer(cmp, "Serial: 1", new Font("Dialog", Font.PLAIN, 12), new FillRenderer(Color.white),
				new Position(Anchor.TOP_LEFT, 2, 4), (float) cmp.getSize().getWidth(), TextAlignment.LEFT);
		assertEquals(200, image.getBounds().getWidth());
		assertEquals(2, text.getBounds().getX());
		assertEquals(4, text.getBounds().getY());
		// Layers go in this order, and later layers are drawn over earlier ones, as the pixel
		// checks show.
		cmp.setLayers(new Layer[] { image, box, text });

		CompositionComponent comp = new CompositionComponent(cmp);
		// Renders the layers into the offscreen image that getOffscreen returns.
		comp.prepareOffscreen();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JPEGEncoder().encode(comp.getOffscreen(), out);

		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(200, jpeg.getWidth());
		assertEquals(100, jpeg.getHeight());
		// (150, 25) is inside the box and well to the right of the short text; (150, 80) is below
		// the box.
		Color top = new Color(jpeg.getRGB(150, 25));
		Color bottom = new Color(jpeg.getRGB(150, 80));
		// the box lies over the image, and the image shows below it
		assertTrue(Math.abs(top.getRed() - 64) < 12 && Math.abs(top.getBlue() - 64) < 12, top.toString());
		assertTrue(bottom.getBlue() > 200 && bottom.getRed() < 40, bottom.toString());
	}
}
