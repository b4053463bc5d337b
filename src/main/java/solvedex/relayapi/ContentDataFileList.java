/*
 * A list of content files that can total their sizes, skipping files whose length is unknown.
 */
package solvedex.relayapi;

import java.util.ArrayList;

public class ContentDataFileList extends ArrayList<ContentDataFile>
{
	private static final long serialVersionUID = 1L;

	public long bytes()
	{
		long result = 0;
		for (ContentDataFile f : this)
		{
			if (f.file_length != null)
			{
				result += f.file_length.longValue();
			}
		}
		return result;
	}
	
	public long mbytes()
	{
		// Integer division truncates: 3,000,000 bytes gives 2.
		return bytes() / (1024 * 1024);
	}

}
