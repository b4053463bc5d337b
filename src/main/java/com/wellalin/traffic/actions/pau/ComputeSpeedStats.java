/*
 * Registers "computespeedstats", which computes annual speed statistics for one year, for either a
 * station reference or one of the group options, and prints the results as console tables.
 * doPerform fills a SpeedStatCalcsInputs object and runs SpeedAnnualStatsComputer with a display
 * factory. That factory supplies two writers: a survey table writer that shows speed limit,
 * average, median and 85th-percentile speed, and a monthly table writer that shows average speed
 * for each month. Each record a writer accepts prints three rows, one overall, one for N_E and one
 * for S_W. The command's result is the number of records inserted, returned as text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.adt.SpeedAnnualStatsComputer;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;

import java.text.DecimalFormat;

/**
 * Command for computing annual speed statistics
 */
public class ComputeSpeedStats extends WellalinSystemCommand {
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "computespeedstats";
		result.summaryInfo =
				"Computes annual speed statistics for one year";
		result.returnValue = null;
		result.visibility = CommandVisibility.ispublic;
		result.printResultOnCompletion = CompletionPrintOperation.printok;
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(this.getCommand(), "refid,year,writetodb");
		out.printHelpParameter("refid", ParamRequiredStatus.always,
				"Reference ID match a station ID or one of the virtual group options",
				"Reference identifier",
				SpeedAnnualStatsComputer.ComputationType.values());
		out.printHelpParameter("year", ParamRequiredStatus.always, "The year to compute statistics for");
		out.printHelpParameterAsBoolean("writetodb", ParamRequiredStatus.notrequired, "Whether to write results to the database",
				"Write to database",
				"Don't write to database (default)");

		out.printExample(this.getCommand(), SpeedAnnualStatsComputer.ComputationType.ALLSURVEYS.name() + ",2020,false", "Write all surveys in 2020 to the screen", null);
		out.printExample(this.getCommand(), SpeedAnnualStatsComputer.ComputationType.CCS_EACHMONTH.name() + ",2020,false", "Write all in CCS group for each month in 2020 to the screen", null);
		out.printExample(this.getCommand(), "1704|1705,2020,false", "Create a virtual station called 'spd-1704-1705' out of location IDs 1704 and 1705, then compute each month in 2020 and write to the database", null);
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		SpeedAnnualStatsComputer.SpeedStatCalcsInputs inputs = new SpeedAnnualStatsComputer.SpeedStatCalcsInputs();

		int i = 0;
		// refid is kept as text; the help example "1704|1705" shows that several location IDs can
		// be joined with '|'.
		inputs.setRefID(command.getParam(i++));
		inputs.yearEnding = command.getParamAsInt(i++);
		// Writing defaults to false, so a run only prints results unless writetodb is given as
		// true.
		inputs.writetodb = command.getParamAsBoolean(i++, false);
		// Both time filters are explicitly set to null for this command.
		inputs.TF_ALLVOL = null;
		inputs.TF_ALLCLASS = null;

		SpeedAnnualStatsComputer computer = new SpeedAnnualStatsComputer();
		int numberInserted = computer.compute(inputs, getService(), meter, new DisplayFactoryImpl(consoleOut));

		// The insert count returned by compute becomes the command's result string.
		return Integer.toString(numberInserted);
	}

	/**
	 * Factory that gives the computer writers bound to this command's console. Each call builds a
	 * new writer, and each writer's constructor prints its own header row.
	 */
	static class DisplayFactoryImpl implements SpeedAnnualStatsComputer.SpeedDisplayFactory {
		MonitorDisplay consoleOut;

		private DisplayFactoryImpl(MonitorDisplay m) {
			consoleOut = m;
		}

		public SpeedAnnualStatsComputer.SpeedResultDisplay createShortTerm() {
			return new WriteSpeedToScreen_Survey(consoleOut);
		}

		public SpeedAnnualStatsComputer.SpeedResultDisplay createContinuous() {
			return new WriteSpeedToScreen_AverageSpeedMonthly(consoleOut);
		}
	}

	/**
	 * Base for both writers. It holds the console, formats numbers to two decimals, prints
	 * per-station errors prefixed with the station ID, and ends the table on close.
	 */
	static abstract class WriteSpeedToScreen implements SpeedAnnualStatsComputer.SpeedResultDisplay {
		protected final MonitorDisplay out;
		/**
		 * DecimalFormat is not thread-safe, so each writer keeps its own instance.
		 */
		private final DecimalFormat df2 = new DecimalFormat("0.00");

		WriteSpeedToScreen(MonitorDisplay consoleOut) {
			this.out = consoleOut;
		}

		String format(Number n) {
			// A null value stays null; otherwise the value is rounded to two places, so 57.456
			// becomes "57.46" and 60 becomes "60.00".
			return n != null ? df2.format(n.doubleValue()) : null;
		}

		public void handleError(String stationID, Throwable th) {
			this.out.printError(stationID + " " + th);
		}

		public void close() throws Exception {
			this.out.printCloseTable();
		}
	}

	static class WriteSpeedToScreen_Survey extends WriteSpeedToScreen {
		public WriteSpeedToScreen_Survey(MonitorDisplay consoleOut) {
			super(consoleOut);
			// Seven columns: year, station and direction, followed by the four statistics that
			// each row in accept supplies.
			consoleOut.printHeaderRow("Year","Station_ID", "Dir", "Speed_Limit", "Avg", "Median", "85_Pct");
		}

		private String getAnnualResult(PublishedAnnualRecord rec, String property) {
			// Any exception raised while reading the property turns into a null cell, so one
			// unreadable value does not stop the row from printing.
			try {
				return format(rec.getAnnualResult(property));
			} catch (Exception e) {
				return null;
			}
		}

		private String getAnnualDirResult(PublishedAnnualRecord rec, Integer locID, String property) {
			// A direction with no location ID gives a null cell rather than a lookup.
			if (locID == null)
				return null;
			try {
				return format(rec.getAnnualValue(locID, property));
			} catch (Exception e) {
				return null;
			}
		}

		public void accept(PublishedAnnualRecord rec, SpeedAnnualStatsComputer.SpeedStatIntermediateData getLocIDFromDir) {
			// true selects the N_E location and false the S_W location, matching the row labels
			// printed below.
			Integer locN_E = getLocIDFromDir.getLocID(true);
			Integer locS_W = getLocIDFromDir.getLocID(false);

			// The first row has no direction and uses whole-record annual results; the next two
			// rows read per-location values for each direction.
			out.printBodyRow(rec.getYear(), rec.getClientID(), null,
					getAnnualResult(rec, "spdlim"),
					getAnnualResult(rec, "spdavg"),
					getAnnualResult(rec, "spdmedian"),
					getAnnualResult(rec, PublishedValueKeys.PUB_SPEEDPCTL(85)));
			out.printBodyRow(rec.getYear(), rec.getClientID(), "N_E",
					getAnnualDirResult(rec, locN_E, "spdlim"),
					getAnnualDirResult(rec, locN_E, "spdavg"),
					getAnnualDirResult(rec, locN_E, "spdmedian"),
					getAnnualDirResult(rec, locN_E, PublishedValueKeys.PUB_SPEEDPCTL(85)));
			out.printBodyRow(rec.getYear(), rec.getClientID(), "S_W",
					getAnnualDirResult(rec, locS_W, "spdlim"),
					getAnnualDirResult(rec, locS_W, "spdavg"),
					getAnnualDirResult(rec, locS_W, "spdmedian"),
					getAnnualDirResult(rec, locS_W, PublishedValueKeys.PUB_SPEEDPCTL(85)));
		}
	}

	static class WriteSpeedToScreen_AverageSpeedMonthly extends WriteSpeedToScreen {
		public WriteSpeedToScreen_AverageSpeedMonthly(MonitorDisplay consoleOut) {
			super(consoleOut);

			// Fifteen columns: three identity columns plus twelve months, matching the values each
			// row in accept supplies.
			consoleOut.printHeaderRow("Year","Station_ID", "Dir",
					"Jan",
					"Feb",
					"Mar",
					"Apr",
					"May",
					"Jun",
					"Jul",
					"Aug",
					"Sep",
					"Oct",
					"Nov",
					"Dec");
		}

		/**
		 * Months are zero-based, so 0 is January and 11 is December, in the same order as the
		 * header.
		 */
		private String getMonthlyResult(PublishedAnnualRecord rec, int month, String property) {
			try {
				return format(rec.getMonthlyResult(month, property));
			} catch (Exception e) {
				return null;
			}
		}

		private String getMonthlyResult(PublishedAnnualRecord rec, Integer locID, int month, String property) {
			if (locID == null)
				return null;
			try {
				// Per-location results come back as a primitive double, so NaN marks a missing
				// value and is returned as null instead of being formatted.
				double result = rec.getMonthlyResult(locID, month, property);
				if (Double.isNaN(result))
					return null;
				return format(result);
			} catch (Exception e) {
				return null;
			}
		}

		public void accept(PublishedAnnualRecord rec, SpeedAnnualStatsComputer.SpeedStatIntermediateData getLocIDFromDir) {
			Integer locN_E = getLocIDFromDir.getLocID(true);
			Integer locS_W = getLocIDFromDir.getLocID(false);
			// Only the average speed is shown in the monthly table.
			final String property = "spdavg";

			// Month indices 0 to 11 fill the Jan to Dec columns in order, first for the whole
			// record and then for each direction.
			out.printBodyRow(rec.getYear(), rec.getClientID(), null,
					getMonthlyResult(rec, 0, property),
					getMonthlyResult(rec, 1, property),
					getMonthlyResult(rec, 2, property),
					getMonthlyResult(rec, 3, property),
					getMonthlyResult(rec, 4, property),
					getMonthlyResult(rec, 5, property),
					getMonthlyResult(rec, 6, property),
					getMonthlyResult(rec, 7, property),
					getMonthlyResult(rec, 8, property),
					getMonthlyResult(rec, 9, property),
					getMonthlyResult(rec, 10, property),
					getMonthlyResult(rec, 11, property));

			out.printBodyRow(rec.getYear(), rec.getClientID(), "N_E",
					getMonthlyResult(rec, locN_E, 0, property),
					getMonthlyResult(rec, locN_E, 1, property),
					getMonthlyResult(rec, locN_E, 2, property),
					getMonthlyResult(rec, locN_E, 3, property),
					getMonthlyResult(rec, locN_E, 4, property),
					getMonthlyResult(rec, locN_E, 5, property),
					getMonthlyResult(rec, locN_E, 6, property),
					getMonthlyResult(rec, locN_E, 7, property),
					getMonthlyResult(rec, locN_E, 8, property),
					getMonthlyResult(rec, locN_E, 9, property),
					getMonthlyResult(rec, locN_E, 10, property),
					getMonthlyResult(rec, locN_E, 11, property));

			out.printBodyRow(rec.getYear(), rec.getClientID(), "S_W",
					getMonthlyResult(rec, locS_W, 0, property),
					getMonthlyResult(rec, locS_W, 1, property),
					getMonthlyResult(rec, locS_W, 2, property),
					getMonthlyResult(rec, locS_W, 3, property),
					getMonthlyResult(rec, locS_W, 4, property),
					getMonthlyResult(rec, locS_W, 5, property),
					getMonthlyResult(rec, locS_W, 6, property),
					getMonthlyResult(rec, locS_W, 7, property),
					getMonthlyResult(rec, locS_W, 8, property),
					getMonthlyResult(rec, locS_W, 9, property),
					getMonthlyResult(rec, locS_W, 10, property),
					getMonthlyResult(rec, locS_W, 11, property));
		}
	}
}
