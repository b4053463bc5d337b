package solvedex.domod;

import solvedex.traffic.formats.RawTrafficDataPlusFilename;

import java.util.ArrayList;

/**
 * A count project file (.gcp): a named project and the raw data files it holds, in order.
 */
public class GCFMProjectFile extends ArrayList<GCFMProjectFile.GCFMProjectData>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; name and description can change.
	 */
	public final long projectID;
	private String name;
	private String description;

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
	public String toString()
	{
		// E.g. "12 Main St: two days (3 files)". size() is the number of data files in this list,
		// and a null name shows as "null".
		return projectID + " " + name + (description != null ? ": " + description : "") + " (" + size() + " files)";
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
