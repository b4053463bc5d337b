/*
 * Counts of a package's files, with claims counted per claim tag.
 */
package solvedex.relayapi;

public class DataPackage
{
	public String ID;
	public int total;
	
	
	
	public int getTotal()
	{
		return total;
	}

	public final int[] claimed_by_tag = new int[ContentDataFile.MAX_CLAIMTAGS];

	public int getClaimed(int claimTag)
	{
		return claimed_by_tag[claimTag];
	}
	
	public int getUnclaimed(int claimTag)
	{
		// For example, total 10 with 4 claimed under the tag leaves 6. The tag must be below
		// MAX_CLAIMTAGS.
		return total - claimed_by_tag[claimTag];
	}
	
	public boolean hasUnclaimed(int claimTag)
	{
		return getUnclaimed(claimTag) > 0;
	}
}
