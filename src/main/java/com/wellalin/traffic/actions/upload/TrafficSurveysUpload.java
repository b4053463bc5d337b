/*
 * Reads a survey file that has a header row and passes each survey to the survey schedule's
 * consumer for the uploading user. The nested finally blocks close the consumer and then the
 * reader, even when reading fails.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficSurveyIO;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.File;
import java.util.ArrayList;

public class TrafficSurveysUpload extends UploadableItem {


	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request,
			WimnetProgressMeter meter) throws Exception {
		// Only the first uploaded file is read.
		return receive(files.get(0), request.getUser());
	}
	
	
	public String receive(File input, User user) throws Exception {
		//
    	TrafficSurveyIO reader = new TrafficSurveyIO();
    	reader.init(input, true /*hasheader*/);
    	try {
			VehicleFilter out = getService().getPs().getPsSurveySchedule().getSurveyConsumer(user);
			try {
				reader.readAll(out);
			} finally {
				out.close();
			}
    	} finally {
    		reader.close();
    	}
    	return "ok";
	}
		
}
