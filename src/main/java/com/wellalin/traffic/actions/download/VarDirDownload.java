/*
 * Serves a file by name from the configured variable data directory, or from a subdirectory of it
 * given to the constructor. The MIME type comes from the file's extension.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;

import java.io.File;

public class VarDirDownload extends com.wellalin.traffic.actions.download.DownloadableItem
{
	private String offsetDir;

	public VarDirDownload()
	{
	}

	public VarDirDownload(String offset)
	{
		offsetDir = offset;
	}

	protected DownloadableItemInfo getInfo() throws Exception
	{

		String name = getRequest().assertString("file");
		String[] nameExt = DownloadableItem.splitNameAndExt(name);
		// When the split yields an extension, the MIME type is looked up from it; otherwise the
		// file is served as text under its full name.
		if (nameExt[1] != null)
		{
			MimeInfo mime = MimeInfo.fromExtension(nameExt[1]);
			return new DownloadableItemInfo(mime, nameExt[0], nameExt[1], false, false, true);
		}
		return new DownloadableItemInfo(MimeInfo.MIME_TXT, name, false);
	}

	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		File dir = null;
		if (offsetDir != null)
		{
			dir = new File(WimnetWebHelper.getWimnetService().getConfiguration().getVariableDataDir(), offsetDir);
		}
		else
		{
			dir = new File(WimnetWebHelper.getWimnetService().getConfiguration().getVariableDataDir());
		}
		File file = new File(dir, getRequest().assertString("file"));
		//the requested file must stay inside the data directory
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
		{
			throw new SecurityException("Invalid file name");
		}
		return file;
	}
}
