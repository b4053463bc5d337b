package solvedex;

import solvedex.traffic.formats.LatLongCoordinateInTime;

import java.io.File;
import java.util.function.Function;

// Reads the location and time stored in an image file's EXIF data
public abstract class ImageEXIFUtils implements Function<File, LatLongCoordinateInTime>{

	/**
	 * Makes the class usable as a Function; final so every caller goes through getCoordinate.
	 */
	@Override
	public final LatLongCoordinateInTime apply(File imageFile) {
		return this.getCoordinate(imageFile);
	}
	
	/**
	 * Implementations read one image file and return its coordinate and time.
	 */
	public abstract LatLongCoordinateInTime getCoordinate(
			File imageFile) throws RuntimeException;
}
