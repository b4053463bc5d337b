/*
 * An open data collection with a name, a description and a link, identified by uniqueID.
 */
package solvedex.domod;

public class SolveDexOpenDataCollection extends GCObject
{
	public String name;
	public String description;
	public String linkAddress;
	public String linkType;
	
	public SolveDexOpenDataCollection(String nm)
	{
		this.name = nm;
	}

	public void setID(long value) { uniqueID = value; }
	public long getID() { return uniqueID; }
	
	@Override
	public String toString()
	{
		return name + " - " + description;
	}
	
	/**
	 * Copies the base IDs through GCObject.copyFrom, then the name, description and link address.
	 */
	public void copyFrom(SolveDexOpenDataCollection source)
	{
		super.copyFrom(source);
		this.name = source.name;
		this.description = source.description;
		this.linkAddress = source.linkAddress;
	}
}
