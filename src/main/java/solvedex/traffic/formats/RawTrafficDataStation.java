package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The station part of a traffic data header: which station the data comes from, where it is,
 * when it recorded, its counter, its labels and its channels. Each record is named as in the
 * file: SI station ID, SR recording period, SG geographic point, SP shape, SN serial numbers, SA
 * agency or contract, ST technician, SZ time zone, SE equipment, SL labels.
 */
public class RawTrafficDataStation {

	/**
	 * The period a station recorded for (the SR record). A time of 0 is not set; the end time is
	 * the end of the last period, not its start.
	 */
	public static class RecordingPeriod {
		private long startTime;
		private long endTime;

		public void set(long start, long end) {
			startTime = start;
			endTime = end;
		}

		public long getStartTime() {
			return startTime;
		}

		public void setStartTime(long value) {
			startTime = value;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long value) {
			endTime = value;
		}

		public boolean hasStartTime() {
			// 0 marks not set, so a period starting exactly at the epoch reads as unset.
			return startTime != 0;
		}

		public boolean hasEndTime() {
			return endTime != 0;
		}

		/** @return true when both the start and the end are set */
		public boolean isCompletelySet() {
			return hasStartTime() && hasEndTime();
		}

		/**
		 * Widens the period to take in the time: an unset start or end becomes the time, an earlier
		 * time moves the start back and a later time moves the end on.
		 */
		public void update(long time) {
			// The unset check comes first, so an unset 0 is replaced even by a later time and the
			// start never stays at 0.
			if (!hasStartTime() || time < startTime) {
				startTime = time;
			}
			// Likewise, an unset end takes the first time given, even an earlier one.
			if (!hasEndTime() || time > endTime) {
				endTime = time;
			}
		}

		/**
		 * Copies the two values; the periods do not share state afterwards.
		 */
		public void setFrom(RecordingPeriod other) {
			startTime = other.startTime;
			endTime = other.endTime;
		}
	}

	/**
	 * The geographic point of a station (the SG record).
	 */
	public static class StationGeo implements CoordinateObject {
		public final LatLongCoordinate point = new LatLongCoordinate();

		/** @param latLngHeight latitude, longitude and optionally the altitude */
		public void setLatLng(double[] latLngHeight) {
			point.setLatLng(latLngHeight);
		}

		@Override
		public LatLongCoordinate getCoordinate() {
			return point;
		}
	}

	/** SI */
	public final StationID SI = new StationID();
	/** SR */
	public final RecordingPeriod SR = new RecordingPeriod();
	/** SG */
	public final StationGeo SG = new StationGeo();
	/** SP */
	public final StationShape SP = new StationShape();
	/** SN: serial numbers of the counters */
	public final List<String> SN = new ArrayList<String>();
	/** SA: the agency, job or contract the data was collected for */
	public String SA;
	/** ST: the technician or operator who collected the data */
	public String ST;
	/** SZ: the time zone of the station's clock, e.g. "+10:00"; null when not known */
	public String SZ;
	/** SE */
	public final Equipment SE = new Equipment();
	/** SL */
	public final StationLabels SL = new StationLabels();

	/**
	 * A TreeMap keeps the channels in ascending ID order. getAllChannels, getFirstChannel and the
	 * direction searches rely on this for "first by ID".
	 */
	private final TreeMap<Integer, ChannelData> channels = new TreeMap<Integer, ChannelData>();

	// CHANNELS

	/**
	 * @return the channel with the ID, added with every end undefined when the station does not
	 *         have it yet
	 */
	public ChannelData addChannel(int channelID) {
		// An existing channel is returned unchanged, so one ID never maps to two channels.
		ChannelData result = channels.get(channelID);
		if (result == null) {
			result = new ChannelData(this, channelID);
			channels.put(channelID, result);
		}
		return result;
	}

	/**
	 * Adds the channel like {@link #addChannel(int)} and sets its direction of travel and lane.
	 *
	 * @param dirCode the direction code, a code outside 1 to 8 gives undefined
	 * @param laneCode the lane, negative for undefined
	 */
	public ChannelData addChannel(int channelID, int dirCode, int laneCode) {
		ChannelData result = addChannel(channelID);
		// The direction and lane are set on an existing channel too, overwriting what it had.
		result.to1.setDir(dirCode);
		result.to1.lane = ChannelLaneData.fromCode(laneCode);
		return result;
	}

	/** @return true when the channel was there */
	public boolean removeChannel(int channelID) {
		return channels.remove(channelID) != null;
	}

	/** @return the channel, or null */
	public ChannelData getChannel(int channelID) {
		return channels.get(channelID);
	}

	/**
	 * @return the first channel, by ID, from the given direction to the given direction in the
	 *         lane; null when there is none
	 */
	public ChannelData getChannel(ChannelDirEnum from, ChannelDirEnum to, ChannelLaneData lane) {
		for (ChannelData cd : channels.values()) {
			if (cd.from.getDir() == from && cd.to1.getDir() == to && cd.to1.lane == lane) {
				return cd;
			}
		}
		return null;
	}

	public boolean hasChannel(int channelID) {
		return channels.containsKey(channelID);
	}

	/** @return the channels in ID order */
	public List<ChannelData> getAllChannels() {
		// Each call returns a new list. Changing the list does not add or remove channels.
		return new ArrayList<ChannelData>(channels.values());
	}

	public int getNumberOfChannels() {
		return channels.size();
	}

	/** @return the channel with the lowest ID, or null when there are no channels */
	public ChannelData getFirstChannel() {
		return channels.isEmpty() ? null : channels.firstEntry().getValue();
	}

	/** @return the lowest and the highest channel ID; 0 and -1 when there are no channels */
	public int[] getMinMaxChannelID() {
		if (channels.isEmpty()) {
			// 0 and -1 make a loop from the lowest to the highest ID run zero times.
			return new int[] { 0, -1 };
		}
		return new int[] { channels.firstKey(), channels.lastKey() };
	}

	/** @return the channels whose direction of travel is the given one */
	public ChannelDataSet getChannelsInToDirection(ChannelDirEnum dir) {
		List<ChannelData> result = new ArrayList<ChannelData>();
		for (ChannelData cd : channels.values()) {
			if (cd.to1.getDir() == dir) {
				result.add(cd);
			}
		}
		return new ChannelDataSet(result);
	}

	/** @return how many different directions of travel the channels have, undefined not counted */
	public int getNumberOfToDirections() {
		Set<ChannelDirEnum> dirs = new HashSet<ChannelDirEnum>();
		for (ChannelData cd : channels.values()) {
			// Undefined directions are left out, so channels without a direction add nothing to
			// the count.
			if (cd.to1.getDir() != ChannelDirEnum.undefined) {
				dirs.add(cd.to1.getDir());
			}
		}
		return dirs.size();
	}

	// COPY

	/**
	 * Replaces every record and channel by a copy of the other station's. Labels and equipment
	 * records are added to this station's.
	 */
	public void copyFrom(RawTrafficDataStation other) {
		SI.setFrom(other.SI);
		SR.setFrom(other.SR);
		SG.point.setFrom(other.SG.point);
		SP.setFrom(other.SP);
		// Cleared first so the serial numbers are replaced, not appended.
		SN.clear();
		SN.addAll(other.SN);
		SA = other.SA;
		ST = other.ST;
		SZ = other.SZ;
		for (StationLabels.StationLabelRec r : other.SL) {
			// Other-system labels are rebuilt through their own add methods, keeping the system
			// name and value ID. Every other label is copied as plain text.
			if (r.getText() instanceof StationLabels.OtherSystemIDLabelTextValue) {
				StationLabels.OtherSystemIDLabelTextValue v = (StationLabels.OtherSystemIDLabelTextValue) r.getText();
				if (r.elementType == StationLabels.ElementType.channel) {
					SL.addOtherSystemChannelLabel(v.getSystemName(), r.ElementID, v.getSystemValueID());
				} else {
					SL.addOtherSystemStationLabel(v.getSystemName(), v.getSystemValueID());
				}
			} else {
				SL.add(r.elementType, r.ElementID, r.field, r.getText().getText());
			}
		}
		// Equipment records are added on top of this station's own; none are removed first.
		for (Map.Entry<String, String> e : other.SE.getStationRecs().entrySet()) {
			SE.addStationRecXX(e.getKey(), e.getValue());
		}
		for (Map.Entry<Integer, Map<String, String>> ch : other.SE.getChannelRecs().entrySet()) {
			for (Map.Entry<String, String> e : ch.getValue().entrySet()) {
				SE.addChannelRecXX(e.getKey(), ch.getKey(), e.getValue());
			}
		}
		// Cleared first, so channels found only in this station are dropped.
		channels.clear();
		for (ChannelData cd : other.channels.values()) {
			// addChannel makes a new channel owned by this station before copying into it, so the
			// two stations never share a channel object.
			addChannel(cd.getChannelID()).copyFrom(cd);
		}
	}
}
