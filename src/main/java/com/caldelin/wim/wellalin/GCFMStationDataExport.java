/*
 * Builds a script of import commands, one per station, that fetch either annual statistics or raw
 * counts for a chosen year and optional month. setParameters fills the granularity, year and month
 * fields. writeHeader creates the script writer and prints a title, write adds one import line per
 * station with a URI built from those fields, and writeFooter closes the writer. writeHeader has
 * to run before write and writeFooter, because it is the only place the shared writer field is
 * assigned.
 */
package com.caldelin.wim.wellalin;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.thirdparty.gcfm.GCFMScriptWriter;
import com.wellalin.traffic.thirdparty.gcfm.GCFMTrafficServerVersionSupplier;
import com.wellalin.traffic.thirdparty.gcfm.GCFUriBuilderForTrafficServer;

import java.io.OutputStream;
import java.io.PrintStream;

public class GCFMStationDataExport extends SiteWriter {
	private int year;

	@Override
	public String getId() {
		return "gcfmscriptexport";
	}

	@Override
	public int getMessageID() {
		return 2275;
	}

	@Override
	public MimeInfo getMimetype() {
		return MimeInfo.MIME_JSON;
	}

	@Override
	public boolean requiresLocations() {
		return false;
	}

	@Override
	public StationWriterParameters getParameters(final User operating) {
		final StationWriterParameters result = new StationWriterParameters(3);
		result.addEnum(0, "Granularity", TD, TD_Option.values());
		result.add(1, "Year", Integer.toString(TimeUtils.currentYear()));
		result.add(2, "Month (For " + TD_Option.raw.getDescription() + ")", null);
		return result;
	}

	@Override
	public void setParameters(final String[] parameterValues) throws Exception {
		// Resetting to the defaults first keeps values from an earlier call from carrying over;
		// each parse below keeps the default on any failure, so an unknown granularity falls back
		// to annual.
		TD = TD_Option.annual;
		year = 0;
		month = 0;
		try {
			TD = TD_Option.valueOf(parameterValues[0]);
		} catch (Exception iae) {
		}
		try {
			// For annual output an unparsable year stays 0, which write turns into the yearless
			// statistics URI; for raw output it falls back to the current year.
			year = Integer.parseInt(parameterValues[1]);
		} catch (Exception capitulationUnneeded) {
			if (TD == TD_Option.raw)
				year = TimeUtils.currentYear();
		}
		try {
			// Month is read only for raw output; a missing or bad value leaves it 0, which selects
			// the whole-year counts URI.
			if (TD == TD_Option.raw)
				month = Integer.parseInt(parameterValues[2]);
		} catch (Exception m) {
		}
	}

	enum TD_Option implements NameDescriptionInterface {
		annual("Annual statistics"), raw("Raw counts");
		private final String desc;

		private TD_Option(final String d) {
			desc = d;
		}

		public String getId() {
			return name();
		}

		public String getDescription() {
			return desc;
		}
	}

	private int month = 0;
	private TD_Option TD = TD_Option.annual;

	@Override
	protected void writeHeader(final PrintStream ps, final SiteGroup group, final User operating) throws Exception {
		// The field and a local are assigned together; write and writeFooter use the field.
		GCFMScriptWriter gcfm = this.gcfm = new GCFMScriptWriter(ps);
		final StringBuilder result = new StringBuilder("Import ");
		result.append(TD.getDescription());
		result.append(" from " + group.getDescription());
		// Example: annual granularity, group "North", year 2023 gives "Import Annual statistics
		// from North for 2023"; with year 0 the " for" part is left off.
		if (year > 0)
			result.append(" for " + year);
		gcfm.printTitleAndComment(result.toString(), null, new GCFMTrafficServerVersionSupplier(), operating.getEmail());
	}

	@Override
	protected void writeFooter(final OutputStream out, final User operating) throws Exception {
		gcfm.close();
	}

	private WimnetServiceImpl getService() {
		return WimnetWebHelper.getWimnetService();
	}

	private GCFMScriptWriter gcfm;

	@Override
	public void write(final PrintStream writer, final TrafficMonitoringStation station, final User operating) throws Exception {
		final String serviceID = getService().getConfiguration().getGCServiceID();
		String uri = null;
		// Raw with month > 0 gives the monthly URI and raw with month 0 gives the yearly counts;
		// annual with year > 0 gives that year's statistics, and annual with year 0 gives the URI
		// without a year.
		if (TD == TD_Option.raw)
			if (month > 0) {
				uri = GCFUriBuilderForTrafficServer.toStationMonthlyURI(serviceID, station.getClientID(), year, month);
			} else {
				uri = GCFUriBuilderForTrafficServer.toStationYearlyCountsURI(serviceID, station.getClientID(), year);
			}
		else {
			if (year > 0)
				uri = GCFUriBuilderForTrafficServer.toStationAnnualStatsURI(serviceID, station.getClientID(), year);
			else
				uri = GCFUriBuilderForTrafficServer.toStationAnnualStatsURI(serviceID, station.getClientID());
		}
		gcfm.printImportGCF(uri, "Import station " + station.getClientID());
	}

}
