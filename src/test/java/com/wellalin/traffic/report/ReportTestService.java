package com.wellalin.traffic.report;

import bias.app.BIAS;
import bias.app.BIASConfiguration;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.caldelin.wim.fhwa.FHWAClassifier;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.WimnetProgressMeter;
import bias.security.User;

import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.FilterSummary;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.ps.PsVehicleTalliesDB;
import com.wellalin.traffic.ps.StandardPsPublications2;
import com.wellalin.traffic.ps.StandardPsSite;
import com.wellalin.traffic.ps.StandardPsSiteGroup;
import com.wellalin.traffic.ps.StandardPsVehicle;
import com.wellalin.traffic.queries.UDVCQuery;
import com.wellalin.traffic.report.cache.ReportCacheItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The service as reports and exports reach it through WimnetWebHelper, built for tests behind the
 * licence: init() is never called, so there is no licence, program options store or Ps factory.
 * It gives the framework clock, a configuration with the default export limit and a temp dir, the
 * real Reporter over a cache in the given directory, the FHWA scheme F classifier under any
 * classifier name, the legal load calculator as the default enforcement filter (as without an FHWA
 * licence), tally and vehicle stores that hand the test's records of a location and period to the
 * consumer, in the order added, as the database stores do, and stores of the test's annual
 * publications, stations and their public station groups.
 */
public class ReportTestService extends WimnetServiceImpl
{
	private final Configuration conf;
	private final Reporter reporter;
	private final UDVCQuery classifiers;
	private final PsFactory ps;

	/** The records the stores produce. */
	public final List<WimnetTally> tallies = new ArrayList<WimnetTally>();
	public final List<Vehicle> vehicles = new ArrayList<Vehicle>();
	public final List<AnnualPublicationStationRecord> publications = new ArrayList<AnnualPublicationStationRecord>();
	public final List<TrafficMonitoringStation> stations = new ArrayList<TrafficMonitoringStation>();
	/** The public groups of each station, by station id. */
	public final Map<Integer, SiteGroupList> groups = new HashMap<Integer, SiteGroupList>();

	public ReportTestService(File dir) throws Exception
	{
		File ini = new File(dir, "bias.ini");
		// The framework clock runs in UTC, so the millisecond times of the tests fall on the same
		// hours wherever they run.
		Files.writeString(ini.toPath(), "bias.clock.timezone = UTC\n");
		// The framework is set up before any of it is used below.
		BIAS.init(new BIASConfiguration(ini));
		// The trailing separator lets a file name be appended directly.
		final String temp = new File(dir, "temp").getAbsolutePath() + File.separator;
		conf = new Configuration()
		{
			@Override
			public int getMaxExportDays()
			{
				// 366 days lets a report cover a whole year, even a leap year.
				return 366;
			}

			@Override
			public String getTempDir()
			{
				return temp;
			}
		};
		classifiers = new UDVCQuery()
		{
			@Override
			public VehicleClassifier getClassifier(String nameOrGCID)
			{
				// Any name or id gives a new FHWA classifier.
				return new FHWAClassifier();
			}

			@Override
			public EnforcementFilter getDefaultEnforcementFilter(TrafficMonitoringStation station)
			{
				return new CulwayLegalLoadCalculator();
			}
		};
		final PsVehicleTallies tallyStore = new PsVehicleTalliesDB()
		{
			@Override
			public PsExportTallies getProducer(int[] locids, WimnetProgressMeter pm)
			{
				// The property and laneUnited arguments are ignored.
				return (from, to, completeHours, property, laneUnited, consumer) -> produceTallies(locids, from, to,
						completeHours, consumer);
			}

			@Override
			public PsExportTallies getProducer(int locid, WimnetProgressMeter pm)
			{
				return getProducer(new int[] { locid }, pm);
			}
		};
		final PsVehicle vehicleStore = new StandardPsVehicle()
		{
			@Override
			public Vehicle getVehicle(int locid, long vehicleid)
			{
				// Returns the first vehicle added that matches, or null when none does.
				for (Vehicle v : vehicles)
					if (v.getLocId() == locid && v.getId() == vehicleid)
						return v;
				return null;
			}

			@Override
			public Vehicle getVehicle(long vehicleid)
			{
				for (Vehicle v : vehicles)
					if (v.getId() == vehicleid)
						return v;
				return null;
			}

			@Override
			public PsExportVehicle getProducer(int locid, WimnetProgressMeter meter)
			{
				return new PsExportVehicle()
				{
					public FilterSummary produceFromLocation(long from, long to, int numAxles, int numGroups,
							int vehClass, double speedFrom, double speedTo, double weightFrom, double weightTo, int tag,
							boolean getAxles, int maxnumber, VehicleFilter consumer) throws Exception
					{
						return produceVehicles(locid, from, to, maxnumber, consumer);
					}

					public FilterSummary produceFromLocation(long from, long to, int numAxles, int numGroups,
							int vehClass, int tag, boolean getAxles, int maxnumber, VehicleFilter consumer)
							throws Exception
					{
						return produceVehicles(locid, from, to, maxnumber, consumer);
					}
				};
			}
		};
		final PsPublications pubStore = new StandardPsPublications2()
		{
			@Override
			public void getRecords(String sitesCondition, int year, String property, int[] monthIndices,
					boolean jj_publii_only, VehicleFilter filter) throws Exception
			{
				// Only the year and the property are matched. The sites condition, months and last
				// flag are ignored.
				for (AnnualPublicationStationRecord rec : publications)
					if (rec.getYear() == year && rec.equalsProperty(property))
						filter.consumeOther(rec);
			}
		};
		final PsSite siteStore = new StandardPsSite()
		{
			@Override
			public TrafficMonitoringStation getStation(PsSiteSingleStationSearchKey search, Object operand,
					boolean includeRelatedRecords) throws Exception
			{
				for (TrafficMonitoringStation stn : stations)
					if (stn.getClientID().equalsIgnoreCase(String.valueOf(operand)) || operand.equals(stn.getId()))
						return stn;
				// An unknown station throws rather than returning null.
				throw new Exception("no station " + operand);
			}
		};
		final PsSiteGroup groupStore = new StandardPsSiteGroup()
		{
			@Override
			public SiteGroupList getPublicStationGroups(int siteid)
			{
				// A station with no groups gets an empty list, never null.
				return groups.containsKey(siteid) ? groups.get(siteid) : new SiteGroupList();
			}
		};
		ps = new PsFactory()
		{
			@Override
			public PsPublications getPsPublications()
			{
				return pubStore;
			}

			@Override
			public PsSite getPsSite()
			{
				return siteStore;
			}

			@Override
			public PsSiteGroup getPsSitegroup()
			{
				return groupStore;
			}

			@Override
			public PsVehicleTallies getPsVehicleTallies()
			{
				return tallyStore;
			}

			@Override
			public PsVehicle getPsVehicle()
			{
				return vehicleStore;
			}
		};
		// The report cache lives in the given directory.
		reporter = new Reporter(new File(dir, "cache").getAbsolutePath());
		// This is registered last, once every field is set, because from here on the helper hands
		// out this object.
		WimnetWebHelper.setWimnetService(this);
	}

	/**
	 * Hands over the test's tallies of the listed locations in [from, to), in the order added.
	 * When complete hours are asked for, sub-period tallies are left out. A location listed twice
	 * hands over its tallies twice.
	 */
	private int produceTallies(int[] locids, long from, long to, boolean completeHours, VehicleFilter consumer)
			throws Exception
	{
		int n = 0;
		for (WimnetTally t : tallies)
		{
			for (int locid : locids)
			{
				if (t.getLocId() == locid && t.getTime() >= from && t.getTime() < to
						&& !(completeHours && t.isSubPeriod()))
				{
					consumer.consume(t);
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Hands over at most maxnumber of the location's vehicles in [from, to), in the order added. A
	 * negative maxnumber means no limit, and 0 hands over none.
	 */
	private FilterSummary produceVehicles(int locid, long from, long to, int maxnumber, VehicleFilter consumer)
			throws Exception
	{
		FilterSummary result = new FilterSummary();
		for (Vehicle v : vehicles)
		{
			if (v.getLocId() == locid && v.getTime() >= from && v.getTime() < to
					&& (maxnumber < 0 || result.numberVehiclesOut < maxnumber))
			{
				consumer.consume(v);
				result.numberVehiclesOut++;
			}
		}
		return result;
	}

	/**
	 * Station S1 of two lanes: location 101 (lane 1, channel 1, direction 1 to 5) and location 102
	 * (lane 2, channel 2, direction 5 to 1).
	 */
	public static TrafficMonitoringStation station()
	{
		TrafficMonitoringStation stn = new TrafficMonitoringStation(0);
		stn.setClientID("S1");
		// getStation finds this station by "S1" or by 7.
		stn.setId(7);
		stn.addPosition(101, 1, 1, 1, 5);
		stn.addPosition(102, 2, 2, 5, 1);
		return stn;
	}

	/**
	 * Runs a report on the whole station, combined or per location, in this thread through the
	 * Reporter, and gives its cache item.
	 */
	public ReportCacheItem run(String report, TrafficMonitoringStation stn, boolean combine, long from, long to,
			Properties args) throws Exception
	{
		ReportRequest req = ReportRequest.createSiteStream(report, new User("tester"), stn, "0",
				Stream.STREAM_TYPE.SITE, combine, from, to, null, null, 0, null, true, args, "\n");
		// The report runs synchronously in the calling thread.
		return reporter.report(req, 0, WimnetProgressMeter.createDummy(req.getUser()));
	}

	@Override
	public PsFactory getPs()
	{
		return ps;
	}

	@Override
	public Configuration getConfiguration()
	{
		return conf;
	}

	@Override
	public Reporter getReporter()
	{
		return reporter;
	}

	@Override
	public UDVCQuery getUDVCQuery()
	{
		return classifiers;
	}
}
