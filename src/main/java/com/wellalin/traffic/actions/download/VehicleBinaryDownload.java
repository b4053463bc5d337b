/*
 * Builds a vehicle export file for one location and date range, and does not zip it. getFile reads
 * the request parameters and parses both dates with a pattern the caller can choose. It then
 * passes them to doProcessGo, which streams vehicles from the location's producer into an
 * IMDVehicleConsumer bound to the temp file. getInfo reports the fixed mime type, extension and
 * flags that the small accessor methods return.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.dao.IMDVehicleConsumer;
import com.wellalin.traffic.ps.PsVehicle;

import java.io.File;
import java.text.SimpleDateFormat;

/** to fetch vehicle data from location of achieve **/

public class VehicleBinaryDownload extends DownloadableItem {

	public VehicleBinaryDownload() {
		super();
	}

	public boolean isZipped() {
        return false;
    }
    
    public String getExtension() {
        return "wellalin";   
    }
    
    public MimeInfo getMime() {
        return MimeInfo.MIME_UNKNOWN;
    }

    public boolean downloadAsFile() {
        return false;
    } 

	protected DownloadableItemInfo getInfo() throws Exception {
        return new DownloadableItemInfo(getMime(), "vehicle", getExtension(), true, isZipped(), downloadAsFile());
	}


   
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
    	
        File result = createTempFile(downloadInfo);
    	
    	// A missing _locid falls back to 0, but both dates must be present or assertString fails.
    	int locid = getRequest().getParameter("_locid",0); 	
        String dateFrom = getRequest().assertString("_datefrom");
        String dateTo = getRequest().assertString("_dateto");
        
        // Both dates share one pattern, yyyy/MM/dd unless "dateformat" is given; a date string
        // that does not match makes parse throw before anything is written.
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat(getRequest().getParameter("dateformat", "yyyy/MM/dd"));

		// With no "maxnumber" the limit is passed on as -1, and axles are requested unless
		// "getaxles" is false.
		int maxResults = getRequest().getParameter("maxnumber", -1);
		boolean getAxles = getRequest().getParameter("getaxles", true);       
                    
        doProcessGo(locid,sdf.parse(dateFrom).getTime(), sdf.parse(dateTo).getTime(), getAxles, maxResults, result, meter);
        
    	return result;
    }
    
	private void doProcessGo(int locid, long dateFrom, long dateTo,
			boolean getAxles, int maxResults, File tempFile, WimnetProgressMeter meter) throws Exception {
		
        IMDVehicleConsumer outputveh = new IMDVehicleConsumer();
		outputveh.setAddress(tempFile);
		
		PsVehicle.PsExportVehicle producer = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getProducer(locid,meter);
		
		// The consumer is closed in finally, so the temp file is released even when the producer
		// throws.
		try {
			producer.produceFromLocation(dateFrom, dateTo, -1, -1, -1, -1, getAxles, maxResults, outputveh);
		} finally {
			outputveh.close();
		}
	}
}
