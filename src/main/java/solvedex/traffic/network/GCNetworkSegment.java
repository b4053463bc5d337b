package solvedex.traffic.network;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.math.ComputeGradient;
import solvedex.traffic.network.math.ComputeLength;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A one-way piece of road from an origin point to a destination point, with the vertices of its
 * line. The first and last vertices are the coordinates of the origin and destination points
 * themselves, so moving an end point moves the line's end with it.
 */
public class GCNetworkSegment extends GCNetworkLine implements Iterable<LatLongCoordinate> {

	public GCNetworkSegmentAttributes attributes = new GCNetworkSegmentAttributes();

	/**
	 * The end points are final and owned by the segment. setPoints writes into their coordinates
	 * and makes those same objects the first and last vertices, so never replace them.
	 */
	private final GCNetworkPoint origin = new GCNetworkPoint();
	private final GCNetworkPoint destination = new GCNetworkPoint();
	/** ChannelDirEnum code of the leg of the origin point the segment leaves by */
	private int originLeg;
	/** ChannelDirEnum code of the leg of the destination point the segment arrives by */
	private int destinationLeg;
	/** stored length; 0 means the length is measured from the vertices */
	private long lengthM;
	/**
	 * With two or more vertices, the first and last entries are the end points' coordinate objects
	 * themselves, not copies.
	 */
	private final List<LatLongCoordinate> points = new ArrayList<>();

	public GCNetworkSegment() {
		this(0L);
	}

	public GCNetworkSegment(long ID) {
		// ID is the protected field inherited from GCNetworkObjectImpl.
		this.ID = ID;
	}

	/**
	 * A straight segment between two points, taking their IDs and coordinates.
	 */
	public GCNetworkSegment(long ID, GCAbstractPoint origin, GCAbstractPoint destination) {
		this(ID);
		// Only the IDs are taken from the given points. Their coordinates are copied through
		// setPoints, so later changes to the given points do not reach this segment.
		this.origin.setID(origin.getAsLong());
		this.destination.setID(destination.getAsLong());
		setPoints(origin.getCoordinate(), destination.getCoordinate());
	}

	@Override
	public GCNetworkPoint getOrigin() {
		return origin;
	}

	@Override
	public GCNetworkPoint getDestination() {
		return destination;
	}

	/**
	 * @return the origin point, whose coordinate is the first vertex
	 */
	public GCNetworkPoint getOriginPoint() {
		return origin;
	}

	/**
	 * @return the destination point, whose coordinate is the last vertex
	 */
	public GCNetworkPoint getDestinationPoint() {
		return destination;
	}

	public long getOriginPointID() {
		return origin.getAsLong();
	}

	public long getDestinationPointID() {
		return destination.getAsLong();
	}

	public int getOriginLeg() {
		return originLeg;
	}

	public void setOriginLeg(int code) {
		originLeg = code;
	}

	public void setOriginLeg(ChannelDirEnum leg) {
		originLeg = leg.getCode();
	}

	public int getDestinationLeg() {
		return destinationLeg;
	}

	public void setDestinationLeg(int code) {
		destinationLeg = code;
	}

	public void setDestinationLeg(ChannelDirEnum leg) {
		destinationLeg = leg.getCode();
	}

	/**
	 * @return the direction of the origin leg when one is set, otherwise the compass direction
	 *         from the segment's start to its end
	 */
	@Override
	public ChannelDirEnum getDirection() {
		// A leg code of 0, a negative code, or one not below the number of ChannelDirEnum values
		// counts as unset. In that case the compass direction of the line is used.
		if (originLeg > 0 && originLeg < ChannelDirEnum.values().length) {
			return ChannelDirEnum.fromCode(originLeg);
		}
		return ComputeGradient.computeDir(this);
	}

	/**
	 * @return the stored length, or when none is stored the ellipsoidal length of the line,
	 *         rounded to the meter
	 */
	@Override
	public long lengthM() {
		// With a stored length of 0 or less, the vertices are measured again on every call.
		return lengthM > 0 ? lengthM : Math.round(ComputeLength.getMeters(this));
	}

	public void setLengthM(long value) {
		lengthM = value;
	}

	public int getNumberOfPoints() {
		return points.size();
	}

	/**
	 * Replaces the vertices; the first and last set the origin and destination coordinates.
	 *
	 * @param latLngs latitude, longitude and optionally height of each vertex
	 */
	public void setPoints(List<double[]> latLngs) {
		// Each array needs at least latitude and longitude. An empty list clears the vertices.
		List<LatLongCoordinate> coords = new ArrayList<>(latLngs.size());
		for (double[] latLng : latLngs) {
			coords.add(new LatLongCoordinate(latLng));
		}
		setPoints(coords.toArray(new LatLongCoordinate[coords.size()]));
	}

	/**
	 * Replaces the vertices with copies of the coordinates; the first and last set the origin and
	 * destination coordinates.
	 */
	public void setPoints(LatLongCoordinate... coords) {
		// Cleared first. With no coordinates, the vertices are emptied but both end points keep
		// their old coordinates.
		points.clear();
		if (coords.length == 0) {
			return;
		}
		// With one coordinate, both end points take its value.
		origin.getCoordinate().setFrom(coords[0]);
		destination.getCoordinate().setFrom(coords[coords.length - 1]);
		// This is the origin's own coordinate object, not a copy, so moving this vertex moves the
		// origin.
		points.add(origin.getCoordinate());
		// Interior vertices are copied, so the caller's objects stay separate from the segment.
		for (int i = 1; i < coords.length - 1; i++) {
			LatLongCoordinate c = new LatLongCoordinate();
			c.setFrom(coords[i]);
			points.add(c);
		}
		// With a single coordinate, only the origin becomes a vertex, and the destination is not
		// listed.
		if (coords.length > 1) {
			points.add(destination.getCoordinate());
		}
	}

	/**
	 * @return the vertices in order of travel
	 */
	@Override
	public Iterator<LatLongCoordinate> iterator() {
		// The view is read-only so vertices cannot be added or removed and the ends stay tied to
		// the end points. The coordinates themselves can still be changed through it.
		return Collections.unmodifiableList(points).iterator();
	}

	/**
	 * @return the point halfway along the line (between the end points when there are no
	 *         vertices)
	 */
	@Override
	public LatLongCoordinate getCoordinate() {
		if (points.isEmpty()) {
			// With no vertices, the result is the halfway point of the straight line between the
			// end points.
			return ComputeLength.getPointAlong(List.of(origin.getCoordinate(), destination.getCoordinate()), 0.5);
		}
		return ComputeLength.getPointAlong(points, 0.5);
	}

	public CoordinateObject getMidPoint() {
		return getCoordinate();
	}

	/**
	 * Shifts every vertex, and so both end points, the distance in the direction.
	 */
	@Override
	public void moveTo(ChannelDirEnum dir, int meters) {
		// Without vertices, only the end points hold the position.
		if (points.isEmpty()) {
			origin.moveTo(dir, meters);
			destination.moveTo(dir, meters);
			return;
		}
		// The first and last vertices are the end points' coordinates, so each end point moves
		// exactly once here.
		for (LatLongCoordinate c : points) {
			ComputeGradient.move(c, dir, meters);
		}
	}

	/**
	 * @return a segment with the same values and its own copies of the attributes and vertices
	 */
	public GCNetworkSegment copy() {
		GCNetworkSegment result = new GCNetworkSegment(ID);
		result.owner = owner;
		result.created = created;
		result.sourceID = sourceID;
		result.setLevel(getLevel());
		// The attribute group map is shared with the original, not copied.
		result.setAdditionalInfo(getAdditionalInfo());
		result.sequenceID = sequenceID;
		result.setCardinality(getCardinality());
		// New attributes, so changes to the copy leave the original untouched.
		result.attributes = new GCNetworkSegmentAttributes();
		result.attributes.setFrom(attributes);
		result.origin.setID(origin.getAsLong());
		result.origin.OSM = origin.OSM;
		// These values are copied into the copy's own end points. setPoints below overwrites them
		// with the same values.
		result.origin.getCoordinate().setFrom(origin.getCoordinate());
		result.destination.setID(destination.getAsLong());
		result.destination.OSM = destination.OSM;
		result.destination.getCoordinate().setFrom(destination.getCoordinate());
		result.originLeg = originLeg;
		result.destinationLeg = destinationLeg;
		result.lengthM = lengthM;
		// With no vertices, the end coordinates copied above are all the copy has.
		if (!points.isEmpty()) {
			result.setPoints(points.toArray(new LatLongCoordinate[points.size()]));
		}
		return result;
	}

	@Override
	public GCNetworkSegment clone() {
		// This goes through copy(), so a field added to this class must also be added there.
		return copy();
	}

	@Override
	public String toString() {
		return ID + " " + sourceID + " " + origin.getAsLong() + "->" + destination.getAsLong();
	}
}
