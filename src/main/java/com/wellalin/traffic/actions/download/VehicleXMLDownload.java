/*
 * Exports one vehicle as an XML file. getFile creates the output file. It is a generic temp file,
 * or one named from the "filename" parameter for the requesting user. doProcessGo then loads the
 * vehicle by location and vehicle id. It writes the vehicle through a VehicleXMLWriter layered on
 * an XMLWriter over a FileOutputStream.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleXMLWriter;
import com.ixnovia.io.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;

public class VehicleXMLDownload extends DownloadableItem {

    public VehicleXMLDownload() {
        super();
    }

    public boolean isZipped() {
        return false;
    }
    
    public String getExtension() {
        return "xml";   
    }
    
    public MimeInfo getMime() {
        return MimeInfo.MIME_XML;
    }

    public boolean downloadAsFile() {
        return true;
    } 

    protected DownloadableItemInfo getInfo() throws Exception {
        return new DownloadableItemInfo(getMime(), "vehicle", getExtension(), true, isZipped(), downloadAsFile());
    }

    
    protected File getFile(DownloadableItemInfo downloadInfo,WimnetProgressMeter meter) throws Exception {
        File result = null;
        String filename = super.getRequest().getParameter("filename", null);
        if (filename == null) {
            result = createTempFile(downloadInfo);
        } else {
            result = createTempFile(filename, super.getRequest().getUser());
        }
        // Missing _locid or vehicleid default to 0 rather than failing.
        int locid = getRequest().getParameter("_locid",0);
        long vehicleid = getRequest().getParameter("vehicleid", 0);
        doProcessGo(locid,vehicleid, result.getAbsolutePath());
        return result;
    }
    
    protected void doProcessGo(int locid, long vehicleid, String tempFileName) throws Exception {

        Vehicle veh = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getVehicle(locid, vehicleid);
        FileOutputStream fos = new FileOutputStream(tempFileName);
        // The nested finally blocks close the XMLWriter and then the stream, in reverse order of
        // opening. The file handle is released even if writing the vehicle throws.
        try
        {
	        XMLWriter xmlw = new XMLWriter(fos);
	        try
	        {
	            VehicleXMLWriter writer = new VehicleXMLWriter(xmlw,null);
	            writer.doFilter(veh);
	            writer.close();        
	        }
	        finally
	        {
	        	xmlw.close();
	        }
        }
        finally
        {
        	fos.close();
        }
    }
}
