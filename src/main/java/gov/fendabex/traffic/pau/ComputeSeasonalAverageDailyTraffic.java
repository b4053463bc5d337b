/*
 * Computes a seasonal average daily traffic (SADT) figure for one station or for every station in
 * a named group. The figure covers a one-year window that begins where the annual rules place the
 * start of seasonal factors. doPerform reads positional parameters and lets the data holder
 * resolve the window, the time filter and the stations. It then opens a publication job whose
 * consumer is closed in a finally block. A single station uses the raw or monthly path and returns
 * the value as text, while a group always uses the monthly path, prints one table row per station
 * and returns null. When the store flag is set, store inserts one station record plus one record
 * per lane through the consumer.
 */
package gov.fendabex.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import solvedex.traffic.formats.ChannelAggregationEnum;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.operators.ComputeSADT;

import java.text.DecimalFormat;
import java.util.GregorianCalendar;

public class ComputeSeasonalAverageDailyTraffic extends WellalinSystemCommand
{
	/**
	 * Used when the threshold parameter is omitted, and passed to ComputeSADT as the cumulative
	 * fraction of normalized monthly averages.
	 */
	private final double DEFAULT_THRESHOLD = .8;
	/**
	 * Formats group table values with exactly three decimals, so 1234.5 prints as 1234.500.
	 */
	private final DecimalFormat df = new DecimalFormat("0.000");
	@Override protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "computesadt";
		result.summaryInfo = "Computes the Seasonal Average Daily Traffic";
		// The single-station path returns the SADT as a string so that this completion setting has
		// a value to print.
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}
	@Override public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "station_or_group,object_name,year,threshold,store_or_show");
		out.printHelpParameterAsBoolean("station_or_group", ParamRequiredStatus.always, "Compute for one station or a group of stations", "Compute SADT for one station", "Compute SADT for all stations in a group");
		out.printHelpParameter("object_name", ParamRequiredStatus.always, "The name of the station id or station group, depending on the station_or_group");
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute SADT");
		out.printHelpParameter("threshold", ParamRequiredStatus.notrequired, "The cumulative of the normalized MADTs.  Default value is 0.8");
		out.printHelpParameterAsBoolean("store_or_show", ParamRequiredStatus.always, "Store or show values", "The values will be stored in the database", "Print the results to the screen");
		out.printExample(getCommand(), "false,CCS,2021,0.8,false", "Computes the 2021 SADT for each station in the CCS group.  Using a cumulative of the normalized MADTs of 0.8", "");
		out.printExample(getCommand(), "true,n1905e,2021,0.8,false", "Computes the 2021 SADT for station n1905e.  Using a cumulative of the normalized MADTs of 0.8", "");
	}
	@Override protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		ComputeSeasonalAverageDailyTrafficParams params = new ComputeSeasonalAverageDailyTrafficParams();
		// The counter advances after every read, so each call takes the next positional parameter.
		int param = 0;
		// With the default of false, a missing first parameter selects the group path.
		params.stationOrGroup = command.getParamAsBoolean(param++,false);
		params.sgDesc = command.getParam(param++);
		params.year = command.getParamAsInt(param++);
		// Parameters are read by position: flag, station or group name, year, threshold fraction,
		// store flag, as the help documents them, then the optional time filter description and
		// raw flag. Shifting any one of them changes the meaning of all later ones.
		params.thresholdFraction = command.getParam(param++,DEFAULT_THRESHOLD);
		params.store = command.getParamAsBoolean(param++,false);
		params.openCloseTimeFilter = command.getParam(param++, null);
		params.rawOrMADT = command.getParamAsBoolean(param++, false);
		//false = use the Monthly Average Daily Traffic (MADT)
		ComputeSeasonalAverageDailyTrafficData data = new ComputeSeasonalAverageDailyTrafficData();
		data.set(params, getService());
		// The job is opened before any computation, with the overwrite treatment for existing
		// entries, and is shared by every store call below.
		PsPublications.PsPublicationsConsumer pubConsumer = getService().getPs().getPsPublications().startJob(env.getUser(), null, PublicationJob.PubJobOperationType.annualstats.toString(), null, InsertTreatmentOfExisting.overwrite);
		try
		{
			if (params.stationOrGroup)
			{
				ComputeSADT.SADTResult sadt = null;
				// The raw flag only matters here, because the group loop always calls computeMADT.
				if (params.rawOrMADT)
				{
					sadt = computeRaw(data.tms,params.thresholdFraction,data.dateFrom, data.dateTo, data.tfg, meter);
				}
				else 
				{
					sadt = computeMADT(data.tms,params.thresholdFraction,data.dateFrom, data.dateTo, meter);
				}
				if (params.store)
				{
					store(pubConsumer, data.tms, params.year, sadt);
				}
				// This return sits inside the try block, so the finally block still closes the
				// consumer before the value is returned.
				return Double.toString(sadt.summary.sadt);
			}
			else 
			{
				consoleOut.printHeaderRow(new String[] {"Station ID", "SADT"});
				// sites is filled only when set took its group branch, which matches the flag
				// tested above.
				for (TrafficMonitoringStation tms : data.sites)
				{
					ComputeSADT.SADTResult sadt = computeMADT(tms,params.thresholdFraction,data.dateFrom, data.dateTo, meter);
					consoleOut.printBodyRow(new String[]{tms.getClientID(), df.format(sadt.summary.sadt)});
					if (params.store)
					{
						store(pubConsumer, tms, params.year, sadt);
					}
				}
			}
		}
		finally
		{
			// Ends the job on both normal completion and exceptions, including the early return on
			// the single-station path.
			pubConsumer.close();
		}
		return null;
	}
	private void store(PsPublications.PsPublicationsConsumer pubConsumer, TrafficMonitoringStation tms, int year,ComputeSADT.SADTResult sadt) throws Exception
	{
		// The record is keyed by year, the station's client ID and the fixed statistic name
		// "sadt".
		AnnualPublicationStationRecord stat = new AnnualPublicationStationRecord(year, tms.getClientID(), "sadt");
		// The station-wide summary row uses -1 as its lane index, while the lane rows added below
		// use their own locID.
		AnnualPublicationLaneRecord summaryRec = stat.addRecord(-1,sadt.summary.sadt, AnnualPublicationAccuracy.Precise.getIndex());
		StringBuilder sb = new StringBuilder();
		// Every month's MADT is written, but only months flagged as used are added to the comment.
		// For example, used months 3, 4 and 5 give "3,4,5," with a trailing comma.
		for (int month = 0; month < sadt.summary.months.length; month++)
		{
			summaryRec.setMonthValue(sadt.summary.months[month].monthidx, sadt.summary.months[month].madt);
			if (sadt.summary.months[month].used)
			{
				sb.append(sadt.summary.months[month].monthidx);
				sb.append(",");
			}
		}
		summaryRec.comment = sb.toString();
		// The cast relies on lane records coming from SADTLaneRecord_TrafficServer, which is what
		// newLaneRecord of the localization passed in both compute methods creates.
		for (ComputeSADT.SADTLaneRecord lane : sadt.lanes.values())
		{
			SADTLaneRecord_TrafficServer r = (SADTLaneRecord_TrafficServer) lane;
			r.addAsLaneRecord(stat,sb.toString());
		}	
		pubConsumer.insert(stat);
	}
	/**
	 * Fetches a year of monthly tallies twice, once aggregated per station and once per channel.
	 * The channel data goes to the ComputeSADT constructor and the station data goes to operate.
	 */
	private ComputeSADT.SADTResult computeMADT(TrafficMonitoringStation tms, double pct, long dateFrom, long dateTo, WimnetProgressMeter meter) throws Exception	
	{
		// The year to fetch is taken from dateFrom, the start of the seasonal window.
		RawTrafficData dataMonthsStation = getService().getPs().getGCExport().getYear(tms,RawFmtUtils.getYear(dateFrom),
				TallyDurationEnum.month, ChannelAggregationEnum.station);
		RawTrafficData dataMonthsChannel = getService().getPs().getGCExport().getYear(tms,RawFmtUtils.getYear(dateFrom),
				TallyDurationEnum.month, ChannelAggregationEnum.channel);
		ComputeSADT operator = new ComputeSADT(pct, new SADTReportLocalization_TrafficServer(), dataMonthsChannel);
		operator.operate(dataMonthsStation);
		return operator.getResult();
	}

	/**
	 * Pulls raw data for the whole dateFrom to dateTo window, counting complete hours only, in
	 * metric units, filtered by tfg when one was given, and reports progress to the meter.
	 */
	private ComputeSADT.SADTResult computeRaw(TrafficMonitoringStation tms, double pct, long dateFrom, long dateTo, TimeFilterGroup tfg, WimnetProgressMeter meter) throws Exception	
	{
		// Unlike computeMADT, this path passes no separate channel data to the constructor.
		ComputeSADT operator = new ComputeSADT(pct, new SADTReportLocalization_TrafficServer());
		boolean addDirectionDescriptions = false;
		Configuration.Tally_options includeTallies=Configuration.Tally_options.completehours;
		Configuration.IVRIncludedFieldSelection noPVR=getService().getConfiguration().noIVR();
		boolean metricOrUSSpeeds=true;
		TimeFilterGroup tfgWIM = null;
		RawTrafficData data = getService().getPs().getGCExport().get(tms, dateFrom, dateTo, addDirectionDescriptions, includeTallies, noPVR, UnitsUsed.SystemOfUnits.metric, tfg, meter);
		operator.operate(data);
		return operator.getResult();
	}
	public static class SADTReportLocalization_TrafficServer implements ComputeSADT.SADTReportLocalization
	{
		/**
		 * Label key of the other-system ID from which each lane's locID is parsed.
		 */
		final String TRAFFICSERVER_LOCID = "tslocid";
		@Override public ComputeSADT.SADTLaneRecord newLaneRecord()
		{
			return new SADTLaneRecord_TrafficServer();
		}

		@Override public void apply(StationLabels.LabelSetForElement labels, ComputeSADT.SADTLaneRecord lr)
		{
			// Without labels, locID keeps the int default of 0.
			if (labels == null)
				return;
			SADTLaneRecord_TrafficServer tslr = (SADTLaneRecord_TrafficServer) lr;
			// Integer.parseInt throws NumberFormatException when the label value is not a whole
			// number.
			tslr.locID = Integer.parseInt(labels.getOtherSystemID(TRAFFICSERVER_LOCID).getSystemValueID());
		}
	}
	public static class SADTLaneRecord_TrafficServer extends ComputeSADT.SADTLaneRecord
	{
		public int locID;
		public SADTLaneRecord_TrafficServer()
		{
		}
		/**
		 * Adds one lane row under this record's locID with its SADT and every month's MADT. The
		 * row gets the same used-months comment that store built for the summary.
		 */
		public void addAsLaneRecord(AnnualPublicationStationRecord stat,String comment)
		{
			AnnualPublicationLaneRecord laneRecord = stat.addRecord(locID,sadt, AnnualPublicationAccuracy.Precise.getIndex());
			for (int month = 0; month < months.length; month++)
			{
				laneRecord.setMonthValue(months[month].monthidx, months[month].madt);
				laneRecord.comment = comment;
			}
		}
	}
	/**
	 * Holds the command parameters in the positional order that doPerform reads them.
	 */
	private static class ComputeSeasonalAverageDailyTrafficParams
	{
		private boolean stationOrGroup;
		private String sgDesc;
		private int year;
		private String openCloseTimeFilter;
		private double thresholdFraction;
		private boolean store;
		private boolean rawOrMADT;
	}
	/**
	 * Holds the resolved inputs: the annual rules, the one-year window, the optional time filter,
	 * and either a single station or a group's station list.
	 */
	private static class ComputeSeasonalAverageDailyTrafficData
	{
		private AnnualStationStatisticsYearHistory.AnnualProcessRules rules;
		private long dateFrom;
		private long dateTo;
		private TimeFilterGroup tfg;
		private SiteGroup sg;
		private StationList sites;
		private TrafficMonitoringStation tms;
		public ComputeSeasonalAverageDailyTrafficData()
		{
		}
		private void set(ComputeSeasonalAverageDailyTrafficParams inputs, WimnetServiceImpl svc) throws Exception
		{
			// The annual rules for the requested year decide the year and month in which the
			// seasonal window begins.
			rules = svc.getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(inputs.year);
			// The window starts on day 1 of the rules' start month, in the year the rules give for
			// seasonal factors.
			GregorianCalendar gc = TimeUtils.newCalendar(rules.getYearStartingForSeasonalFactors(), rules.startMonthForSeasonalFactors, 1);
			dateFrom = gc.getTimeInMillis();
			// Adding one year to the same calendar puts dateTo on the same day a year later, so a
			// window starting in year Y ends at that date in Y+1.
			gc.add(GregorianCalendar.YEAR, 1);
			dateTo = gc.getTimeInMillis();
			// The time filter is looked up on both paths when given, but only the raw path uses it.
			tfg = inputs.openCloseTimeFilter != null ? svc.getPs().getPsTimeFilters().getGroupByDescription(inputs.openCloseTimeFilter) : null;
			if (inputs.stationOrGroup)
			{
				// Only tms is set on this path and only sites on the other, so the unused field
				// stays null.
				tms = svc.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID,inputs.sgDesc, true);
			}
			else 
			{
				sites = new StationList();
				// The group is found by its description, and its name is then used to fill sites
				// with the group's stations.
				sg = svc.getPs().getPsSitegroup().getSiteGroupByDescription(inputs.sgDesc);
				svc.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,sg.getName(),false, true, -1, sites);
			}
		}
	}
}
