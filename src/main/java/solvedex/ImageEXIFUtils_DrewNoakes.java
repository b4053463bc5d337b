/*
 * Reads GPS latitude and longitude, the EXIF DateTime and the image description from an image
 * file's metadata into one LatLongCoordinateInTime. Failures are swallowed, so the caller gets
 * whatever was filled before the error. debugFile instead passes each metadata directory and its
 * tags to a callback.
 */
package solvedex;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.GpsDirectory;

import solvedex.traffic.formats.LatLongCoordinateInTime;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.function.Consumer;

public class ImageEXIFUtils_DrewNoakes extends ImageEXIFUtils {

	@Override
	public LatLongCoordinateInTime getCoordinate(File imageFile)
			throws RuntimeException {
		LatLongCoordinateInTime result = new LatLongCoordinateInTime();
		Metadata metadata = null;
		// If the file can't be read, or exifDir is null (getDate then throws), reading stops here
		// and the partly filled result is returned.
		try{
			metadata = ImageMetadataReader.readMetadata(imageFile);
			// A missing or broken GPS location leaves the coordinate unset but still lets the time
			// and title be read.
			try{
				GpsDirectory dir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
				if (dir != null){
					GeoLocation geoLoc = dir.getGeoLocation();
					result.setLatLng(geoLoc.getLatitude(), geoLoc.getLongitude());
				}
			}catch(Exception ex){
				
			}
			ExifIFD0Directory exifDir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (result.getTime() == 0){
				// EXIF DateTime has no zone: it is read as local time (the one-argument getDate reads it as GMT)
				Date d = exifDir.getDate(ExifIFD0Directory.TAG_DATETIME, TimeZone.getDefault());
				if (d != null){
					GregorianCalendar gc = new GregorianCalendar();
					// Adds the default zone's offset at that instant, e.g. 7,200,000 ms for a zone
					// two hours ahead of GMT.
					result.dateTime = d.getTime() + gc.getTimeZone().getOffset(d.getTime());
				}
			}
			try{
				result.title = exifDir.getDescription(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION);
			}catch(Exception ex){
				
			}
		}catch(Exception ex){
			
		}

		return result;
	}

	public void debugFile(File file, Consumer<Object> callback) throws Exception{
		Metadata metadata = ImageMetadataReader.readMetadata(file);
		// Read errors propagate here, and each directory reaches the callback before its own tags.
		for (Directory directory : metadata.getDirectories()) {
			callback.accept(directory);
            for (Tag tag : directory.getTags()) {
			callback.accept(tag);
            }
		}
	}
}
