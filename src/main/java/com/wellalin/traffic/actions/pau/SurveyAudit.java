/*
 * Prints an audit of one station for one calendar year. It looks the station up by its id, then
 * fetches its public groups, the relationships for its client id, the data files in that year, the
 * published AADT and AADTT records, and the factor set chosen by StationFactorFinder. It prints
 * the station, a file table, an annual-statistics table and a factors table. Month and day-of-week
 * factors are taken from the first file's first time stamp only, which is why a warning always
 * follows. It returns null and prints nothing on completion.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;
import com.wellalin.traffic.processor.StationFactorFinder;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * This is experimental code to display information about a survey. 
 */
public class SurveyAudit extends WellalinSystemCommand
{
	/**
	 * One decimal place; for example, 1234.56 prints as "1234.6".
	 */
	private DecimalFormat  df1 = new DecimalFormat("0.0");
	
	public void initInfo( WellalinSystemCommandInfo result )
	{
		result.command = "auditsurvey";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Displays survey auditing information for one short term station in one year";
		result.shouldLog = false;
		result.returnValue = null;
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;
	}

	protected String doPerform
	(
		PAUCommandStructure pc,
        ScriptExecutionEnvironment see, 
		MonitorDisplay consoleOut, 
		WimnetProgressMeter m
	)
	throws Exception
	{
		final String stationId = pc.getParam( 0 );

		final int year = pc.getParamAsInt( 1 );

		// The station's internal id, client id and parent station id drive every later query.
		TrafficMonitoringStation station = this.getService().getPs().getPsSite().getStation(
			PsSiteSingleStationSearchKey.BY_STATIONID, 
			stationId, 
			false );

		SiteGroupList groups = this.getService().getPs().getPsSitegroup().
		    getPublicStationGroups( station.getId() );

		List<TrafficMonitoringStationRelationship> relationships = this.getService().getPs().getPsSite().
		    getRelationships( station.getClientID() );

		// The year is treated as a half-open span from the start of 1 January to the start of the
		// next 1 January; 2009 covers 2009-01-01 up to 2010-01-01. Month 0 is January, as in
		// Calendar.
		TrafficDataFileList files = this.getService().getPs().getPsFileControl().
			getBySite(
				station.getId(),
				TimeUtils.newCalendar( year, 0, 1 ).getTimeInMillis(), // Jan 01
				TimeUtils.newCalendar( year + 1, 0, 1 ).getTimeInMillis(), // Jan 01
				true );

		// Only the aadt and aadtt properties are requested.
		PublishedAnnualRecord pub = this.getService().getPs().getPsPublications().getPublication(
			stationId, 
			year, 
			new String[] {"aadt", "aadtt"},
			false ); //AADT+AADTT

		StationFactorFinder sff = new StationFactorFinder(this.getService().getPs(), year);
		// The factor set depends on both the station and its parent station for the given year.
		TrafficFactorSet tpf = sff.getFactorsForAnnualStats(station.getId(), station.getParentStationId());

		printReport(station, groups, relationships, files, pub, tpf, consoleOut, see.getUser());
		return null;
	}

	private void printReport(
		TrafficMonitoringStation station, 
		SiteGroupList groups, 
		List<TrafficMonitoringStationRelationship> relationships, 
		TrafficDataFileList files, 
		PublishedAnnualRecord pubs, 
		TrafficFactorSet tpf, 
		MonitorDisplay out,
		User user)
	{
		ShowStation ss = new ShowStation();

		ss.printStation(station, false, groups, null, null, 0, relationships, out );

		ShowTally st = new ShowTally();
		st.printFilesAsTable(files, out);
		
		// Print out annual statistics
		out.printHeaderRow( new String[]{ "Statistic", "Year","Value","Job key" });

		// Prints one row per published record: property, year, value rounded to one decimal, and
		// job key.
		Iterator<AnnualPublicationStationRecord> it = pubs.getStationRecords();
		while ( it.hasNext() )
		{
			AnnualPublicationStationRecord pub = it.next();

			out.printBodyRow(new Object[] {
				pub.getProperty(),
				pub.getYear(),
				df1.format(pub.getOverallValue()),
				pub.getJobKey()
			});
		}
		
		out.printCloseTable();
		
		out.printHeaderRow( new String[]{ "Factor type", "Factor table", "Value" });
	
		if ( tpf.hasAnnualGrowthFactor() )
		{
			TrafficFactor f = tpf.getAnnualGrowthFactors();
			// The growth factor is looked up by the station's road class. It does not depend on a
			// date, so it can print even when there are no files.
			out.printBodyRow(new Object[] {"Growth", f.getOrigin(), f.getValue( station.getRoadClassAsInt( 0 ) )});
		}
		
		// The class, seasonal and daily factors need a date. If the year has no files, none of
		// them are printed and the factor table may be empty.
		if (files.size()>0)
		{
			long time = files.getFile(0).getFirstTime();
			// Calendar.MONTH is zero-based (January is 0) and is used directly as the index for
			// class and seasonal factors. DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a
			// Wednesday gives 4 and daily index 3.
			int month = TimeUtils.newCalendar(time).get(Calendar.MONTH);
			int dow = TimeUtils.newCalendar(time).get(Calendar.DAY_OF_WEEK);
			
			if ( tpf.hasClassFactors() )
			{
				TrafficFactorsVehClass f = tpf.getClassFactors(station.getRoadClassAsInt(0), month);
                // The ACF row shows where the table came from and its values as pairs, for the
                // road class and month of the first file.
                out.printBodyRow( new Object[]{ 
                    "ACF",
                    f.getACF().getOrigin(),
                    f.getACF().getACFAsPairs()
                    } );
			}

			if ( tpf.hasTimeFactors() )
			{
				TrafficFactor s = tpf.getSeasonalFactors();
				TrafficFactor d = tpf.getDailyFactors();

				out.printBodyRow(new Object[] {"Seasonal", s.getOrigin(), s.getValue( month )});
				out.printBodyRow(new Object[] {"Daily", d.getOrigin(), d.getValue( dow - 1 )});// DAY_OF_WEEK is 1-based
			}
		}
		
		out.printCloseTable();
		
		// Printed whether or not any date-based factors were shown.
		out.printWarning("Factors correspond to the first time in the first file only");
	
	}
	
	public void printHelpUsage( 
		User user, 
		MonitorDisplay out )
	{
		out.printCommandSyntax( getCommand(), "stationid,year" );

		out.printHelpParameter
		(
			"stationid",
			ParamRequiredStatus.always,
			"A station id"
		);

		out.printHelpParameter
		(
			"year",
			ParamRequiredStatus.always,
			"The year to audit"
		);
	
		// The id is used exactly as typed for the station lookup, and 2009 selects files from
		// 2009-01-01 up to 2010-01-01.
		out.printExample
		(
			getCommand() + " 057h000001nbsr,2009",
			"Audits the 2009 results for station '057h000001nbsr'",
			null
		);
	}


}
