/*
 * Downloads hourly tallies as a zipped text file by delegating to the vehicles download. That
 * download either builds a directional file itself or writes a plain tally file into the temp file
 * created here.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;

public class TalliesDownload extends DownloadableItem
{
	public boolean isZipped() { return true; }
	
	protected DownloadableItemInfo getInfo() throws Exception
	{
		return new DownloadableItemInfo(MimeInfo.MIME_TXT,"vehicledata","dat",true,false,true);
	}

	protected java.io.File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		java.io.File result = createTempFile(downloadInfo);
		String source = getRequest().getParameter("source","tallies");
		VehiclesDownload vd = new VehiclesDownload();
		// Only the source value talliesbydir, in any letter case, takes the directional path,
		// which returns its own file.
		if (source.equalsIgnoreCase("talliesbydir"))
		{
			//directional
			return vd.doBiDirectional_thisIsAMess(getRequest(),meter);
		}
		else
		{
			//not directional
			vd.doProcessGo(getRequest(), result.getAbsolutePath(), "tallies", meter);
			return result;
		}
	}
}
