package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.HurricaneEvacuationReportResult;

import java.util.GregorianCalendar;
import java.util.Iterator;

public class _HurricaneEvacuation extends Report {
		
	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("hurricaneevacuation", "1.1", 
			false,false,true,false,false,false,
			false, false, 
			789, 790);
	  return result;
	}

	
	@Override
	protected ReportResult doReportGroup(ReportRequest request, String sitegroup)	throws Exception {
		HurricaneEvacuationReportResult result = null;
		StationList sites = super.getStationsInGroup(sitegroup, true,true);

		int method = request.assertInt("method");
		GregorianCalendar gc = null;
		// Method 0 steps back to the last full hour: 14:35 becomes 13:00, assuming resetHour
		// clears the minutes.
		if (method == 0)
		{
		  gc = TimeUtils.newCalendar(request.getFromTime());
		  TimeUtils.resetHour(gc);
		  gc.add(GregorianCalendar.HOUR_OF_DAY,-1);
		  super.debug("realtime: " + TimeUtils.formatDateTime(gc.getTime()) );
		}
		else
		{
		  gc = TimeUtils.newCalendar(request.getFromTime());
		  super.debug("browser: " + TimeUtils.formatDateTime(gc.getTime()) + " " + gc.getTimeInMillis());		
		}
		
		
		int year = gc.get(GregorianCalendar.YEAR);
		int month = gc.get(GregorianCalendar.MONTH);
		int day = gc.get(GregorianCalendar.DAY_OF_MONTH);
		int dayOfWeek = gc.get(GregorianCalendar.DAY_OF_WEEK);
		int startHour = gc.get(GregorianCalendar.HOUR_OF_DAY);
		// The request is narrowed to a single hour starting at the chosen time, changing the
		// caller's request object.
		request.setFromTime(gc.getTimeInMillis());
		request.setToTime(request.getFromTime() + TimeUtils.MSEC_IN_HOUR);
		
		result = new HurricaneEvacuationReportResult();
		long start = System.currentTimeMillis(); 		
		// A failure at one station is swallowed so other stations are still reported.
		for(int s=0; s<sites.size(); s++) {
			TrafficMonitoringStation spn =  sites.get(s);
			try
			{
			  int[] locids = spn.getLoggingPositions().toArray();
			  int[] directions = spn.getLoggingPositions().destinationDirections();
	
			  for(int i=0; i<locids.length; i++)
			  {
				  int direction = spn.getPositionById(locids[i]).getDirection(true);
				  WimnetTally[] tallies = super.getService().getPs().getPsVehicleTallies().getTallyByDate(locids[i],year,month,day,startHour);
				  for (int t=0; t<tallies.length; t++)
				  {
					  result.addTally(spn.getId(), spn.getClientID(),
						spn.getLoggerSiteId(),locids[i], tallies[t].getTime(), 
						tallies[t].getVehCount(), tallies[t].getAvgSpeed(), directions, direction);
				  }
			   }
	
			   //Annual stuff provided through publications
			   addPublications(result, request.getFromTime(), year-1, month, dayOfWeek-1, startHour, spn, directions);
		
			}
			catch (Exception e)
			{  ; } 
		}
		
		long seconds =(System.currentTimeMillis()-start)/1000;
		super.debug(" report completed in " + seconds  + " seconds for "+ sites.size()+" stations");


		return result;
	}

	/**
	 * Adds the annual indices required for the station 
	 * @param result the result the publications are added to
	 * @param startTime the start of the period for which the publications is calculated
	 * @param previousYear the year the publication to be retrieved for
	 * @param month the month to retrieve the monthly data for (starts from 0)
	 * @param dayOfWeek the day to of week to retrieve (starts from 0)
	 * @param hour hour of the day to retrieve
	 * @param spn the site for which the publications are added
	 * @param directions all directions we expect the data for
	 * @throws Exception
	 */
	private void addPublications(
			HurricaneEvacuationReportResult result, long startTime,
			int previousYear, int month, int dayOfWeek,  int hour,
			TrafficMonitoringStation spn,  int[] directions  ) throws Exception {
		String monthlyProperty = PublishedValueKeys.PUB_DAY_HOUR_AVERAGE(dayOfWeek,hour);
		PsPublications  psPub = super.getService().getPs().getPsPublications();
		AnnualPublicationStationRecord recs = null;

		// A missing publication leaves recs null, so the station simply gets no publication rows.
		try {
			recs = (psPub.getPublication(spn.getClientID(),previousYear,new String[]{monthlyProperty},true)).getStationRecord(monthlyProperty);
		} catch (Exception e) {}
		
		if (recs!=null) {
			Iterator<AnnualPublicationLaneRecord> i = recs.iterator();
			while (i.hasNext()) {
				AnnualPublicationLaneRecord ln  = i.next();
				int TMGDirectionCode = spn.getLoggingPositions().getPositionById(ln.locid).getTMGProperty(4,-1);	//4 = code for position direction code	
				int direction = getHurricaneDirectionCode(TMGDirectionCode);
				result.addPublication(spn.getId(),spn.getClientID(),spn.getLoggerSiteId(),
										startTime,directions,direction,ln.getMonthValue(month));
			}
		}
	}


	
/**
 * Positive compass directions map to 0, others to 1; unknown codes also give 0.
 */
public int getHurricaneDirectionCode(int TMGDirectionCode) {
	// positive directions map to 0, all others to 1
	try {
		Compass c = Compass.fromCode(TMGDirectionCode);
		return c.positiveDirection()?0:1;
	} catch (Exception ex) {return 0;}
}

}
