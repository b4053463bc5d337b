/*
 * A notification for a project with a send time, subject and body; its ID is stored in uniqueID.
 */
package solvedex.domod;

public class SolveDexNotification extends GCObject
{
	public void setID(long value) { uniqueID = value; }
	public long getID() { return uniqueID; }
	public void setSenderID(long value) { this.ownerID = value; } // Sender is stored as the owner
	public long getSenderID() { return ownerID; }
	
	public long time;
	public long projectID;
	public String subject;
	public String body;
}
