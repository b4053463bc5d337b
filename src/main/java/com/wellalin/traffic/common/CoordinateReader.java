package com.wellalin.traffic.common;

import com.wellalin.traffic.actions.download.MimeInfo;

import java.io.File;
import java.util.List;

/**
 * A format reader that reads station coordinates from a file.
 */
public interface CoordinateReader extends MessageLabel {

	/**
	 * Options of a coordinate reader.
	 */
	public static class CoordinateReaderParams {
		/** true to return stations whose coordinate is zero, false to leave them out */
		public boolean addIfZero = true;
	}

	public String getId();

	public MimeInfo getMimetype();

	public String getExtension();

	/**
	 * @param params options of the reader; may be null for the defaults
	 */
	public List<StationCoordinates> getCoordinates(File file, CoordinateReaderParams params) throws Exception;
}
