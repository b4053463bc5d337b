package solvedex.traffic.formats;

import java.util.function.Consumer;

/**
 * A bounding box that grows to take in each coordinate it accepts. The corners may also be set
 * directly; the box counts as set once either corner is.
 */
public class CoordinateBoundingBoxImpl implements CoordinateBoundingBox, Consumer<CoordinateObject> {

	public final LatLongCoordinate bottomLeft = new LatLongCoordinate();
	public final LatLongCoordinate topRight = new LatLongCoordinate();

	@Override
	public LatLongCoordinate bottomLeft() {
		return bottomLeft;
	}

	@Override
	public LatLongCoordinate topRight() {
		return topRight;
	}

	public boolean isSet() {
		// Corners that both lie at 0,0 count as not set, since that point counts as unset.
		return bottomLeft.isSet() || topRight.isSet();
	}

	/**
	 * Widens the box to hold the coordinate; an object without a coordinate is skipped, and the
	 * first coordinate of an empty box becomes both its corners.
	 */
	@Override
	public void accept(CoordinateObject value) {
		if (value == null) {
			return;
		}
		LatLongCoordinate c = value.getCoordinate();
		if (c == null || !c.isSet()) {
			return;
		}
		// Without this, min and max would compare against the unset corners at 0,0 and stretch the
		// box to that point.
		if (!isSet()) {
			bottomLeft.setLatLng(c.latitude, c.longitude);
			topRight.setLatLng(c.latitude, c.longitude);
			return;
		}
		// Each corner only ever widens. A box shrinks only when its corners are set directly.
		bottomLeft.latitude = Math.min(bottomLeft.latitude, c.latitude);
		bottomLeft.longitude = Math.min(bottomLeft.longitude, c.longitude);
		topRight.latitude = Math.max(topRight.latitude, c.latitude);
		topRight.longitude = Math.max(topRight.longitude, c.longitude);
	}

	@Override
	public String toString() {
		return bottomLeft + " " + topRight;
	}
}
