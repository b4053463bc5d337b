/*
 * Lists the stations that belong to every site group named in the request parameters group1 to
 * group10, as a title line with the count followed by one client ID per line; the output format
 * comes from the "_format" parameter.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;

public class StationGroupANDDownload extends DownloadableItem
{

	@Override
	protected DownloadableItemInfo getInfo() throws Exception
	{
		StationGroupComparisonDownload.KEY format = StationGroupComparisonDownload.KEY.fromName(super.getRequest().getParameter("_format"));
		return new DownloadableItemInfo(format.getMime(), "sg_compare", format.extension(), true, false, true); 
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception
	{
		HashSet<String> groupIDHash = new HashSet<String>();
		// Blank entries are skipped and the set drops duplicates, so "A", "A", "B" is searched as
		// two groups.
		for(int i=1; i<=10; i++) {
			String id = super.getRequest().getParameter("group"+i);
			if(id != null && id.length() > 0)
				groupIDHash.add(id);
		}
		// With no group given, no file is produced and null is returned.
		if(groupIDHash.size() == 0)
			return null;
		String[] groupIDs = new String[groupIDHash.size()];
		int i = 0;
		for(String gID : groupIDHash)
			groupIDs[i++] = gID;
		StationList stations = new StationList();
		// The array's order follows the HashSet, which has no effect on an intersection.
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUPS_INTERSECTION, groupIDs, false, false, -1, stations);
		File result = super.createTempFile(downloadInfo);
		PrintWriter pw = new PrintWriter(result);
		try
		{
			StationGroupComparisonDownload.PrintWriterForWindows out = new StationGroupComparisonDownload.PrintWriterForWindows(pw);
			out.printTitle("Found " + stations.size());
			for(TrafficMonitoringStation station : stations)
				out.println(station.getClientID());
			out.flush();
		}
		finally {
			// Closing the underlying writer in finally also releases the file when printing fails.
			pw.close();
		}
		return result;
	}

}
