/*
 * Implements the "npsrule" console command, which runs one of three quality-control checks on
 * every station of a station group over a date range. doPerform turns the command parameters into
 * an NPSRuleParams and prints the chosen rule's header. For each station it then builds a fresh
 * VehicleFilter, streams that station's tallies through the filter's doFilter into an hour-indexed
 * table, and calls getResult. Rules 4 and 6 look for runs of zero or identical non-zero hourly
 * counts per logging position, with the run length limit taken from a per-station QA property.
 * Rule 8 compares the outermost main lanes of each direction hour by hour. Failures are printed,
 * or stored as tagged day rules in a named time filter group through updateTimeFilters.
 */
package gov.fendabex.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsTimeFilters;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The string returned by doPerform is printed when the command completes, as initInfo sets
 * printreturnvalue.
 */
public class NPSQCRule extends WellalinSystemCommand {

	private final String DATE_FORMAT = "yyyy/MM/dd";
	private final SimpleDateFormat sdf = TimeUtils.simpleDateFormat(DATE_FORMAT);

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "npsrule";
		result.summaryInfo = "Runs NPS QC rules";
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"rule,stationgroup,fromdate,todate,timefilter");
		out.printHelpParameterAsProperties("rule", ParamRequiredStatus.always, "QC Rule to run", NPSQCRules.values());
		out.printHelpParameter("stationgroup", ParamRequiredStatus.always, "Station Group");
		out.printHelpParameter("fromdate", ParamRequiredStatus.always, "From date " + DATE_FORMAT);
		out.printHelpParameter("todate", ParamRequiredStatus.always, "To date " + DATE_FORMAT);
		out.printHelpParameter("timefilter", ParamRequiredStatus.notrequired, "The Time Filter to update.  If this is blank then View the results and do not update.");

		out.printExample(getCommand(), NPSQCRules.rule4 + ",TMAS Stations,2016/09/01,2016/10/01", "Execute rule 4 on 'TMAS Stations' group for September 2016",
				"View results only");
		out.printExample(getCommand(), NPSQCRules.rule6 + ",TMAS Stations,2016/09/01,2016/10/01", "Execute rule 6 on 'TMAS Stations' group for September 2016",
				"View results only");

		out.printExample(getCommand(), NPSQCRules.rule8 + ",Rule 8 Stations,2016/09/01,2016/10/01",
				"Execute rule 8 on 'Rule 8 Stations' group for September 2016", "This will then "
						+ "Time Filter all stations beginning with a n followed by the station id in the group.");
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		int result = 0;
		// get the parameters
		NPSQCRules rule = NPSQCRules.valueOf(command.getParam(0));
		// The group is found by its description, but its stations are then fetched by the group's
		// name.
		SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(1));
		StationList stations = new StationList();
		getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), true, true, -1, stations);
		NPSRuleParams params = new NPSRuleParams();
		// date range
		params.fromDate = sdf.parse(command.getParam(2)).getTime();
		params.toDate = sdf.parse(command.getParam(3)).getTime();
		// numDays sizes every filter's table at numDays*24 hour slots, so tally times must fall
		// inside those hours.
		params.numDays = TimeUtils.daysDifference(params.fromDate, params.toDate);

		// True means view only. It becomes false only when the group lookup on the fifth parameter
		// returns without throwing. Any exception from reading or looking up that parameter is
		// swallowed and leaves the run in view mode.
		params.viewOrUpdate = true;
		try {
			params.timefilter = getService().getPs().getPsTimeFilters().getGroupByDescription(command.getParam(4));
			params.viewOrUpdate = false;
		} catch (Exception e) {
		}

		// Filter each station separately.
		rule.printHeaderRow(consoleOut);
		for (TrafficMonitoringStation tms : stations) {
			rule.execStation(params, tms, getService().getPs(), consoleOut, meter);
		}
		return result + " Sites failed";
	}

	/**
	 * doPerform picks a constant with valueOf, so the rule parameter must match a constant name
	 * exactly, such as rule4. Any other text throws IllegalArgumentException.
	 */
	private enum NPSQCRules implements NameDescriptionInterface {
		rule4("Consecutive Zero Values") {
			@Override
			public void execStation(NPSRuleParams params, TrafficMonitoringStation tms, PsFactory ps, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
				// A new filter is built for every station because its table is sized from that
				// station's logging positions and the filter keeps its counts between tallies.
				NPSConsecutiveRules filter = new NPSRule4Filter(tms, params.numDays, params.fromDate, params.timefilter, meter.getUser());
				// get the Tallies
				PsVehicleTallies.PsExportTallies exporter = ps.getPsVehicleTallies().getProducer(tms, meter);
				// getTallies sends each tally through filter.doFilter, so the filter's table is
				// complete before getResult reads it.
				exporter.getTallies(params.fromDate, params.toDate, true, "numvehs", true, filter);
				filter.getResult(params.viewOrUpdate, ps.getPsTimeFilters(), consoleOut);
			}
		},
		rule6("Consecutive Identical Non-Zero Values") {
			@Override
			public void execStation(NPSRuleParams params, TrafficMonitoringStation tms, PsFactory ps, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
				NPSConsecutiveRules filter = new NPSRule6Filter(tms, params.numDays, params.fromDate, params.timefilter, meter.getUser());
				PsVehicleTallies.PsExportTallies exporter = ps.getPsVehicleTallies().getProducer(tms, meter);
				// get the Tallies
				exporter.getTallies(params.fromDate, params.toDate, true, "numvehs", true, filter);
				filter.getResult(params.viewOrUpdate, ps.getPsTimeFilters(), consoleOut);
			}
		}, rule8("Ratio of Inside to Outside Lanes N/E", "Ratio of Inside to Outside Lanes S/W") {
			@Override
			public void execStation(NPSRuleParams params, TrafficMonitoringStation tms, PsFactory ps, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
				NPSRule8Filter filter = new NPSRule8Filter(tms, params.numDays, params.fromDate, params.timefilter, meter.getUser());
				PsVehicleTallies.PsExportTallies exporter = ps.getPsVehicleTallies().getProducer(tms, meter);
				// get the Tallies
				exporter.getTallies(params.fromDate, params.toDate, true, "numvehs", true, filter);
				filter.getResult(params.viewOrUpdate, ps.getPsTimeFilters(), consoleOut);
			}

			@Override
			protected void printHeaderRow(MonitorDisplay consoleOut) {
				// Rule 8 rows describe one hour of the station, not one lane, so this header has
				// no Lane column.
				consoleOut.printHeaderRow("Station ID", "Begin Time", this.getDescription(), this.getDescription2());

			}
		};

		private final String desc;
		private final String desc2;

		private NPSQCRules(String desc) {
			// Single-description rules leave desc2 null.
			this(desc, null);
		}

		private NPSQCRules(String desc, String desc2) {
			this.desc = desc;
			this.desc2 = desc2;
		}

		@Override
		public final String getId() {
			return this.name();
		}

		@Override
		public String getDescription() {
			return desc;
		}

		public String getDescription2() {
			return desc2;
		}

		/**
		 * This is the default header for the per-lane rules 4 and 6. rule8 overrides it.
		 */
		protected void printHeaderRow(MonitorDisplay consoleOut) {
			consoleOut.printHeaderRow("Station ID", "Lane", "Begin Time", this.getDescription());

		}

		public abstract void execStation(NPSRuleParams params, TrafficMonitoringStation tms, PsFactory ps, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception;

	}

	private static class NPSRuleParams {
		/**
		 * True prints results only. False writes failures into timefilter.
		 */
		public boolean viewOrUpdate;
		public int numDays;
		public long fromDate;
		public long toDate;
		/**
		 * This is null in view mode. It is read only on the update path.
		 */
		public TimeFilterGroup timefilter;
	}

	/**
	 * Base for the rule filters. It holds the station, the first instant of the range, the target
	 * group and user, and the shared day-tagging logic used when results are written back.
	 */
	private static abstract class NPRules extends VehicleFilter {

		/**
		 * Each subclass constructor assigns this. It is both the key of the station QA property
		 * that is read and the tag written into day rules.
		 */
		protected QCBenchmarkParamEnum benchmark;
		protected final String DATE_TIME_FORMAT = "yyyy/MM/dd hh:mm a";
		protected final SimpleDateFormat sdf_output = TimeUtils.simpleDateFormat(DATE_TIME_FORMAT);

		protected final TrafficMonitoringStation tms;
		protected final int[][] volumes;
		protected final long startDate;
		protected final TimeFilterGroup timefilter;
		protected final User user;
		/**
		 * Maps a logging position id to its row in volumes, following the order of
		 * getLoggingPositions.
		 */
		protected HashMap<Integer, Integer> locidToIdx;

		protected NPRules(TrafficMonitoringStation tms, int numDays, long startDate, TimeFilterGroup timefilter, User user) {
			this.tms = tms;
			this.startDate = startDate;
			// Rows are logging positions and columns are hours from startDate. For example, a
			// station with 2 positions over 3 days gets a 2 by 72 table.
			this.volumes = new int[tms.getLoggingPositions().size()][numDays * 24];
			this.timefilter = timefilter;
			this.user = user;
			this.locidToIdx = new HashMap<>();
			for (int idx = 0; idx < tms.getLoggingPositions().size(); idx++) {
				locidToIdx.put(tms.getLoggingPositions().getPosition(idx).getId(), idx);
			}
		}

		/**
		 * Tags every calendar day touched by a run of numHours hours starting at startDate with
		 * the benchmark id. It merges the tags into the station's existing filter for that span
		 * when one exists, then saves the filter under user.
		 */
		protected final void updateTimeFilters(long startDate, int numHours, TrafficMonitoringStation tms, PsTimeFilters psTF) throws Exception {
			GregorianCalendar gcStart = TimeUtils.newCalendar(startDate);
			TimeUtils.resetMidnight(gcStart);
			// gcStart and gcEnd bound the day being tagged, from midnight to the next midnight.
			// Both move forward one day in each loop pass.
			GregorianCalendar gcEnd = TimeUtils.newCalendar(gcStart.getTimeInMillis());
			gcEnd.add(GregorianCalendar.DATE, 1);
			// get previous timefilter info
			// need to determine the number of days. imagine a two day period 4 hour zero interval.
			// the gap may span three calendar days

			GregorianCalendar gcGapStart = TimeUtils.newCalendar(startDate);
			TimeUtils.resetMidnight(gcGapStart);
			GregorianCalendar gcGapEnd = TimeUtils.newCalendar(startDate);
			gcGapEnd.add(GregorianCalendar.HOUR_OF_DAY, numHours);
			// Subtracting one millisecond keeps a run that ends exactly at midnight from counting
			// the next day.
			gcGapEnd.add(GregorianCalendar.MILLISECOND, -1);
			TimeUtils.resetMidnight(gcGapEnd);
			gcGapEnd.add(GregorianCalendar.DATE, 2);
			// Example: a 4-hour run from 22:00 on the 1st ends at 01:59:59.999 on the 2nd.
			// gcGapEnd is therefore midnight starting the 4th, and a three-day difference minus
			// one gives numDays 2, covering the 1st and 2nd.
			final int numDays = TimeUtils.daysDifference(gcGapStart.getTimeInMillis(), gcGapEnd.getTimeInMillis()) - 1;

			// Fetches this station's station-level filter in the group over the widened window.
			// The station id is passed as text.
			TimeFilter tf = psTF.getByNameObjectIdAndDateRange(timefilter.getName(), Integer.toString(tms.getId()), gcGapStart.getTimeInMillis(), gcGapEnd.getTimeInMillis(), TimeFilterGroupLevel.STATION);
			if (tf == null) {
				// No filter exists for the span yet, so a new one gets one tagged day rule per
				// day.
				tf = new TimeFilter(timefilter);
				for (int idx = 0; idx < numDays; idx++) {
					TimeFilterDayRule rule = new TimeFilterDayRule();
					rule.setDay(gcStart.getTimeInMillis(), 1);
					rule.setDescription_PIPEDELIM(benchmark.getId());
					tf.add(rule);
					gcEnd.add(GregorianCalendar.DATE, 1);
					gcStart.add(GregorianCalendar.DATE, 1);
				}
			} else {
				for (int idx = 0; idx < numDays; idx++) {
					boolean notFound = true;
					for (int i = 0; i < tf.size(); i++) {
						TimeFilterRule r = tf.get(i);
						// A rule counts as this day's only when its start and end equal the day's
						// midnight bounds exactly.
						if (r.getStarting() == gcStart.getTimeInMillis() && r.getEnding() == gcEnd.getTimeInMillis()) {
							// A rule that already carries the id is left as is, so runs touching
							// the same day again do not repeat the tag. Otherwise the id is added
							// with appendDescription_PIPEDELIM.
							if (r.getDescription().contains(benchmark.getId())) {
								notFound = false;
							} else {
								notFound = false;
								r.appendDescription_PIPEDELIM(benchmark.getId());
							}
						}
					}
					// No rule exists for this day, so a new tagged one is added.
					if (notFound) {
						TimeFilterDayRule rule = new TimeFilterDayRule();
						rule.setDay(gcStart.getTimeInMillis(), 1);
						rule.setDescription_PIPEDELIM(benchmark.getId());
						tf.add(rule);
					}

					gcEnd.add(GregorianCalendar.DATE, 1);
					gcStart.add(GregorianCalendar.DATE, 1);
				}
			}
			// Saves the merged filter over the same window that was used for the lookup.
			psTF.update(user, timefilter.getName(), tf, gcGapStart.getTime(), gcGapEnd.getTime(), Integer.toString(tms.getId()));
		}

		public abstract void getResult(boolean viewOrUpdate, PsTimeFilters psTF, MonitorDisplay consoleOut) throws Exception;
	}

	private static abstract class NPSConsecutiveRules extends NPRules {

		protected NPSConsecutiveRules(TrafficMonitoringStation tms, int numDays, long startDate, TimeFilterGroup timefilter, User user) {
			super(tms, numDays, startDate, timefilter, user);
		}

		@Override
		protected boolean doFilter(WimnetTally tally) throws Exception {
			// The tally's location id must be one of the station's logging positions. Its hour
			// offset must be below numDays*24, or the lookup or the array index fails.
			final int hourssSinceStart = TimeUtils.hoursDifference(startDate, tally.getTime());
			volumes[locidToIdx.get(tally.getLocId())][hourssSinceStart] += tally.getVehCount();
			return true;
		}

		protected abstract void doGetResult(boolean viewOrUpdate, PsTimeFilters psTF, MonitorDisplay consoleOut) throws Exception;

		@Override
		public final void getResult(boolean viewOrUpdate, PsTimeFilters psTF, MonitorDisplay consoleOut) throws Exception {
			// check if this test is enabled or disabled
			if (benchmark.OffValue == this.getConsecutiveHours()) {
				return;
			}
			doGetResult(viewOrUpdate, psTF, consoleOut);
		}

		protected final int getConsecutiveHours() {
			try {
				// The property is parsed again on every call, and doGetResult calls this once per
				// qualifying hour.
				return Integer.parseInt(tms.getQAProperty(benchmark.getId()));
			} catch (NumberFormatException nfe) {
				return (int) benchmark.OffValue;
			}
		}
	}

	private static class NPSRule4Filter extends NPSConsecutiveRules {

		protected NPSRule4Filter(TrafficMonitoringStation tms, int numDays, long startDate, TimeFilterGroup timefilter, User user) {
			super(tms, numDays, startDate, timefilter, user);
			// The station property under this id gives the number of zero hours that counts as a
			// failure.
			benchmark = QCBenchmarkParamEnum.conseczha_lane;
		}

		@Override
		protected void doGetResult(boolean viewOrUpdate, PsTimeFilters psTF, MonitorDisplay consoleOut) throws Exception {
			for (int lane = 0; lane < volumes.length; lane++) {
				boolean exceeded = false;
				int consecutiveZeros = 0;
				for (int hour = 0; hour < volumes[lane].length; hour++) {
					int dailyTotal = volumes[lane][hour];
					// A run is reported when a non-zero hour ends it, or after the last hour of
					// the range when the run reaches it.
					if (dailyTotal == 0) {
						consecutiveZeros++;
						// Example: with a limit of 3, the hours 5,0,0,0,0,7 reach the limit at
						// hour 3. Hour 5 then ends the run, which is reported from hour 5-4=1 with
						// length 4.
						if (consecutiveZeros >= this.getConsecutiveHours())
							exceeded = true;

					} else if (exceeded && dailyTotal != 0) {
						exceeded = false;
						GregorianCalendar gcFrom = TimeUtils.newCalendar(startDate);
						// Going back by the run length from the ending hour gives the first zero
						// hour.
						gcFrom.add(GregorianCalendar.HOUR_OF_DAY, hour - consecutiveZeros);
						if (viewOrUpdate) {
							consoleOut.printBodyRow(tms.getClientID(), tms.getLoggingPositions().getPosition(lane).getId(), sdf_output.format(gcFrom.getTime()), consecutiveZeros);
						} else {
							updateTimeFilters(gcFrom.getTimeInMillis(), consecutiveZeros, tms, psTF);
						}
						consecutiveZeros = 0;
					} else if (dailyTotal != 0) {
						consecutiveZeros = 0;
					}
				}
				if (exceeded) {
					GregorianCalendar gcFrom = TimeUtils.newCalendar(startDate);
					// A run that reaches the last hour starts consecutiveZeros hours before the
					// end of the table.
					gcFrom.add(GregorianCalendar.HOUR_OF_DAY, volumes[lane].length - consecutiveZeros);
					if (viewOrUpdate) {
						consoleOut.printBodyRow(tms.getClientID(), tms.getLoggingPositions().getPosition(lane).getId(), sdf_output.format(gcFrom.getTime()), consecutiveZeros);
					} else {
						updateTimeFilters(gcFrom.getTimeInMillis(), consecutiveZeros, tms, psTF);
					}
				}
			}
		}
	}

	private static class NPSRule6Filter extends NPSConsecutiveRules {

		protected NPSRule6Filter(TrafficMonitoringStation tms, int numDays, long startDate, TimeFilterGroup timefilter, User user) {
			super(tms, numDays, startDate, timefilter, user);
			// The station property under this id gives the identical-hour count that must be
			// exceeded.
			this.benchmark = QCBenchmarkParamEnum.maxconsecutiveidenticalnonzerohours;
		}

		@Override
		protected void doGetResult(boolean viewOrUpdate, PsTimeFilters psTF, MonitorDisplay consoleOut) {
			for (int lane = 0; lane < volumes.length; lane++) {
				boolean exceeded = false;
				// The count starts at 1 because the first hour of a run already counts as one.
				// previousValue starts at 0, and equal zero hours never extend a run.
				int consecutiveIdentical = 1;
				int previousValue = 0;
				for (int hour = 0; hour < volumes[lane].length; hour++) {
					int dailyTotal = volumes[lane][hour];
					if (dailyTotal != 0 && dailyTotal == previousValue) {
						consecutiveIdentical++;
						// Example: with a limit of 2, the hours 4,9,9,9,3 give counts 1,2,3 on the
						// 9s. This is exceeded at hour 3, and hour 4 reports a run from 4-3=1 with
						// length 3.
						if (consecutiveIdentical > this.getConsecutiveHours())
							exceeded = true;
					} else if (exceeded && dailyTotal != previousValue) {
						exceeded = false;
						GregorianCalendar gcFrom = TimeUtils.newCalendar(startDate);
						gcFrom.add(GregorianCalendar.HOUR_OF_DAY, hour - consecutiveIdentical);
						// Each run found is printed to consoleOut. This method makes no call on
						// psTF.
						consoleOut.printBodyRow(tms.getClientID(), tms.getLoggingPositions().getPosition(lane).getId(), sdf_output.format(gcFrom.getTime()), consecutiveIdentical);
						consecutiveIdentical = 1;
					} else if (dailyTotal != 0) {
						consecutiveIdentical = 1;
					}
					previousValue = dailyTotal;
				}

			}

		}
	}

	private static class NPSRule8Filter extends NPRules {

		private final QCBenchmarkParamEnum benchmarkSW;
		/**
		 * One row per hour of the range. The columns are NE lowest lane, NE highest lane, SW
		 * lowest lane, SW highest lane.
		 */
		private final double[][] dataSquare;
		/**
		 * Unlike locidToIdx, this maps at most four location ids, and only to the four dataSquare
		 * columns.
		 */
		private final HashMap<Integer, Integer> locIdToIndex;

		protected NPSRule8Filter(TrafficMonitoringStation tms, int numDays, long startDate, TimeFilterGroup timefilter, User user) {
			super(tms, numDays, startDate, timefilter, user);
			benchmark = QCBenchmarkParamEnum.ratiolane2to1NE;
			benchmarkSW = QCBenchmarkParamEnum.ratiolane2to1SW;
			// we are going to create a data square of 4 lanes and time
			this.dataSquare = new double[numDays * 24][4];
			locIdToIndex = new HashMap<>();
			// columns: ne lowest lane, ne highest lane, sw lowest lane, sw highest lane
			int maxNELane = -1;
			int maxNELaneLoc = -1;
			// Lane numbers are assumed to be between 0 and 99, as these starting values show.
			int minNELane = 100;
			int minNELaneLoc = -1;
			int maxSWLane = -1;
			int maxSWLaneLoc = -1;
			int minSWLane = 100;
			int minSWLaneLoc = -1;
			// Only main lanes count. A direction that has a single main lane has no inside and
			// outside pair, so neither of its slots is mapped.
			for (LoggingPosition lp : tms.getLoggingPositions()) {
				if (lp.getMFR() != LanePurpose.mainlane)
					continue;
				if (lp.getDirection().positiveDirection()) {
					if (lp.getLaneAsInt() > maxNELane) {
						maxNELane = lp.getLaneAsInt();
						maxNELaneLoc = lp.getId();
					}
					if (lp.getLaneAsInt() < minNELane) {
						minNELane = lp.getLaneAsInt();
						minNELaneLoc = lp.getId();
					}
				}
				if (lp.getDirection().negativeDirection()) {
					if (lp.getLaneAsInt() > maxSWLane) {
						maxSWLane = lp.getLaneAsInt();
						maxSWLaneLoc = lp.getId();
					}
					if (lp.getLaneAsInt() < minSWLane) {
						minSWLane = lp.getLaneAsInt();
						minSWLaneLoc = lp.getId();
					}
				}
			}
			// If a direction has no main lanes, its locs stay at -1 and are not mapped, so those
			// columns stay 0.
			if (minNELaneLoc != maxNELaneLoc) {
				locIdToIndex.put(minNELaneLoc, 0);
				locIdToIndex.put(maxNELaneLoc, 1);
			}
			if (minSWLaneLoc != maxSWLaneLoc) {
				locIdToIndex.put(minSWLaneLoc, 2);
				locIdToIndex.put(maxSWLaneLoc, 3);
			}

		}

		@Override
		protected boolean doFilter(WimnetTally tally) throws Exception {
			int hour = TimeUtils.hoursDifference(startDate, tally.getTime());
			// Tallies from lanes that are not mapped, such as middle or non-main lanes, are
			// ignored.
			if (locIdToIndex.containsKey(tally.getLocId())) {
				int lane = locIdToIndex.get(tally.getLocId());
				dataSquare[hour][lane] += tally.getVehCount();
			}
			return true;
		}

		@Override
		public void getResult(boolean viewOrUpdate, PsTimeFilters psTF, MonitorDisplay consoleOut) throws Exception {
			GregorianCalendar gc = TimeUtils.newCalendar(startDate);
			for (double[] hour : dataSquare) {
				// The ratio is the highest lane over the lowest lane. Java double division gives
				// NaN when both are 0, so an unmapped direction never fails. It gives Infinity
				// when only the lowest lane is 0, which fails against any enabled threshold.
				double ratioNE = hour[1] / hour[0];
				double ratioSW = hour[3] / hour[2];
				boolean checkFailed = false;
				// thresholds equal to the off value are turned off.
				if (ratioNE * 100 > getNEThreshold() && getNEThreshold() != benchmark.OffValue) {
					checkFailed = true;
				}
				if (ratioSW * 100 > getSWThreshold() && getSWThreshold() != benchmarkSW.OffValue) {
					checkFailed = true;
				}
				if (checkFailed) {
					if (viewOrUpdate) {
						consoleOut.printBodyRow(tms.getClientID(), sdf_output.format(gc.getTime()), ratioNE, ratioSW);
					} else {
						StationList list = new StationList();
						// The update path does not write to this station. It tags every station
						// whose id starts with "n" plus this station's client id.
						WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDSTARTINGWITH, "n" + tms.getClientID(), false, false,
								-1,
								list);
						// Each tag covers the whole day of the failing hour, which is 24 hours
						// from midnight or one day rule. It uses the NE benchmark id whichever
						// direction failed, and the id is added to a day only once.
						for (TrafficMonitoringStation station : list) {
							// resetMidnight is given a copy of gc, so the loop clock keeps its
							// hour.
							updateTimeFilters(TimeUtils.resetMidnight(TimeUtils.newCalendar(gc.getTimeInMillis())), 24, station, psTF);
						}
					}
				}
				// gc tracks the hour of the row being examined. It starts at startDate and
				// advances one hour per row.
				gc.add(GregorianCalendar.HOUR_OF_DAY, 1);
			}

		}

		private double getNEThreshold() {
			try {
				return Double.parseDouble(tms.getQAProperty(benchmark.getId()));
			} catch (NumberFormatException | NullPointerException npe) {
				// A missing property makes Double.parseDouble throw NullPointerException, which is
				// why both exceptions map to -1.
				return -1;
			}
		}

		private double getSWThreshold() {
			try {
				return Double.parseDouble(tms.getQAProperty(benchmarkSW.getId()));
			} catch (NumberFormatException | NullPointerException npe) {
				return -1;
			}
		}
	}

}
