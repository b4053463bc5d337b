/*
 * Fetches the raw bytes for the UDVC query named by the "udvc" parameter and writes them unchanged
 * into a temp file served as XML. The whole result is held in memory before it is written.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;

import java.io.File;
import java.io.FileOutputStream;

public class UDVCDownload extends DownloadableItem
{
	protected DownloadableItemInfo getInfo() throws Exception
	{
		return new DownloadableItemInfo(MimeInfo.MIME_XML, "udvc", true);
	}

	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		byte[] bytes = WimnetWebHelper.getWimnetService().getUDVCQuery().rawData(getRequest().assertString("udvc"));
		File f = createTempFile(downloadInfo);
		FileOutputStream out = new FileOutputStream(f);
		try
		{
			out.write(bytes);
			out.flush();
		}
		finally
		{
			out.close();
		}
		return f;
	}
}
