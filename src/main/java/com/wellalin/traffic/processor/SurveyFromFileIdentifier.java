/*
 * Resolves the station ID of a traffic file by looking up its survey in the survey schedule,
 * leaving each subclass to decide how a file maps to a survey. initDecoder must run first, because
 * it sets both the decoder subclasses read files with and the schedule that getStationIdFromFile
 * passes to getSurvey.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.ps.PsSurveySchedule;

public abstract class SurveyFromFileIdentifier extends SiteFromFileIdentifier {
	
	protected TrafficFileDecoder decoder;
	private PsSurveySchedule psSched;
	
	public void initDecoder(TrafficFileDecoder decoder)
	{
		this.decoder=decoder;
		// The schedule comes from the web service, so that service must be set up before the
		// decoder is initialised.
		this.psSched=WimnetWebHelper.getWimnetService().getPs().getPsSurveySchedule();
		
	}
	
	protected void getFiles(FileInfoReceiver receiver,boolean returnNotReadyToLoad)
	{
		 super.getFiles(this.getRootFolder(),receiver, false,returnNotReadyToLoad);
	}
	
	protected void countFiles(long []result)
	{
		super.countFiles(this.getRootFolder(),result);
	}
	
	protected abstract TrafficSurvey getSurvey(FileInfo readyFile,PsSurveySchedule psSurveys) throws Exception;
	
	@Override
	public final String getStationIdFromFile(FileInfo readyFile) throws StationIdCannotBeFoundException {
		// The StationIdCannotBeFoundException catch sits before the generic one so that the
		// exception raised for a missing survey is rethrown as is, not wrapped a second time.
		try {
		
			TrafficSurvey survey=this.getSurvey(readyFile,this.psSched);
			if (survey == null) 
				super.throwStationIdCannotBeFound(readyFile,"Survey not found");
			return survey.getStationId();
		} catch (StationIdCannotBeFoundException snbfe)
		{ throw snbfe; }
		catch (Exception ex)
		{ super.throwStationIdCannotBeFound(readyFile,ex); 
		}
		return null;
	}
	
	@Override
	public long getDateFromFile(FileInfo readyFile) throws Exception {
		// The date always comes back as 0, since these identifiers take only the station from the
		// survey.
		return 0;
	}

}
