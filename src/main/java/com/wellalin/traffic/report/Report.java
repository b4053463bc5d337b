/*
 * Report base class. report() takes the request out of a cache item and picks one of four
 * overridable doReport methods by request type. It stamps each result with the report id and
 * version, the time range, the stream and the creation time, then writes it back to the cache. The
 * meter passed to report() is kept in a field, so vehicle producers created by the helpers during
 * that run receive it. Subclasses read data through the helpers. These wrap the caller's
 * VehicleFilter in optional reclassify, time and event stages, run a vehicle or tally producer
 * from the service, then clear the stages they added. Each default doReport method calls a
 * ThrowWimnetException helper instead of building a result, so a subclass overrides only the
 * request types it supports.
 */
package com.wellalin.traffic.report;

import bias.jsp.ParameterNotFoundException;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VirtualStationGroup_AllStations;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.SQLException;

public abstract class Report
{

	/**
	 * Copies identifying fields onto a result. streamId is 0 for non-site, group and combined
	 * results, and the station's location id for single-station results.
	 */
	private void updateResultInfo(ReportRequest request, ReportResult result, int streamId, int streamType)
	{
		result.setReportName(this.getInfo().getId());
		result.setStreamId(streamType, streamId);
		result.setFromTime(request.getFromTime());
		result.setToTime(request.getToTime());
		result.setReportVersion(this.getInfo().getVersion());
		result.setCreated(request.getCreated());
	}

	/**
	 * Meter for the run in progress. report() sets it before dispatching, getMeter() hands it to
	 * vehicle producers, and the failure path of report() reports to it.
	 */
	private WimnetProgressMeter currentMeter;

	protected WimnetProgressMeter getMeter()
	{
		return this.currentMeter;
	}

	protected void setMeter(WimnetProgressMeter value)
	{
		this.currentMeter = value;
	}

	/**
	 * Runs one request from start to end. Any exception that leaves the dispatch marks the whole
	 * cache item failed and skips reportComplete(). This covers a failing combined, group or
	 * non-site report. In per-station mode, a station's failure is instead written as that
	 * station's error.
	 */
	public final void report(ReportCacheItem cache, WimnetProgressMeter meter)
	{
		this.setMeter(meter);
		System.currentTimeMillis();
		try
		{
			ReportRequest req = cache.getRequest();
			if (req.getRequesttype() == ReportRequest.TYPE_NONSITES)
			{
				ReportResult result = doReport(req);
				updateResultInfo(req, result, 0, req.getStreamType());
				cache.writeResultData(result);
			}
			else if (req.getRequesttype() == ReportRequest.TYPE_SITEGROUP)
			{
				ReportResult result = this.doReportGroup(req, req.getSitegroup());
				updateResultInfo(cache.getRequest(), result, 0, req.getStreamType());
				cache.writeResultData(result);
			}
			else if (req.getRequesttype() == ReportRequest.TYPE_ONESITE)
			{
				int[] locids = req.getLocIds();
				 if( locids.length > 0 || locids.length == 0)
				{
					if (req.shouldCombineResults())
					{
						// An empty location list also takes the combined path, so doReportCombined
						// must accept zero ids. Exactly one id goes to doReportSingle, and that id
						// becomes the stream id.
						if (locids.length > 1 || locids.length == 0)
						{
							ReportResult result = this.doReportCombined(req, locids);
							updateResultInfo(req, result, 0, req.getStreamType());
							cache.writeResultData(result);
						}
						else
						{


							ReportResult result = this.doReportSingle(req, locids[0]);
							updateResultInfo(req, result, locids[0], req.getStreamType());
							cache.writeResultData(result);
						}
					}
					else
					{
						// Without combining, each station gets its own result or error entry. With
						// an empty list nothing is written before reportComplete().
						for (int i = 0; i < locids.length; i++)
						{
							try
							{


								ReportResult result = this.doReportSingle(req, locids[i]);
								updateResultInfo(req, result, locids[i], req.getStreamType());
								cache.writeResultData(result);

							}
							catch (WimnetException ex)
							{
								cache.writeError(locids[i], ex);
								// a missing parameter stops the remaining stations
								if (ex.getCause() instanceof ParameterNotFoundException)
									break;
							}
							catch (Throwable ex)
							{
								// Failures that are not WimnetExceptions are wrapped before they
								// are stored, and the loop then moves on to the next station.
								cache.writeError(locids[i], WimnetException.unknownException(ex, null));
							}
						}
					}
				}


			}
			cache.reportComplete();
		}
		catch (Exception ex)
		{
			// The failure goes to the meter first, then to the cache. An exception from
			// reportFailed is swallowed so it cannot replace the original failure.
			currentMeter.error(this.getInfo().getId(), ex);
			try
			{
				cache.reportFailed(ex);
			}
			catch (Exception notImportant)
			{
			}
		}
	}

	protected WimnetServiceImpl getService()
	{
		return WimnetWebHelper.getWimnetService();
	}

	protected SiteGroup getStationGroup(String stationGroupName) throws Exception
	{

		// The all-stations name is answered with a virtual group object rather than looked up in
		// the site-group store.
		if (VirtualStationGroup_AllStations.matches(stationGroupName))
			return new VirtualStationGroup_AllStations();
		return getService().getPs().getPsSitegroup().getSiteGroup(stationGroupName);
	}

	protected StationList getStationsInGroup(String stationGroupName, boolean extendedProperties,
			boolean attachLocations) throws Exception
	{
		StationList result = new StationList();
		// The all-stations name searches with PsSiteSearchKey.ALL and no key value. Any other name
		// searches by station group. Both branches fill the same list.
		if (VirtualStationGroup_AllStations.matches(stationGroupName))
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, extendedProperties, attachLocations,
					-1, result);
		else
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroupName,
					extendedProperties, attachLocations, -1, result);
		return result;

	}

	protected PooledConnection getTalliesDB() throws Exception
	{
		// If the tallies data source cannot be fetched, the registry loads it and the fetch is
		// tried once more. A second failure propagates to the caller.
		try
		{

			return DataSourceManager.get(this, "tallies");

		}
		catch (Exception ex)
		{
			getService().getPs().getPsDBRegistry().loadDB("tallies");
			return DataSourceManager.get(this, "tallies");
		}
	}

	protected PooledConnection getVehicleDB(int locid) throws Exception
	{
		// A station's data source is named by its location id as text, e.g. id 42 looks up "42".
		// If that fails and the registry cannot load it either, the tallies database is returned
		// instead.
		try
		{
			return DataSourceManager.get(this, Integer.toString(locid));
		}
		catch (Exception ex)
		{
			try
			{
				getService().getPs().getPsDBRegistry().loadDB(locid);
				return DataSourceManager.get(this, Integer.toString(locid));
			}
			catch (Exception ex2)
			{
				return getTalliesDB();
			}
		}

	}

	protected void getVehiclesFromLocations(ReportRequest request, int[] locids, VehicleFilter filter, int maxnumber,
			boolean getAxles) throws Exception
	{
		// Stations are processed in array order with the same filter and maxnumber. An exception
		// from one station stops the rest.
		for (int i = 0; i < locids.length; i++)
		{
			getVehiclesFromLocation(request, locids[i], filter, maxnumber, getAxles);
		}
	}

	protected void getVehiclesFromLocation(long fromTime, long toTime, int targetLocId, VehicleFilter filter,
			int numAxles, int numGroups, int vehicleClass, int tagId, boolean getAxles) throws Exception
	{
		try
		{
			// The producer receives the current meter. The -1 fills the slot where the
			// request-based overload passes maxnumber. SQL errors are handed on with the location
			// id as context.
			PsVehicle.PsExportVehicle psExport = getService().getPs().getPsVehicle().getProducer(targetLocId, getMeter());
			psExport.produceFromLocation(fromTime, toTime, numAxles, numGroups, vehicleClass, tagId, getAxles, -1,
					filter);
		}
		catch (SQLException ex)
		{
			ThrowWimnetException.SQLException(ex, targetLocId);
		}

	}

	/**
	 * Each enabled stage joins the chain built so far and becomes its new head. With all three
	 * enabled, the head is the event filter, which wraps the time filter, which wraps the
	 * classifier, which wraps the caller's filter.
	 */
	protected void getVehiclesFromLocation(ReportRequest request, int targetLocId, VehicleFilter filter, int maxnumber,
			boolean getAxles) throws Exception
	{
		TrafficMonitoringStation spn = request.getSite();
		TimeFilter tf = null;
		VehicleFilter ef = null;
		VehicleClassifier vc = null;
		try
		{
			VehicleFilter _filter = filter;
			if (request.shouldReclassify())
			{
				vc = request.getVehicleClassifier();
				vc.setOverrideClassification(true);
				vc.join(_filter);
				_filter = vc;
				// Axle data is requested whenever reclassifying, whatever getAxles the caller
				// passed.
				getAxles = true;
			}
			if (request.shouldTimeFilter())
			{
				try
				{
					// A station with no time filter throws here. The exception is ignored and the
					// chain continues without a time stage.
					tf = request.getTimeFilter(targetLocId);
					tf.join(_filter);
					_filter = tf;
				}
				catch (Exception noTimeFilterTypeForThisStation)
				{
				}
			}

			if (request.shouldEventFilter())
			{
				try
				{
					// A failure to get or join the event filter leaves the chain unchanged. If get
					// succeeded but join failed, ef is still cleared below.
					ef = request.getEventFilter();
					ef.join(_filter);
					_filter = ef;
				}
				catch (Exception ex)
				{
				}
			}
			PsVehicle.PsExportVehicle psExport = getService().getPs().getPsVehicle().getProducer(targetLocId, getMeter());
			// Only the head of the chain is initialised, with the request's site and arguments,
			// before any vehicle is produced.
			_filter.init(spn, request.getArgs());
			psExport.produceFromLocation(request.getFromTime(), request.getToTime(), -1, -1, -1, -1, getAxles,
					maxnumber, _filter);
		}
		catch (SQLException ex)
		{
			ThrowWimnetException.SQLException(ex, request);
		}
		// The added stages are cleared only when the try block completes or its SQLException
		// handler returns normally.
		if (vc != null)
			vc.clear();
		if (tf != null)
			tf.clear();
		if (ef != null)
			ef.clear();
	}

	protected void getTalliesFromLocations(ReportRequest request, int[] locids, VehicleFilter filter,
			boolean getAllProperties, boolean completeHoursOrSubPeriods) throws Exception
	{
		// All locations share one tally producer. The per-station time filter is chosen per tally
		// by InsaneTallyTimeFilter. Unlike the single-location variants, a SQLException here
		// propagates unwrapped.
		PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer(locids, null);
		VehicleFilter _filter = filter;
		InsaneTallyTimeFilter timeFilter = null;
		if (request.shouldTimeFilter())
		{
			timeFilter = new InsaneTallyTimeFilter(request);
			timeFilter.join(_filter);
			_filter = timeFilter;
		}
		// When getAllProperties is true the property argument is null; otherwise it is "numvehs".
		export.getTallies(request.getFromTime(), request.getToTime(), completeHoursOrSubPeriods,
				getAllProperties ? null : "numvehs", true, _filter);
		if (timeFilter != null)
			timeFilter.clear();
	}

	/**
	 * Caches the time filter of the most recent location id. Consecutive tallies from one station
	 * reuse it, and a new lookup happens only when the location id changes. A station without a
	 * time filter lets every tally pass.
	 */
	private static class InsaneTallyTimeFilter extends VehicleFilter
	{
		private ReportRequest req;

		private InsaneTallyTimeFilter(ReportRequest request)
		{
			req = request;

		}

		/**
		 * -1 forces a lookup on the first tally.
		 */
		private int lastLocID = -1;
		private TimeFilter lastTimeFilter = null;

		public boolean doFilter(WimnetTally tly)
		{
			if (tly.getLocId() != this.lastLocID)
			{
				this.lastLocID = tly.getLocId();
				lastTimeFilter = null;
				try
				{
					lastTimeFilter = req.getTimeFilter(tly.getLocId());
				}
				catch (Exception ex)
				{
				}
			}
			// Only the tally's time is tested. A tally whose time the station's filter rejects
			// returns false.
			if (lastTimeFilter != null)
				return lastTimeFilter.doFilter(tly.getTime());
			else
				return true;
		}
	}

	/**
	 * Each location is fetched separately, in array order, with its own producer and its own time
	 * filter.
	 */
	protected void getTalliesFromLocations(ReportRequest request, int[] locids, VehicleFilter filter, String property,
			boolean completeHoursOrSubPeriods) throws Exception
	{
		for (int i = 0; i < locids.length; i++)
			getTalliesFromLocation(request, locids[i], filter, property, completeHoursOrSubPeriods);

	}

	/**
	 * Variant with explicit times. No request-based stages are added; the filter is passed as
	 * given.
	 */
	protected void getTalliesFromLocation(long fromTime, long toTime, int targetLocId, VehicleFilter filter,
			boolean getAllProperties, boolean completeHoursOrSubPeriods) throws Exception
	{
		try
		{
			PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer(targetLocId, null);
			export.getTallies(fromTime, toTime, completeHoursOrSubPeriods, getAllProperties ? null : "numvehs", true,
					filter);
		}
		catch (SQLException ex)
		{
			ThrowWimnetException.SQLException(ex, targetLocId);
		}
	}

	protected void getTalliesFromLocation(ReportRequest request, int targetLocId, VehicleFilter filter,
			boolean getAllProperties, boolean completeHoursOrSubPeriods) throws Exception
	{
		// Same time-stage wrapping as the vehicle path. A station without a time filter falls back
		// to the caller's filter.
		VehicleFilter _filter = filter;
		VehicleFilter timeFilter = null;
		if (request.shouldTimeFilter())
		{
			try
			{
				timeFilter = request.getTimeFilter(targetLocId);
				timeFilter.join(_filter);
				_filter = timeFilter;
			}
			catch (Exception ex)
			{
			}
		}
		try
		{
			PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer(targetLocId, null);

			export.getTallies(request.getFromTime(), request.getToTime(), completeHoursOrSubPeriods,
					getAllProperties ? null : "numvehs", true, _filter);
		}
		catch (SQLException ex)
		{
			ThrowWimnetException.SQLException(ex, targetLocId);
		}
		// Cleared only when the try block completes or its SQLException handler returns normally.
		if (timeFilter != null)
			timeFilter.clear();
	}

	private void getTalliesFromLocation(ReportRequest request, int targetLocId, VehicleFilter filter, String property,
			boolean completeHoursOrSubPeriods) throws Exception
	{
		// Like the boolean overload, but the property name is passed straight to getTallies, where
		// the other overloads pass null or "numvehs".
		VehicleFilter _filter = filter;
		VehicleFilter timeFilter = null;
		if (request.shouldTimeFilter())
		{
			try
			{
				timeFilter = request.getTimeFilter(targetLocId);
				timeFilter.join(_filter);
				_filter = timeFilter;
			}
			catch (Exception noTimeFilterTypeForThisStation)
			{
			}
		}
		try
		{
			PsVehicleTallies.PsExportTallies export = getService().getPs().getPsVehicleTallies().getProducer(targetLocId, null);

			export.getTallies(request.getFromTime(), request.getToTime(), completeHoursOrSubPeriods, property, true,
					_filter);
		}
		catch (SQLException ex)
		{
			ThrowWimnetException.SQLException(ex, targetLocId);
		}
		if (timeFilter != null)
			timeFilter.clear();
	}

	/**
	 * The id and version go into every result. The id is also used in meter errors, debug output
	 * and toString.
	 */
	public abstract ReportInfo getInfo();


	/**
	 * Default for single-station requests. The null return is reached only if the helper call
	 * returns.
	 */
	protected ReportResult doReportSingle(ReportRequest request, int streamid) throws Exception
	{
		ThrowWimnetException.reportNotAvailable(this, "single");
		return null;
	}

	/**
	 * Default for requests that combine several stations. This is also reached with an empty
	 * location list.
	 */
	protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception
	{
		ThrowWimnetException.reportCannotCombine(this);
		return null;
	}

	protected ReportResult doReportGroup(ReportRequest request, String sitegroup) throws Exception
	{
		ThrowWimnetException.reportNotAvailable(this, "group");
		return null;
	}


	protected ReportResult doReport(ReportRequest request) throws Exception
	{
		ThrowWimnetException.reportNotAvailable(this, "nonsite");
		return null;
	}

	/**
	 * Prints "<id>:<value>" on one line to standard output.
	 */
	protected void debug(Object value)
	{
		System.out.print(this.getInfo().getId());
		System.out.print(':');
		System.out.println(value);
	}

	protected void debug(double value)
	{
		this.debug(Double.toString(value));
	}

	/**
	 * Creates an empty, uniquely named file in the configured temp directory and returns its
	 * absolute path. The dot is added here, so ext goes without one, e.g. ("rep", "csv") gives
	 * rep<digits>.csv. File.createTempFile rejects a prefix shorter than three characters.
	 */
	protected String createTempFile(String pre, String ext) throws Exception
	{
		String dir = getService().getConfiguration().getTempDir();
		java.io.File d = new java.io.File(dir);
		d.mkdirs(); // the temp dir may not exist yet
		return java.io.File.createTempFile(pre, "." + ext, d).getAbsolutePath();
	}

	/**
	 * Final, so every report prints as its id.
	 */
	public final String toString()
	{
		return this.getInfo().getId();
	}

	
}
