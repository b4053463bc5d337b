/*
 * Inserts each survey passed through the filter as a new database row on a connection and
 * statement supplied by the caller. Each survey gets a fresh id from the schedule, and closing
 * hands the connection and statement back to the schedule for release.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;

class _SurveyImporter extends VehicleFilter
{
	private PooledConnection conn;
	private PreparedStatement ps;
	private StandardPsSurveySchedule psSched;
	private User user;
	
	public _SurveyImporter(StandardPsSurveySchedule psSched, PooledConnection conn, PreparedStatement ps, User user) throws Exception
	{
		this.conn = conn;
		this.ps = ps;
		this.psSched = psSched;
		this.user = user;
	}
	
	@Override
	protected boolean doFilterOther(Object object) throws Exception
	{
		TrafficSurvey survey = (TrafficSurvey)object;
		// The id is drawn on the same connection as the insert.
		int surveyId = psSched.newSurveyId(conn);
		
		this.psSched.setParams(survey, surveyId, ps);
		
		this.ps.executeUpdate();
		// The id is set on the survey only after the insert succeeds, so a failed insert leaves
		// the survey's id unchanged.
		survey.setSurveyId(surveyId);
		return true;
	}
	
	@Override
	protected void doClose() throws Exception
	{
		psSched._release(conn, ps);
	}
}
