package com.wellalin.traffic.thirdparty.drewnoakes;

import com.wellalin.solvedex.fileconverters.JPEGConverter;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.CoordinateReader;
import com.wellalin.traffic.common.StationCoordinates;

import solvedex.traffic.formats.LatLongCoordinateInTime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the coordinate of a geotagged photo: the GPS position and the time it was taken, from the
 * JPEG file's EXIF data (through the survey photo converter,
 * {@link JPEGConverter.JPEGLatLongCoordinateConverter}). The one coordinate is named by the photo's
 * EXIF description; a photo without GPS data gives a zero coordinate.
 */
public class ExifReader implements CoordinateReader {

	@Override
	public String getId() {
		return "exif";
	}

	@Override
	public int getMessageID() {
		return 988;
	}

	@Override
	public MimeInfo getMimetype() {
		return MimeInfo.MIME_JPG;
	}

	@Override
	public String getExtension() {
		return getMimetype().getExtension();
	}

	@Override
	public List<StationCoordinates> getCoordinates(File file, CoordinateReaderParams params) throws Exception {
		// The photo's EXIF title becomes the coordinate's id, its taken time the date.
		LatLongCoordinateInTime exif = new JPEGConverter.JPEGLatLongCoordinateConverter().getCoordinate(file);
		StationCoordinates coordinate = new StationCoordinates();
		coordinate.setFrom(exif);
		coordinate.dateTime = exif.dateTime;
		coordinate.ID = exif.title;

		List<StationCoordinates> result = new ArrayList<StationCoordinates>();
		// Without params a coordinate is always kept; otherwise a zero coordinate is dropped
		// unless addIfZero. The list never holds more than one entry.
		if (params == null || params.addIfZero || coordinate.notZero())
			result.add(coordinate);
		return result;
	}
}
