/*
 * Applies one bulk action, named by "surveyresult", to the survey ids listed in "sites". Waiting,
 * complete, incomplete and suspect each set their status through updateAll. For complete and
 * waiting, updateAll also loads the cached analysis records of the named data source. It then
 * binds each record's files to its survey, or detaches them by writing survey id 0. Recount skips
 * the status update and hands the id list to _SurveyRecount with the configured default months.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.ps.PsFileControl;
import com.wellalin.traffic.tagext.laf.ShortTermSurveyAnalysisTable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implements the "bulk change status" popup menu item.
 * 
 * <!-- ACTION PARAMETERS -->
 * <param name="sites">comma separated list of traffic survey ID numbers</param>
 */
public class _SurveyDatasourceSubmit extends WIMNetAction
{
	/**
	 * Each option either wraps a survey status and reuses that status's message id as its label,
	 * or, like recount, carries its own message id and a null status.
	 */
	public enum ActionOption implements MessageLabel
	{
		waiting(TrafficSurveyStatus.STATUS_WAITING), 
		complete(TrafficSurveyStatus.STATUS_SUCCESS), 
		incomplete(TrafficSurveyStatus.STATUS_FAILURE),
		recount(1127),
		suspect(TrafficSurveyStatus.STATUS_SUSPECT);
		
		private int msgID;
		public final TrafficSurveyStatus status;
		ActionOption(TrafficSurveyStatus sts)
		{
			this.status=sts;
		}
		/**
		 * Chains to the status constructor with null so the final field is assigned once, then
		 * records the label id, which getMessageID uses only while status is null.
		 */
		ActionOption(int lbl)
		{
			this(null);
			msgID=lbl;
		}
		
		@Override
		public int getMessageID()
		{
			return this.status != null ? this.status.getMessageID() : msgID;
		}
	}
	
	public String doProcess(Application application,
			BIASServletRequestWrapper request, WimnetProgressMeter meter)
			throws Exception
	{
		User user = request.getUser();
		String surveyIds = request.assertString("sites");
		// Enum.valueOf needs the exact constant name, such as "complete"; any other text throws
		// IllegalArgumentException before any survey is touched.
		ActionOption actionOption = ActionOption.valueOf( request.assertString("surveyresult") );
		String datasourceName = request.getParameter("datasource_name");
		int monthsForRecount = super.getWimnetService().getConfiguration().getProgramOptions().getSurveyRecountDefaultMonths();
		// StringTokenizer skips empty tokens, so "12,,15" yields ids 12 and 15; a non-numeric
		// token makes parseInt throw before any update runs.
		StringTokenizer tok = new StringTokenizer(surveyIds, ",");
		List<Integer> surveyids = new ArrayList<Integer>();

		while (tok.hasMoreTokens())
		{
			int surveyId = Integer.parseInt(tok.nextToken());
			surveyids.add(surveyId);
		}
		
		switch (actionOption)
		{
		case waiting:
			updateAll(user, surveyids, actionOption.status, datasourceName, meter);
			break;
		case complete:
			updateAll(user, surveyids, actionOption.status, datasourceName, meter);
			break;
		case incomplete:
			updateAll(user, surveyids, actionOption.status, datasourceName, meter);
			break;
		case suspect:
			updateAll(user, surveyids, actionOption.status, datasourceName, meter);
			break;
		// Recount sets no status here; the recount action receives the ids and the configured
		// default months instead.
		case recount:
			_SurveyRecount recount = new _SurveyRecount();
			recount.recountList(user, surveyids, monthsForRecount);
			break;
		}	
		return "ok";
	}
	
	private void updateAll(User user, List<Integer> surveyIds, TrafficSurveyStatus status, String datasourceName, WimnetProgressMeter meter) throws Exception
	{
		List<ShortTermSurveyAnalysisTable.SurveyAnalysisId> analysisRecs = null;

		// Only these two statuses bind or unbind files below, so the analysis records are loaded
		// just for them; for incomplete and suspect the list stays null and is not read.
		if ((status == TrafficSurveyStatus.STATUS_SUCCESS) || (status == TrafficSurveyStatus.STATUS_WAITING))
		{
			meter.action("Loading survey analysis file", datasourceName);
			analysisRecs = ShortTermSurveyAnalysisTable.getSurveyAnalysisRecsFromCache(user, datasourceName);
		}

		meter.action("Updating survey status", datasourceName);
		// The status is written for every id before any file binding starts.
		getWimnetService().getPs().getPsSurveySchedule().updateSurveysStatus(user, surveyIds, status);
		
		switch (status)
		{
			case STATUS_SUCCESS :
				assignFilesToSurveys(user, analysisRecs, meter);
				break;

			case STATUS_WAITING :
				removeFilesFromSurveys(user, analysisRecs, meter);
				break;
				
			case STATUS_UNKNOWN:
				removeFilesFromSurveys(user, analysisRecs, meter);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Bind the data files of each analysis record to its survey.
	 * @param user
	 * @param analysisRecs
	 * @param meter
	 * @throws Exception
	 */
	private void assignFilesToSurveys(User user, List<ShortTermSurveyAnalysisTable.SurveyAnalysisId> analysisRecs, WimnetProgressMeter meter) throws Exception
	{
		int count = analysisRecs.size();
		meter.setProgressTarget(count);
		meter.action("Assigning files to surveys", analysisRecs.size());
		PsFileControl.SurveyIdUpdate updater = super.getWimnetService().getPs().getPsFileControl().getSurveyIdUpdater(user);
		int done = 0;
		
		try
		{
			for (ShortTermSurveyAnalysisTable.SurveyAnalysisId sad : analysisRecs)
			{
				updater.updateSurveyId(sad.fileIds, sad.surveyId);
				// Progress is reported before incrementing, so three records report 0, 1 and 2.
				meter.progress(done++);
			}
		}
		finally
		{
			// Closing in finally releases the updater even when an update throws partway through
			// the list.
			updater.close();
		}
	}
	
	private void removeFilesFromSurveys(User user, List<ShortTermSurveyAnalysisTable.SurveyAnalysisId> analysisRecs, WimnetProgressMeter meter) throws Exception
	{
		int count = analysisRecs.size();
		meter.setProgressTarget(count);
		meter.action("Removing files from surveys", analysisRecs.size());
		PsFileControl.SurveyIdUpdate updater = super.getWimnetService().getPs().getPsFileControl().getSurveyIdUpdater(user);
		int done = 0;
		try
		{
			for (ShortTermSurveyAnalysisTable.SurveyAnalysisId sad : analysisRecs)
			{
				// Survey id 0 is written to detach the files from the survey they were bound to.
				updater.updateSurveyId(sad.fileIds, 0);
				meter.progress(done++);
			}
		}
		finally
		{
			updater.close();
		}
	}
}
