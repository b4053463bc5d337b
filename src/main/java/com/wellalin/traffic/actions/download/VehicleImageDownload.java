/*
 * Serves a single vehicle image as a JPG file. getFile chooses the lookup from the "_format"
 * parameter. The vbv storage type fetches the image by location, vehicle and image id, and
 * overlays a banner through bannerFile when addBanner returns true. Any other format fetches a
 * tally image by station id, hour and image id. getInfo passes addBanner into the descriptor, so a
 * subclass that turns banners on also changes what getInfo reports.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.tagext.laf.VehicleImageBanner;

import java.io.File;

public class VehicleImageDownload extends DownloadableItem
{

    public VehicleImageDownload()
    {
    }

    protected DownloadableItemInfo getInfo()
        throws Exception
    {
        ImageObjectInfo info = new ImageObjectInfo();
        info.setPurpose(ContentPurpose.imageveh);
        info.setDatatype(MimeInfo.MIME_JPG.getId());
        return info.getDownloadableItemInfo(addBanner(),false);
    }

    public boolean addBanner()
    {
        return false;
    }

    /**
     * Holds the logging position of the last location bannered on this instance; it is reloaded
     * only when locid differs, so repeated banners for one location skip the site lookup.
     */
    private LoggingPosition positionCache = null;
    protected File getFile(DownloadableItemInfo item,WimnetProgressMeter meter) throws Exception
    {
        BIASServletRequestWrapper req = super.getRequest();
        // Without _format the default is the vbv id, so the vehicle-id branch is taken.
        String imgType = req.getParameter("_format",TrafficMonitoringStation.DataStorageType.vbv.getId());
        if (imgType.equals(TrafficMonitoringStation.DataStorageType.vbv.getId()))
        {
        	int locid = req.assertInt("_locid");
            long vehid = req.assertLong("vehid");
            int imgid = req.assertInt("imgid");
            File imgFile = WimnetWebHelper.getWimnetService().getPs().getPsVehicleImages().getVehicleImage(locid,vehid,imgid);
            if (addBanner())
            {
                return bannerFile(locid, vehid, imgFile);
            } else
            {
                return imgFile;
            }
        } else
        {
        	// Tally images need ownersiteid and _datefrom, read as a long hour value; the banner
        	// flag is not consulted on this branch.
        	String stationId = req.assertString("ownersiteid");
        	long hour = req.assertLong("_datefrom");
            int imgid = req.assertInt("imgid");
            File imgFile = (WimnetWebHelper.getWimnetService()).getPs().getPsVehicleImages().getTallyImage(stationId,hour,imgid);
            return imgFile;
        }
    }

    /**
     * Writes a bannered copy of imgFile to a new temp JPG in the configured temp directory and
     * returns that copy instead of the source image.
     */
    private File bannerFile(int locid,long vehid,File imgFile) throws Exception
    {
        File tempFile = File.createTempFile("TMP", ".JPG", new File((WimnetWebHelper.getWimnetService()).getConfiguration().getTempDir()));
        // The banner class is loaded by name at run time and cast to VehicleImageBanner; if that
        // class is absent, Class.forName throws ClassNotFoundException.
        VehicleImageBanner ib =
            (VehicleImageBanner)Class.forName("com.wellalin.traffic.tagext.laf.glf.VehicleGLFImageBanner").newInstance();
        ib.options.fontSize = 12;
        Vehicle veh = (WimnetWebHelper.getWimnetService()).getPs().getPsVehicle().getVehicle(locid,vehid);
        if (positionCache == null || positionCache.getId() != locid)
        {
        	positionCache = (WimnetWebHelper.getWimnetService()).getPs().getPsSite().getLoggingPosition(locid);
        }
        // A vehicle with no groups is reclassified first, so it carries groups when it is passed
        // to addBanner.
        if (veh.numberOfGroups() == 0)
        {
            veh.reclassifyGroups();
        }
        ib.addBanner(imgFile, tempFile, positionCache,veh);
        return tempFile;
    }
}
