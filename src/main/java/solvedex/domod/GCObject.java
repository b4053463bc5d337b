package solvedex.domod;

import java.io.Serializable;

/**
 * Base class for entities identified by a unique ID, with an owner ID.
 *
 * @see Serializable
 *
 */
public abstract class GCObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until an ID is assigned, so all unassigned objects count as equal and share one
	 * hash.
	 */
	protected long uniqueID = -1L;
	protected long ownerID;
	
	protected final void copyFrom(GCObject source)
	{
		this.uniqueID = source.uniqueID;
		this.ownerID = source.ownerID;
	}

	@Override
	public int hashCode()
	{
		return ((Long)uniqueID).hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		// A Long equals an object that has it as unique ID
		if (obj instanceof GCObject) {
			return uniqueID == ((GCObject)obj).uniqueID;
		}
		if (obj instanceof Long) {
			return uniqueID == ((Long)obj).longValue();
		}
		return false;
	}
	
}
