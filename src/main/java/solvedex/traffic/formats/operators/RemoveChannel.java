package solvedex.traffic.formats.operators;

import solvedex.traffic.formats.RawTrafficData;

/**
 * Removes a channel from traffic data: the channel and its equipment records from the header,
 * and its tallies, vehicles and monitoring events.
 */
public class RemoveChannel implements RawTrafficDataOperator {

	private final int channelID;

	public RemoveChannel(int channelID) {
		this.channelID = channelID;
	}

	@Override
	public void operate(RawTrafficData data) {
		// Removes every record of the channel; the order of the records of other channels is kept.
		data.header.S.removeChannel(channelID);
		data.header.S.SE.getChannelRecs().remove(channelID);
		data.tallies().removeIf(t -> t.channelID == channelID);
		data.observations().removeIf(v -> v.channelID == channelID);
		data.monitoringevents().removeIf(e -> e.channelID == channelID);
	}
}
