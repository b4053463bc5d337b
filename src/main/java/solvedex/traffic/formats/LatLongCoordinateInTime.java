package solvedex.traffic.formats;

/**
 * A coordinate taken at a time, such as the GPS position of a photo, with an optional title.
 */
public class LatLongCoordinateInTime extends LatLongCoordinate implements TimedObject {

	private static final long serialVersionUID = 1L;

	/** 0 when no time is known */
	public long dateTime;
	public String title;

	@Override
	public long getTime() {
		// This returns 0, not an error, when no time is known.
		return dateTime;
	}
}
