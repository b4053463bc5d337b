/*
 * Produces an HTML vehicle listing that is not zipped and is not sent as an attachment. getFile
 * branches on "purpose". "traffictags" reuses the parent's doProcess export with writer, tagid and
 * showoperations properties and the "tagfilter" event filter. "vehiclefile" reads the vehicles of
 * an imported file into a VehicleListCache, sorts them by date and pumps them into the chosen
 * VehicleHTMLWriter. Any other purpose returns the temp file without writing to it.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.VehicleHTMLWriter;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.queries.ExportQuery;

import java.io.File;
import java.util.Properties;

public class VehiclesDownloadHTML extends VehiclesDownloadNoZip {

	public VehiclesDownloadHTML ()
	{
		super();
	}
    public String getExtension() {
        return "html";   
    }

    public MimeInfo getMime() {
        return MimeInfo.MIME_HTML;
    }

    public boolean downloadAsFile() {
        return false;
    } 

    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        File result = createTempFile(downloadInfo);
        
        // Without "purpose" the traffictags branch runs.
        String purpose = getRequest().getParameter("purpose", "traffictags");
        User user = getRequest().getUser();
        
        if (purpose.equals("traffictags"))
        {
	        Properties props = new Properties();
	        ExportQuery.HTMLWriterEnum writerClassname = ExportQuery.HTMLWriterEnum.fromKey(super.getRequest().getParameter("writer"));
	        props.setProperty("writer", writerClassname.writerClassname);
	        props.setProperty("showoperations", "true");
	        // A missing tagid is sent as "-1".
	        props.setProperty("tagid", (super.getRequest().getParameter("tagid", "-1")));
	        // The site, stream and time range all come from the request through updateTimePlace.
	        LocationContext lc = getRequest().updateTimePlace();
	        doProcess(
	            "vehicles",
	            user,
	            lc.getSite(),
	            lc.getStreamId(),
	            lc.getStreamTypeEnum(),
	            lc.getFromTime(),
	            lc.getToTime(),
	            props,
	            null, //no time filter
	            0, //no mode
	            false, //no class filtering TODO check!
	            null, //no vehicle classifier
	            "tagfilter", //for events, use the tag filter
	            false,
	            result.getAbsolutePath(),
	            getRequest().getParameter("_timeout", -1L),
	            meter);
        }
        else if (purpose.equals("vehiclefile"))
        {
        	ExportQuery.HTMLWriterEnum writerClassname = ExportQuery.HTMLWriterEnum.fromKey(super.getRequest().getParameter("writer"));
        	VehicleHTMLWriter writer = writerClassname.newInstance(user);
        	int fileid = getRequest().assertInt("fileid");
        	// The station is looked up by the import file's site id, so the writer is initialised
        	// for the site that produced the file.
        	TrafficDataFile tdf = WimnetWebHelper.getWimnetService().getPs().getPsFileControl().getImportFile(fileid);
        	TrafficMonitoringStation station = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, tdf.getSiteId(),true);
        	VehicleListCache vlc = new VehicleListCache();
        	// Each channel file adds its start-to-end vehicle id range to vlc, so vehicles from
        	// all channels land in one list before sorting.
        	for (ImportFile impF:tdf.getChannelFiles())
        	{
        		WimnetWebHelper.getWimnetService().getPs().getPsVehicle().get_ByVehID(impF.getStartVehId(),impF.getEndVehId(),vlc);
        	}
        	// The writer needs its address and station set before pump, and the finally block
        	// closes it even when pumping fails.
        	try
        	{
	        	writer.setAddress(result);
	        	writer.init(station);
	        	vlc.pump(writer);
        	}
        	finally
        	{
        		writer.close();
        	}
        }
        return result;
    }
    
    /**
     * class for sorting the list
     */
    private class VehicleListCache extends VehicleFilter
    {
    	
    	public VehicleListCache()
    	{
    		vehs = new VehicleList();
    	}
    	VehicleList vehs;
		@Override
		public boolean doFilter(Vehicle vehicle) {
			vehs.add(vehicle);
			return true;
		}
		
		public void pump(VehicleConsumer vc) throws Exception
		{
			// Sorts the collected list by date, with flag true, before passing each vehicle to the
			// consumer in that order.
			vehs.sortByDate(true);
			for (Vehicle v:vehs)
			{
				vc.consume(v);
			}
		}
    }

}
