package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * A station seen as an intersection: its channels are the movements from one leg to another and
 * the pedestrian crossings of its legs.
 */
public class Intersection {

	/**
	 * The movement from an approach leg to a departure direction, with its channel and the path it
	 * takes on the ground.
	 */
	public static class TurnByDir {
		public final ChannelDirEnum approach;
		public final ChannelDirEnum depart;
		public final ChannelData channel;

		/**
		 * The directions are read once, here. Later changes to the channel's ends do not update
		 * them.
		 */
		TurnByDir(ChannelData channel) {
			this.channel = channel;
			this.approach = channel.from.getDir();
			this.depart = channel.to1.getDir();
		}

		/** @return the path on the ground in travel order; empty when not known */
		public List<LatLongCoordinate> getPath() {
			return channel.getGeometry().getPoints();
		}
	}

	/** The geometry of the movements of an intersection. */
	public class IntersectionGeometry {
		/** @return true when some movement has a path on the ground */
		public boolean hasTurnPaths() {
			// getTurns builds the list afresh on every call.
			for (TurnByDir t : getTurns()) {
				if (t.channel.getGeometry().isLine()) {
					return true;
				}
			}
			return false;
		}
	}

	private final RawTrafficDataStation S = new RawTrafficDataStation();
	private final IntersectionGeometry geometry = new IntersectionGeometry();

	/** An intersection with a copy of the station's records and channels. */
	public Intersection(RawTrafficDataStation station) {
		// The intersection fills its own station from the given one and does not keep the caller's
		// object.
		S.copyFrom(station);
	}

	/**
	 * @return true when the station has a pedestrian crossing, or a channel that turns from its
	 *         approach leg
	 */
	public static boolean isIntersection(RawTrafficDataStation S) {
		for (ChannelData cd : S.getAllChannels()) {
			if (isCrossing(cd)) {
				return true;
			}
			ChannelTurnEnum turn = cd.computeTurn();
			// Only a defined turn other than through counts, so a station with through channels
			// alone is not an intersection.
			if (turn != null && turn != ChannelTurnEnum.through) {
				return true;
			}
		}
		return false;
	}

	private static boolean isCrossing(ChannelData cd) {
		return cd.from.laneType == ChannelLaneUsageType.crossing || cd.to1.laneType == ChannelLaneUsageType.crossing;
	}

	/** @return the ID of the station */
	public String getID() {
		return S.SI.getValue();
	}

	public IntersectionGeometry getGeometry() {
		return geometry;
	}

	/** @return the movements: the channels that are not crossings and have both directions */
	public List<TurnByDir> getTurns() {
		List<TurnByDir> result = new ArrayList<TurnByDir>();
		for (ChannelData cd : S.getAllChannels()) {
			// A null turn, as for an undefined direction, leaves the channel out.
			if (!isCrossing(cd) && cd.computeTurn() != null) {
				result.add(new TurnByDir(cd));
			}
		}
		return result;
	}

	/** @return the first movement from the approach leg to the departure direction, or null */
	public TurnByDir getTurnByDir(ChannelDirEnum approach, ChannelDirEnum depart) {
		// The first match in channel order wins, so a second channel for the same movement is
		// never returned.
		for (TurnByDir t : getTurns()) {
			if (t.approach == approach && t.depart == depart) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @param addRoadAndBike keep the channels of road and bicycle lanes
	 * @param addPedCrossings keep the pedestrian crossings
	 * @param addSidewalks keep the sidewalks; the station records none apart from the crossings
	 * @return a header with the station's records and the chosen channels
	 */
	public RawTrafficDataHeader toHeader(boolean addRoadAndBike, boolean addPedCrossings, boolean addSidewalks) {
		RawTrafficDataHeader result = new RawTrafficDataHeader();
		result.S.copyFrom(S);
		for (ChannelData cd : S.getAllChannels()) {
			// Every channel that is not a crossing falls under addRoadAndBike.
			boolean keep = isCrossing(cd) ? addPedCrossings : addRoadAndBike;
			if (!keep) {
				// Channels are removed from the copy while the intersection's own station is
				// iterated, so the loop is not disturbed.
				result.S.removeChannel(cd.getChannelID());
			}
		}
		return result;
	}
}
