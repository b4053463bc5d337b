package com.sun.glf.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image helpers for compositions.
 */
public final class Toolbox {

	private Toolbox() {
	}

	/**
	 * Reads an image file (any format Java image I/O reads, such as JPEG, PNG or GIF) into an image
	 * of the given BufferedImage type.
	 *
	 * @throws IOException when the file can't be read or is not an image
	 */
	public static BufferedImage loadImage(File file, int imageType) throws IOException {
		BufferedImage read = ImageIO.read(file);
		// ImageIO.read returns null, rather than throwing, when no reader recognises the file.
		if (read == null) {
			throw new IOException("Not an image file: " + file);
		}
		// When the image already has the wanted type, it is returned as read, with no copy.
		if (read.getType() == imageType) {
			return read;
		}
		BufferedImage result = new BufferedImage(read.getWidth(), read.getHeight(), imageType);
		Graphics2D g = result.createGraphics();
		try {
			// Drawing onto the new image converts the pixels to imageType.
			g.drawImage(read, 0, 0, null);
		} finally {
			g.dispose();
		}
		return result;
	}
}
