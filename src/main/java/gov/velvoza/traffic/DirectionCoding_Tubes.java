/*
 * Reads direction and lane from a four-slot code array: slots 0 and 1 hold direction and lane for
 * the carriageway (channel 1), and slots 2 and 3 for the other side (channel 2).
 */
package gov.velvoza.traffic;

public class DirectionCoding_Tubes extends DirectionCoding {

	@Override
	public int getDir(boolean carriageway) {
		return code[carriageway ? 0 : 2];
	}
	
	@Override
	public int getLaneID(boolean carriageway, int channel) {
		// Channel is ignored; each side has at most one lane entry.
		return code[carriageway ? 1 : 3];
	}

	@Override
	public int getNumberOfChannels(boolean carriageway) {
		// A side has one channel only when its lane slot is positive.
		return code[carriageway ? 1 : 3] > 0 ? 1 : 0;
	}

	@Override
	public int numberOfChannels() {
		// A second channel is counted when slot 2 is positive; otherwise one is assumed.
		return code[2] > 0 ? 2 : 1;
	}

	@Override
	public int[] getDirAndLane(int ch) {
		int t[] = new int[2];
		// Channels are 1-based: channel 2 reads slots 2 and 3, and channel 1 reads slots 0 and 1.
		t[0] = code[(ch - 1) * 2];
		t[1] = code[(ch - 1) * 2 + 1];
		return t;
	}

	@Override
	public String getID() {
		return "tubes";
	}
	
}
