package com.sun.glf.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image to a stream in one file format.
 */
public interface ImageEncoder {

	/**
	 * Failures to write, including an image the format cannot take, surface as IOException.
	 */
	void encode(BufferedImage image, OutputStream out) throws IOException;
}
