/*
 * Updates one survey from a form and keeps related data in step. The stored record supplies the
 * station, the previous survey id and several defaults. The request overwrites type, project,
 * start date, duration, status, device ids and the text fields, and the record is saved. If the
 * project changed, the station moves between project groups. For success, the files of the
 * survey's station from every data source of its project are bound to the survey; for waiting or
 * unknown they are detached.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.ps.PsFileControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Update a survey record.
 * 
 */
public class _SurveyEdit extends WIMNetAction
{
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter)
		throws Exception
	{   
		User user = request.getUser();
		int surveyId = request.assertInt("surveyid");
		
		String 					_projectId				= request.getParameter("projectid");
		TrafficSurvey 			survey					= getWimnetService().getPs().getPsSurveySchedule().getSurvey(surveyId);
		// The station cannot be changed here; it is kept from the stored record.
		String					_stationId				= survey.getStationId();
		String 					_typeOfSurvey			= request.assertString("datatype");
		int						year					= request.assertInt("_yearfrom");
		int						month					= request.assertInt("_monthfrom");
		// The day defaults to 1, so a form with only year and month schedules the first day of
		// that month.
		int						date					= request.getParameter("_dayfrom", 1);
		long 					_scheduledStartTime		= TimeUtils.newCalendar(year, month, date).getTimeInMillis();
		// Duration in days falls back to the stored value when the form omits it.
		double 					_scheduledCountDays		= request.getParameter("duration", survey.getDurationDays());
		int 					_status					= request.assertInt("surveyresult");
		TrafficSurveyStatus		status					= TrafficSurveyStatus.fromId(_status);
		int						_previousSurveyId		= survey.getPreviousSurveyId();

		// Captured before _setAll overwrites the project, so a project change can still be
		// detected after saving.
		String 					_previousProjectId		= survey.getProjectId();
		
		survey._setAll
		(	
			surveyId,
			_stationId,		
			_typeOfSurvey,		
			_projectId,
			_scheduledStartTime,
			_scheduledCountDays,
			_status,
			_previousSurveyId
		);

		assignDeviceIDs(request, survey);
		
		TrafficSurveyFieldEnum.notes.setValue(survey,           request.getParameter("notes"));
		TrafficSurveyFieldEnum.area.setValue(survey,            request.getParameter("surveyarea"));
		// Both technicians keep their stored values when the form omits them; the other fields are
		// set from the request with no fallback.
		TrafficSurveyFieldEnum.fieldtech.setValue(survey,       request.getParameter("fieldtech", survey.field.tech_install));
		TrafficSurveyFieldEnum.fieldtechb.setValue(survey,      request.getParameter("fieldtechb", survey.field.tech_retrieve));
		TrafficSurveyFieldEnum.sequenceid.setValue(survey,      request.getParameter("surveyseq"));
		TrafficSurveyFieldEnum.clientsurveyid.setValue(survey,  request.getParameter("surveyclientid"));
		TrafficSurveyFieldEnum.invoiceid.setValue(survey,       request.getParameter("invoiceid"));
		TrafficSurveyFieldEnum.tmpid.setValue(survey,           request.getParameter("surveytmp"));
		
		super.getWimnetService().getPs().getPsSurveySchedule().updateSurvey(user, survey);

		// A survey with no previous project never moves groups; if the new project is null while
		// the old one was set, moveJobGroup receives null as the destination.
		if ((_previousProjectId!=null) && !_previousProjectId.equals(_projectId))
		{
			_SurveyAssignProjectToGroup assigner = new _SurveyAssignProjectToGroup();		
			assigner.moveJobGroup(user, survey.getStationId(), _previousProjectId, _projectId);
		}

		// Binding follows the save, so the files are looked up under the project just written.
		if (status == TrafficSurveyStatus.STATUS_SUCCESS)
		{		
			bindFilesToSurvey(survey, user, meter);
		}
		else if (status == TrafficSurveyStatus.STATUS_WAITING || status == TrafficSurveyStatus.STATUS_UNKNOWN)
		{
			removeFilesFromSurvey(survey, user, meter);			
		}
		
		return "ok";
	}
	
	private void bindFilesToSurvey(TrafficSurvey ts, User user, WimnetProgressMeter meter) throws Exception
	{
		List<Long> fileIds = getFileIDsForSurvey(ts, user, meter);
		PsFileControl.SurveyIdUpdate updater = super.getWimnetService().getPs().getPsFileControl().getSurveyIdUpdater(user);
		try
		{
			updater.updateSurveyId(fileIds, ts.getSurveyId());
		}
		finally
		{
			updater.close();
		}
	}
	
	private void removeFilesFromSurvey(TrafficSurvey ts, User user, WimnetProgressMeter meter) throws Exception
	{
		List<Long> fileIds = getFileIDsForSurvey(ts, user, meter);
		PsFileControl.SurveyIdUpdate updater = super.getWimnetService().getPs().getPsFileControl().getSurveyIdUpdater(user);
		try
		{
			updater.updateSurveyId(fileIds, 0);
		}
		finally
		{
			updater.close();
		}
}
	
	/**
	 * Collects the ids of every file whose station id equals the survey's, across all data sources
	 * linked to the survey's project; files of other stations in the same data source are left
	 * out.
	 */
	private List<Long> getFileIDsForSurvey(TrafficSurvey ts, User user, WimnetProgressMeter meter) throws Exception
	{
		List<Long> result = new ArrayList<Long>();
		List<DataSource> dataSources = super.getWimnetService().getDataloader().getDataSourcesFromSurveyProjectId(ts.getProjectId(), user);
		for(DataSource ds : dataSources)
		{
			TrafficDataFileList files = super.getWimnetService().getPs().getPsFileControl().getFilesByDatasource(ds.getName(), false, false, meter);
			for (TrafficDataFile tdf : files)
			{
				if (tdf.getStationId().equals(ts.getStationId()))
					result.add(tdf.getId());
			}
		}
		return result;
	}
	
	/**
	 * Read in up to 6 device IDs from the request and assign them to the given survey.
	 * Accept either a single combobox option "surveydeviceid" or up to 6 individual fields named
	 * "surveydeviceid_0" etc.
	 * @param request
	 * @param survey
	 */
	public static void assignDeviceIDs(BIASServletRequestWrapper request, TrafficSurvey survey)
	{
		// A combobox value fills device slot 0 and ends there; when it is absent, slot 0 is set to
		// null and the individual fields are read.
		String deviceId = request.getParameter("surveydeviceid");
		survey.field.setDeviceId(0, deviceId);
		if (deviceId != null)
			return;

		int actualDevices = 0;
		// Each of the six slots is cleared in turn and present fields are packed downwards, so if
		// only "surveydeviceid_1" and "surveydeviceid_4" are sent they land in slots 0 and 1.
		for (int devid=0; devid<6; devid++)
		{
			survey.field.setDeviceId(devid, null);
			String id = request.getParameter("surveydeviceid_"+devid);
			if (id != null)
				survey.field.setDeviceId(actualDevices++, id);
		}
	}
}
