package solvedex.domod;

import solvedex.traffic.formats.RawTrafficDataPlusFilename;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A count project file (.gcp): a named project and the raw data files it holds.
 */
public class GCFMProjectFile implements Iterable<GCFMProjectFile.GCFMProjectData>
{
	public final long projectID;
	private String name;
	private String description;

	protected final List<GCFMProjectData> data = new ArrayList<>();

	public GCFMProjectFile(long projectID)
	{
		this.projectID = projectID;
	}

	public void setName(String value)
	{
		name = value;
	}

	public void setDescription(String value)
	{
		description = value;
	}

	@Override
	public Iterator<GCFMProjectData> iterator()
	{
		return data.iterator();
	}

	/**
	 * One raw data file of the project.
	 */
	public static class GCFMProjectData
	{
		public final RawTrafficDataPlusFilename t;

		public GCFMProjectData(RawTrafficDataPlusFilename t)
		{
			this.t = t;
		}
	}
}
