package com.wellalin.solvedex.fileconverters;

import solvedex.ImageEXIFUtils_DrewNoakes;

/**
 * Reads JPEG photos.
 */
public class JPEGConverter {

	/**
	 * The GPS position and the time a JPEG photo was taken, from its EXIF data (see
	 * {@link ImageEXIFUtils_DrewNoakes}); survey photos are read with it.
	 */
	public static class JPEGLatLongCoordinateConverter extends ImageEXIFUtils_DrewNoakes {
	}
}
