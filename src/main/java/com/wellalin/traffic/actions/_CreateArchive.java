/*
 * Creates an archive for a station group over a date window built from request parameters, then
 * returns the absolute path of the directory the archive manager produced. The time filter and
 * format are optional.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ArchiveManager;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class _CreateArchive extends WIMNetAction
{
	@Override
	public String doProcess( final Application application, final BIASServletRequestWrapper req, final WimnetProgressMeter meter ) throws Exception
	{
		// The day defaults to 1, and the end date is the start plus number periods of the given
		// Calendar field. With the defaults MONTH and 1, day 1 of month m runs to day 1 of month
		// m+1.
		final GregorianCalendar fromDate = TimeUtils.newCalendar( req.assertInt( "_yearfrom" ), req.assertInt( "_monthfrom" ), req.getParameter( "_datefrom", 1 ) );
		// The end calendar is built from the start's millisecond value, so add() on it leaves
		// fromDate unchanged.
		final GregorianCalendar toDate = TimeUtils.newCalendar( fromDate.getTimeInMillis() );
		final int timePeriod = req.getParameter( "period", Calendar.MONTH );
		final int number = req.getParameter( "number", 1 );
		toDate.add( timePeriod, number );

		final String stationGroupName_or_ALL = req.assertString( "_sitegroup" );
		final String timeFilter = req.getParameter( "_timefilter", null );
		// Both flags are fixed to true, so tally and VBV data are always requested whatever the
		// request holds.
		final boolean tallyData = true; // hardcoded on
		final boolean vbvData = true; // hardcoded on
		final ArchiveManager.ArchiveFormat format = ArchiveManager.ArchiveFormat.fromString( req.getParameter( "_format", null ) );

		final File dir = getWimnetService().getArchiveManager().createArchive( true, stationGroupName_or_ALL, fromDate.getTime(), toDate.getTime(), timeFilter, tallyData, vbvData, format, req.getUser(), meter );
		return dir.getAbsolutePath();
	}
}
