/*
 * Writes one station's sub-period vehicle class counts for a single day as tab-separated rows on
 * the console. doPerform first checks the station: at most two lanes and the fhwaschemef
 * classifier. It then takes the county and district from the station's single region group, maps
 * the road class with getRoadClass and reads that year's AADT; these go into a CommonLine shared
 * by every row. Tallies for the day pass through a TallyFilter, which turns each sub-period tally
 * into a DataPart. The collected list is then sorted by location and time, and print writes the
 * common fields followed by each part's columns.
 */
package gov.miteza.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import gov.miteza.traffic.MITEZARegionalHierarchy;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class WVDesignDesignationExport extends WellalinSystemCommand
{
	private static final String SQLNULL = "NULL";
	/**
	 * Used both to parse the date parameter and to format the date column, so the input and output
	 * dates share the yyyy-MM-dd pattern.
	 */
	private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd");
	
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) 
	{
		result.command = "exportdesigndesg";
		result.summaryInfo = "Exports CSV for design designation Excel";
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;
	}
	
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		int param = 0;
		String stationid = command.getParam(param++);
		String date = command.getParam(param++);
		// Both calendars start from the same parsed date and gcEnd is moved one day ahead, so a
		// date of 2018-09-12 requests tallies from 2018-09-12 up to 2018-09-13.
		GregorianCalendar gc = TimeUtils.newCalendar(sdf.parse(date).getTime());
		GregorianCalendar gcEnd = TimeUtils.newCalendar(sdf.parse(date).getTime());
		gcEnd.add(Calendar.DAY_OF_MONTH, 1);
		
	
		
		TrafficMonitoringStation tms = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationid, true);
		// A station with more than two lanes or another classifier produces an error message and
		// stops the export.
		if(!assertStationCanRun(tms, consoleOut))
		{
			ThrowWimnetException.cannotReportOnSite(stationid, "Station cannot be exported");
		}
		SiteGroupList sl = getService().getPs().getPsSitegroup().getStationGroups(tms.getId(), true, env.getUser());
		SiteGroupList regions = sl.getCategory(StationGroupCategory.regn);
		// Zero region groups and more than one are both rejected, because the county name is taken
		// from the single group's description and the district is looked up from that county.
		if(regions.size() != 1)
		{
			ThrowWimnetException.cannotReportOnSite(stationid, "Site must belong to one and only one Primary Region Group");
		}
		String county = regions.get(0).getDescription();
		int district = MITEZARegionalHierarchy.instance.getDistrictFromCountyName(county).getCode();
		int roadClass = getRoadClass(tms);
		
		
		// The AADT comes from the published annual record for the calendar year of the export
		// date, so a 2018-09-12 export uses the 2018 value, cast to int for output.
		PublishedAnnualRecord rec = getService().getPs().getPsPublications().getPublication(stationid, gc.get(Calendar.YEAR), new String[] {"aadt"}, false);
		int aadt = (int)rec.getAnnualResult("aadt");
		
		
		PsVehicleTallies.PsExportTallies exporter = getService().getPs().getPsVehicleTallies().getProducer(tms.getLoggingPositions().toArray(), meter);
		CommonLine common = new CommonLine(tms, district, county, roadClass, aadt, gc);
		TallyFilter filter = new TallyFilter();
		// Thirteen class properties are requested, matching classes 1 to 13 that TallyFilter sums
		// into its columns.
		String tallyProps[] = {"ca1", "ca2", "ca3", "ca4", "ca5", "ca6", "ca7", "ca8", "ca9", "ca10", "ca11", "ca12", "ca13"};
		exporter.getTallies(gc.getTimeInMillis(), gcEnd.getTimeInMillis(), false, tallyProps, true, filter);
		// The filter collected DataParts in arrival order; sorting groups rows by logging position
		// and puts each position's sub-periods in time order before printing.
		DataPartList list = filter.getResultList();
		list.sort();
		print(common, list, consoleOut);
		return "ok";
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		
		out.printCommandSyntax(getCommand(), "stationid,date");
		out.printHelpParameter("stationid",  ParamRequiredStatus.always, "The station id");
		out.printHelpParameter("date",  ParamRequiredStatus.always, "The date to export yyyy-MM-dd");
		out.printExample(getCommand(), "0420527,2018-09-12", "Exports data for station  0420527 on 2018-09-12", "");
	}
	private boolean assertStationCanRun(TrafficMonitoringStation tms, MonitorDisplay consoleOut)
	{
		if(tms.size() > 2)
		{
			consoleOut.printError("Station "+ tms.getClientID()+" has more than 2 lanes");
			return false;
		}
		if(!tms.getVehicleClassifier().equals("fhwaschemef"))
		{
			consoleOut.printError("Station "+ tms.getClientID()+" Native classification is not set to fhwaschemef");
			return false;
		}
		return true;
	}
	
	/**
	 * Each DataPart becomes one line. It holds the CommonLine values, the direction code and lane
	 * number of the logging position found by its locid, and the duration. Next come the export
	 * date as date, year, month name and weekday name, then hour, sub-period start minute and time
	 * of day, the class columns, the vehicle count and the class sum. Every field but the last is
	 * followed by a tab.
	 */
	private void print(CommonLine commonLinePart, DataPartList list, MonitorDisplay consoleOut)
	{
		
		
		SimpleDateFormat sdfMonth = TimeUtils.simpleDateFormat("MMMM");
		SimpleDateFormat sdfDow = TimeUtils.simpleDateFormat("EEEE");
		SimpleDateFormat sdfTime = TimeUtils.simpleDateFormat("HH:mm");
		
		PrintWriter pw = consoleOut.getPW();
		for(DataPart dp : list)
		{
			
			printComma(commonLinePart.tms.getClientID(), pw);
			printComma(commonLinePart.district, pw);
			printComma(commonLinePart.county, pw);
			printComma(commonLinePart.roadClass, pw);
			printComma(commonLinePart.aadt, pw);
			LoggingPosition lp = commonLinePart.tms.getLoggingPositions().getPositionById(dp.locid);
			printComma(lp.getDirection().code(), pw);
			printComma(lp.getLaneAsInt(), pw);
			printComma(dp.duration, pw);
			printComma(sdf.format(commonLinePart.gc.getTime()), pw);
			printComma(commonLinePart.gc.get(Calendar.YEAR), pw);
			printComma(sdfMonth.format(commonLinePart.gc.getTime()), pw);
			printComma(sdfDow.format(commonLinePart.gc.getTime()), pw);
			printComma(dp.tallyHour, pw);
			printComma(dp.subPeriodStartMin, pw);
			printComma(sdfTime.format(dp.time.getTime()), pw);
			printComma(dp.autos, pw);
			printComma(dp.su_2ax, pw);
			printComma(dp.su_3ax, pw);
			printComma(dp.su_4ax, pw);
			printComma(dp.su_3axc, pw);
			printComma(dp.su_4axc, pw);
			printComma(dp.cu_3ax, pw);
			printComma(dp.cu_4ax, pw);
			printComma(dp.cu_5ax, pw);
			printComma(dp.cu_3axc, pw);
			printComma(dp.cu_4axc, pw);
			printComma(dp.cu_5axc, pw);
			printComma(dp.cu_6axc, pw);
			printComma(dp.mcu_5ax, pw);
			printComma(dp.mcu_6ax, pw);
			printComma(dp.buses, pw);
			printComma(dp.vehicles, pw);
			pw.print(dp.class_sum);
			pw.println();
		}
		
	}
	
	/**
	 * Writes the value followed by a tab separator; the int overload converts with
	 * Integer.toString and delegates here.
	 */
	private void printComma(String value, PrintWriter pw)
	{
		pw.print(value);
		pw.print('\t');
	}
	
	private void printComma(int value, PrintWriter pw)
	{
		printComma(Integer.toString(value), pw);
	}
	
	
	/**
	 * Codes 2 and 3 both map to 2, and codes 12 and 13 both map to 17; for example a station with
	 * road class 4 exports as 6. Any code outside 0 to 14 goes to cannotReportOnSite with the
	 * message Invalid RFC.
	 */
	public int getRoadClass(TrafficMonitoringStation tms) throws WimnetException
	{
		int result = 0;
		int roadClass = tms.getRoadClassAsInt();
		// Maps the station's road class code to the road class code used in the export
		switch(roadClass)
		{
		case 0:
			result = 0;
			break;
		case 1:
			result = 1; // rural interstate
			break;
		case 2:
			result = 2;
			break;
		case 3:
			result = 2;
			break;
		case 4:
			result = 6; // MITEZA rural minor arterial
			break;
		case 5:
			result = 7; // miteza urban minor arterial
			break;
		case 6:
			result = 8; // major collector
			break;
		case 7:
			result = 9; // minor collector
			break;
		case 8:
			result = 11; // local road rural
			break;
		case 9:
			result = 12; // local road urban
			break;
		case 10:
			result = 14; //urban freeway or expressway
			break;
		case 11:
			result = 16; //Urban/Other
			break;
		case 12:
			result = 17; //Urban/Residential
			break;
		case 13:
			result = 17; //Urban/Residential
			break;
		case 14:
			result = 19; // Ramp 
			break;
		default:
			ThrowWimnetException.cannotReportOnSite(tms.getClientID(), "Invalid RFC");
			
		}
		return result;
		
	}
	
	
	/**
	 * Holds the per-station values computed once in doPerform and repeated at the start of every
	 * exported row.
	 */
	private static class CommonLine
	{
		private final TrafficMonitoringStation tms;
		private final int district;
		private final String county;
		private final int roadClass;
		private final int aadt;
		private final GregorianCalendar gc;
		
		
		public CommonLine(TrafficMonitoringStation tms, int district, String county, int roadClass, int aadt, GregorianCalendar gc)
		{
			this.tms = tms;
			this.district = district;
			this.county = county;
			this.roadClass = roadClass;
			this.aadt = aadt;
			this.gc = gc;
		}
	}
	
	
	
	public static class DataPart implements Comparable<DataPart>
	{
		public int locid;
		public int tallyHour;
		public int subPeriodStartMin;
		public int duration;
		public GregorianCalendar time;
		public String autos;
		public String su_2ax;
		public String su_3ax;
		public String su_4ax;
		public String su_3axc;
		public String su_4axc;
		public String cu_3ax;
		public String cu_4ax;
		public String cu_5ax;
		public String cu_3axc;
		public String cu_4axc;
		public String cu_5axc;
		public String cu_6axc;
		public String mcu_5ax;
		public String mcu_6ax;
		public String buses;
		public int vehicles;
		public String class_sum;
		
		
		/**
		 * Orders first by location id, then by sub-period start time, so location 1 at 07:15 sorts
		 * before location 2 at 06:00, and within one location 07:00 precedes 07:15.
		 */
		@Override
		public int compareTo(DataPart dp)
		{
			int value1 = locid - dp.locid;
			if(value1 == 0)
			{
				return time.compareTo(dp.time);
			}
			else
			{
				return value1;
			}
		}
		
		
		
	}
	private static class DataPartList implements Iterable<DataPart>
	{
		private final List<DataPart> list = new ArrayList<DataPart>();

		public boolean add(DataPart e)
		{
			return list.add(e);
		}
		
		public void sort()
		{
			Collections.sort(list);
			
		}
		
		

		@Override
		public Iterator<DataPart> iterator()
		{
			return list.iterator();
		}
	}
	
	private static class TallyFilter extends VehicleFilter
	{
		private final DataPartList list = new DataPartList();
		
		
		public TallyFilter()
		{
			
		}


		@Override
		protected boolean doFilter(WimnetTally tally) throws Exception
		{
			// Only sub-period tallies become rows; other tallies add nothing here, but every tally
			// still goes on to the parent filter.
			if(tally.isSubPeriod())
			{
				DataPart dp = new DataPart();
				dp.locid = tally.getLocId();
				dp.tallyHour = tally.getHour();
				dp.subPeriodStartMin = tally.getSubPeriodStartMinute();
				dp.duration = tally.getDurationMins();
				// Row time is the tally time plus the sub-period start minute; for example a tally
				// at 07:00 with start minute 15 gives 07:15.
				GregorianCalendar gcTally = TimeUtils.newCalendar(tally.getTime());
				gcTally.add(Calendar.MINUTE,tally.getSubPeriodStartMinute());
				dp.time = gcTally;
				// Columns given class 0 always print 0, and the others sum the listed classes:
				// autos adds classes 1, 2 and 3, and class_sum adds 1 through 13. vehicles is the
				// tally's own vehicle count, not derived from the class counts.
				dp.autos = getNumClass(tally, 1,2, 3);
				dp.su_2ax = getNumClass(tally, 5);
				dp.su_3ax = getNumClass(tally, 6);
				dp.su_4ax = getNumClass(tally, 7); 
				dp.su_3axc = getNumClass(tally, 0);
				dp.su_4axc = getNumClass(tally, 0);
				dp.cu_3ax = getNumClass(tally, 0);
				dp.cu_4ax = getNumClass(tally, 8);
				dp.cu_5ax = getNumClass(tally, 9,10);
				dp.cu_3axc = getNumClass(tally, 0);
				dp.cu_4axc = getNumClass(tally, 0);
				dp.cu_5axc = getNumClass(tally, 0);
				dp.cu_6axc = getNumClass(tally, 0);
				dp.mcu_5ax = getNumClass(tally, 11);
				dp.mcu_6ax = getNumClass(tally, 12,13);
				dp.buses = getNumClass(tally, 4);
				dp.vehicles = tally.getVehCount();
				dp.class_sum = getNumClass(tally, 1,2, 3,4,5,6,7,8,9,10, 11, 12,13);
				list.add(dp);	
			}
			return super.doFilter(tally);
		}
		
		public DataPartList getResultList()
		{
			return list;
		}
		
		private String getNumClass(WimnetTally tally, int ... vClasses)
		{
			
			
			int result = 0;
			// The class 0 check runs before the class-tally check, so placeholder columns print 0
			// even for a tally without class tallies, where every other column prints the text
			// NULL.
			if(vClasses[0] == 0)
			{
				return Integer.toString(0);
			}
			if(tally.getNumberOfClassTallies() == 0)
			{
				return SQLNULL;
			}
			// Sums the counts of each listed class; for example classes 9 and 10 with counts 4 and
			// 2 give 6.
			for(int vClass:vClasses)
			{
				result += tally.getVehClassCount(vClass);
			}
			return Integer.toString(result);	
		}
		
	}

	

}
