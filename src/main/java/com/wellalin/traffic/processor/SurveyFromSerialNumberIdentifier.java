/*
 * Finds a file's survey by reading the device serial number from the file's tabular metadata and
 * searching the schedule by project ID and that serial number.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import java.io.File;

public class SurveyFromSerialNumberIdentifier extends SurveyFromFileIdentifier{
	@Override
	protected TrafficSurvey getSurvey(FileInfo readyFile, PsSurveySchedule psSurveys)
			throws Exception {
		
		String serialNumber=this.getSerialNumber(readyFile.getAddress());
		if (serialNumber == null) return null;
		
		TrafficSurveyList surveys=new TrafficSurveyList();
		// If several surveys match, only the first one in the list is used.
		psSurveys.getSurveys(PsSurveySearchKey.BY_PROJECTID_DEVICEID, new String[] { super.getProjectID(),serialNumber }, surveys);
		return surveys.size() > 0 ? surveys.getSurvey(0) :null;
	}

	public String getSerialNumber(File file)
	{
		try {			
			// Any decoder failure gives null, so getSurvey returns null and the base class reports
			// "Survey not found".
			return this.decoder.getTabularMetaData(file).getSerialNumber();
		} catch (Exception ex) { return null;
		}
		
	}

}
