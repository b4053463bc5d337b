/*
 * Reads, writes, deletes and tags vehicle and axle records through the pooled vehicle-database
 * connections PsBase gives for each location, taking most SQL by number from QueryStringResource.
 * init must run first, because it supplies the configuration and compatibility options that the
 * producers, the tag cache path and the choice of export path read. Every vehicle row goes through
 * one shared column mapping into a Vehicle or VehicleSummary. Axle masses and spacings are then
 * filled either from the vehicle row (one or two axles) or from per-axle rows. Bulk reads stream
 * vehicles into VehicleFilter consumers, either through day-paged SQL built here or through one
 * numbered query, and tag changes are buffered in a per-user file that is written to the database
 * when the consumer closes.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficTag;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.FilterSummary;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.apputils.jdbc.RDBMS_Idiosyncrasy;

import java.io.File;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StandardPsVehicle extends PsBase implements com.wellalin.traffic.ps.PsVehicle {

	
	/**
	 * Binds the location id at paramId when the storage needs it and reports whether it did. Here
	 * it binds nothing and returns false; an overriding class can bind and return true.
	 * produceFromLocationOLD uses the return value to decide whether the following filter
	 * parameters move up one place.
	 */
	protected boolean setLocIdParam(java.sql.PreparedStatement stmt, int paramId, int locid) throws Exception {
		return false;
	}

	/**
	 * Must run before any producer, consumer or query method. It stores the service and takes from
	 * it the compatibility options and configuration that getProducer,
	 * createStandardPsExportVehicleImpl, getTagConsumer and the top-load consumers read.
	 */
	@Override	// set parent reference
	public void init(WimnetServiceImpl s) throws Exception {
		this.service = s;
		this.compatibility = this.service.getCompatibility();
		this.config = this.service.getConfiguration();
	}


	/**
	 * The compatibility option fixes which export path the producer uses: day-paged SQL or the
	 * numbered old query. The meter is attached only when one is given, so a null meter leaves the
	 * producer without progress reporting.
	 */
	@Override
	public PsExportVehicle getProducer(int locid, WimnetProgressMeter meter) throws Exception {
		StandardPsExportVehicleImpl result = createStandardPsExportVehicleImpl(locid, compatibility.useNewOrOldPerVehicleSelection());
		if (meter != null)
			result.setProgressMeter(meter);
		return result;
	}
	
	/**
	 * Several locations go to StandardPsMultiLocExportVehicleImpl, which receives this object and
	 * the meter as given (possibly null), together with the threading option from the
	 * compatibility settings.
	 */
	@Override
	public PsExportVehicle getProducer(int[] locids, WimnetProgressMeter meter)  throws Exception {
		return new StandardPsMultiLocExportVehicleImpl(locids, meter, this, compatibility.useMultiLocThreading());
	}

	/**
	 * The import consumer writes to the tables named vehicles and axles for the owner operator id
	 * and counts through the given meter; the location is set after construction rather than
	 * passed in.
	 */
	@Override
	public VehicleConsumer getConsumer(User user, int locid, String ownerOpID, WimnetProgressMeter.MeterCounter meter) throws Exception {
		PsImportVehicle result = new PsImportVehicle4(user, this, ownerOpID, "vehicles", "axles", meter);
		result.setLocId(locid);
		return result;
	}
	
	/**
	 * Tags given to the returned consumer go to a file under the configured report cache directory
	 * and reach the database only when the consumer is closed.
	 */
	@Override
	public final TagConsumer getTagConsumer(User user, int locid) throws Exception {
		return new TagWithCacheFileImpl(new File(this.config.getReportCacheDir()), user, this, locid);
	}

	/**
	 * Progress counts locations: the target is the array length, and i+1 is reported after each
	 * location whether it succeeded or not. An SQLException for one location goes to the meter and
	 * the loop moves on to the next; without a meter it is dropped. Any other exception type ends
	 * the loop and propagates.
	 */
	@Override
	public void clearTags(User user, int[] locIds, long fromDateInclusive,
			long toDateInclusive, WimnetProgressMeter mUntag) throws Exception {
		if (mUntag != null)
			mUntag.setProgressTarget(locIds.length);
		
		for (int i = 0; i < locIds.length; i++) {
			try {
				clearTags(user, locIds[i], fromDateInclusive, toDateInclusive);
			} catch (SQLException ex) {
				if (mUntag != null)
					mUntag.error("location " + locIds[i], ex);
			}
			
			if (mUntag != null)
				mUntag.progress(i+1);
		}
	}

	/**
	 * Runs query 118 once for the location, with 0 as the first parameter, the inclusive bounds as
	 * java.sql.Date values in the second and third, and the location slot fourth. The connection
	 * and statement are released even when the update fails.
	 */
	protected void clearTags(User user, int locid, long fromDateInclusive,
			long toDateInclusive) throws Exception {
		PooledConnection m_Connection = super.getVehicleDB(user, locid);
		java.sql.PreparedStatement stmt_veh = null;
		java.sql.Date f = new java.sql.Date(fromDateInclusive);
		java.sql.Date t = new java.sql.Date(toDateInclusive);
		try {
			stmt_veh = m_Connection.prepareStatement(QueryStringResource.getQuery(118));
			stmt_veh.setInt(1, 0);
			stmt_veh.setDate(2, f);
			stmt_veh.setDate(3, t);
			this.setLocIdParam(stmt_veh, 4, locid);
			stmt_veh.executeUpdate();
		}
		finally {
			release(m_Connection, stmt_veh, null);
			
		}
	}
	
	/**
	 * Shared step of deleteVehicle. It checks the numbered query text and the connection before
	 * preparing, binds the vehicle id first and the location slot second, and returns the update
	 * count. It closes its statement but leaves the connection to the caller.
	 */
	private int prepAndRunVehDelete(PooledConnection m_Connection, int qryID, int locid, long vehid) throws Exception {
		String qry = QueryStringResource.getQuery(qryID);
		if (qry == null)
			throwException("Query was null", qryID);
		if (qry.length() < 2)
			throwException("Query length was too small", qryID);
		
		if (m_Connection.isDead())
			throwException("Connection is dead",locid);
		
		java.sql.PreparedStatement stmt = null;
		try {
			stmt = m_Connection.prepareStatement(qry);
			stmt.setLong(1, vehid);
			this.setLocIdParam(stmt, 2, locid);
			
			return stmt.executeUpdate();
		}
		finally {
			if (stmt != null)
				stmt.close();
		}
		
	}
	
	/**
	 * The three deletes run in a fixed order: query 214 into the axle count, 213 into the comment
	 * count, 215 into the vehicle count. Each uses a freshly obtained connection that is released
	 * straight after, so one failing step does not stop the next. The error field holds the axle
	 * step's failure unless the vehicle step also fails and replaces it; a failure in the comments
	 * step is not recorded.
	 */
	@Override
	public VehicleDeletionInfo deleteVehicle(User user, int locid, long vehid)
			throws Exception {
		PooledConnection m_Connection = null;
		VehicleDeletionInfo result = new VehicleDeletionInfo();
		m_Connection = super.getVehicleDB(user, locid);
		try {
			result.setAxles(prepAndRunVehDelete(m_Connection, 214, locid, vehid));
		} catch(Exception ex) {
			result.error = ex;
		}
		finally {
			release(m_Connection, null, null);
		}
		
		// A new connection is taken for each step, because the previous one was released in the
		// finally block above.
		m_Connection = super.getVehicleDB(user, locid);
		try {
			result.setComments(prepAndRunVehDelete(m_Connection, 213, locid, vehid));
		} catch(Exception e) {
		}
		finally {
			release(m_Connection, null, null);
		}
		
		m_Connection = super.getVehicleDB(user, locid);
		try {
			result.setVehicles(prepAndRunVehDelete(m_Connection, 215, locid, vehid));
		} catch(Exception ex) {
			result.error = ex;
		}
		finally {
			release(m_Connection, null, null);
		}
		
		return result;
	}


	@Override
	public VehicleDeletionInfo clear(User user, int locid) throws Exception {
		// Deletes from epoch 0 up to a hundred years past the current time from TimeUtils.now, so
		// the range covers every vehicle dated before that bound.
		return deleteVehiclesByDate(user, locid, TimeUtils.now(true) + 100L * TimeUtils.MSEC_IN_YEAR);
	}
	
	private VehicleDeletionInfo deleteVehiclesByDate(User user, int locid, long to) throws Exception {
		return deleteVehiclesByDate(user, locid, 0, to);
	}

	/**
	 * Both statements are prepared before either runs. Query 176 runs first and fills
	 * deletedAxles, then 177 fills deletedVehicles, each bound with the same dates and location
	 * slot. Both statements are closed before the connection is released.
	 */
	@Override
	public VehicleDeletionInfo deleteVehiclesByDate(User user, int locid, long from,
			long to) throws Exception {
		VehicleDeletionInfo result = new VehicleDeletionInfo();
		Date f = new Date(from);
		Date t = new Date(to);
		PooledConnection m_Connection = super.getVehicleDB(user, locid);
		try {
			java.sql.PreparedStatement stmt1 = m_Connection.prepareStatement(QueryStringResource.getQuery(176));
			java.sql.PreparedStatement stmt2 = m_Connection.prepareStatement(QueryStringResource.getQuery(177));
			try {
				stmt1.setDate(1, f);
				stmt1.setDate(2, t);
				this.setLocIdParam(stmt1, 3, locid);
				stmt2.setDate(1, f);
				stmt2.setDate(2, t);
				this.setLocIdParam(stmt2, 3, locid);
				result.deletedAxles = stmt1.executeUpdate();
				result.deletedVehicles = stmt2.executeUpdate();
				
			}
			finally {
				stmt1.close();
				stmt2.close();
			}
		}
		finally {
			release(m_Connection, null, null);
			
		}
		return result;
	}
	
	
	/**
	 * Deletes an inclusive range of numVehs ids starting at fromvehid: fromvehid 100 and numVehs 5
	 * bind 100 and 104. A count of zero or less returns an empty result without taking a
	 * connection. Axle rows (query 97) go before vehicle rows (query 83), and each statement is
	 * closed before the next is prepared.
	 */
	@Override
	public VehicleDeletionInfo deleteVehiclesById(User user, int locid, long fromvehid, long numVehs) throws Exception {
		VehicleDeletionInfo result = new VehicleDeletionInfo();
		
		if (numVehs <= 0)
			return result;

		PooledConnection m_Connection = super.getVehicleDB(user, locid);
		try {
			java.sql.PreparedStatement stmt_DeleteAxles = m_Connection.prepareStatement(QueryStringResource.getQuery(97));
			try {
				stmt_DeleteAxles.setLong(1, fromvehid);
				stmt_DeleteAxles.setLong(2, fromvehid + numVehs-1);
				this.setLocIdParam(stmt_DeleteAxles, 3, locid);

				result.deletedAxles = stmt_DeleteAxles.executeUpdate();
			} finally {
				stmt_DeleteAxles.close();
			}

			java.sql.PreparedStatement stmt_DeleteVehicle = m_Connection.prepareStatement(QueryStringResource.getQuery(83));
			try {
				stmt_DeleteVehicle.setLong(1, fromvehid);
				stmt_DeleteVehicle.setLong(2, fromvehid + numVehs-1);
				this.setLocIdParam(stmt_DeleteVehicle, 3, locid);
				
				result.deletedVehicles = stmt_DeleteVehicle.executeUpdate();
			} finally {
				stmt_DeleteVehicle.close();
			}
		} finally {
			release(m_Connection, null, null);
		}
		return result;
	}

	@Override
	public String toString() {
		return "PsVehicle";
	}	
	

	@Override
	public Vehicle getVehicle(int locid, long vehicleid) throws Exception {
		return getVehicle(locid, vehicleid, true);
	}
	
	/**
	 * Without a location, query 141 is used with no location slot, and the location stored in the
	 * vehicle comes from column 19 of the row instead of the argument.
	 */
	@Override
	public Vehicle getVehicle(long vehicleid) throws Exception {
		return getVehicle(0, vehicleid, false);
	}

	@Override
	public void get_ByAxlesAndGroups(int locationId, long fromTime, long toTime, int numOfAxles, int groupNum, VehicleFilter consumer) throws Exception {
		// -1 leaves class and tag open; a maximum of 0 returns every vehicle
		getProducer(locationId, null).produceFromLocation(fromTime, toTime, numOfAxles, groupNum, -1, -1, true, 0, consumer);
	}

	/**
	 * Streams the same way as get_ByAxlesAndGroups, but only the class is fixed. Axle count,
	 * groups and tag stay open at -1, axles are loaded, and there is no limit.
	 */
	@Override
	public void get_ByVehicleClass(int locationId, long fromTime, long toTime, int vClass, VehicleFilter consumer) throws Exception {
		getProducer(locationId, null).produceFromLocation(fromTime, toTime, -1, -1, vClass, -1, true, 0, consumer);
	}

	/**
	 * The ids are read first (query 125) and each vehicle is then loaded in full, with its axles,
	 * as {@link #getVehicle(long)} loads it, in id order.
	 */
	@Override
	public void get_ByVehID(long fromId, long toId, VehicleFilter consumer) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		// The id query runs on the connection for location 0, with no user.
		PooledConnection m_Connection = super.getVehicleDB(null, 0);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(125));
			stmt.setLong(1, fromId);
			stmt.setLong(2, toId);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		finally {
			release(m_Connection, stmt, rs);
		}
		// Ids are sorted here, so the consumer sees ascending order whatever order the query
		// returns. Each id is then loaded on its own connection after the first one is released,
		// and an id whose vehicle comes back null is skipped.
		Collections.sort(ids);
		for (long id : ids) {
			Vehicle veh = getVehicle(id);
			if (veh != null)
				consumer.consume(veh);
		}
	}

	/**
	 * Loads one full vehicle. With useOrGetLocID the row is selected by id and location (query
	 * 127); otherwise it is selected by id alone (query 141) and the location is read from the
	 * row. Axles are then filled by axle count: one axle takes the steer mass, two axles split the
	 * gross mass into steer mass and remainder, and more axles are read from a separate axle
	 * query. Returns null when no row matches.
	 */
	private Vehicle getVehicle(int locid, long vehicleid, boolean useOrGetLocID) throws Exception {
		Vehicle veh = null;
		PooledConnection m_Connection = super.getVehicleDB(null, locid);
		java.sql.PreparedStatement stmt_veh = null;
		java.sql.ResultSet rsv = null;
		try {
			String qry = QueryStringResource.getQuery(useOrGetLocID ? 127 : 141);
			stmt_veh = m_Connection.prepareStatement(qry);
			stmt_veh.setLong(1, vehicleid);
			if (useOrGetLocID)
				this.setLocIdParam(stmt_veh, 2, locid);
			rsv = stmt_veh.executeQuery();
			if (rsv.next()) { 
				veh = convertResultSetToVehicle4(locid, rsv, true, !useOrGetLocID);
				int naxles = veh.numberOfAxles();
				if (naxles > 0) {
					// Column 10 is the gross mass in thousandths, so 42000 gives 42.0. It is first
					// put on axle 0 with zero spacing, as a default that the cases below
					// overwrite.
					double gvm = (rsv.getFloat(10) / 1000.0);
					veh.getAxle(0).setSpacing(0.0);
					veh.getAxle(0).setMass(gvm);
					switch (naxles) {
						case 1: {
							// A single axle carries the steer mass from column 14, which replaces
							// the gross mass set above.
							double steermass = (rsv.getFloat(14) / 1000.0);
							veh.getAxle(0).setMass(steermass);
							break;
						}
						
						case 2: {
							//read steer mass at front, gvm less steer mass at rear
							double steermass = (rsv.getFloat(14) / 1000.0);
							// Example: a gross mass of 18000 and a steer mass of 6000 give 6.0 on
							// axle 0 and 12.0 on axle 1.
							veh.getAxle(0).setMass(steermass);
							veh.getAxle(1).setMass(gvm - steermass);
							// Column 8 divided by 1000 becomes the rear axle's spacing; a zero
							// value falls back to the vehicle length.
							double wbase = rsv.getInt(8) / 1000.0;
							if (wbase == 0)
								wbase = veh.getLength();
							veh.getAxle(1).setSpacing(wbase);
							break;
						}
						
						default: {
							// Three or more axles read one row per axle from query 86 (with
							// location) or 88 (without), in the order returned, and the i-th row
							// fills axle i. Column 1 divided by 1000 is the mass, passed to
							// setMassDist with the distribution from column 3; column 2 divided by
							// 1000 is the spacing.
							String qry2 = QueryStringResource.getQuery(useOrGetLocID ? 86 : 88);
							java.sql.PreparedStatement stmt_axle = m_Connection.prepareStatement(qry2);
							stmt_axle.setLong(1, veh.getId());
							if (useOrGetLocID)
								this.setLocIdParam(stmt_axle, 2, locid);
							try {
								java.sql.ResultSet rsa = stmt_axle.executeQuery();
								int i = 0;
								while (rsa.next()) { 
									double massTn = (rsa.getFloat(1) / 1000.0F); 
									double distrib = rsa.getFloat(3); 
									veh.getAxle(i).setMassDist(massTn, distrib);
									veh.getAxle(i).setSpacing((rsa.getInt(2) / 1000.0F));
									i++;
								}
								rsa.close();
							}
							finally {
								stmt_axle.close();
							}
							break;
						}
					}
					
				}
			}		
		}
		finally {
			release(m_Connection, stmt_veh, rsv);
			
		}
		
		return veh;
	}
	
	/**
	 * Shared column mapping for vehicle rows: 1 id, 2 and 3 date and time joined by
	 * convertVehTime, 4 axle count, 5 groups, 6 speed, 7 length, 8 wheelbase, 10 gross mass, 11
	 * and 12 classes, 13 tare, 16 flow, 17 tag, 18 vendor status, and 19 the location only when
	 * useLocIDInResult is set. Columns 9 and 15 are not read. fullOrSummary true builds a Vehicle
	 * sized for its axles; false builds a VehicleSummary that also carries the steer mass from
	 * column 14. Length, wheelbase and masses are divided by 1000. Callers whose column 19 holds
	 * other data must pass false.
	 */
	protected static Vehicle convertResultSetToVehicle4(int locid, java.sql.ResultSet rs, boolean fullOrSummary, boolean useLocIDInResult) throws Exception {
		Vehicle veh;
		if (fullOrSummary)
			veh = new Vehicle(rs.getInt(4));
		else {
			VehicleSummary veh2 = new VehicleSummary();
			veh2.setNumberOfAxles(rs.getInt(4));
			veh2.setSteerMass(rs.getInt(14) / 1000.0);
			veh = veh2;
		}
		
		veh.setId(rs.getLong(1));
		veh.setTime(convertVehTime(rs.getDate(2), rs.getDouble(3)) );
		veh.setNumberOfGroups(rs.getInt(5));
		veh.setSpeed(rs.getFloat(6));
		veh.setLength(rs.getInt(7) / 1000.0);
		veh.setWheelbase(rs.getInt(8) / 1000.0);
		veh.setGrossMass(rs.getInt(10) / 1000.0);
		veh.setVehicleClass(rs.getInt(11));
		veh.setVehicleClass2(rs.getInt(12));
		veh.setTareMass(rs.getInt(13) / 1000.0);
		veh.setFlowvalue(rs.getInt(16));
		veh.setTransmetrictag(rs.getInt(17));
		veh.setVendorstatus(rs.getInt(18));
		veh.setLocId(useLocIDInResult ? rs.getInt(19) : locid);
		return veh; 
	}
	
	/**
	 * Selects the vehicles in the clock hour that contains time. For example, 14:37:12 gives
	 * 14:00:00 to 15:00:00. The date parameters are the calendar days of those two instants, and
	 * their times go as TimeUtils.windowsTime values; a zero upper time is raised to 1. max stops
	 * the list at that many rows. A max of 0 or less never equals the counter, which starts at 1,
	 * so every row is returned.
	 */
	@Override
	public VehicleList vehiclesInHourSummary(int locid, long time, int max) throws Exception {
		// This truncates to the start of the hour.
		GregorianCalendar gc1 = TimeUtils.newCalendar(time);
		gc1.set(GregorianCalendar.MINUTE, 0);
		gc1.set(GregorianCalendar.SECOND, 0);
		gc1.set(GregorianCalendar.MILLISECOND, 0);
		
		// gc2 is a copy one hour later. Starting from 23:00 it lands on the next day, so fromDate
		// and toDate then differ.
		GregorianCalendar gc2 = TimeUtils.newCalendar(gc1.getTimeInMillis());
		gc2.add(GregorianCalendar.HOUR_OF_DAY, 1);
		java.util.Date 
			fromDate = TimeUtils.newCalendar(gc1.get(GregorianCalendar.YEAR), gc1.get(GregorianCalendar.MONTH), gc1.get(GregorianCalendar.DATE)).getTime(),
			toDate = TimeUtils.newCalendar(gc2.get(GregorianCalendar.YEAR), gc2.get(GregorianCalendar.MONTH), gc2.get(GregorianCalendar.DATE)).getTime();
		
		PooledConnection m_Connection = super.getVehicleDB(null, locid);
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try {
			String sql = QueryStringResource.getQuery(128);
			stmt = m_Connection.prepareStatement(sql);
			m_Connection.setDate(stmt, 1, fromDate);
			double timeA = TimeUtils.windowsTime(gc1.getTimeInMillis());
			stmt.setDouble(2, timeA);
			m_Connection.setDate(stmt, 3, toDate);
			double timeB = TimeUtils.windowsTime(gc2.getTimeInMillis());
			if (timeB == 0)
				timeB = 1;
			stmt.setDouble(4, timeB);
			this.setLocIdParam(stmt, 5, locid);
			rs = stmt.executeQuery();
			VehicleList res = new VehicleList();
			int i = 0;
			while (rs.next()) {
				Vehicle veh = convertResultSetToVehicle4(locid, rs, false, false);
				res.add(veh);
				if (++i == max)
					break;
			}
			return res;
		}
		finally {
			release(m_Connection, stmt, rs);
			
		}
	}
	
	
	/**
	 * Reads per-location counts from query 210 on the home connection. The locations are written
	 * into the SQL as an OR clause: {3, 7} gives (v.loc_id = 3 OR v.loc_id = 7). The array needs
	 * at least one element, because the first is read without a check.
	 */
	@Override
	public List<PsVehicle_VehicleCountAtLocation> vehiclesInHourCount(int[] locIDs, long fromDate, long toDate) throws Exception {
		ArrayList<PsVehicle_VehicleCountAtLocation> result = new ArrayList<PsVehicle_VehicleCountAtLocation>();

		PooledConnection m_Connection = super.getHomeConnection(null);
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try {
			StringBuilder locs = new StringBuilder("(");
			locs.append("v.loc_id = "); locs.append(locIDs[0]);
			for (int i = 1; i < locIDs.length; i++) {
				locs.append(" OR v.loc_id = "); locs.append(locIDs[i]);
			}
			locs.append(")");
			
			String sql = QueryStringResource.formatQuery(210, new String[] {locs.toString()});
			stmt = m_Connection.prepareStatement(sql);
			m_Connection.setDate(stmt, 1, fromDate);

			rs = stmt.executeQuery();
			
			// Rows are grouped by runs of equal location id in column 1. A new record starts
			// whenever the id changes, beginning from a sentinel of -1, so the query's row order
			// decides whether a location gets one record or several. Column 2 is the index into
			// vehiclesPerHour and column 3 is the value stored there.
			PsVehicle_VehicleCountAtLocation rec = new PsVehicle_VehicleCountAtLocation(-1);
			while (rs.next()) {
				int locID = rs.getInt(1);
				if (locID != rec.locID) {
					rec = new PsVehicle_VehicleCountAtLocation(locID);
					result.add(rec);
				}
				rec.vehiclesPerHour[rs.getInt(2)] = rs.getInt(3);
			}
		}
		finally {
			release(m_Connection, stmt, rs);
		}
			
		return result;
	}
	
	/**
	 * One prepared statement (query 122) is reused for every id, and each result set is closed
	 * before the next id. Each id that finds a row adds one summary and ids without a row are
	 * skipped, so the list follows the order of vehids.
	 */
	@Override
	public VehicleList vehiclesSummary(int locid, long[] vehids) throws Exception {
		VehicleList res = new VehicleList();
		PooledConnection m_Connection = super.getVehicleDB(null, locid);
		java.sql.PreparedStatement stmt = null;
		try {
			stmt = m_Connection.prepareStatement(QueryStringResource.getQuery(122));
			for (int i = 0; i < vehids.length; i++) {
				stmt.setLong(1, vehids[i]);
				java.sql.ResultSet rs = stmt.executeQuery();
				try {
					if (rs.next()) {
						Vehicle veh = convertResultSetToVehicle4(locid, rs, false, false);
						res.add(veh);
					}
				}
				finally {
					rs.close();
				}
			}
			return res;
		}
		finally {
			release(m_Connection, stmt, null);
			
		}
	}

	/**
	 * Binds only the group count and the vehicle id; the location picks the connection but is not
	 * passed to the query.
	 */
	@Override
	public void assignGroups(User user, int locid, long vehid, int numGroups) throws Exception {
		PooledConnection m_Connection = super.getVehicleDB(user, locid);
		java.sql.PreparedStatement stmtSet = null;
		try {
			stmtSet = m_Connection.prepareStatement(QueryStringResource.getQuery(119));
			stmtSet.setInt(1, numGroups);
			stmtSet.setLong(2, vehid);
			stmtSet.executeUpdate();
		}
		finally {
			release(m_Connection, stmtSet, null);
			
		}
	}
	
	/**
	 * Moves the times of the vehicles in the id range by whole seconds and returns how many were
	 * moved. A shift of zero returns 0 without touching the database. Each row's date (column 2)
	 * and the time elements from its column 3 are joined into one calendar instant before the
	 * shift, so a move can cross midnight: 23:59:30 plus 45 seconds becomes 00:00:15 of the next
	 * day, which changes the stored date as well as the time.
	 */
	@Override
	public int shiftTimes(User user, int locid, long fromvehid, long tovehid, final int amount_in_seconds) throws Exception {
		if (amount_in_seconds == 0)
			return 0;
		PooledConnection m_Connection = super.getVehicleDB(user, locid);
		java.sql.PreparedStatement stmtGet = null;
		java.sql.ResultSet rs = null;
		try {
			stmtGet = m_Connection.prepareStatement(QueryStringResource.getQuery(79));
			stmtGet.setLong(1, fromvehid);
			stmtGet.setLong(2, tovehid);
			this.setLocIdParam(stmtGet, 3, locid);
			java.sql.PreparedStatement stmtShiftVeh = m_Connection.prepareStatement(QueryStringResource.getQuery(80));
			java.sql.PreparedStatement stmtShiftAxle = m_Connection.prepareStatement(QueryStringResource.getQuery(222));
			try {
				rs = stmtGet.executeQuery();
				int i = 0;
				while (rs.next()) {
					java.util.GregorianCalendar gc = TimeUtils.newCalendar(rs.getDate(2).getTime());
					TimeUtils.TimeElements te = TimeUtils.windowsTimeToArray(rs.getDouble(3));
					gc.set(GregorianCalendar.HOUR_OF_DAY, te.hour);
					gc.set(GregorianCalendar.MINUTE, te.minute);
					gc.set(GregorianCalendar.SECOND, te.second);
					gc.set(GregorianCalendar.MILLISECOND, te.millisecond);
					gc.add(GregorianCalendar.SECOND, amount_in_seconds);
					
					stmtShiftVeh.setDate(1, new java.sql.Date( gc.getTime().getTime() ));
					stmtShiftVeh.setDouble(2, TimeUtils.windowsTime( gc.getTimeInMillis() ));
					long id = rs.getLong(1);
					stmtShiftVeh.setLong(3, id);
					this.setLocIdParam(stmtShiftVeh, 4, locid);
					stmtShiftVeh.executeUpdate();
					
					// The axle rows of the same vehicle get only the new date, through query 222
					// bound by vehicle id.
					stmtShiftAxle.setDate(1, new java.sql.Date( gc.getTime().getTime() ));
					stmtShiftAxle.setLong(2, id);
					stmtShiftAxle.executeUpdate();
					i++;
				}
				return i;
			}
			finally {
				stmtShiftVeh.close();
				stmtShiftAxle.close();
			}
		}
		finally {
			release(m_Connection, stmtGet, rs);
		
		}
	}
		
	
	
	/**
	 * Returns 0 when the count query yields no row.
	 */
	@Override
	public int countVehicles(int locid) throws Exception {
		PooledConnection conn = super.getVehicleDB(null, locid);
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			ps = conn.prepareStatement(QueryStringResource.getQuery(123));
			this.setLocIdParam(ps, 1, locid);
			rs = ps.executeQuery();
			if (!rs.next())
				return 0;
			return rs.getInt(1);
			
		}
		finally {
			super.release(conn, ps, rs);
		
		}
		
	}
	
	
	/**
	 * Reads per-site daily counts from query 209 for the named group on the home connection. Rows
	 * are grouped by runs of equal site id in column 1, in the order returned, and each row puts
	 * column 3 into countByDate under the date from column 2.
	 */
	@Override
	public List<PsVehicle_VehicleDataExtentAtStation> countVehiclesInGroup(String groupName, long dateFrom, long dateTo) throws Exception {
		PooledConnection conn = super.getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<PsVehicle_VehicleDataExtentAtStation> result = new ArrayList<PsVehicle_VehicleDataExtentAtStation>();
		try {
			ps = conn.prepareStatement(QueryStringResource.getQuery(209));
			ps.setString(1, groupName);
			conn.setDate(ps, 2, dateFrom);
			conn.setDate(ps, 3, dateTo);
			rs = ps.executeQuery();
			
			PsVehicle_VehicleDataExtentAtStation stationData = new PsVehicle_VehicleDataExtentAtStation(-1);
			while (rs.next()) {
				int siteID = rs.getInt(1);
				if (siteID != stationData.siteID) {
					stationData = new PsVehicle_VehicleDataExtentAtStation(siteID);
					result.add(stationData);
				}
				stationData.countByDate.put(rs.getDate(2), rs.getInt(3));
			}
		}
		finally {
			super.release(conn, ps, rs);
		}
		
		return result;
	}
	
	
	/**
	 * The returned consumers keep a connection open between calls and must be closed.
	 */
	@Override
	public HighestAxleLoadConsumer getTopAxleLoadsConsumer(User user, int topNumber) throws Exception {
		return new HighestAxleLoadConsumerImpl(user, this, topNumber);
	}

	@Override
	public HighestVehicleLoadConsumer getTopVehicleLoadsConsumer(User user, int topNumber) throws Exception {
		return new HighestVehicleLoadConsumerImpl(user, this, topNumber);
	}
	
	
	
	/**
	 * Shared state of the top-load consumers: one connection and one prepared statement, kept for
	 * the location queried last. currentLocId starts at -1, so the first call always prepares. A
	 * call for another location closes the old resources and prepares afresh. close releases the
	 * connection, the statement and the last result set through the owning StandardPsVehicle.
	 */
	static class AbstractHighestLoadConsumerImpl implements AutoCloseable {
		protected int currentLocId = -1;
		protected final StandardPsVehicle psVeh;
		protected PooledConnection conn;
		protected java.sql.PreparedStatement ps = null;
		protected java.sql.ResultSet rs = null;
		protected final User user;
		protected final int topNumber;
		
		protected AbstractHighestLoadConsumerImpl(User user, StandardPsVehicle psVeh, int topNumber) {
			this.user = user;
			this.psVeh = psVeh;
			this.topNumber = topNumber;
		}
		
		@Override
		public void close() {
			psVeh.release(conn, ps, rs);
		}
	}
	
	
	static class HighestAxleLoadConsumerImpl extends AbstractHighestLoadConsumerImpl implements HighestAxleLoadConsumer {
		private HighestAxleLoadConsumerImpl(User user, StandardPsVehicle psVeh, int topNumber) {
			super(user, psVeh, topNumber);
		}
		
		/**
		 * The SQL uses the database type's select-top syntax: topNumber rows ordered by axle mass
		 * descending, with a location condition only when the storage type holds several
		 * locations. The statement is reused for later calls on the same location. Masses and
		 * spacings are divided by 1000, and dates become milliseconds.
		 */
		@Override
		public List<PsVehicle_AxleInVeh> getTopAxles(int locid, long dateFrom, long dateTo) throws Exception {
			if (this.currentLocId != locid) {
				close();
				conn = psVeh.getVehicleDB(user, locid);
				RDBMS_Idiosyncrasy.SelectTopSQLSyntax sql = conn.getDBType().createRDBMS().getSelectTopSQL();
				String SQL = null;
				if (this.psVeh.compatibility.getVBVStorageType().hasMultipleLocations()) 
					SQL = sql.toSQL("veh_id, axle_id, axle_mass, axle_space, veh_date", "axles", "veh_date >= ? AND veh_date < ? AND loc_id = ?", "axle_mass DESC", this.topNumber);
				else 
					SQL = sql.toSQL("veh_id, axle_id, axle_mass, axle_space, veh_date", "axles", "veh_date >= ? AND veh_date < ?", "axle_mass DESC", this.topNumber);
				
				ps = conn.prepareStatement(SQL);
				currentLocId = locid;
			}
			
			List<PsVehicle_AxleInVeh> result = new ArrayList<PsVehicle_AxleInVeh>();
			
			ps.setDate(1, new java.sql.Date(dateFrom));
			ps.setDate(2, new java.sql.Date(dateTo));
			psVeh.setLocIdParam(ps, 3, locid);
			
			rs = ps.executeQuery();

			while(rs.next()) {
				PsVehicle_AxleInVeh a = new PsVehicle_AxleInVeh(locid, rs.getLong(1), rs.getInt(2), rs.getDouble(3)/1000d, rs.getDouble(4)/1000d, rs.getDate(5).getTime());
				result.add(a);
			}
			
			return result;
		}
	}
	
	
	static class HighestVehicleLoadConsumerImpl extends AbstractHighestLoadConsumerImpl implements HighestVehicleLoadConsumer {
		private HighestVehicleLoadConsumerImpl(User user, StandardPsVehicle psVeh, int topNumber) {
			super(user, psVeh, topNumber);
		}
		
		@Override
		public List<PsVehicle_HighestVehicleLoads> getTopVehicles(int locid, long dateFrom, long dateTo) throws Exception {
			ArrayList<PsVehicle_HighestVehicleLoads> result = new ArrayList<PsVehicle_HighestVehicleLoads>();
			for (int naxles = 0; naxles < 16; naxles++) {
				List<PsVehicle_HighestVehicleLoads> d = getTopVehicles(locid, naxles, dateFrom, dateTo);
				result.addAll(d);
			}
			return result;
		}
		
		/**
		 * This statement always has a location condition. The location id is bound directly as the
		 * third parameter and the axle count as the fourth. Gross mass and wheelbase are divided
		 * by 1000.
		 */
		public List<PsVehicle_HighestVehicleLoads> getTopVehicles(int locid, int naxles, long dateFrom, long dateTo) throws Exception {
			if (this.currentLocId != locid) {
				close();
				conn = psVeh.getVehicleDB(user, locid);
				RDBMS_Idiosyncrasy.SelectTopSQLSyntax sql = conn.getDBType().createRDBMS().getSelectTopSQL();
				final String SQL = sql.toSQL("veh_id, veh_numaxles, veh_gvm, veh_wbase, veh_date", "vehicles", 
						"veh_date >= ? AND veh_date < ? AND loc_id = ? AND veh_numaxles = ?", "veh_gvm DESC", this.topNumber);
				
				ps = conn.prepareStatement(SQL);
				currentLocId = locid;
			}
			
			List<PsVehicle_HighestVehicleLoads> result = new ArrayList<PsVehicle_HighestVehicleLoads>();
			
			ps.setDate(1, new java.sql.Date(dateFrom));
			ps.setDate(2, new java.sql.Date(dateTo));
			ps.setInt(3, locid);
			ps.setInt(4, naxles);
			
			rs = ps.executeQuery();

			while(rs.next()) {
				int veh_numaxles = rs.getInt(2);
				int veh_gvm = rs.getInt(3);
				int veh_wbase = rs.getInt(4);
				long time = rs.getDate(5).getTime();
				PsVehicle_HighestVehicleLoads a = new PsVehicle_HighestVehicleLoads(locid, 
						rs.getLong(1), 
						veh_gvm/1000.0d, 
						veh_wbase/1000.0d,
						time, veh_numaxles);
				result.add(a);
			}
			
			return result;
		}
	}
	
	/**
	 * A null filter takes the aggregate-query path; otherwise vehicles are streamed and their
	 * statistics are computed in memory per class.
	 */
	@Override
	public List<PsVehicle_VehicleQuickStats> getVehicleQuickStats(int locid, long from, long to, VehicleQuickStatsFilter filter, WimnetProgressMeter meter) throws Exception {
		ArrayList<PsVehicle_VehicleQuickStats> result = new ArrayList<PsVehicle_VehicleQuickStats>();

		if (filter == null)
			doGetVehicleQuickStats(locid, from, to, result, meter);
		else
			doGetVehicleQuickStats(locid, from, to, filter, result, meter);

		return result;
	}
	
	/**
	 * Query 205 returns one row per group. Column 1 goes to the constructor argument that the
	 * filtered path fills with the vehicle class; it is followed by the count and then min,
	 * average and max triples for length, wheelbase, speed, gross mass and axle count. Only length
	 * and wheelbase are divided by 1000.
	 */
	private void doGetVehicleQuickStats(int locid, long from, long to, List<PsVehicle_VehicleQuickStats> result, WimnetProgressMeter meter) throws Exception {
		String sql = QueryStringResource.getQuery(205);
		PooledConnection m_Connection = getVehicleDB(null, locid);
		java.sql.PreparedStatement stmt_List = null;
		java.sql.ResultSet rs = null;
		
		try {
			stmt_List = m_Connection.prepareStatement(sql);
			m_Connection.setDate(stmt_List, 1, from);
			m_Connection.setDate(stmt_List, 2, to);
			this.setLocIdParam(stmt_List, 3, locid);
			
			rs = stmt_List.executeQuery();
			
			while (rs.next()) {
				int i = 1;
				PsVehicle_VehicleQuickStats summary = new PsVehicle_VehicleQuickStats(rs.getInt(i++));
				
				// each statistic is stored as min, avg, max
				summary.count = rs.getInt(i++);
				summary.length[0] = rs.getDouble(i++) / 1000;
				summary.length[1] = rs.getDouble(i++) / 1000;
				summary.length[2] = rs.getDouble(i++) / 1000;
				
				summary.wbase[0] = rs.getDouble(i++) / 1000;
				summary.wbase[1] = rs.getDouble(i++) / 1000;
				summary.wbase[2] = rs.getDouble(i++) / 1000;
				
				
				summary.speed[0] = rs.getDouble(i++);
				summary.speed[1] = rs.getDouble(i++);
				summary.speed[2] = rs.getDouble(i++);
				
				summary.gvm[0] = rs.getDouble(i++);
				summary.gvm[1] = rs.getDouble(i++);
				summary.gvm[2] = rs.getDouble(i++);
				
				summary.naxles[0] = rs.getDouble(i++);
				summary.naxles[1] = rs.getDouble(i++);
				summary.naxles[2] = rs.getDouble(i++);
				
				result.add(summary);
			}
		}
		finally {
			release(m_Connection, stmt_List, rs);
		}
		
	}
	
	/**
	 * Every filter is left open at -1, and a maxnumber of -1 means no limit. Speed and weight
	 * bounds of -1 add no condition, because both -1 >= 0 and -1 > -1 are false. The filter
	 * decides whether axles are loaded, and computeStats is read after the export returns.
	 */
	private void doGetVehicleQuickStats(int locid, long dateFrom, long dateTo, VehicleQuickStatsFilter filter, List<PsVehicle_VehicleQuickStats> result, WimnetProgressMeter meter) throws Exception {
		PsExportVehicle ps = this.getProducer(locid, meter);
		GetVehicleQuickStatsFilter outputFilter = new GetVehicleQuickStatsFilter(filter);
		ps.produceFromLocation(dateFrom, dateTo, -1, -1, -1, -1D, -1D, -1D, -1D, -1, filter.getNeedsAxles(), -1, outputFilter);
		
		result.addAll(outputFilter.computeStats());
	}
	
	
	/**
	 * Keeps a running min, sum and max over a three-slot array held elsewhere, laid out as min,
	 * average, max. The constructor seeds min with Double.MAX_VALUE and max with its negative, so
	 * the first add sets both. recompute writes sum/count into the average slot; with a count of 0
	 * it sets min and max to 0 and leaves the average slot unchanged. Example: adding 3, 5 and 10
	 * gives min 3, sum 18, average 6 and max 10.
	 */
	static class StatData {
		public double sum;
		private final double[] min_avg_max;
		
		private StatData(double[] _min_avg_max) {
			this.min_avg_max = _min_avg_max;
			min_avg_max[0] = Double.MAX_VALUE;
			min_avg_max[2] = - Double.MAX_VALUE;
		}
		
		public void recompute(int count) {
			if (count > 0)
				min_avg_max[1] = sum / count;
			else {
				min_avg_max[0] = 0;
				min_avg_max[2] = 0;
			}
		}
		
		public void add(double value) {
			if (value < min_avg_max[0])
				min_avg_max[0] = value;
			if (value > min_avg_max[2])
				min_avg_max[2] = value;
			this.sum += value;
		}
	}
	
	
	/**
	 * The StatData fields wrap the arrays inherited from the superclass. Its constructor runs
	 * before these field initialisers, so the statistics are written straight into the arrays of
	 * the returned object.
	 */
	static class VehicleQuickStatsImpl extends PsVehicle_VehicleQuickStats {
		private final StatData _length = new StatData(this.length);
		private final StatData _wbase =  new StatData(this.wbase);
		private final StatData _gvm =  new StatData(this.gvm);
		private final StatData _speed =  new StatData(this.speed);
		private final StatData _naxles =  new StatData(this.naxles);
		
		/**
		 * Counts vehicles of this class that the filter excluded; they add nothing to count or to
		 * the statistics.
		 */
		public int notIncluded;
		
		public VehicleQuickStatsImpl(int vc) {
			super(vc);
		}
		
		public void addVehicle(Vehicle veh, boolean isSpeeding, boolean isGVMOver) {
			this.count++;

			_length.add( veh.getLength() );
			_wbase.add( veh.wheelBase() );
			_gvm.add( veh.getMass() );
			_speed.add( veh.getSpeed() );
			_naxles.add( veh.numberOfAxles() );
			
			// speeding and gvmover are two-slot counters: slot 1 counts vehicles the filter
			// flagged and slot 0 counts the rest.
			speeding[isSpeeding ? 1 : 0] ++;
			gvmover[isGVMOver ? 1 : 0] ++;
		}
		
		protected void recompute() {
			_length.recompute(this.count);
			_wbase.recompute(this.count);
			_gvm.recompute(this.count);
			_speed.recompute(this.count);
			_naxles.recompute(this.count);
		}
	};
	
	
	/**
	 * Groups vehicles by class in a map. An entry is made even for a vehicle the filter excludes,
	 * so a class seen only in excluded vehicles still appears, with count 0 and a minimum and
	 * maximum of 0.
	 */
	static class GetVehicleQuickStatsFilter extends VehicleFilter {
		private final VehicleQuickStatsFilter f;
		private final HashMap<Integer, VehicleQuickStatsImpl> results = new HashMap<Integer, VehicleQuickStatsImpl>();
		
		public GetVehicleQuickStatsFilter(VehicleQuickStatsFilter filter) {
			this.f = filter;
		}
		
		@Override
		public boolean doFilter(Vehicle veh) throws Exception {
			VehicleQuickStatsImpl vqs = results.get(veh.getVehicleClass());
			boolean shouldInclude = f.shouldInclude(veh);
			if (vqs == null) {
				vqs = new VehicleQuickStatsImpl(veh.getVehicleClass());
				results.put(veh.getVehicleClass(), vqs);
			}
			if (shouldInclude)
				vqs.addVehicle(veh, f.isSpeeding(veh), f.isGVMOverweight(veh));
			else
				vqs.notIncluded++;
			// Returns true for every vehicle, whether or not it was included.
			return true;
		}
		
		/**
		 * Finalises the averages through recompute and returns the per-class records sorted by
		 * their natural order, since the map gives none.
		 */
		public List<PsVehicle_VehicleQuickStats> computeStats() {
			ArrayList<PsVehicle_VehicleQuickStats> result = new ArrayList<PsVehicle_VehicleQuickStats>();
			
			for (VehicleQuickStatsImpl statsForClass : this.results.values()) {
				statsForClass.recompute();
				result.add(statsForClass);
			}
			
			Collections.sort(result);
			
			return result;
		}
	}
	
	/**
	 * Buffers tag operations in a file of fixed 18-byte records (type 1 byte, id 8, current tag 4,
	 * new tag 4, flag 1) at reportCacheDir/user name/traffictags/locid.tags. The file is opened
	 * for writing at construction, replacing any earlier content. On close it is replayed into the
	 * database through TagConsumerToDBImpl.
	 */
	static class TagWithCacheFileImpl implements TagConsumer {
		private final java.io.DataOutputStream fos;
		private final java.io.File tempFile;
		private User user;
		private StandardPsVehicle psV;
		private int locid;
		private int countTags = 0;
		
		
		private TagWithCacheFileImpl(File reportTempDir, User user, StandardPsVehicle psV, int locid) throws Exception {
			this.tempFile = new File(  new File( new File(reportTempDir, user.getName()), "traffictags" ), Integer.toString(locid) + ".tags" );
			// Creates any missing parent directories before the stream is opened.
			this.tempFile.getParentFile().mkdirs();
			this.fos = new java.io.DataOutputStream(new java.io.FileOutputStream(this.tempFile));
			this.user = user;
			this.psV = psV;
			this.locid = locid;
		}
		
		/**
		 * Record type 3 stores the current tag, so the replay can combine tags without reading the
		 * database. Type 2 stores 0 there and the replay reads the tag from the database; type 1
		 * sets the tag outright.
		 */
		@Override
		public void tag(long id, int newTag, int currentTag, boolean tagOrUntag) throws Exception {
			doWrite((byte) 3, id, currentTag, newTag, tagOrUntag );
		}
		
		@Override
		public void tag(long id, int newTag, boolean tagOrUntag) throws Exception {
			doWrite((byte) 2, id, 0, newTag, tagOrUntag );
		}
		
		
		@Override
		public void setToTag(long id, int tagid) throws Exception {
			doWrite((byte) 1, id, 0, tagid, true);
		}
	
		// record: type byte, vehicle id long, current tag int, new tag int, tag/untag boolean
		private void doWrite(byte recType, long vehid, int currentTag, int newTag, boolean tagOrUntag) throws Exception {
			// Each record is flushed at once, so everything written is in the file before close
			// reads it back.
			this.countTags++;
			this.fos.writeByte(recType);
			this.fos.writeLong(vehid);
			this.fos.writeInt(currentTag);
			this.fos.writeInt(newTag);
			this.fos.writeBoolean(tagOrUntag);
			this.fos.flush();
		}
		
		/**
		 * Replays the file in write order: type 1 goes to setToTag, 2 to tag without a current
		 * tag, and 3 to tag with the stored current tag. Records of any other type are read and
		 * ignored. Reading stops when the stream reports nothing available, and the database
		 * consumer is closed even if reading fails.
		 */
		public void loadToDB() throws Exception {
				TagConsumer impl = new TagConsumerToDBImpl(this.user, this.psV, this.locid);
				
				java.io.DataInputStream dis = null;
				try {
					//load from file and put tags
					dis = new java.io.DataInputStream(new java.io.FileInputStream(this.tempFile));
					while(dis.available() > 0) {
						byte recType = dis.readByte();
						long id = dis.readLong();
						int currentTag = dis.readInt();
						int newTag = dis.readInt();
						boolean tagOrUntag = dis.readBoolean();
						
						switch(recType) {
							case 2: {
								impl.tag(id, newTag, tagOrUntag);
								break;
							}
							
							case 1: {
								impl.setToTag(id, newTag);
								break;
							}
							
							case 3: {
								impl.tag(id, newTag, currentTag, tagOrUntag);
								break;
							}
						}
					}
					
				}
				finally {
					try {
						if (dis != null)
							dis.close();
					}
					finally{
						impl.close();
					}
				}
			
		}

		@Override
		public int numberOfTags() {
			return countTags;
		}

		/**
		 * Closes the output first so the file is complete, then replays it only if at least one
		 * tag was written. An IOException passes through unchanged and any other exception is
		 * wrapped in an IOException. The file is deleted in every case, including after a failed
		 * replay.
		 */
		@Override
		public void close()  throws java.io.IOException {
			this.fos.close();
			
			try {
				if (this.countTags == 0)
					return;
				try {
					loadToDB();
				}
				catch(java.io.IOException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new java.io.IOException(ex);
				}
			}
			finally {
				this.tempFile.delete();
			}
		}
	}
	
	/**
	 * Writes tags directly through one connection for the location. Two statements, query 116 to
	 * write a tag and query 127 to read a vehicle, are prepared at construction and kept until
	 * close. countTags counts completed writes.
	 */
	static class TagConsumerToDBImpl implements TagConsumer {
		private PooledConnection m_Connection;
		private java.sql.PreparedStatement stmt_TagVehicle;
		private java.sql.PreparedStatement stmt_veh;
		private StandardPsVehicle psV;
		private int locid;
		private int countTags;
		
		private TagConsumerToDBImpl(User user, StandardPsVehicle psV, int locid) throws Exception {
			this.m_Connection = psV.getVehicleDB(user, locid);
			this.stmt_TagVehicle = m_Connection.prepareStatement(QueryStringResource.getQuery(116));
			this.stmt_veh = m_Connection.prepareStatement(QueryStringResource.getQuery(127));
			this.psV = psV;
			this.locid = locid;
			
		}
		
		/**
		 * Merges newTag into the old tag value through TrafficTag.setTag with the given mode and
		 * writes the combined value.
		 */
		@Override
		public void tag(long vehicleid, int newTag, int oldTag, boolean mode) throws Exception {
			TrafficTag tt = new TrafficTag(oldTag);
			tt.setTag(newTag, mode);
			setToTag(vehicleid, tt.getData());
		}

		/**
		 * A negative tag is ignored. The current tag comes from column 17 of the vehicle row
		 * through the shared mapping; when no row matches, 0 is used as the old tag.
		 */
		@Override
		public void tag(long vehicleid, int newTag, boolean tagOrUntag) throws Exception {
			if (newTag < 0)
				return;
			int oldTag = 0;
			stmt_veh.setLong(1, vehicleid);
			this.psV.setLocIdParam(this.stmt_veh, 2, this.locid);
			java.sql.ResultSet rsv = stmt_veh.executeQuery();
			try {
				if (rsv.next())
					oldTag = StandardPsVehicle.convertResultSetToVehicle4(this.locid, rsv, false, false).getTransmetrictag();
			}
			finally {
				rsv.close();
			}
			tag(vehicleid, newTag, oldTag, tagOrUntag);
			
		}

		@Override
		public void setToTag(long vehicleid, int tagid) throws Exception {
			// A negative tag is ignored and not counted; otherwise the tag, vehicle id and
			// location slot are bound, and the count rises after the update.
			if (tagid < 0)
				return;
			stmt_TagVehicle.setInt(1, tagid);
			stmt_TagVehicle.setLong(2, vehicleid);
			this.psV.setLocIdParam(this.stmt_TagVehicle, 3, this.locid);
			stmt_TagVehicle.executeUpdate();
			this.countTags++;
		}

		@Override
		public void close() {
			// Errors while closing either statement are swallowed, so the connection is always
			// released.
			try {
				this.stmt_TagVehicle.close();
			}
			catch(Exception e) {
				
			}
			try {
				this.stmt_veh.close();
			}
			catch(Exception e) {
				
			}
			this.psV.release(this.m_Connection, null, null);
		}

		@Override
		public int numberOfTags() {
			return this.countTags;
		}
		
	}
	
	
	
	

	
	
	
	
	
	/**
	 * Both are set by init and are null before it runs.
	 */
	private Configuration config;
	private CompatibilityModeOptions compatibility;
	
	

	
	
	/**
	 * The first paging length is for exports with axles and the second for exports without,
	 * matching the constructor's parameter order.
	 */
	protected final StandardPsExportVehicleImpl createStandardPsExportVehicleImpl(int locid, boolean newOrOld) {
		return new StandardPsExportVehicleImpl(this, locid, newOrOld, this.compatibility.pagingNumberOfDays(true), this.compatibility.pagingNumberOfDays(false));
	}

	
	/**
	 * Splits [dateFrom, dateTo) into windows of daysPerPage calendar days, with the last window
	 * clipped to dateTo. With day offsets, 0 to 10 in pages of 3 gives [0,3), [3,6), [6,9) and
	 * [9,10). There is always at least one window; when dateFrom is not before dateTo, the single
	 * window runs from dateFrom to dateTo. The summary field collects the per-window results.
	 */
	private static class ExportDayPaging implements Iterable<long[]> {
		public final FilterSummary summary = new FilterSummary();
		private final List<long[]> fromTo = new ArrayList<long[]>();
		
		public ExportDayPaging(long dateFrom, long dateTo, int daysPerPage) {
			GregorianCalendar cal = TimeUtils.newCalendar(dateFrom);
			while(true) {
				long from = cal.getTimeInMillis();
				// Adding calendar days keeps the time of day of each boundary, even when a day is
				// not 24 hours long.
				cal.add(GregorianCalendar.DATE, daysPerPage);
				long to = cal.getTimeInMillis();
				if (to >= dateTo) {
					this.fromTo.add(new long[] { from, dateTo });
					break;
				}
				this.fromTo.add(new long[] { from, to });
			}
		}

		@Override
		public Iterator<long[]> iterator() {
			return this.fromTo.iterator();
		}
	}
	
	/**
	 * Export producer for one location. As a VehicleFilter it carries the location id and the
	 * FilterSummary that the produce methods return. newOrOld, fixed at construction, chooses
	 * between day-paged SQL built here and the numbered old query. The two paging lengths apply to
	 * exports with and without axles.
	 */
	public static class StandardPsExportVehicleImpl extends VehicleFilter implements PsExportVehicle {
		private WimnetProgressMeter meter;
		private StandardPsVehicle psBase;
		private final boolean newOrOld;
		private final int pagingNumberOfDays_Axles;
		private final int pagingNumberOfDays_NoAxles;
		
		private StandardPsExportVehicleImpl(StandardPsVehicle psV, int locid, boolean newOrOld, int pagingNumberOfDays_Axles, int pagingNumberOfDays_NoAxles) { 
			this.setLocId(locid);
			this.psBase = psV; 
			this.newOrOld = newOrOld; 
			this.pagingNumberOfDays_Axles = pagingNumberOfDays_Axles; 
			this.pagingNumberOfDays_NoAxles = pagingNumberOfDays_NoAxles; 
		}
		
		public void setProgressMeter(WimnetProgressMeter value) {
			this.meter = value;
		}


		@Override
		public FilterSummary produceFromLocation(long dateFrom, long dateTo, int numAxles, int numGroups, int vehClass, int tag, boolean getAxles, int maxnumber, VehicleFilter outputFilter) throws Exception {
			// Short form: the speed and weight bounds are passed as -1, which adds no speed or
			// weight condition.
			return produceFromLocation(dateFrom, dateTo, numAxles, numGroups, vehClass, -1, -1, -1, -1, tag, getAxles, maxnumber, outputFilter);
		}

		@Override
		public FilterSummary produceFromLocation(long dateFrom, long dateTo, 
				int numAxles, int numGroups, int vehClass, 
				double speedKmhFrom, double speedKmhTo, 
				double weightTnFrom, double weightTnTo, 
				int tag, boolean getAxles, int maxnumber, VehicleFilter outputFilter) throws Exception {
			
			// In the paged path, progress is a percentage of each window, so the meter runs from 0
			// to 100 again on every page. Each page's summary is added into the paging summary,
			// which is what gets returned.
			if (this.newOrOld) {
				if (this.meter != null)
					this.meter.setProgressTarget(100);
				
				ExportDayPaging paging = new ExportDayPaging(dateFrom, dateTo, getAxles ? this.pagingNumberOfDays_Axles : this.pagingNumberOfDays_NoAxles);
				for (long [] fromTo : paging) {
					FilterSummary summary = null;
					
					if (getAxles) {
						summary = produceFromLocationNEW_WithAxles(fromTo[0], fromTo[1], numAxles, numGroups, vehClass, speedKmhFrom, speedKmhTo, weightTnFrom, weightTnTo, tag, maxnumber, outputFilter);
					}
					else {
						summary = produceFromLocationNEW_NoAxles(fromTo[0], fromTo[1], numAxles, numGroups, vehClass, speedKmhFrom, speedKmhTo, weightTnFrom, weightTnTo, tag, maxnumber, outputFilter);
					}
					
					paging.summary.add(summary);
				}
						
				return paging.summary;
			}
			else {
				return produceFromLocationOLD(dateFrom, dateTo, numAxles, numGroups, vehClass, tag, getAxles, maxnumber, outputFilter);
			}
		}
		
		
		/**
		 * Reads vehicles without axles, as summaries. Location, axle count, groups, class, speed,
		 * weight and tag are written into the SQL as literals, and only the dates are bound. Any
		 * filter at -1 is left out. The speed upper bound is added only when it is above the lower
		 * one. Weights in tonnes are multiplied by 1000 to match veh_gvm, so 3.5 gives veh_gvm >=
		 * 3500.0. Rows come ordered by date, then id.
		 */
		private FilterSummary produceFromLocationNEW_NoAxles(long dateFrom, long dateTo, int numAxles, int numGroups, int vehClass, 
				double speedKmhFrom, double speedKmhTo, 
				double weightTnFrom, double weightTnTo, 
				int tag, int maxnumber, VehicleFilter outputFilter) throws Exception {
			
			long lastReport = 0;
			if (maxnumber <= 0)
				maxnumber = Integer.MAX_VALUE;
			
			int LOC_ID = super.getLocId();
			
			final StringBuilder query = new StringBuilder();
			query.append("SELECT ");
			query.append("v.veh_id, v.veh_date, v.veh_time, v.veh_numaxles, v.veh_numgroups, v.veh_speed, v.veh_length, v.veh_wbase, v.veh_gap, v.veh_gvm, v.veh_class, v.veh_class2, v.veh_tare, v.veh_steermass, v.veh_steerdistrib, v.veh_flow, v.veh_tag, v.veh_vendorcode ");
			query.append("FROM vehicles v ");
			query.append("WHERE v.loc_id = " + LOC_ID + " AND v.veh_date >= ? AND v.veh_date < ?");
			if (numAxles > -1)
				query.append(" AND v.veh_numaxles = " + numAxles);
			if (numGroups > -1)
				query.append(" AND v.veh_numgroups = " + numGroups);
			if (vehClass > -1)
				query.append(" AND v.veh_class = " + vehClass);
			if (speedKmhFrom >= 0)
				query.append(" AND v.veh_speed >= "+speedKmhFrom);
			if (speedKmhTo > speedKmhFrom)
				query.append(" AND v.veh_speed < "+speedKmhTo);
			if (weightTnFrom >= 0)
				query.append(" AND v.veh_gvm >= " + (weightTnFrom * 1000));
			if (weightTnTo > weightTnFrom)
				query.append(" AND v.veh_gvm < " + (weightTnTo * 1000));
			if (tag > -1)
				query.append(" AND v.veh_tag = " + tag);
			
			query.append(" ORDER BY v.veh_date, v.veh_id");
			
			PooledConnection m_Connection = psBase.getVehicleDB(null, LOC_ID);
			PreparedStatement stmt_veh = null;
			ResultSet rsvVehicles = null;
			try {
				stmt_veh = m_Connection.prepareStatement(query.toString());
				m_Connection.setDate(stmt_veh, 1, dateFrom);
				m_Connection.setDate(stmt_veh, 2, dateTo);
				
				rsvVehicles = stmt_veh.executeQuery();
				
				while (rsvVehicles.next()) {
					Vehicle currentVeh = convertResultSetToVehicle4(LOC_ID, rsvVehicles, false, false);
					outputFilter.consume(currentVeh);
					
					// Progress is reported at most every five seconds, as the share of the window
					// already passed: in a window of 86,400,000 ms, a vehicle 43,200,000 ms in
					// reports 50.
					if (meter != null && System.currentTimeMillis() - lastReport > 5000) {
						double progress = (double)(currentVeh.getTime() - dateFrom) / (dateTo - dateFrom);
						meter.progress((int)Math.rint(progress * 100));
						lastReport = System.currentTimeMillis();
					}

				}
			} finally {
				psBase.release(m_Connection, stmt_veh, rsvVehicles);
			}
			
			return super.getSummary();
		}
	

		/**
		 * Uses the same SQL and filters as the path without axles, plus a left join to axles. Each
		 * vehicle therefore yields one row per axle, or one row with null axle columns if it has
		 * none, ordered by date, vehicle id and axle id. Rows are folded back into vehicles: a
		 * change of id completes the pending vehicle, which is consumed before the next one
		 * starts.
		 */
		private FilterSummary produceFromLocationNEW_WithAxles(long dateFrom, long dateTo, int numAxles, int numGroups, int vehClass, 
				double speedKmhFrom, double speedKmhTo, 
				double weightTnFrom, double weightTnTo, 
				int tag, int maxnumber, VehicleFilter outputFilter) throws Exception {
			
			long lastReport = 0;
			if (maxnumber <= 0)
				maxnumber = Integer.MAX_VALUE;
			
			int LOC_ID = super.getLocId();
			
			final StringBuilder query = new StringBuilder();
			query.append("SELECT ");
			query.append("v.veh_id, v.veh_date, v.veh_time, v.veh_numaxles, v.veh_numgroups, v.veh_speed, v.veh_length, v.veh_wbase, v.veh_gap, v.veh_gvm, v.veh_class, v.veh_class2, v.veh_tare, v.veh_steermass, v.veh_steerdistrib, v.veh_flow, v.veh_tag, v.veh_vendorcode");
			query.append(", a.axle_mass, a.axle_space, a.axle_distrib, a.axle_id ");
			query.append("FROM vehicles v ");
			query.append("LEFT JOIN axles a ON v.veh_id = a.veh_id ");			
			query.append("WHERE v.loc_id = " + LOC_ID + " AND v.veh_date >= ? AND v.veh_date < ?"); 
			if (numAxles > -1)
				query.append(" AND v.veh_numaxles = " + numAxles);
			if (numGroups > -1)
				query.append(" AND v.veh_numgroups = " + numGroups);
			if (vehClass > -1)
				query.append(" AND v.veh_class = " + vehClass);
			if (speedKmhFrom >= 0)
				query.append(" AND v.veh_speed >= "+speedKmhFrom);
			if (speedKmhTo > speedKmhFrom)
				query.append(" AND v.veh_speed < "+speedKmhTo);
			if (weightTnFrom >= 0)
				query.append(" AND v.veh_gvm >= " + (weightTnFrom * 1000));
			if (weightTnTo > weightTnFrom)
				query.append(" AND v.veh_gvm < " + (weightTnTo * 1000));
			if (tag > -1)
				query.append(" AND v.veh_tag = " + tag);
			
			query.append(" ORDER BY v.veh_date, v.veh_id, a.axle_id");
			
			PooledConnection m_Connection = psBase.getVehicleDB(null, LOC_ID);
			PreparedStatement stmt_veh = null;
			ResultSet rsvAxles = null;
			Vehicle currentVeh = null;
			try {
				stmt_veh = m_Connection.prepareStatement(query.toString());
				m_Connection.setDate(stmt_veh, 1, dateFrom);
				m_Connection.setDate(stmt_veh, 2, dateTo);
				
				rsvAxles = stmt_veh.executeQuery();
				
				// lastVehID starts at -1, so the first row always starts a vehicle. axleID counts
				// the current vehicle's rows from 0 and picks the axle each row fills.
				long lastVehID = -1, thisVehID;
				int axleID = -1;
				boolean ignoreFurtherAxleRecs = false;
				while (rsvAxles.next()) {
					thisVehID = rsvAxles.getLong(1);
			
					if (thisVehID != lastVehID) { // we have reached a vehicle with new axle records
						if (currentVeh != null) {
							// consume current vehicle
							outputFilter.consume(currentVeh);
							// After each consume the limit is checked against the output filter's
							// count of vehicles out. Once the limit is reached, the pending
							// vehicle is cleared and reading stops.
							if (outputFilter.getSummary().numberVehiclesOut >= maxnumber) {
								currentVeh = null;
								break;
							}
						}
						
						currentVeh = convertResultSetToVehicle4(LOC_ID, rsvAxles, true, false);
						ignoreFurtherAxleRecs = false;
						axleID = 0;
						
					} else {
						axleID++;
					}
					
					lastVehID = thisVehID;
						
					double gvm = (rsvAxles.getFloat(10) / 1000F);
					// Vehicles with up to two axles take their masses from the vehicle row once,
					// and ignoreFurtherAxleRecs turns their remaining joined rows into no-ops.
					// Larger vehicles take each axle from its own row.
					switch (currentVeh.numberOfAxles()) {
						case 0:
							if (! ignoreFurtherAxleRecs) {
								currentVeh.setGrossMass(gvm); 
								ignoreFurtherAxleRecs = true;
							}
							break;
						
						case 1: 
							if (! ignoreFurtherAxleRecs) {
								currentVeh.setGrossMass(gvm);
								currentVeh.getAxle(0).setMass(gvm);
								ignoreFurtherAxleRecs = true;
							}
						break;
						
						case 2:
							if (! ignoreFurtherAxleRecs) {
								//read steer mass at front, gvm less steer mass at rear
								double steermass = (rsvAxles.getFloat(14) / 1000F);						
								currentVeh.getAxle(0).setMass(steermass);
								currentVeh.getAxle(1).setMass(gvm - steermass);
								double wbase = rsvAxles.getInt(8) / 1000F;
								if (wbase == 0)
									wbase = currentVeh.getLength();
								currentVeh.getAxle(1).setSpacing(wbase);
								ignoreFurtherAxleRecs = true;
							}
						break;
						
						default: {
							// handle each incoming axle record individually
							double axleMassTn = rsvAxles.getFloat(19) / 1000F;
							int spaceMM = rsvAxles.getInt(20);
							double axleDistribution = rsvAxles.getFloat(21); 
							double rightMassTn = axleMassTn * axleDistribution;// dist is a ratio multiplier here
							try {
								currentVeh.getAxle(axleID).setMass(axleMassTn - rightMassTn, rightMassTn);
								currentVeh.getAxle(axleID).setSpacing(spaceMM / 1000F);
							} 
							catch (Exception e) {
								// skip axle records that don't fit this vehicle
							}
						}
						break;
					} // end of switch (currentVeh.numberOfAxles())
					
					if (meter != null && System.currentTimeMillis() - lastReport > 5000) {
						double progress = (double)(currentVeh.getTime() - dateFrom) / (dateTo - dateFrom);
						meter.progress((int)Math.rint(progress * 100));
						lastReport = System.currentTimeMillis();
					}
			
				} // end of while (rsvAxles.next()) {
			} finally {
				psBase.release(m_Connection, stmt_veh, rsvAxles);
			}
			
			// The last vehicle is never followed by a row with a different id, so it is consumed
			// here. After the maxnumber break there is no pending vehicle, so nothing more is
			// consumed.
			if (currentVeh != null) // consume last one
				outputFilter.consume(currentVeh);

			return super.getSummary();
		}
	
	
	/**
	 * Older export built on one numbered query (120), with extra conditions appended as
	 * placeholders and ordering by date and time. Parameters are numbered in append order after
	 * the dates and the optional location slot: with setLocIdParam returning false, numAxles 5 and
	 * tag 7 become parameters 3 and 4. maxnumber counts rows read, so with 10 the eleventh row
	 * ends the loop after ten vehicles were consumed; 0 or less means no limit.
	 */
	private FilterSummary produceFromLocationOLD(long dateFrom, long dateTo, int numAxles, int numGroups, int vehClass, int tag, boolean getAxles, int maxnumber, VehicleFilter outputFilter) throws Exception {
			
			if (maxnumber <= 0)
				maxnumber = Integer.MAX_VALUE;

			long lastReport = 0;
			if (meter != null)
				meter.setProgressTarget(100);
			
			String sql_vehicle = QueryStringResource.getQuery(120);
			
			if (numAxles > -1)
				sql_vehicle += " AND veh_numaxles = ?";
			if (numGroups > -1)
				sql_vehicle += " AND veh_numgroups = ?";
			if (vehClass > -1)
				sql_vehicle += " AND veh_class = ?";
			if (tag > -1)
				sql_vehicle += " AND veh_tag = ?";
			
			sql_vehicle += " ORDER BY veh_date, veh_time";

			
			int count = 0;


			PooledConnection m_Connection = psBase.getVehicleDB(null, this.getLocId());
			try {
				int param = 1;
				java.sql.PreparedStatement stmt_veh = m_Connection.prepareStatement(sql_vehicle);
				m_Connection.setDate(stmt_veh, param++, dateFrom);		//from date
				m_Connection.setDate(stmt_veh, param++, dateTo);		//to date
				// The index moves on only when the location was bound, so the appended
				// placeholders line up whichever way setLocIdParam behaves.
				boolean paramWasSet = psBase.setLocIdParam(stmt_veh, param, super.getLocId());
				if (paramWasSet)
					param++;
				
				if (numAxles > -1)
					stmt_veh.setInt(param++, numAxles);
				if (numGroups > -1)
					stmt_veh.setInt(param++, numGroups);
				if (vehClass > -1)
					stmt_veh.setInt(param++, vehClass);
				if (tag > -1)
					stmt_veh.setInt(param++, tag);
	
	
				java.sql.PreparedStatement stmt_axle = m_Connection.prepareStatement(QueryStringResource.getQuery(216));
				ResultSet rsv = null;
				try {
					rsv = stmt_veh.executeQuery();
					int naxles = 0;
					while (rsv.next()) {
						if (++count > maxnumber)
							break;
						// With getAxles false the vehicle is a summary and no axle data is filled.
						Vehicle veh = convertResultSetToVehicle4(super.getLocId(), rsv, getAxles, false);
						
						naxles = veh.numberOfAxles();
						
						if (getAxles) {
							try {
								// Vehicles with more than two axles read every axle from query
								// 216, run per vehicle on the same connection. One or two axles
								// split the gross mass into steer mass and remainder, as
								// getVehicle does.
								if (naxles > 2) {
									double gvm = (rsv.getFloat(10) / 1000F);
									veh.getAxle(0).setSpacing(0);
									veh.getAxle(0).setMass(gvm);
									stmt_axle.setLong(1, veh.getId());
									ResultSet rsa = stmt_axle.executeQuery();
									int i = 0;
									while (rsa.next()) { 
										veh.getAxle(i).setMass(rsa.getFloat(1)/1000F); 
										veh.getAxle(i).setSpacing((rsa.getInt(2)/1000F));
										i++;
									}
									rsa.close();
								}
								else {
									//read steer mass at front, gvm less steer mass at rear
									double steermass = (rsv.getFloat(14) / 1000F);						
									veh.getAxle(0).setMass(steermass);
									if (naxles > 1) { 
										veh.getAxle(1).setMass( (rsv.getFloat(10)/1000F) - steermass);
										double wbase = rsv.getInt(8) / 1000F;
										if (wbase == 0)
											wbase = veh.getLength();
										veh.getAxle(1).setSpacing(wbase);
									}
								}
							}
							catch(Exception e) {
								// ignore and continue with the vehicle as read
							}
						}
						
						outputFilter.consume(veh);
						
						// When the output is another filter, this object's own count of vehicles
						// out is raised here. When this object is its own output, the count is
						// left unchanged here.
						if (outputFilter != this)
							super.getSummary().numberVehiclesOut++;
						
						if (meter != null && System.currentTimeMillis() - lastReport > 5000) {
							double progress = (double)(veh.getTime() - dateFrom) / (dateTo - dateFrom);
							// Math.round is used here, while the paged path uses Math.rint, so a
							// progress of exactly 2.5 gives 3 here but 2 there.
							meter.progress((int)Math.round(progress * 100));
							lastReport = System.currentTimeMillis();
						}
	
					}
					
				} finally {
					if (rsv != null) rsv.close();
					stmt_axle.close();
					stmt_veh.close();
				}
			} finally {
				psBase.release(m_Connection, null, null);
			}
			
			return super.getSummary();
	}
}//	public static class StandardPsExportVehicleImpl

}
