package solvedex.traffic.network;

import solvedex.traffic.formats.ChannelDirEnum;

import java.util.Map;

/**
 * The common state of a single network object: its ID, owner, creation time, level and source ID.
 */
public abstract class GCNetworkObjectImpl implements GCNetworkObject {

	/**
	 * Protected so subclass constructors can assign it directly; other code uses setID.
	 */
	protected long ID;
	public long owner;
	public long created;
	public String sourceID;
	private int level;
	/**
	 * Null until setAdditionalInfo is called. A segment's copy shares this same map.
	 */
	private Map<String, Map<String, Object>> additionalInfo;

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
		// Objects without a length keep 0; segments and routes override this.
		return 0;
	}

	@Override
	public Map<String, Map<String, Object>> getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(Map<String, Map<String, Object>> value) {
		additionalInfo = value;
	}

	/**
	 * Shifts the object's geometry the given distance in the direction.
	 */
	public abstract void moveTo(ChannelDirEnum dir, int meters);

	@Override
	public String toString() {
		return ID + " " + sourceID;
	}
}
