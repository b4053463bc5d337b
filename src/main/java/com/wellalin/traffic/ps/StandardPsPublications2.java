/*
 * Reads and writes annual traffic statistics kept in the annualstats table, plus the publication
 * jobs kept in annualstatsjobs, over pooled JDBC connections. init fills a numbered table of SQL
 * strings. Most methods fetch a statement through getQuery, bind parameters in placeholder order
 * and release the connection, statement and result set in a finally block. Read methods walk rows
 * that the SQL sorts by station, then by year or property. They gather consecutive matching rows
 * into station-level records and pass each finished group to a VehicleFilter through consumeOther.
 * Writes of new statistics go through a consumer from startJob or update, which holds one
 * connection with its insert and delete statements.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.PublicationJobList;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VirtualStationGroup_AllStations;
import com.wellalin.traffic.filters.AnnualPublicationStationRecordList;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.publish.PublicationCountSummaries;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.math.curves.Line;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * PsPublications backed by relational tables: annualstats holds one row per station, year,
 * location and property, and annualstatsjobs holds one row per publishing job. init must run
 * before any other method, because every numbered query is filled in there.
 */
public class StandardPsPublications2 extends PsBase implements PsPublications {
	/**
	 * Sparse table of statements indexed by query number. init fills only slots 2 to 33 and 51 to
	 * 58, so getQuery returns null for any other index.
	 */
	private String[] sql = new String[100];

	/**
	 * Column order matters: convertRec reads asid from position 1 through ascomment and asjobkey
	 * at 9 and 10, and months m01 to m12 from positions 11 to 22. Any query that convertRec reads
	 * must list its columns in exactly this order.
	 */
	protected String STANDARD_PROPS = "asid, asyear, stationid, locid, asproperty, asvalue, asvaluenormal, asaccuracy, ascomment, asjobkey, m01, m02, m03, m04, m05, m06, m07, m08, m09, m10, m11, m12";
	/**
	 * Same column order as STANDARD_PROPS, qualified with the alias p for queries that join
	 * annualstats to the sites tables.
	 */
	protected String STANDARD_PROPS_PREFIX = "p.asid, p.asyear, p.stationid, p.locid, p.asproperty, p.asvalue, p.asvaluenormal, p.asaccuracy, p.ascomment, p.asjobkey, p.m01, p.m02, p.m03, p.m04, p.m05, p.m06, p.m07, p.m08, p.m09, p.m10, p.m11, p.m12";

	/**
	 * Subquery that yields the owner station ids of every site in a named station group. It
	 * carries one placeholder, the group name. Callers splice it inside "stationid IN (...)", so
	 * its placeholder is bound after any placeholders that come before it in the outer SQL.
	 */
	private String stationIdInGroupSQL = "SELECT s.site_ownerid FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ?";

	@Override
	public void init(WimnetServiceImpl _service) throws Exception {
		service = _service;

		// Queries 2 and 3 are used as a pair by deleteStatByJobKey: first the job's statistics,
		// then the job row itself.
		sql[2] = "DELETE FROM annualstats WHERE asjobkey = ?";
		sql[3] = "DELETE FROM annualstatsjobs WHERE asjobkey = ?";

		sql[4] = "DELETE FROM annualstats WHERE asid = ?";

		sql[5] = "DELETE FROM annualstats WHERE stationid = ?";

		sql[6] = "DELETE FROM annualstats WHERE stationid = ? AND asyear = ?";

		sql[7] = "INSERT INTO annualstatsjobs (asjobkey, aspublisheddate, aspublishedby, asgroup, asgroupparam) VALUES (?, ?, ?, ?, ?)";

		sql[8] = "SELECT DISTINCT stationid FROM annualstats WHERE asyear >= ? AND asyear <= ? AND asproperty = ?";

		// Twenty-two placeholders, one for each STANDARD_PROPS column in the same order. This is
		// the insert statement handed to every _PublicationsConsumer.
		sql[9] = "INSERT INTO annualstats (" + STANDARD_PROPS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		sql[10] = "SELECT MAX(asyear) FROM annualstats WHERE stationid = ? AND asproperty = ?";

		// stationid, year, property
		sql[11] = "SELECT " + STANDARD_PROPS + " FROM annualstats WHERE stationid = ? AND asyear = ? AND asproperty = ?";

		// stationid, year
		sql[12] = "SELECT " + STANDARD_PROPS + " FROM annualstats WHERE stationid = ? AND asyear = ?";

		// stationid, property
		sql[13] = "SELECT " + STANDARD_PROPS + " FROM annualstats WHERE stationid = ? AND asproperty = ? ORDER BY locid, asyear";

		// year, stationid, locid, property
		sql[14] = "DELETE FROM annualstats WHERE asyear = ? AND stationid = ? AND locid = ? AND asproperty = ?";

		// property, year
		sql[15] = "SELECT " + STANDARD_PROPS + " FROM annualstats WHERE asproperty = ? AND asyear = ? ORDER BY stationid, asproperty, locid";

		// stationid, property, limitYear
		sql[16] = "SELECT " + STANDARD_PROPS + " FROM annualstats WHERE stationid = ? AND asproperty = ? AND asyear < ? ORDER BY asyear DESC";

		// Lists every job with the oldest published date first. Ties are ordered by key, so the
		// order is stable for getPublicationJobs.
		sql[17] = "SELECT asjobkey, aspublisheddate, aspublishedby, asgroup, asgroupparam FROM annualstatsjobs ORDER BY aspublisheddate, asjobkey";

		// newStationId, oldStationId
		sql[18] = "UPDATE annualstats SET stationid = ? WHERE stationid = ?";

		// Used by getRecordsByJob. Its ORDER BY keeps rows of one station, year and property next
		// to each other, which the grouping in _createAnnualPublicationStationRecord depends on.
		// An extra property filter is spliced in just before "ORDER BY".
		sql[19] = "SELECT " + STANDARD_PROPS + " FROM annualstats WHERE asjobkey = ? ORDER BY asyear, stationid, asproperty, locid";

		sql[20] = "SELECT asjobkey, aspublisheddate, aspublishedby, asgroup, asgroupparam FROM annualstatsjobs WHERE asgroup = ? ORDER BY aspublisheddate, asjobkey";

		sql[21] = "SELECT " + STANDARD_PROPS + " FROM annualstats WHERE asproperty = ? AND asyear < ? ORDER BY stationid ASC, asyear DESC, locid";

		sql[22] = "SELECT " + STANDARD_PROPS + " FROM annualstats WHERE asyear >= ? AND asyear <= ? AND asproperty = ?";

		sql[23] = "UPDATE annualstats SET stationid = ? WHERE locid = ?";

		// newlocid, oldlocid
		sql[24] = "UPDATE annualstats SET locid = ? WHERE locid = ?";

		// stationid, year, stat
		sql[25] = "DELETE FROM annualstats WHERE stationid = ? AND asyear = ? AND asproperty = ?";

		// jobid
		sql[26] = "SELECT asjobkey, aspublisheddate, aspublishedby, asgroup, asgroupparam FROM annualstatsjobs WHERE asjobkey = ?";

		// property
		sql[27] = "SELECT asyear, COUNT(asid) FROM annualstats WHERE asproperty = ? GROUP BY asyear ORDER BY asyear";

		// property
		sql[28] = "DELETE FROM annualstats WHERE asproperty = ?";

		// jobKey
		sql[29] = "SELECT COUNT(asid) FROM annualstats WHERE asjobkey = ?";

		// newLocId, oldLocId, year
		sql[30] = "UPDATE annualstats SET locid = ? WHERE locid = ? AND asyear = ?";

		// locid
		sql[31] = "DELETE FROM annualstats WHERE locid = ?";

		// locid, year
		sql[32] = "DELETE FROM annualstats WHERE locid = ? AND asyear = ?";

		// stationid, locid
		sql[33] = "DELETE FROM annualstats WHERE stationid = ? AND locid = ?";

		// asyear, grp
		sql[51] = "SELECT " + STANDARD_PROPS_PREFIX + " FROM annualstats p, sites s, sites_sitegroups ssg" + " WHERE p.stationid = s.site_ownerid AND s.site_id = ssg.site_id AND p.asyear = ? AND ssg.sg_name = ? AND p.locid = -1" + " ORDER BY p.stationid, p.asproperty";

		// asyear
		sql[52] = "SELECT " + STANDARD_PROPS_PREFIX + " FROM annualstats p" + " WHERE p.asyear = ?" + " ORDER BY p.stationid, p.asproperty";

		// fromYear, toYear, asproperty
		sql[53] = "SELECT " + STANDARD_PROPS_PREFIX + " FROM annualstats p WHERE p.asyear >= ? AND p.asyear <= ? AND p.asproperty = ? AND p.locid = -1 ORDER BY p.stationid, p.asyear";

		// Both joins are RIGHT JOINs, so every site in the group appears even when it has no
		// matching statistics row; the annualstats columns are then SQL NULL. The station id comes
		// from s.site_ownerid, so it is present either way. getPublicationsByStationGroup reads
		// the two columns added by getLatLngField_WithAlias as positions 11 and 12. Bind order:
		// property, first year, group name.
		sql[54] = //
		"SELECT p.asid, p.asyear, s.site_ownerid, p.locid, p.asproperty, p.asvalue, p.asvaluenormal, p.asaccuracy, p.ascomment, p.asjobkey, " //
				+ QueryStringResource.ST.getLatLngField_WithAlias('s') //
				+ " FROM (annualstats p RIGHT JOIN sites s ON p.stationid = s.site_ownerid" //
					+ " AND p.locid = -1 AND p.asproperty = ? AND p.asyear >= ?" //
				+ ") RIGHT JOIN sites_sitegroups ssg ON ssg.site_id = s.site_id" //
				+ " WHERE ssg.sg_name = ?" //
				+ " ORDER BY s.site_ownerid, p.asyear";

		// year, property
		sql[55] = "SELECT COUNT(s.site_id) FROM SITES s INNER JOIN annualstats p ON s.site_ownerid = p.stationid WHERE p.asyear = ? AND p.asproperty = ? AND p.locid = -1";

		// property
		sql[56] = "SELECT p.asyear, s.devtype, COUNT(s.site_id) FROM SITES s INNER JOIN annualstats p ON s.site_ownerid = p.stationid WHERE p.asproperty = ? AND p.locid = -1 GROUP BY p.asyear, s.devtype ORDER BY p.asyear";

		// Same count as query 56 but limited to sites in one group. Bind order: property at 1,
		// group name at 2.
		sql[57] = "SELECT p.asyear, s.devtype, COUNT(s.site_id) FROM SITES s INNER JOIN annualstats p ON s.site_ownerid = p.stationid WHERE p.asproperty = ? AND p.locid = -1 AND s.site_id IN (SELECT ssg.site_id FROM sites_sitegroups ssg WHERE ssg.sg_name = ?) GROUP BY p.asyear, s.devtype ORDER BY p.asyear";

		// Like query 52 but covers the given year and every later year. Used by
		// getPublicationSinceYear, which splices its extra filters in before "ORDER BY".
		sql[58] = "SELECT " + STANDARD_PROPS_PREFIX + " FROM annualstats p" + " WHERE p.asyear >= ?" + " ORDER BY p.stationid, p.asproperty";

		// A migration failure is reported as an initialization warning and not rethrown, so init
		// still completes and the SQL table stays usable.
		try {
			StandardPsPublications2Raw.checkMigrate(this); // upgrade the raw publications table if required
		}
		catch (Exception ex) {
			service.getWarningMessageSystem().createInitializationPanicWarning("StandardPsPublications2Raw", ex);
		}

	}

	/**
	 * Returns the SQL text stored by init. Slots init never filled hold null.
	 */
	protected String getQuery(int id) {
		return sql[id];
	}

	protected final int generateNumber(PooledConnection conn) throws Exception {
		return -1;
	}

	/**
	 * Every read method here passes null for the user; write and delete methods pass the acting
	 * user.
	 */
	protected PooledConnection getConnection(User user) throws Exception {
		return super.getHomeConnection(user);
	}

	@Override
	public int schemaVersion() {
		return 2;
	}

	@Override
	public CustomAnnualPublications getCustomAnnualPublications() throws Exception {
		return new CustomAnnualPublicationsImpl(service.getConfiguration().getCustomizationAnnualPubsDir());
	}

	/**
	 * @see com.wellalin.traffic.ps.PsPublications#getPublicationJobKeys()
	 */
	@Override
	public Iterator<String> getPublicationJobKeys() throws Exception {
		// Loads every job row through getPublicationJobs just to return the keys of the resulting
		// list.
		PublicationJobList result = getPublicationJobs();
		return result.keys();
	}

	@Override
	public PublicationJobList getPublicationJobs() throws Exception {
		PublicationJobList result = new PublicationJobList();

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
		  ps = conn.prepareStatement(getQuery(17));
			rs = ps.executeQuery();

			while (rs.next()) {
				PublicationJob job = new PublicationJob();
				// updateJob reads columns by position, so this works only because queries 17, 20
				// and 26 all select the same five job columns in the same order.
				updateJob(rs, job);
				result.add(job);
			}
		}
		finally {
			release(conn, ps, rs);
		}

		return result;
	}

	@Override
	public PublicationJob getPublicationJob(String jobKey) throws Exception {
		// Looks up one job by key with query 26. startJob treats any exception thrown from this
		// method as "no such job" and creates the job row itself.
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(26));
			ps.setString(1, jobKey);
			rs = ps.executeQuery();
			if (rs.next()) {
				PublicationJob result = new PublicationJob();
				updateJob(rs, result);
				return result;
			}
			// When no row matches, the not-found path is taken; the return below it is only there
			// to satisfy the compiler.
			ThrowWimnetException.recordNotFound("job", jobKey);
			return null; // should never reach here
		}
		finally {
			release(conn, ps, rs);
		}

	}

	@Override
	public PsPublications.PsStationPublications2Raw createUnrounded(User user, int year) {
		return new StandardPsPublications2Raw(this, user, year);
	}

	/**
	 * Copies one annualstatsjobs row into the job, reading by position. Column 2 must not be null,
	 * because getDate(2) is dereferenced directly; startJob always writes a date there.
	 */
	private void updateJob(ResultSet rs, PublicationJob job) throws Exception {
		job.key = rs.getString(1); // asjobkey
		job.time = rs.getDate(2).getTime(); // aspublisheddate
		job.publisher = rs.getString(3); // aspublishedby
		job.operationType = rs.getString(4); // asgroup
		job.getParameter().set(rs.getString(5)); // asgroupparam
	}

	@Override
	public PublicationJobList getPublicationJobsByGroup(String group) throws Exception {
		PublicationJobList result = new PublicationJobList();

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(20));
			ps.setString(1, group);
			rs = ps.executeQuery();
			while (rs.next()) {
				PublicationJob job = new PublicationJob();
				updateJob(rs, job);
				result.add(job);
			}

		}
		finally {
			release(conn, ps, rs);
		}

		return result;
	}

	@Override
	public void deleteStatByJobKey(User user, String jobKey) throws Exception {
		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(2));
			ps.setString(1, jobKey);
			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}

		// The connection is fetched again because release in the previous finally block already
		// gave the first one back.
		conn = getConnection(user);
		ps = null;
		try {
			ps = conn.prepareStatement(getQuery(3));
			ps.setString(1, jobKey);
			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}

	}

	@Override
	public void update(User addUser, AnnualPublicationStationRecord rec, String jobKey) throws Exception {

		PooledConnection conn = getConnection(addUser);
		PreparedStatement psInsert = null;
		PreparedStatement psDelete = null;

		try {
			psInsert = conn.prepareStatement(getQuery(9));
			psDelete = conn.prepareStatement(getQuery(14));

			_PublicationsConsumer consumer = new _PublicationsConsumer(addUser, jobKey, InsertTreatmentOfExisting.overwrite, this, conn, psInsert, psDelete);
			consumer.doFilterOther(rec);
		}
		finally {
			// The nested finally makes sure the delete statement is released even when releasing
			// the connection or the insert statement throws.
			try {
				release(conn, psInsert, null);
			}
			finally {
				release(null, psDelete, null);
			}
		}

	}

	@Override
	public PsPublicationsConsumer startJob(User addUser, String jobKey, String jobCategory, String otherJobParam, InsertTreatmentOfExisting treatment) throws Exception {
		boolean createNewJob;
		long time = TimeUtils.now(true);
		if (jobKey == null) {
			createNewJob = true;
			jobKey = jobCategory + "_" + time;
		}
		else
			try {
				getPublicationJob(jobKey);
				createNewJob = false;
			}
			catch (Exception ex) {
				createNewJob = true;
			}

		// This connection is used for the job insert only when a job is created; it is then
		// released and replaced before the consumer is built.
		PooledConnection conn = getConnection(addUser);
		if (createNewJob) {
			PreparedStatement ps = null;
			try {
				ps = conn.prepareStatement(getQuery(7));
				ps.setString(1, jobKey);
				conn.setDate(ps, 2, new Date(time));
				ps.setString(3, addUser.getName());
				ps.setString(4, jobCategory);
				// asgroupparam receives otherJobParam through noNull, and asgroup receives the
				// category, which getPublicationJobsByGroup later filters on.
				ps.setString(5, noNull(otherJobParam));
				ps.executeUpdate();
			}
			finally {
				release(conn, ps, null);
			}

			// A fresh connection is needed because the finally block above released the one used
			// for the job insert.
			conn = getConnection(addUser);
		}

		PreparedStatement psInsert = null;
		PreparedStatement psDelete = null;
		// On success nothing is released here: the returned consumer holds the connection and both
		// statements until it is done with them.
		try {
			psInsert = conn.prepareStatement(getQuery(9));
			psDelete = conn.prepareStatement(getQuery(14));

			return new _PublicationsConsumer(addUser, jobKey, treatment, this, conn, psInsert, psDelete);
		}
		catch (Exception ex) {
			try {
				release(conn, psInsert, null);
			}
			finally {
				release(null, psDelete, null);
			}
			throw ex;
		}
	}

	@Override
	public PublicationStationRecordList querySite(String stationId, String property, boolean getMonths) throws Exception {
		PublicationStationRecordList result = new PublicationStationRecordList(stationId);

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(13));
			ps.setString(1, stationId);
			ps.setString(2, property);

			rs = ps.executeQuery();
			while (rs.next()) {
				AnnualPublicationLaneRecord rec = new AnnualPublicationLaneRecord();
				convertRec(rs, false, rec);
				result.add(rec);
			}
		}
		finally {
			release(conn, ps, rs);
		}
		return result;
	}

	@Override
	public void queryYears(int fromYear, int toYear, String property, boolean monthsAreEssential, VehicleFilter filter) throws Exception {
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(getQuery(53));
			ps.setInt(1, fromYear);
			ps.setInt(2, toYear);
			ps.setString(3, property);

			PublicationStationRecordList currentData = null;

			rs = ps.executeQuery();
			AnnualPublicationLaneRecord rec = new AnnualPublicationLaneRecord();

			// An empty result returns without calling the filter at all.
			if (!rs.next())
				return;

			convertRec(rs, true, rec);
			String lastStationId = rec.getStationId();
			currentData = new PublicationStationRecordList(lastStationId);
			currentData.add(rec);

			while (rs.next()) {
				rec = new AnnualPublicationLaneRecord();
				convertRec(rs, true, rec);

				// The station comparison is case-sensitive here, unlike getPublicationsByStations,
				// which compares ignoring case.
				if (rec.getStationId().equals(lastStationId))
					currentData.add(rec);
				else {
					filter.consumeOther(currentData);

					// switch to the next station
					lastStationId = rec.getStationId();
					currentData = new PublicationStationRecordList(lastStationId);
					currentData.add(rec);
				}
			}
			// The loop only sends a group when the next station starts, so the last station's
			// group has to be sent after the loop ends.
			filter.consumeOther(currentData); // send the final station's group
		}
		finally {
			release(conn, ps, rs);
		}
	}

	@Override
	public PublishedAnnualRecord getRecord(String stationId, int year) throws Exception {
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(12));
			PublishedAnnualRecord result = new PublishedAnnualRecord(stationId, year);

			_getPublishedAnnualRecord(ps, result);
			return result;
		}
		finally {
			release(conn, ps, null);
		}
	}

	/**
	 * Binds the record's own station id and year into a statement that the caller prepared and
	 * owns, then adds each row as a lane record. Only the result set is closed, so the caller can
	 * reuse the statement for many records, as getMostRecentPublications does.
	 */
	private void _getPublishedAnnualRecord(PreparedStatement ps, PublishedAnnualRecord result) throws Exception {
		ResultSet rs = null;
		try {

			ps.setString(1, result.getClientID());
			ps.setInt(2, result.getYear());
			rs = ps.executeQuery();

			while (rs.next()) {
				AnnualPublicationLaneRecord rec = new AnnualPublicationLaneRecord();
				convertRec(rs, false, rec);
				result.add(rec);
			}
		}
		finally {
			rs.close();
		}

	}

	// doubles single quotes so a value cannot terminate its SQL string literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds an extra WHERE clause that ORs string equality tests on one field, with quotes
	 * escaped and null entries tested with IS NULL. For example, field asproperty with {"aadt",
	 * null} gives "AND (asproperty = 'aadt' OR asproperty IS NULL)". A null or empty array gives
	 * an empty string, and there is no trailing space, so callers must supply one.
	 */
	private String buildFieldOR(String field, String[] options) {
		if (options == null)
			return "";

		StringBuffer where = new StringBuffer();

		if (options.length > 0) {
			where.append("AND (");
			where.append(field);
			if (options[0] != null) {
				where.append(" = '");
				where.append(escapeQuotes(options[0]));
				where.append("'");
			}
			else
				where.append(" IS NULL");

			for (int i = 1; i < options.length; i++) {
				where.append(" OR ");
				where.append(field);
				if (options[i] != null) {
					where.append(" = '");
					where.append(escapeQuotes(options[i]));
					where.append("'");
				}
				else
					where.append(" IS NULL");
			}
			where.append(")");
		}

		return where.toString();
	}

	/**
	 * Integer form of the OR clause; values are written bare, without quotes. For example, field
	 * asaccuracy with {1, 2} gives "AND (asaccuracy = 1 OR asaccuracy = 2) ". The trailing space
	 * is added only when the clause is not empty; null or empty input gives an empty string.
	 */
	private String buildFieldOR(String field, int[] options) {
		if (options == null)
			return "";

		if (options.length == 0)
			return "";

		StringBuffer where = new StringBuffer();

		if (options.length > 0) {
			where.append("AND (");
			where.append(field);
			where.append(" = ");
			where.append(options[0]);

			for (int i = 1; i < options.length; i++) { // cnt starts after first option
				where.append(" OR ");
				where.append(field);
				where.append(" = ");
				where.append(options[i]);
			}
			where.append(')');
		}

		where.append(' ');

		return where.toString();
	}

	@Override
	public void getRecords(String stationGroupName, int year, String property, int[] accuracyOptions, boolean normalStatus, VehicleFilter filter) throws Exception
	{
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder _sql = new StringBuilder();
			// With no accuracy options, a property and no station group, query 15 is used, which
			// binds property then year.
			if (accuracyOptions == null && property != null && stationGroupName == null)
				_sql.append(getQuery(15));
			else {
				_sql.append("SELECT ");
				_sql.append(STANDARD_PROPS);
				_sql.append(" FROM annualstats WHERE ");
				if (property != null)
					_sql.append("asproperty = ? AND ");
				// The trailing space separates the year test from the accuracy clause, which
				// starts with "AND" and may be empty.
				_sql.append("asyear = ? ");
				_sql.append(buildFieldOR("asaccuracy", accuracyOptions));
				if (stationGroupName != null) {
					_sql.append("AND stationid IN (");
					_sql.append(stationIdInGroupSQL);
					_sql.append(')');
				}
				_sql.append(" ORDER BY stationid, asproperty, locid");
			}
			ps = conn.prepareStatement(_sql.toString());
			{
				int i = 1;
				if (property != null)
					ps.setString(i++, property); // property
				ps.setInt(i++, year); // year
				if (stationGroupName != null)
					ps.setString(i++, stationGroupName); // station group
			}

			rs = ps.executeQuery();

			_createAnnualPublicationStationRecord(rs, filter);

		}
		finally {
			release(conn, ps, rs);
		}
	}

	@Override
	public void getGrowthRates(int fromYear, int toYear, String property, int[] accuracyOptions, VehicleFilter filter) throws Exception
	{
		PooledConnection conn1 = getConnection(null);
		PreparedStatement ps1 = null;
		ResultSet rs1 = null;

		try {
			// Query 22 has no ORDER BY of its own, so the accuracy clause and the ordering can
			// simply be appended.
			String _sql = getQuery(22) + ' ' + buildFieldOR("asaccuracy", accuracyOptions) + " ORDER BY stationid, asyear, locid";

			ps1 = conn1.prepareStatement(_sql);
			ps1.setInt(1, fromYear);
			ps1.setInt(2, toYear);
			ps1.setString(3, property);

			rs1 = ps1.executeQuery();

			if (rs1.next()) {

				// convert the first record
				AnnualPublicationLaneRecord laneRec = new AnnualPublicationLaneRecord();
				convertRec(rs1, false, laneRec);

				// the converter collects one station's years of data
				ConvertRSToGrowth growthRecordConverter = new ConvertRSToGrowth(laneRec);

				// loop through the remaining records
				while (rs1.next()) {

					// get the next year of data into a growth-rate record
					laneRec = new AnnualPublicationLaneRecord();
					convertRec(rs1, false, laneRec);

					//try to load this next year of data into the converter
					boolean growthIsReady = growthRecordConverter.add(laneRec);
					// add returns true only when the row belongs to a new station. That row has
					// not been added to the old converter, so it becomes the first row of the next
					// converter.
					if (growthIsReady) {
						if (growthRecordConverter.numberOfYears() > 1) {
							AnnualPublicationLaneRecord rec = growthRecordConverter.getGrowthRecord(toYear);
							filter.consumeOther(rec);
						}

						// reset the converter
						growthRecordConverter = new ConvertRSToGrowth(laneRec);
					}
				}

				// relay the final station's growth record
				if (growthRecordConverter.numberOfYears() > 1)
					filter.consumeOther(growthRecordConverter.getGrowthRecord(toYear));
			}
		}
		finally {
			release(conn1, ps1, rs1);
		}
	}

	/**
	 * Gathers one station's rows into per-year totals, stored in parallel arrays indexed by
	 * currentYearIndex. The arrays hold 100 entries, so at most 100 distinct years fit for one
	 * station. The first row of a year decides, through useSummaries, whether later rows for that
	 * year are summary or lane values.
	 */
	class ConvertRSToGrowth {
		private double[] years = new double[100];
		private double[] AADT = new double[100];
		private boolean[] useSummaries = new boolean[100];
		private String stationId;
		private int currentYear = 0;
		private int currentYearIndex = 0;

		public ConvertRSToGrowth(final AnnualPublicationLaneRecord data) {
			currentYear = data.year;
			stationId = data.getStationId();
			useSummaries[currentYearIndex] = data.isSummaryRec();
			years[currentYearIndex] = data.year;
			AADT[currentYearIndex] = data.value;
		}

		/**
		 * @param data
		 * @return true when the caller should call #getGrowthRecord() method
		 *         false when the caller can continue adding records
		 * @throws Exception
		 */
		public boolean add(final AnnualPublicationLaneRecord data) throws Exception {
			// check station id
			if (!stationId.equals(data.getStationId())) {
				// A row for another station is not absorbed; returning true tells the caller to
				// finish this converter and start a new one with this row.
				return true;
			}

			// check year
			if (data.year < currentYear) {
				// We should never get data in this order
				throwException("AADT data was out of sequence: " + stationId, data.year);
			}
			// A later year moves to the next slot and starts its total from this row's value.
			// Years are stored as they arrive, so gaps such as 2010 then 2013 are kept as separate
			// points.
			if (data.year > currentYear) {
				// start accumulating the next year

				currentYear = data.year;
				currentYearIndex++;
				years[currentYearIndex] = data.year;
				AADT[currentYearIndex] = data.value;
				useSummaries[currentYearIndex] = data.isSummaryRec();
			}
			else {
				// Rows of the same year: summary rows always add to the total. Lane rows add only
				// when the year began with a lane row. For example, a summary row of 5000 followed
				// by a lane row of 2400 gives 5000, while lane rows of 2400 and 2600 give 5000.
				if (data.isSummaryRec()) {
					// add on to AADT
					AADT[currentYearIndex] += data.value;
				}
				else {
					if (useSummaries[currentYearIndex])
						return false; // the year is already based on a summary, so the lane data is ignored
					else {
						// add the lane-level data
						AADT[currentYearIndex] += data.value;

					}
				}
			}

			return false;
		}

		/**
		 * The count of distinct years gathered; getGrowthRates needs at least two before it asks
		 * for a growth record.
		 */
		public int numberOfYears() {
			return currentYearIndex + 1;
		}

		/**
		 * Fits a line through the (year, total) points and reads its value at toYear and toYear
		 * minus 1. For example, if the fitted line rises 100 a year, the two readings differ by
		 * 100. Those two readings go to calculateGrowth. The result is reported at toYear, even if
		 * the station's data stops earlier.
		 */
		public AnnualPublicationLaneRecord getGrowthRecord(int toYear) throws Exception {
			double xValues[] = new double[currentYearIndex + 1];
			double yValues[] = new double[currentYearIndex + 1];

			System.arraycopy(years, 0, xValues, 0, currentYearIndex + 1);
			System.arraycopy(AADT, 0, yValues, 0, currentYearIndex + 1);

			Line l = Line.bestFit(xValues, yValues);

			AnnualPublicationLaneRecord result = new AnnualPublicationLaneRecord();
			result.setStationId(stationId);
			result.property = "growth";
			result.year = toYear;
			double toYearAADT = l.getY(toYear);
			double fromYearAADT = l.getY(toYear - 1);
			result.value = TrafficMath.calculateGrowth(toYearAADT, toYear, fromYearAADT, toYear - 1);
			result.valuenormal = toYearAADT; // record the trend line's value

			return result;
		}

	}

	@Override
	public void getMostRecentPublication(int priorToYear, String property, VehicleFilter filter) throws Exception {
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(21));
			ps.setString(1, property);
			ps.setInt(2, priorToYear);
			rs = ps.executeQuery();

			String lastStationToBeSent = "";
			AnnualPublicationStationRecord stationRec = null;

			if (rs.next()) {
				AnnualPublicationLaneRecord laneRec = new AnnualPublicationLaneRecord();
				convertRec(rs, false, laneRec);
				stationRec = new AnnualPublicationStationRecord(laneRec);

				// rows are ordered by station, then newest year first;
				// only the first (most recent) year of each station is relayed

				// begin loop: loop through the data set's records
				while (rs.next()) {
					laneRec = new AnnualPublicationLaneRecord();
					convertRec(rs, false, laneRec);

					// is this record for the same station, year and property?
					if (stationRec.matchStationIdYearProperty(laneRec))
						stationRec.addRecord(laneRec);
					else {
						if (!lastStationToBeSent.equals(stationRec.getClientID())) {
							// record has not been relayed as the most recent yet
							filter.consumeOther(stationRec);
							lastStationToBeSent = stationRec.getClientID();
						}

						// switch to the next station
						stationRec = new AnnualPublicationStationRecord(laneRec);
					}

				} // end loop: loop through the data set's records
			}

			// Sends the final group unless it belongs to a station whose newest year was already
			// sent.
			if (stationRec != null)
				if (!lastStationToBeSent.equals(stationRec.getClientID())) {
					// record has not been relayed as the most recent yet
					filter.consumeOther(stationRec);
				}

		}
		finally {
			release(conn, ps, rs);
		}

	}

	/**
	 * Inserts extra SQL, followed by a space, just before the first occurrence of findMatch. For
	 * example, "... asjobkey = ? ORDER BY asyear" with "AND (x)" becomes "... asjobkey = ? AND (x)
	 * ORDER BY asyear". If findMatch is absent, the SQL is returned unchanged and the extra clause
	 * is dropped.
	 */
	private String modifyQuery_InsertBefore(String originalSQL, String extraSQL, String findMatch) {
		int pos = originalSQL.indexOf(findMatch);
		if (pos > -1) {
			String newSQL = originalSQL.substring(0, pos) + extraSQL + ' ' + originalSQL.substring(pos);
			return newSQL;
		}
		else
			return originalSQL;
	}

	@Override
	public void getRecordsByJob(String jobKey, String[] statistics, VehicleFilter filter) throws Exception {
		if (statistics != null)
			if (statistics.length == 0)
				statistics = null;

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;

		String _sql = null;
		if (statistics == null)
			_sql = getQuery(19);
		else {
			String whereClause = buildFieldOR("asproperty", statistics);
			_sql = modifyQuery_InsertBefore(getQuery(19), whereClause, "ORDER BY");
		}

		try {
			ps = conn.prepareStatement(_sql);
			ps.setString(1, jobKey);
			rs = ps.executeQuery();

			_createAnnualPublicationStationRecord(rs, filter);
		}
		finally {
			release(conn, ps, rs);
		}
	}

	/**
	 * Merges consecutive rows with the same station, year and property into one station record,
	 * and sends a record each time the key changes. It relies on the SQL ordering to make rows
	 * with the same key adjacent; otherwise one key would be sent as several records. An empty
	 * result sends nothing.
	 */
	private void _createAnnualPublicationStationRecord(ResultSet rs, VehicleFilter filter) throws Exception {
		AnnualPublicationStationRecord stationRec = null;

		if (rs.next()) {
			AnnualPublicationLaneRecord laneRec = new AnnualPublicationLaneRecord();
			convertRec(rs, false, laneRec);
			stationRec = new AnnualPublicationStationRecord(laneRec);

			// loop through remaining records
			while (rs.next()) {
				laneRec = new AnnualPublicationLaneRecord();
				convertRec(rs, false, laneRec);

				// is this record for the same station, year and property?
				if (stationRec.matchStationIdYearProperty(laneRec))
					stationRec.addRecord(laneRec);
				else {
					// relay station-specific data
					filter.consumeOther(stationRec);

					// switch to the next station
					stationRec = new AnnualPublicationStationRecord(laneRec);
				}

			}

		}

		if (stationRec != null)
			filter.consumeOther(stationRec);
	}

	/**
	 * Like _createAnnualPublicationStationRecord but groups by station and year only, so one
	 * PublishedAnnualRecord gathers all properties of a station's year.
	 */
	protected void _createPublishedAnnualRecord(ResultSet rs, boolean hasStation, VehicleFilter filter) throws Exception {
		PublishedAnnualRecord paRec = null;

		if (rs.next()) {
			AnnualPublicationLaneRecord laneRec = new AnnualPublicationLaneRecord();
			convertRec(rs, hasStation, laneRec);
			paRec = new PublishedAnnualRecord(new AnnualPublicationStationRecord(laneRec));

			// loop through remaining records
			while (rs.next()) {
				laneRec = new AnnualPublicationLaneRecord();
				convertRec(rs, hasStation, laneRec);

				// is this record for the same station and year
				if (paRec.matchStationIdYear(laneRec))
					paRec.add(laneRec);
				else {
					// relay station/year-specific data
					filter.consumeOther(paRec);

					// switch to the next station
					paRec = new PublishedAnnualRecord(new AnnualPublicationStationRecord(laneRec));
				}
			}
		}

		if (paRec != null)
			filter.consumeOther(paRec);
	}

	@Override
	public void getMostRecentPublications(int priorToYear, List<String> clientIds, String property, VehicleFilter filter) throws Exception {
		PooledConnection conn1 = getConnection(null);
		PreparedStatement ps1 = null;

		try {
			ps1 = conn1.prepareStatement(getQuery(16));

			for (int i = 0; i < clientIds.size(); i++) {
				String stationId = clientIds.get(i);

				AnnualPublicationStationRecord rec = _getLatestPubHelper(ps1, priorToYear, stationId, property);
				if (rec != null)
					filter.consumeOther(rec);
			}
		}
		finally {
			release(conn1, ps1, null);
		}
	}

	@Override
	public AnnualPublicationStationRecordList getMostRecentPublications(List<String> clientIds, String property, WimnetProgressMeter meter) throws Exception {
		AnnualPublicationStationRecordList result = new AnnualPublicationStationRecordList(meter);
		getMostRecentPublications(3000, clientIds, property, result);

		return result;
	}

	@Override
	public PublishedAnnualRecord[] getMostRecentPublications(String stationGroupName, String propertyToCheck, String[] propertiesToGet, int[] accuracyOptions) throws Exception {

		// find station list for station group
		StationList stationsInGroup = new StationList();

		super.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroupName, false, false, -1, stationsInGroup);

		PublishedYearRec[] results = getLatestYearWithData(3000, stationGroupName, stationsInGroup, propertyToCheck, true, null);

		PublishedAnnualRecord[] result = new PublishedAnnualRecord[results.length];

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;

		try {
			String qry = getQuery(11);
			ps = conn.prepareStatement(qry);

			for (int i = 0; i < results.length; i++) {
				// For each station
				if (results[i].year > 0) {

					// Create a published annual record for the year
					PublishedAnnualRecord par = new PublishedAnnualRecord(results[i].getStationId(), results[i].year);
					par.setSite(results[i].station);
					result[i] = par;

					// Find all the selected properties for year / station ID
					for (int p = 0; p < propertiesToGet.length; p++) {
						AnnualPublicationStationRecord apsr = _getPublication(ps, results[i].year, results[i].getStationId(), propertiesToGet[p]);
						if (apsr != null)
							par.add(apsr);
					}
				}

			}

			return result;
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public List<PublishedAnnualRecord> getMostRecentPublications(String stationGroupName, String propertyToCheck, boolean useSummaryRecOnly) throws Exception {
		// find station list for station group
		StationList stationsInGroup = new StationList();
		super.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroupName, false, false, -1, stationsInGroup);

		List<PublishedAnnualRecord> result = new ArrayList<PublishedAnnualRecord>();

		PublishedYearRec[] pubs = getLatestYearWithData(3000, stationGroupName, stationsInGroup, propertyToCheck, useSummaryRecOnly, null);
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(getQuery(12));

			for (int i = 0; i < pubs.length; i++) {
				pubs[i].initRec();
				_getPublishedAnnualRecord(ps, pubs[i].rec);
				result.add(pubs[i].rec);
			}
		}
		finally {
			release(conn, ps, null);
		}

		return result;
	}

	@Override
	public PublishedAnnualRecord getMostRecentPublication(String stationId, String property) throws Exception {
		AnnualPublicationStationRecord result = getMostRecentPublication(3000, stationId, property, null);

		if (result != null)
			return new PublishedAnnualRecord(result);
		return null;
	}

	/**
	 * An aggregate with no matching rows still returns one row whose MAX is SQL NULL; JDBC getInt
	 * reads that as 0, so 0 means no data. The accuracy clause is written as literals, so only
	 * three placeholders are bound.
	 */
	private int getLatestYearWithData(int priorToYear, String stationId, String property, int[] accuracyOptions) throws Exception {
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String _sql = "SELECT MAX(asyear) FROM annualstats WHERE stationid = ? AND asproperty = ? AND asyear < ? " //
					+ buildFieldOR("asaccuracy", accuracyOptions);

			ps = conn.prepareStatement(_sql);
			ps.setString(1, stationId);
			ps.setString(2, property);
			ps.setInt(3, priorToYear);

			rs = ps.executeQuery();

			if (!rs.next())
				return 0;

			return rs.getInt(1);
		}
		finally {
			release(conn, ps, rs);
		}
	}

	/**
	 * Returns one entry per group station, in StationList order, with the year set to that
	 * station's newest year with data. A map from station id to entry lets the grouped rows be
	 * matched back. Rows for ids not in the map are ignored. If two stations share an id, only the
	 * later entry in the map gets the year. Bind order is property, year, group name, because the
	 * accuracy clause adds no placeholders.
	 */
	private PublishedYearRec[] getLatestYearWithData(int priorToYear, String stationGroup, StationList stationsInGroup, String property, boolean useSummaryRec, int[] accuracyOptions) throws Exception {
		HashMap<String, PublishedYearRec> map = new HashMap<String, PublishedYearRec>(); //key=station ID, value=PublishedYearRec
		PublishedYearRec[] result = new PublishedYearRec[stationsInGroup.size()];

		for (int i = 0; i < stationsInGroup.size(); i++) {
			result[i] = new PublishedYearRec();
			result[i].station = stationsInGroup.get(i);
			map.put(result[i].getStationId(), result[i]);
		}

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder _sql = new StringBuilder("SELECT stationid, MAX(asyear) FROM annualstats WHERE asproperty = ?");
			if (useSummaryRec)
				_sql.append(" AND locid = -1");
			_sql.append(" AND asyear < ? " //
					+ buildFieldOR("asaccuracy", accuracyOptions) + " AND stationid IN (" //
					+ stationIdInGroupSQL + ") GROUP BY stationid");

			ps = conn.prepareStatement(_sql.toString());
			{
				ps.setString(1, property);
				ps.setInt(2, priorToYear);
				ps.setString(3, stationGroup);
			}
			rs = ps.executeQuery();

			while (rs.next()) {
				String stationId = rs.getString(1);
				int year = rs.getInt(2);

				PublishedYearRec d = map.get(stationId);
				if (d != null)
					d.year = year;
			}
		}
		finally {
			release(conn, ps, rs);
		}

		return result;
	}

	@Override
	public AnnualPublicationStationRecord getMostRecentPublication(int priorToYear, String stationId, String property, int[] accuracyOptions) throws Exception {
		int latestYear = getLatestYearWithData(priorToYear, stationId, property, accuracyOptions);
		if (latestYear == 0)
			return null; // no publication found

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		try {
			String _sql = "SELECT " + STANDARD_PROPS + //
					" FROM annualstats WHERE stationid = ? AND asproperty = ? AND asyear = ? " //
					+ buildFieldOR("asaccuracy", accuracyOptions) + " ORDER BY asyear DESC";

			ps = conn.prepareStatement(_sql);

			AnnualPublicationStationRecord result = _getLatestPubHelper(ps, latestYear, stationId, property);
			return result;

		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public PublishedAnnualRecord getPublication(String stationId, int year, String[] properties, boolean getMonths) throws Exception {
		// stationID[i], year, property[j]
		if (properties.length == 0)
			return getRecord(stationId, year);

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(11));

			PublishedAnnualRecord result = new PublishedAnnualRecord(stationId, year);

			for (String statistic : properties) {
				AnnualPublicationStationRecord apsr = _getPublication(ps, year, stationId, statistic);
				if (apsr != null)
					result.add(apsr);
			}

			return result;
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public void getPublicationByStationGroup(SiteGroup stationGroup, int year, String[] properties, boolean extendedStationProperties, VehicleFilter filter) throws Exception {
		if (!service.getCompatibility().isRelease5_DB())
			getPublicationByList_OldMethod(stationGroup.getName(), year, properties, filter);
		else
			getPublicationByList_NewMethod(stationGroup, year, properties, extendedStationProperties, filter);
	}

	/**
	 * Adapter placed in front of the caller's filter that attaches the matching station from a
	 * preloaded list to each published record. Records whose station is not in the list pass on
	 * without a site, and it returns true for every record.
	 */
	static class getPublicationByList_NewMethodFilter extends VehicleFilter {
		private StationList sts;

		public getPublicationByList_NewMethodFilter(StationList s) {
			sts = s;
		}

		@Override
		public boolean doFilterOther(Object obj) throws Exception {
			PublishedAnnualRecord apr = (PublishedAnnualRecord) obj;

			TrafficMonitoringStation station = sts.getSiteFromClientId(apr.getClientID()); // the publication's station may be missing from the list

			if (station != null)
				apr.setSite(station);

			return true;
		}

	}

	/**
	 * Loads the group's stations, then runs one query for the year's summary rows (locid -1),
	 * sending each station and year to the adapter. The statistics filter sits inside the RIGHT
	 * JOIN condition, so sites lacking those statistics still appear, with null publication
	 * columns. Column 3 takes the station id from the sites table, so those rows still carry it.
	 */
	private void getPublicationByList_NewMethod(SiteGroup group, int year, String[] statistics, boolean extendedStationProperties, VehicleFilter filter) throws Exception {
		// read the station group
		String extraJoin = null;

		StationList stations = new StationList();
		// The class is compared exactly, so only the all-stations group itself skips the group
		// join; any subclass takes the group path.
		if (group.getClass() == VirtualStationGroup_AllStations.class)
			super.getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, extendedStationProperties, false, -1, stations);
		else {
			extraJoin = "RIGHT JOIN sites_sitegroups ssg ON ssg.site_id = s.site_id WHERE ssg.sg_name = ?";
			super.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, group.getName(), extendedStationProperties, false, -1, stations);
		}

		getPublicationByList_NewMethodFilter adapter = new getPublicationByList_NewMethodFilter(stations);
		// Records go to the adapter, which has been joined with the caller's filter, so they reach
		// the caller after their station is attached.
		adapter.join(filter);

		// read the year's publications, matching the station to each result
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String whereClause = buildFieldOR("p.asproperty", statistics);

			String _sql = "SELECT p.asid, p.asyear, s.site_ownerid, p.locid, p.asproperty, p.asvalue, p.asvaluenormal, p.asaccuracy, p.ascomment, p.asjobkey, p.m01, p.m02, p.m03, p.m04, p.m05, p.m06, p.m07, p.m08, p.m09, p.m10, p.m11, p.m12"
					+ " FROM (annualstats p RIGHT JOIN sites s ON p.stationid = s.site_ownerid AND p.asyear = ? AND p.locid = -1 " + whereClause + ") " + (extraJoin == null ? "" : extraJoin) + " ORDER BY p.stationid, p.asproperty";

			ps = conn.prepareStatement(_sql);
			ps.setInt(1, year);
			// The group name is bound only when the group join was added; the year is always
			// parameter 1.
			if (extraJoin != null)
				ps.setString(2, group.getName());

			rs = ps.executeQuery();

			_createPublishedAnnualRecord(rs, true, adapter);

		}
		finally {
			release(conn, ps, rs);
		}
	}

	@Override
	public void getPublicationsByStationGroup(SiteGroup stationGroup, int sinceYear, String property, boolean actualDataOnly, VehicleFilter filter) throws Exception {
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(54));
			ps.setString(1, property);
			ps.setInt(2, sinceYear);
			ps.setString(3, stationGroup.getName());
			rs = ps.executeQuery();

			if (!rs.next())
				return;
			PublicationStationRecordList currentStation = new PublicationStationRecordList(rs.getString(3));
			currentStation.setLatLng(rs.getDouble(11), rs.getDouble(12));
			currentStation.addStationRec(rs.getInt(2), property, rs.getDouble(6), rs.getString(10));

			while (rs.next()) {
				String newStationID = rs.getString(3);

				// The site ids come from query 54 already ordered by site_ownerid, so a change of
				// id marks the start of the next site.
				if (!currentStation.getClientID().equals(newStationID)) {
					filter.consumeOther(currentStation);
					currentStation = new PublicationStationRecordList(newStationID);
					currentStation.setLatLng(rs.getDouble(11), rs.getDouble(12));
				}

				currentStation.addStationRec(rs.getInt(2), property, rs.getDouble(6), rs.getString(10));
			}

			filter.consumeOther(currentStation); // give the last record visible from this query
		}
		finally {
			release(conn, ps, rs);
		}
	}

	@Override
	public void getPublicationsByStations(List<String> stationIDs, int fromYear, int toYear, String property, boolean actualDataOnly, VehicleFilter filter) throws Exception {
		// A. construct SQL
		// fromYear, toYear, asproperty
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder stationsAsCSV = new StringBuilder("AND p.stationid IN (");

			for (int i = 0; i < stationIDs.size(); i++) {
				if (i > 0)
					stationsAsCSV.append(", ");
				stationsAsCSV.append('\'');
				stationsAsCSV.append(escapeQuotes(stationIDs.get(i)));
				stationsAsCSV.append('\'');
			}
			stationsAsCSV.append(")");

			String _sql = modifyQuery_InsertBefore(getQuery(53), stationsAsCSV.toString(), "ORDER BY");
			ps = conn.prepareStatement(_sql);
			ps.setInt(1, fromYear);
			ps.setInt(2, toYear);
			ps.setString(3, property);

			PublicationStationRecordList current = null;
			AnnualPublicationLaneRecord laneRec = null;

			rs = ps.executeQuery();

			if (!rs.next())
				return;

			laneRec = new AnnualPublicationLaneRecord();
			convertRec(rs, false, laneRec);

			current = new PublicationStationRecordList(laneRec.getStationId());
			current.add(laneRec);

			while (rs.next()) {
				laneRec = new AnnualPublicationLaneRecord();
				convertRec(rs, false, laneRec);

				if (laneRec.getStationId().equalsIgnoreCase(current.getClientID()))
					current.add(laneRec); // add current station group
				else {
					filter.consumeOther(current); // release the final station rec for the prior station id

					// advance to next station
					current = new PublicationStationRecordList(laneRec.getStationId());
					current.add(laneRec);
				}

			}

			filter.consumeOther(current);
		}
		finally {
			release(conn, ps, rs);
		}
	}

	@Override
	public void getPublicationByYear(int year, String[] statistics, VehicleFilter filter) throws Exception
	{
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String whereClause = buildFieldOR("p.asproperty", statistics);
			if (service.getCompatibility().isRelease5_DB())
				whereClause += " AND p.locid = -1";

			String _sql = modifyQuery_InsertBefore(getQuery(52), whereClause, "ORDER BY");

			ps = conn.prepareStatement(_sql);
			ps.setInt(1, year);

			rs = ps.executeQuery();
			_createPublishedAnnualRecord(rs, true, filter);

		}
		finally {
			release(conn, ps, rs);
		}
	}

	@Override
	public void getPublicationSinceYear(int sinceYear, String[] statistics, VehicleFilter filter) throws Exception {
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String whereClause = buildFieldOR("p.asproperty", statistics);
			if (service.getCompatibility().isRelease5_DB())
				whereClause += " AND p.locid = -1";

			String _sql = modifyQuery_InsertBefore(getQuery(58), whereClause, "ORDER BY");

			ps = conn.prepareStatement(_sql);
			ps.setInt(1, sinceYear);

			rs = ps.executeQuery();
			_createPublishedAnnualRecord(rs, true, filter);

		}
		finally {
			release(conn, ps, rs);
		}
	}

	/**
	 * One query 11 run per station and property. Every group station is sent to the filter, even
	 * when none of its properties has rows.
	 */
	private void getPublicationByList_OldMethod(String groupName, int year, String[] property, VehicleFilter filter) throws Exception
	{
		StationList stations = new StationList();
		super.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, groupName, false, false, -1, stations);

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(11));

			for (TrafficMonitoringStation station : stations) {
				PublishedAnnualRecord result = new PublishedAnnualRecord(station.getClientID(), year);
				result.setSite(station);

				// stationID[i], year, property[j]
				for (int i = 0; i < property.length; i++) {
					AnnualPublicationStationRecord apsr = _getPublication(ps, year, station.getClientID(), property[i]);
					if (apsr != null)
						result.add(apsr);
				}

				filter.consumeOther(result);
			}
		}
		finally {
			release(conn, ps, null);
		}
	}

	/**
	 * Binds station, year and property in the order query 11 expects. It returns null when no row
	 * matches, so callers can skip the property. The statement belongs to the caller and is left
	 * open for reuse.
	 */
	private AnnualPublicationStationRecord _getPublication(PreparedStatement ps, int year, String stationId, String property) throws Exception {
		ResultSet rs = null;
		try {
			// execute the publications query
			{
				ps.setString(1, stationId);
				ps.setInt(2, year);
				ps.setString(3, property);
			}
			rs = ps.executeQuery();

			AnnualPublicationStationRecord result = new AnnualPublicationStationRecord(year, stationId, property);

			int countResults = 0;
			while (rs.next()) {
				AnnualPublicationLaneRecord laneRec = new AnnualPublicationLaneRecord();
				convertRec(rs, false, laneRec);
				result.addRecord(laneRec);
				countResults++;
			}
			if (countResults <= 0)
				return null;
			return result;
		}
		finally {
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Expects rows ordered newest year first (query 16, or an exact-year query). It gathers the
	 * rows of the first year and stops at the first row of another year. For example, rows for
	 * 2014, 2014 and 2013 return the two 2014 rows. No rows gives null.
	 */
	private AnnualPublicationStationRecord _getLatestPubHelper(PreparedStatement ps, int priorToYear, String stationId, String property) throws Exception {
		ResultSet rs = null;
		try {
			// BEGIN: get this station's record for the most recent year

			// execute the publications query
			{
				ps.setString(1, stationId);
				ps.setString(2, property);
				ps.setInt(3, priorToYear);
			}
			rs = ps.executeQuery();

			AnnualPublicationStationRecord result = null;
			AnnualPublicationLaneRecord recCurrent = null;
			AnnualPublicationLaneRecord recPrev = null;

			while (rs.next()) {
				recCurrent = new AnnualPublicationLaneRecord();
				convertRec(rs, false, recCurrent);

				if (recPrev == null)
					result = new AnnualPublicationStationRecord(recCurrent.year, stationId, property);
				else if (recPrev.year != recCurrent.year)
					return result; // reached next year's record, so we already have all of this year's data

				result.addRecord(recCurrent);
				recPrev = recCurrent;
			}
			// END: get this station's record for the most recent year

			return result;
		}
		finally {
			rs.close();
		}
	}

	@Override
	public PublicationCountSummaries countStatsByYear(String[] properties) throws Exception {
		PublicationCountSummaries result = new PublicationCountSummaries();

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
		  ps = conn.prepareStatement(getQuery(56));

			for (String stat : properties) {
				ps.setString(1, stat);
				rs = ps.executeQuery();

				result.registerStat(stat);
				while (rs.next())
					result.add(rs.getInt(1), stat, rs.getInt(2), rs.getInt(3));

				rs.close();
			}
		}
		finally {
			release(conn, ps, rs);
		}

		return result;
	}

	@Override
	public PublicationCountSummaries countStatsByYear(String stationGroupName, String[] properties) throws Exception {
		PublicationCountSummaries result = new PublicationCountSummaries();

		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(57));
			ps.setString(2, stationGroupName);

			for (String stat : properties) {
				ps.setString(1, stat);
				rs = ps.executeQuery();

				result.registerStat(stat);
				while (rs.next())
					result.add(rs.getInt(1), stat, rs.getInt(2), rs.getInt(3));

				rs.close();
			}
		}
		finally {
			release(conn, ps, rs);
		}

		return result;
	}

	@Override
	public List<int[]> countStatByYear(String stat) throws Exception {
		List<int[]> result = new ArrayList<int[]>();
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(27));
			ps.setString(1, stat);
			rs = ps.executeQuery();

			while (rs.next())
				result.add(new int[] { rs.getInt(1), rs.getInt(2) });
		}
		finally {
			release(conn, ps, rs);
		}
		return result;
	}

	@Override
	public int countStatByYear(int year, String stat, int filterby_LrsIdStatus) throws Exception {
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String qry = getQuery(55);

			switch (filterby_LrsIdStatus) {
				case -1:
					qry += " AND s.lrs_id IS NULL";
					break;

				case 1:
					qry += " AND s.lrs_id IS NOT NULL";
					break;

			}

			ps = conn.prepareStatement(qry);
			ps.setInt(1, year);
			ps.setString(2, stat);

			rs = ps.executeQuery();

			if (!rs.next())
				return 0;
			return rs.getInt(1);
		}
		finally {
			release(conn, ps, rs);
		}
	}

	@Override
	public int countStatByJob(String jobKey) throws Exception {
		PooledConnection conn = getConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(getQuery(29));
			ps.setString(1, jobKey);
			rs = ps.executeQuery();

			if (!rs.next())
				return 0;
			return rs.getInt(1);
		}
		finally {
			release(conn, ps, rs);
		}
	}

	@Override
	public void deleteSiteYear(User user, String stationId, int year) throws Exception {
		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(6));
			ps.setString(1, stationId);
			ps.setInt(2, year);
			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public PublicationsStatsDeleter getDeletion(User user) throws Exception {
		return new _PublicationsStatsDeleterImpl(user, this);
	}

	@Override
	public void deleteStation(User user, String stationId) throws Exception {
		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(5));
			ps.setString(1, stationId);
			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public void deleteLocationYear(User user, int locId, int year) throws Exception {
		if (locId == -1)
			return; // -1 denotes the station summary, not a lane location

		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(32));
			ps.setInt(1, locId);
			ps.setInt(2, year);
			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public void deleteLocation(User user, int locId) throws Exception {
		if (locId == -1)
			return; // -1 denotes the station summary, not a lane location

		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(31));
			ps.setInt(1, locId);
			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public void deleteProperty(User user, String property) throws Exception {
		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(28));
			ps.setString(1, property);
			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public void updateStationId(User user, String oldStationId, String newStationId) throws Exception {
		if (oldStationId.equalsIgnoreCase(newStationId))
			return;

		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(getQuery(18));
			ps.setString(1, newStationId);
			ps.setString(2, oldStationId);
			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public void updateLocId(User user, int oldLocId, int newLocId, int year) throws Exception
	{
		if (newLocId == oldLocId)
			return;

		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;
		try {
			String _sql = year > -1 ? getQuery(30) : getQuery(24);

			ps = conn.prepareStatement(_sql);
			ps.setInt(1, newLocId);
			ps.setInt(2, oldLocId);

			if (year > -1)
				ps.setInt(3, year);

			ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}
	}

	@Override
	public int[] modifyLocationSite(User user, int locid, String stationID, boolean deleteExistingLanePubs) throws Exception {
		int[] result = new int[2]; // [0] = deleted pubs by loc+stationid [1] = pubs moved to the station

		PooledConnection conn = getConnection(user);
		PreparedStatement ps = null;

		// 1. delete the station's existing pubs for this location
		if (deleteExistingLanePubs) {
			try {
				ps = conn.prepareStatement(getQuery(33));
				ps.setString(1, stationID);
				ps.setInt(2, locid);

				result[0] = ps.executeUpdate();
			}
			finally {
				release(null, ps, null);
			}
		}

		// 2. update the station id
		try {
			ps = conn.prepareStatement(getQuery(23));
			ps.setString(1, stationID);
			ps.setInt(2, locid);

			result[1] = ps.executeUpdate();
		}
		finally {
			release(conn, ps, null);
		}

		return result;
	}

	/**
	 * Maps one row to a lane record purely by column position, so the query must follow the
	 * STANDARD_PROPS order. Month columns 11 to 22 go to month indexes 0 to 11; for example,
	 * column 13, m03, goes to index 2. A NULL month is skipped by the wasNull check, so it is not
	 * recorded as 0.
	 */
	private void convertRec(ResultSet rs, boolean hasStation, AnnualPublicationLaneRecord result) throws Exception {
		result.id = rs.getInt(1);
		result.year = rs.getInt(2);
		result.setStationId(rs.getString(3));
		result.locid = rs.getInt(4);
		result.property = rs.getString(5);
		result.value = rs.getDouble(6);
		result.valuenormal = rs.getDouble(7);
		result.accuracy = rs.getInt(8);
		result.comment = rs.getString(9);
		result.jobkey = rs.getString(10);

		for (int i = 0; i < 12; i++) {
			double mv = rs.getDouble(11 + i);
			if (!rs.wasNull())
				result.setMonthValue(i, mv);
		}
	}

	@Override
	public void findAnnualStatsConstraintDuplicate(User user, VehicleFilter output) throws Exception {
		PooledConnection conn = getConnection(user);
		String _sql = "SELECT ASID, ASYEAR, STATIONID, LOCID, ASPROPERTY FROM ANNUALSTATS ORDER BY ASYEAR, STATIONID, LOCID, ASPROPERTY";
		PreparedStatement ps = conn.prepareStatement(_sql);
		ResultSet rs = ps.executeQuery();

		try {
			AnnualPublicationLaneRecord last = null;
			AnnualPublicationLaneRecord current = null;

			while (rs.next()) {
				current = new AnnualPublicationLaneRecord();
				current.id = rs.getInt(1);
				current.year = rs.getInt(2);
				current.setStationId(rs.getString(3));
				current.locid = rs.getInt(4);
				current.property = rs.getString(5);

				if (last != null)
					if (equalsConstraint(current, last)) {
						output.consumeOther(current);
						output.consumeOther(last);
					}

				last = current;
			}
		}
		finally {
			release(conn, ps, rs);
		}
	}

	/**
	 * Compares the four key fields, treating two nulls as equal for property and station id. The
	 * row id is ignored, so two distinct rows can match.
	 */
	private boolean equalsConstraint(AnnualPublicationLaneRecord first, AnnualPublicationLaneRecord other) {
		if (first == other)
			return true;
		if (other == null)
			return false;
		if (first.locid != other.locid)
			return false;
		if (first.property == null) {
			if (other.property != null)
				return false;
		}
		else if (!first.property.equals(other.property))
			return false;
		if (first.getStationId() == null) {
			if (other.getStationId() != null)
				return false;
		}
		else if (!first.getStationId().equals(other.getStationId()))
			return false;
		if (first.year != other.year)
			return false;
		return true;
	}

}
