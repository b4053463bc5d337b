package solvedex.traffic.network;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.CoordinateBoundingBoxImpl;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.math.ComputeGradient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * An area of the network (a region, an urban area ...): a center and, when loaded, the boundary
 * polygon, iterated in order.
 */
public class GCNetworkArea extends GCNetworkObjectImpl implements Iterable<LatLongCoordinate> {

	public final AreaAttributes attributes = new AreaAttributes();

	private final LatLongCoordinate center = new LatLongCoordinate();
	private final List<LatLongCoordinate> boundary = new ArrayList<>();

	/**
	 * @param typeID the kind of area, e.g. "primaryregion" or "urbanarea"
	 */
	public GCNetworkArea(long ID, String typeID) {
		this.ID = ID;
		attributes.typeID = typeID;
	}

	/**
	 * Appends a vertex to the boundary.
	 */
	public void add(LatLongCoordinate vertex) {
		boundary.add(vertex);
	}

	@Override
	public Iterator<LatLongCoordinate> iterator() {
		// Read-only view: callers cannot remove vertices, but the vertices themselves can still be
		// changed.
		return Collections.unmodifiableList(boundary).iterator();
	}

	/**
	 * @return the center of the area; unset when not known
	 */
	@Override
	public LatLongCoordinate getCoordinate() {
		return center;
	}

	/**
	 * @return values computed from the boundary
	 */
	public AreaValues computeValues() {
		CoordinateBoundingBoxImpl box = new CoordinateBoundingBoxImpl();
		for (LatLongCoordinate c : boundary) {
			// Only the boundary sets the box; the center is not added.
			box.accept(c);
		}
		return new AreaValues(box);
	}

	/**
	 * Shifts the center and the boundary.
	 */
	@Override
	public void moveTo(ChannelDirEnum dir, int meters) {
		ComputeGradient.move(center, dir, meters);
		// The center and each vertex move in place by the same distance and direction.
		for (LatLongCoordinate c : boundary) {
			ComputeGradient.move(c, dir, meters);
		}
	}

	@Override
	public String toString() {
		// Without a label, only the sourceID is returned.
		return sourceID + (attributes.label != null ? " " + attributes.label : "");
	}

	public static class AreaAttributes {
		public String typeID;
		public String label;
		/** radius of a circle around the center holding the area, in meters */
		public double radiusM;
		/** area in square meters */
		public final AreaStatistic areaSqM = new AreaStatistic();
		public final AreaStatistic population = new AreaStatistic();
	}

	/**
	 * A value of an area as at a date.
	 */
	public static class AreaStatistic {
		public double value;
		private long time;

		/**
		 * @return the date of the value, in milliseconds; 0 when unset
		 */
		public long getTime() {
			return time;
		}

		public void setDate(long value) {
			time = value;
		}

		/**
		 * Dates the value to 1 January of the year, local time; a year of 0 or less unsets the
		 * date.
		 */
		public void setDateFromYear(int year) {
			// Uses the local time zone, so the same year gives different times on machines in
			// different zones. getYear reads it back in the local zone.
			time = year > 0 ? new GregorianCalendar(year, Calendar.JANUARY, 1).getTimeInMillis() : 0;
		}

		/**
		 * @return the year of the date, local time; 0 when unset
		 */
		public int getYear() {
			// 0 stands for unset, so a date exactly at time 0 also reads as unset.
			if (time == 0) {
				return 0;
			}
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(time);
			return gc.get(Calendar.YEAR);
		}
	}

	public static class AreaValues {
		/** the smallest latitude/longitude box holding the boundary */
		public final CoordinateBoundingBox outerBox;

		AreaValues(CoordinateBoundingBox outerBox) {
			this.outerBox = outerBox;
		}
	}
}
