package solvedex.domod;

/**
 * An organisation that owns road network data, with its region (e.g. "vic.au").
 */
public class SolveDexOrganization
{
	private long orgID;
	private String region;
	private String name;

	public void setOrgID(long value)
	{
		orgID = value;
	}

	public void setRegion(String value)
	{
		region = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	@Override
	public String toString()
	{
		// E.g. "42 Example Council (vic.au)"; unset fields show as 0 or "null".
		return orgID + " " + name + " (" + region + ")";
	}
}
