package solvedex.traffic.network;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.network.math.ComputeLength;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A named road in one direction of travel: its segments in sequence from origin to destination.
 */
public class GCNetworkRoute extends GCNetworkLine {

	/**
	 * This field is final. Callers change the route by editing this list in place through
	 * segments().
	 */
	private final GCNetworkSegmentList segments = new GCNetworkSegmentList();

	private ChannelDirEnum direction = ChannelDirEnum.undefined;

	/** stored length; 0 means the length is the sum of the segments */
	private long lengthM;

	public GCNetworkSegmentList segments() {
		return segments;
	}

	public int getNumberOfSegments() {
		return segments.size();
	}

	public void add(GCNetworkSegment segment) {
		segments.add(segment);
	}

	public void add(Collection<? extends GCNetworkSegment> segmentsInOrder) {
		segments.addAll(segmentsInOrder);
	}

	public void reverseSegmentOrder() {
		// This only reorders the segments. Each segment keeps its own origin and destination, so
		// the route's origin and destination then come from the other segments' ends.
		Collections.reverse(segments);
	}

	/**
	 * @return the origin of the first segment, null when the route has none
	 */
	@Override
	public GCAbstractPoint getOrigin() {
		return segments.isEmpty() ? null : segments.get(0).getOrigin();
	}

	/**
	 * @return the destination of the last segment, null when the route has none
	 */
	@Override
	public GCAbstractPoint getDestination() {
		return segments.isEmpty() ? null : segments.get(segments.size() - 1).getDestination();
	}

	@Override
	public ChannelDirEnum getDirection() {
		return direction;
	}

	public void setDirection(ChannelDirEnum value) {
		direction = value;
	}

	/**
	 * @return the stored length, or when none is stored the total length of the segments
	 */
	@Override
	public long lengthM() {
		// A stored length of 0 or less falls back to the sum. For example, segments of 120 m and
		// 80 m give 200.
		return lengthM > 0 ? lengthM : segments.lengthM();
	}

	public void setLengthM(long value) {
		lengthM = value;
	}

	/**
	 * @return the point halfway along the route; unset when it has no segments
	 */
	@Override
	public LatLongCoordinate getCoordinate() {
		// The vertices of all segments, in route order, form one line. Shared segment ends appear
		// twice in it.
		List<LatLongCoordinate> line = new ArrayList<>();
		for (GCNetworkSegment s : segments) {
			for (LatLongCoordinate c : s) {
				line.add(c);
			}
		}
		return ComputeLength.getPointAlong(line, 0.5);
	}

	/**
	 * Shifts every segment of the route.
	 */
	@Override
	public void moveTo(ChannelDirEnum dir, int meters) {
		// Every segment owns its end points. A point where two segments meet is therefore two
		// objects, each moved once.
		for (GCNetworkSegment s : segments) {
			s.moveTo(dir, meters);
		}
	}
}
