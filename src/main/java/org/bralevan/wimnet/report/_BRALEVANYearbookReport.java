package org.bralevan.wimnet.report;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class _BRALEVANYearbookReport extends Report
{
	public ReportInfo getInfo()
	{
		final String uuid = "bralevan";
		final String version = "1";
		ReportInfo result = new ReportInfo(uuid,
		 version,
		 false,
		 true,
		 false,
		 false,
		 true,
		 true,
		 false,
		 false,
		 398,
		 399		);
		return result;
	}

	public ReportResult doReportSingle(ReportRequest request, int locationID) throws Exception
	{
		//set the start and end times (from and to) for this year
		GregorianCalendar gc = TimeUtils.newCalendar(request.getYear(),Calendar.JANUARY,1);
		long fromTime = gc.getTimeInMillis();
		gc = TimeUtils.newCalendar(request.getYear()+1,Calendar.JANUARY,1);
		long toTime = gc.getTimeInMillis();
		_BRALEVANFilter filter = new _BRALEVANFilter();
		request.setFromTime(fromTime);
		request.setToTime(toTime);
		//get directions in the site
		int[] NE = getDestinationDirs(request.getSite().getLoggingPositions(),new int[] {1,3}).toArray();
		int[] SW = getDestinationDirs(request.getSite().getLoggingPositions(),new int[] {5,7}).toArray();
		// Both direction groups are required because the result always holds an NE and an SW
		// column.
		if (NE.length==0)
			ThrowWimnetException.siteHasUnexpectedDirections(request.getSite(),2);
		if (SW.length==0)
			ThrowWimnetException.siteHasUnexpectedDirections(request.getSite(),2);
		// The filter adds to whichever direction was selected last, so each setIsNE or setIsSW
		// call must come before the matching tally fetch.
		filter.setIsNE();
		super.getTalliesFromLocations(request, NE, filter, true, true);
		filter.setIsSW();
		super.getTalliesFromLocations(request, SW, filter, true, true);
		return filter.getResult();
	}

	/**
	 * find all the logging positions with a given set of directions
	 * @param list logging positions to search
	 * @param value directions to look for
	 * @return the logging positions with any of the given directions
	 */
	private LoggingPositionList getDestinationDirs(LoggingPositionList list, int[] value)
	{
		LoggingPositionList result = new LoggingPositionList();
		for (int i=0;i<value.length;i++)
		{
			// Adds the positions for each requested direction in turn, so the result holds every
			// position matching any of them.
			result._addAll(list.getDirection(value[i],true));
		}
		return result;
	}
}
