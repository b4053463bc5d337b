/*
 * Gives a list of network objects its own ID, owner, creation time, source ID and level, kept
 * apart from those of its members, and derives the rest from the members. The length is the sum of
 * each member's lengthM, and the position comes from a centroid computed over the whole list.
 * getAdditionalInfo returns null, so a list never carries extra attribute groups.
 */
package solvedex.traffic.network;

import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.ArrayList;
import java.util.Map;

/**
 * A list of network objects that is itself a network object: its position is the centroid of the
 * members and its length their total length.
 */
public abstract class GCNetworkObjectList<T extends GCNetworkObject> extends ArrayList<T> implements GCNetworkObject {

	private static final long serialVersionUID = 1L;

	private long ID;
	public long owner;
	public long created;
	public String sourceID;
	private int level;

	@Override
	public long getAsLong() {
		return ID;
	}

	public void setID(long value) {
		ID = value;
	}

	public String getIDAsString() {
		return Long.toString(ID);
	}

	@Override
	public long getOwner() {
		return owner;
	}

	@Override
	public String getSourceID() {
		return sourceID;
	}

	@Override
	public int getLevel() {
		return level;
	}

	public void setLevel(int value) {
		level = value;
	}

	@Override
	public long getCreated() {
		return created;
	}

	@Override
	public long lengthM() {
		// An empty list has length 0, and members without a length add 0.
		long result = 0;
		for (T item : this) {
			result += item.lengthM();
		}
		return result;
	}

	@Override
	public LatLongCoordinate getCoordinate() {
		return CoordinateObjectComputation.getCentroid(this);
	}

	@Override
	public Map<String, Map<String, Object>> getAdditionalInfo() {
		return null;
	}
}
