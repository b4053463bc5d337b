/*
 * Takes the survey ID from the file name and fetches that survey from the schedule.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.ps.PsSurveySchedule;

import java.io.File;

public class SurveyFromSurveyIdentifier extends SurveyFromFileIdentifier{
	@Override
	protected TrafficSurvey getSurvey(FileInfo readyFile, PsSurveySchedule psSurveys)
			throws Exception {
		int surveyID=this.getSurveyID(readyFile.getAddress());
		if (surveyID<0) return null;
		
		return psSurveys.getSurvey(surveyID);  
	}

	public int getSurveyID(File file)
	{
		try {
			// Only the part before the first dot is parsed: "1234.csv" and "1234.a.b" give 1234,
			// "1234" gives 1234, and "abc.txt" gives -1.
			int pos=file.getName().indexOf('.');
			if (pos==-1)
				return Integer.parseInt(file.getName());
			else
				return Integer.parseInt(file.getName().substring(0, pos));
		} catch (Exception ex)
		{ return -1;
		}
		
	}

}
