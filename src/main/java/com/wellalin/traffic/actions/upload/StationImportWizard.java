/*
 * Queues an uploaded station file for the import wizard instead of importing it. It reads the
 * format, description, project id and five forwarded reader parameters, resolves the SiteReader
 * for the format, and stores the first file with them.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteReader;

import java.io.File;
import java.util.ArrayList;

/** starts the station import wizard */
public class StationImportWizard extends UploadableItem {

	@Override
    public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter)
    		throws Exception {
    	// Without _format the native wimnetxml reader is used, the same default as the direct
    	// sites upload.
    	final String format = request.getParameter("_format", "wimnetxml");
    	final String desc = request.getParameter("_description");
    	final String contractID = request.getParameter("projectid");
    	
    	// get forwarded user params
        String[] userParams = new String[] {
              request.getParameter("param0"), request.getParameter("param1"), request.getParameter("param2"),
              request.getParameter("param3", null), request.getParameter("param4", null)
        };
        
        SiteReader reader = super.getService().getStationFormatQuery().getReaderObject(format);
        
        super.getService().getImportStationWizard().storeNewInput(request.getUser(), 
        		files.get(0), format, reader, userParams, desc, contractID);
        
        return "ok";
    }

}
