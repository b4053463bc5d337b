package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One channel of a station: a stream of traffic counted on its own, such as a lane or a turning
 * movement. A channel runs from one end to another: {@link #from} is where the traffic comes
 * from (for a turning movement, the approach leg), {@link #to1} is where it goes (its direction
 * of travel and lane).
 */
public class ChannelData {

	/**
	 * One end of a channel: a compass direction, a lane and a lane usage, each undefined until
	 * set.
	 */
	public static class ChannelEnd {
		private ChannelDirEnum dir = ChannelDirEnum.undefined;
		public ChannelLaneData lane = ChannelLaneData.undefined;
		public ChannelLaneUsageType laneType = ChannelLaneUsageType.undefined;

		public ChannelDirEnum getDir() {
			return dir;
		}

		/** A null direction is taken as undefined. */
		public void setDir(ChannelDirEnum value) {
			dir = (value != null) ? value : ChannelDirEnum.undefined;
		}

		/** A code outside 1 to 8 is taken as undefined. */
		public void setDir(int dirCode) {
			// Only 1 to 8 are accepted, since values() has 9 entries. 0 and bad codes give
			// undefined instead of the exception fromCode throws.
			dir = (dirCode > 0 && dirCode < ChannelDirEnum.values().length) ? ChannelDirEnum.fromCode(dirCode)
					: ChannelDirEnum.undefined;
		}

		/** @return true when the direction, the lane or the lane usage is set */
		public boolean isDefined() {
			// Any one part being set makes the end defined.
			return dir != ChannelDirEnum.undefined || lane != ChannelLaneData.undefined
					|| laneType != ChannelLaneUsageType.undefined;
		}

		public void copyFrom(ChannelEnd other) {
			dir = other.dir;
			lane = other.lane;
			laneType = other.laneType;
		}
	}

	/**
	 * The path of a channel on the ground, as a line of coordinates in travel order.
	 */
	public static class ChannelPath {
		private final List<LatLongCoordinate> points = new ArrayList<LatLongCoordinate>();

		public void addPoint(LatLongCoordinate point) {
			points.add(point);
		}

		public List<LatLongCoordinate> getPoints() {
			// Read-only view. Points are added only through addPoint.
			return Collections.unmodifiableList(points);
		}

		/** @return true for a line of at least two points */
		public boolean isLine() {
			return points.size() >= 2;
		}
	}

	private final RawTrafficDataStation station;
	private final int channelID;
	public final ChannelEnd from = new ChannelEnd();
	public final ChannelEnd to1 = new ChannelEnd();
	private final ChannelPath geometry = new ChannelPath();

	ChannelData(RawTrafficDataStation station, int channelID) {
		this.station = station;
		this.channelID = channelID;
	}

	public int getChannelID() {
		return channelID;
	}

	/** @return the code of the direction of travel, 0 when undefined */
	public int getToDirID() {
		// undefined has ordinal 0.
		return to1.getDir().getCode();
	}

	/** @return true when the channel counts traffic without a known direction, i.e. both ways */
	public boolean toIsBidirectional() {
		return to1.getDir() == ChannelDirEnum.undefined;
	}

	/**
	 * Sets the direction of travel.
	 *
	 * @param dirCode the direction code, a code outside 1 to 8 gives undefined
	 */
	public void setToDir(int dirCode) {
		to1.setDir(dirCode);
	}

	/**
	 * Sets the direction of travel and the lane.
	 *
	 * @param dirCode the direction code, a code outside 1 to 8 gives undefined
	 * @param laneCode the lane, negative for undefined
	 * @param fromIsOpposite also set the from end to the opposite direction, as for a road lane
	 *            where traffic heading north comes from the south
	 */
	public void setTo(int dirCode, int laneCode, boolean fromIsOpposite) {
		to1.setDir(dirCode);
		to1.lane = ChannelLaneData.fromCode(laneCode);
		if (fromIsOpposite) {
			// The from end changes only when asked, and an undefined to direction gives an
			// undefined from.
			from.setDir(to1.getDir().getOppositeDir());
		}
	}

	/**
	 * @return the turn from the from end to the to end, e.g. from the south leg to east is right;
	 *         null when either direction is undefined
	 */
	public ChannelTurnEnum computeTurn() {
		if (from.getDir() == ChannelDirEnum.undefined) {
			return null;
		}
		// The from direction is reversed to get the heading on entry. For example, from the south
		// means heading north, and then east is a right turn.
		return ChannelTurnEnum.compute(from.getDir().getOppositeDir(), to1.getDir());
	}

	/** @return the labels of this channel in the station labels, or null when it has none */
	public StationLabels.LabelSetForElement getLabels() {
		return station.SL.getChannelLabel(channelID);
	}

	/** @return the path of this channel on the ground */
	public ChannelPath getGeometry() {
		return geometry;
	}

	/** Copies the ends and the path, but not the ID. */
	public void copyFrom(ChannelData other) {
		// The station and channel ID stay as they are.
		from.copyFrom(other.from);
		to1.copyFrom(other.to1);
		// Cleared first so the path is replaced, not appended to.
		geometry.points.clear();
		geometry.points.addAll(other.geometry.points);
	}

	@Override
	public String toString() {
		return channelID + " " + from.getDir() + ">" + to1.getDir() + " lane " + to1.lane;
	}
}
