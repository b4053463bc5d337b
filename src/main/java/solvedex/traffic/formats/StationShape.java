package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shape of the object the data belongs to (the SP header record): a line, such as the road
 * segment a count stands for, or a closed area.
 */
public class StationShape {

	private boolean line = true;
	private final List<LatLongCoordinate> points = new ArrayList<LatLongCoordinate>();

	/**
	 * Replaces the shape by copies of the points.
	 *
	 * @param isLine true for a line, false for a closed area
	 */
	public void setFrom(boolean isLine, LatLongCoordinate[] coordinates) {
		line = isLine;
		// The shape is replaced, not extended.
		points.clear();
		for (LatLongCoordinate c : coordinates) {
			// A new coordinate per point, so the list never holds the caller's instances.
			LatLongCoordinate copy = new LatLongCoordinate();
			copy.setFrom(c);
			points.add(copy);
		}
	}

	/** @return true when the shape has points */
	public boolean isSet() {
		return !points.isEmpty();
	}

	/** @return true for a line, false for a closed area */
	public boolean isLine() {
		return line;
	}

	public List<LatLongCoordinate> getPoints() {
		// The list is read-only, but the points in it can still be changed.
		return Collections.unmodifiableList(points);
	}

	public void setFrom(StationShape other) {
		// The array is taken before setFrom clears the list, so copying a shape onto itself keeps
		// its points.
		setFrom(other.line, other.points.toArray(new LatLongCoordinate[other.points.size()]));
	}
}
