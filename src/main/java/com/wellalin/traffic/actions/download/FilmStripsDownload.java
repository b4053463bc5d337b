package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.tagext.laf.TallyGridImaging;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateResult;

import java.io.File;
import java.util.Iterator;

public class FilmStripsDownload extends DownloadableItem
{
    
	/**
	 * Get any page specific information required.
	 *
	 * @return DownloadableItemInfo - information about the download.
	 */
	protected DownloadableItemInfo getInfo() throws Exception
	{
		return new DownloadableItemInfo( MimeInfo.MIME_ZIP, "filmstrips", true );
	}
    
	/**
	 * Get file to download.
	 *
	 * @param downloadInfo DownloadableItemInfo - information about the download.
	 * @param wpm WimnetProgressMeter - progress meter.
	 * @return File - file to insert into the response.
	 */
	protected File getFile( DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception
	{
		return getFile(downloadInfo,super.getRequest().getUser(),getRequest().assertString("resultid"),getRequest().getParameter("alldaysornormal",true),getRequest().getParameter("alltrafficortrucks",true));
	}
    
	private File getFile(DownloadableItemInfo downloadInfo, User user, String resultid, boolean alldaysornormal,boolean alltrafficortrucks) throws Exception
	{
		TallyGridImaging tgi=new TallyGridImaging();
		File outputdir=createTempDir(downloadInfo,user);
		File result=createTempFile(downloadInfo);
		// Result ids are always looked up in the "adtestimates" template.
		Template def=getService().getTemplateManager().get("adtestimates");
		TemplateResult tr=def.getResult(resultid);
		Iterator<String> it = tr.getItemIds();
		
		while(it.hasNext())
		{
			String id=it.next();
			ReportCacheItem cacheItem = tr.getItem(id);

			// Each strip of a site is read one at a time, so a single unreadable strip does not
			// stop the rest.
			for (int numstripsinsite=0;numstripsinsite<cacheItem.size();numstripsinsite++)
			{
				try
				{
					cacheItem.get(numstripsinsite);
			    }
				catch (Exception e)
				{
					//Results that cannot be read are skipped
				}
			}
		}			
		
        // The output is whatever was written into the temp directory, zipped into the result file.
        zipDir(outputdir.getAbsolutePath(), result.getAbsolutePath(), false);
 
		return result;		
	}
   
    

}
