package solvedex.traffic.formats.operators;

import java.util.HashMap;
import java.util.Map;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Joins the channels of several traffic data files of one station, such as one file per
 * direction, into one traffic data. The first file gives the header; the channels, labels,
 * equipment records, tallies, vehicles and events of the others are added to it, and the
 * recording period covers them all.
 */
public class CombineChannels {

	/**
	 * How channels of different files are told apart.
	 */
	public enum CombineChannelsMode {
		/**
		 * Every channel of every file stays a channel of its own: a channel whose ID a file before
		 * it already uses gets the next free ID.
		 */
		unique
	}

	public static class CombineChannelsOptions {
		public CombineChannelsMode mode = CombineChannelsMode.unique;
	}

	public final CombineChannelsOptions options = new CombineChannelsOptions();

	/**
	 * @return the joined data, which shares the first file's header and records; null for no
	 * files
	 */
	public RawTrafficData operate(MultipleRawTrafficDataLoaderArray files) {
		// Stays null when the array is empty or holds only null entries.
		RawTrafficData result = null;
		for (RawTrafficDataPlusFilename file : files) {
			if (file == null) {
				continue;
			}
			if (result == null) {
				// The first file's data is itself the result, so it and its records are changed by
				// the later adds.
				result = file.data;
			} else {
				add(result, file.data);
			}
		}
		return result;
	}

	private void add(RawTrafficData result, RawTrafficData other) {
		RawTrafficDataHeader h = result.header;
		// the channel IDs of the other file in the joined data
		Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
		for (ChannelData cd : other.header.getAllChannels()) {
			int id = cd.getChannelID();
			// A clashing ID takes the highest ID plus one. Each added channel raises that highest
			// ID, so with 1 and 2 on both sides the second file's 1 becomes 3 and its 2 becomes 4.
			if (h.S.hasChannel(id)) {
				id = h.S.getMinMaxChannelID()[1] + 1;
			}
			// Every channel of the other file is mapped, even one whose ID did not change, so the
			// label loop below can tell its channels by the key.
			ids.put(cd.getChannelID(), id);
			h.S.addChannel(id).copyFrom(cd);
		}
		for (StationLabels.StationLabelRec r : other.header.S.SL) {
			// Only channel labels are carried over, and only for channels the other file's header
			// lists.
			if (r.elementType != StationLabels.ElementType.channel || !ids.containsKey(r.ElementID)) {
				continue;
			}
			int id = ids.get(r.ElementID);
			if (r.getText() instanceof StationLabels.OtherSystemIDLabelTextValue) {
				StationLabels.OtherSystemIDLabelTextValue v = (StationLabels.OtherSystemIDLabelTextValue) r.getText();
				h.S.SL.addOtherSystemChannelLabel(v.getSystemName(), id, v.getSystemValueID());
			} else {
				h.S.SL.addChannelLabel(id, r.field, r.getText().getText());
			}
		}
		for (Map.Entry<Integer, Map<String, String>> ch : other.header.S.SE.getChannelRecs().entrySet()) {
			Integer id = ids.get(ch.getKey());
			for (Map.Entry<String, String> e : ch.getValue().entrySet()) {
				// A channel with no mapping keeps its own ID.
				h.S.SE.addChannelRecXX(e.getKey(), id != null ? id : ch.getKey(), e.getValue());
			}
		}
		// The other file's start and end times are given to update so that the joined recording
		// period covers them too.
		if (other.header.S.SR.hasStartTime()) {
			h.S.SR.update(other.header.S.SR.getStartTime());
		}
		if (other.header.S.SR.hasEndTime()) {
			h.S.SR.update(other.header.S.SR.getEndTime());
		}
		for (TallyCountField f : other.header.T.TF) {
			h.T.TF.addField(f);
		}
		for (VehicleFieldsEnum f : other.header.VV) {
			h.VV.addField(f);
		}
		for (AxleFieldsEnum f : other.header.VA) {
			h.VA.addField(f);
		}

		for (VehicleTallyRec t : other.tallies()) {
			// Tallies are copied, not moved. Each field is set through the joined header's field
			// with the same ID, so the copy fits the joined tally layout.
			VehicleTallyRec copy = h.T.create(channel(ids, t.channelID), t.getHourlySubPeriod(), t.getTime());
			for (TallyCountField f : other.header.T.TF) {
				Number n = f.get(t, null);
				if (n != null) {
					h.T.TF.getField(f.getId()).set(n, null, copy);
				}
			}
			for (int i = 0; i < t.countsVehType.length; i++) {
				copy.countsVehType.set(i, t.countsVehType.getDouble(i));
			}
			copy.countsSpeed = t.countsSpeed.clone();
			copy.countsLength = t.countsLength.clone();
			result.addTally(copy);
		}
		// Vehicles and events are moved as they are, so their channel IDs are rewritten in the
		// other file's records too.
		for (VehicleRec v : other.observations()) {
			v.channelID = channel(ids, v.channelID);
			result.addObservation(v);
		}
		for (MonitoringEventRec e : other.monitoringevents()) {
			// A station event has no channel to map.
			if (!e.isStation()) {
				e.channelID = channel(ids, e.channelID);
			}
			result.addMonitoringEvent(e);
		}
	}

	private static int channel(Map<Integer, Integer> ids, int channelID) {
		Integer id = ids.get(channelID);
		return id != null ? id : channelID;
	}
}
