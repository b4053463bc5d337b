package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A selection of the channels of a station, in channel ID order.
 */
public class ChannelDataSet implements Iterable<ChannelData> {

	private final List<ChannelData> channels = new ArrayList<ChannelData>();

	ChannelDataSet(Iterable<ChannelData> channels) {
		// Copied into this set's own list, in the source's order.
		for (ChannelData cd : channels) {
			this.channels.add(cd);
		}
	}

	public int getNumberOfChannels() {
		return channels.size();
	}

	/** @return the channel with the lowest ID, or null for an empty set */
	public ChannelData getFirstChannel() {
		// Returns null for an empty set.
		return channels.isEmpty() ? null : channels.get(0);
	}

	@Override
	public Iterator<ChannelData> iterator() {
		return channels.iterator();
	}
}
