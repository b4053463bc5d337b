package com.sun.glf.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as JPEG (JFIF) with the Java image I/O JPEG writer. JPEG holds no alpha, so the
 * image must be one without (such as TYPE_INT_RGB).
 */
public class JPEGEncoder implements ImageEncoder {

	@Override
	public void encode(BufferedImage image, OutputStream out) throws IOException {
		// ImageIO.write returns false, rather than throwing, when no writer accepts the image;
		// this turns that into an error.
		if (!ImageIO.write(image, "jpeg", out)) {
			throw new IOException("No JPEG writer for an image of type " + image.getType());
		}
	}
}
