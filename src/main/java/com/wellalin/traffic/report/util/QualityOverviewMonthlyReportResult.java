/*
 * Holds monthly quality metrics for the requested month and for the same month one year earlier,
 * with one current-year entry per station. readStream loads these either for a single station,
 * when the site group is "_" and the station is taken from the ownersiteid parameter, or for every
 * station of the named group. getYearMonth supplies the year and month for readStream.
 * Previous-year entries are matched to current-year entries by station id rather than by position,
 * so sortByStationID can reorder the two lists separately.
 */
package com.wellalin.traffic.report.util;

import bias.security.User;

import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetrics;
import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class QualityOverviewMonthlyReportResult extends ReportResult {

    
	private final StandardMonthlyQualityMetricsList stationMonthResults_CurrrentYear=new StandardMonthlyQualityMetricsList();
	private final StandardMonthlyQualityMetricsList stationMonthResults_PreviousYear=new StandardMonthlyQualityMetricsList();

	public QualityOverviewMonthlyReportResult() {
	}
	
	public String getSationGroupname() throws Exception {
		return super.getRequest().getSitegroup();
	}
	
	public void analyseStation(User user,StandardMonthlyQualityMetrics sdqc) throws Exception {

		TrafficServerLicense lic=null;
	    try { lic=WimnetWebHelper.getWimnetService().getLicense(); } catch(Exception ex) {
	    	
	    }

	}
	
	/**
	 * A null previous year is skipped, so the two lists can differ in length; the previous year of
	 * a station is found by its station id, not by index.
	 */
	public void addResult(StandardMonthlyQualityMetrics currentYear,StandardMonthlyQualityMetrics previousYear) {
		// The current year is added even when it is null, which keeps one entry per station.
		stationMonthResults_CurrrentYear.add(currentYear);
		if(previousYear!=null) {
		    stationMonthResults_PreviousYear.add(previousYear);
		}
	}
	
	/**
	 * Collects the location ids of the stations of all current year records.
	 */
	public int[] getAllLocationIds() {
		
		// A station may give several location ids, and ids shared between stations are kept once
		// for each station.
		List<Integer> r=new ArrayList<Integer>();
		
		Iterator<StandardMonthlyQualityMetrics> it=stationMonthResults_CurrrentYear.iterator();
		while(it.hasNext()) {
			StandardMonthlyQualityMetrics m=it.next();
			int locs[]=m.getStation().getAllLocationIds();
			for(int lc=0;lc<locs.length;lc++) {
				r.add(locs[lc]);
			}
		}
		return QualityOverviewReportResult.IntegerToArray(r);
		
	}

	@Override
	public void readStream(InputStream in) throws Exception {
	
		int year_month[]=getYearMonth();
		
		String _sitegroup=super.getRequest().getSitegroup();
		if(_sitegroup.equals("_")) {
			String stationid=super.getRequest().getParameter("ownersiteid");

			// Calendar months are zero based, so adding 1 passes months 1 to 12; a March request
			// has MONTH 2 and passes 3. The previous-year entry uses year-1.
			StandardMonthlyQualityMetrics previous=WimnetWebHelper.getWimnetService().getPs().getPsQuality().getMonthlyQCFile(stationid,year_month[0]-1,year_month[1]+1);
			StandardMonthlyQualityMetrics current=WimnetWebHelper.getWimnetService().getPs().getPsQuality().getMonthlyQCFile(stationid,year_month[0],year_month[1]+1);
			addResult(current,previous);

		} else {
		    // Each station of the group goes through the same pair of lookups as the
		    // single-station case.
		    List<PsSiteGroup.StationStationGroup> ssgrps=WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getStationStationGroups(_sitegroup, true);

		    for(PsSiteGroup.StationStationGroup ssg:ssgrps) {
				StandardMonthlyQualityMetrics previous=WimnetWebHelper.getWimnetService().getPs().getPsQuality().getMonthlyQCFile(ssg.getStationId(),year_month[0]-1,year_month[1]+1);
				StandardMonthlyQualityMetrics current=WimnetWebHelper.getWimnetService().getPs().getPsQuality().getMonthlyQCFile(ssg.getStationId(),year_month[0],year_month[1]+1);
				addResult(current,previous);
		    }
		}
		
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		
		
	}



	public StandardMonthlyQualityMetrics getCurrentYearStationMonthQualityChecks(int index) {
		return stationMonthResults_CurrrentYear.get(index);
	}
	public StandardMonthlyQualityMetrics getPreviousYearStationMonthQualityChecks(int index) {
		StandardMonthlyQualityMetrics current=stationMonthResults_CurrrentYear.get(index);
		// A null current entry yields null, because there is no station id to look up.
		return current!=null ? stationMonthResults_PreviousYear.getRecord(current.getStationId()) : null;
	}
	
	public void sortByStationID() {
		stationMonthResults_CurrrentYear.sortByStationId(true);
		stationMonthResults_PreviousYear.sortByStationId(true);
		
	}

	/**
	 * Takes the from date of the first current-year entry, which after sortByStationID is the
	 * entry with the lowest station id; an empty list gives 0.
	 */
	public long getFromDate() {
		if(stationMonthResults_CurrrentYear.size()>0) {
		    StandardMonthlyQualityMetrics c=getCurrentYearStationMonthQualityChecks(0);
		    return c.getFromDate();
		} else {
			return 0;
		}
	}
	
	
	
	/**
	 * Returns the year, the zero based month and the first day of the
	 * requested start time.
	 * 
	 * @throws Exception
	 */
	public int[] getYearMonth() throws Exception {
		GregorianCalendar from=TimeUtils.newCalendar(super.getRequest().getFromTime());
		int _yearfrom = from.get(GregorianCalendar.YEAR);
		int _monthfrom = from.get(GregorianCalendar.MONTH);
		
		return new int[] { _yearfrom,_monthfrom,1 };
	}

	public int size() {
		return stationMonthResults_CurrrentYear.size();
	}

}
