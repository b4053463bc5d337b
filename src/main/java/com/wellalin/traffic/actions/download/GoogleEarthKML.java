package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.thirdparty.google.GoogleEarthKMLWriter;

import java.io.File;

/**
 * This action can be used to create a KML representation of a traffic monitoring station.
 */
public class GoogleEarthKML extends DownloadableItem
{
    /**
     * Get any page specific information required.
     *
     * @return DownloadableItemInfo - information about the download.
     */
    protected DownloadableItemInfo getInfo() throws Exception
    {
        // The station id also serves as the download file name.
        String site_id = getRequest().getParameter("siteid");
        return new DownloadableItemInfo( MimeInfo.MIME_KML, site_id, true );
    }

    /**
     * Get file to download.
     *
     * @param downloadInfo DownloadableItemInfo - information about the download.
     * @param meter        WimnetProgressMeter - progress meter.
     * @return File - file to insert into the response.
     */
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
    {
        File f = createTempFile(downloadInfo);
        SiteWriter ge_kml = new GoogleEarthKMLWriter();
        String site_id = getRequest().getParameter("siteid");
        // The station is looked up by station id for the requesting user's KML.
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, site_id, true);
        ge_kml.write(f, station, getRequest().getUser());

        return f;
    }
}
