/*
 * Loads traffic segments from the segments_current and segments_all tables into
 * GCTrafficSegmentImplDefault objects. Every query selects columns in one fixed order: 9
 * referencing columns, 8 volume columns, optionally 11 classification columns, and for
 * segments_current queries an optional WKT geometry column. The private readers consume these
 * columns by position, so the SELECT strings built in the constructor and the readers must change
 * together. History queries add a leading year column, which toClassSegment detects when it is
 * passed a currentYear of 0. Connections are borrowed from and returned to the
 * PsSegmentsCurrentImpl pool.
 */
package com.wellalin.traffic.sectioncomp.gcimpl;

import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.sectioncomp.dbimpl.PsSegmentsCurrentImpl;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.io.StringTool;

import solvedex.gctraffic.segmentcomp.GCTrafficSegment;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentImplDefault;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentReferencingGeometry;
import solvedex.gctraffic.segmentcomp.GCTrafficVolumeData;
import solvedex.gctraffic.segmentcomp.MathAndCodes;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerSelectData;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerSelectDataFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentPubComputerSelectDataImpl implements SegmentPubComputerSelectData {

	/**
	 * Source of the current year, the pooled connections, the geometry flag and the current
	 * segment records used by getMostRecentSegmentHistory.
	 */
	private final PsSegmentsCurrentImpl current;

	private MathAndCodes mathAndCodes;

	/**
	 * Fixed at construction from hasGeometry; it decides both whether geoline.STAsText() is
	 * selected and whether execVolumeCurrentSQL parses that column.
	 */
	private final boolean addGeometry;

	/**
	 * fields_ref holds 9 columns, fields_vol 8 and fields_class 11; the readers and the
	 * fieldID/field offsets hard-code these counts.
	 */
	private final String fields_ref, fields_vol, qry_volume_noyear;

	private final String fields_class, qry_volclass_noyear_nogeom, qry_volclass_noyear, qry_volclass_history_nogeom;

	public SegmentPubComputerSelectDataImpl(PsSegmentsCurrentImpl _psSegCurrent, MathAndCodes mathAndCodes) {
		this.current = _psSegCurrent;
		this.mathAndCodes = mathAndCodes;
		this.addGeometry = _psSegCurrent.hasGeometry();
		this.fields_ref = "segment_id, s_cseg_id, s_region, s_hwyid, s_rfc, s_sys, s_dir, s_dfo_start, s_dfo_end";
		this.fields_vol = "aadt, kfactor, dfactor, aadt_f20, growth, v_method, v_sid, statuscomment";
		this.fields_class = "pctmcycles, pctcars, pctlight, pctbus, pctruck_single_summ, pctruck_combo, pctmcycles_dhv, pctruck_dhv_single, pctruck_dhv_combo, c_method, c_sid";
		// With geometry this selects 18 columns, and the WKT text comes last at column 18.
		this.qry_volume_noyear = this.fields_ref + ", " + this.fields_vol + (this.addGeometry ? ", geoline.STAsText()" : "");
		this.qry_volclass_noyear_nogeom = this.fields_ref + ", " + this.fields_vol + ", " + this.fields_class;
		this.qry_volclass_noyear = this.qry_volclass_noyear_nogeom + (this.addGeometry ? ", geoline.STAsText()" : "");
		// Putting year first shifts every other history column by one, which toClassSegment relies
		// on when currentYear is 0.
		this.qry_volclass_history_nogeom = "year, " + this.qry_volclass_noyear_nogeom;
	}

	/**
	 * Appends one condition per set filter value, where -1 or null means unset, and joins them
	 * with AND. Because a separator is added whenever the builder is non-empty, a caller may
	 * pre-seed it, as getHistoryOfVolumes does with "aadt > 0".
	 */
	private void makeWhereFilter(SegmentPubComputerSelectDataFilter filter, StringBuilder where) {
		if (filter.rfc > -1) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append("s_rfc = " + filter.rfc);
		}
		if (filter.regionID != null) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append("s_region = '" + filter.regionID.replace("'", "''") + "'");
		}
		if (filter.routeID != null) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append("s_hwyid = '" + filter.routeID.replace("'", "''") + "'");
		}
		// Off-system segments are excluded unless the filter asks for them.
		if (!filter.addOffsystem) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append("s_onsys = 1");
		}
		if (filter.minAADT > -1) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append("aadt >= " + filter.minAADT);
		}
		if (filter.v_method > -1) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append("v_method = " + filter.v_method);
		}
	}

	@Override
	public List<GCTrafficSegment> getSegments(SegmentPubComputerSelectDataFilter filter) throws Exception {
		StringBuilder where = new StringBuilder();
		makeWhereFilter(filter, where);
		// Columns read back are 1-9 referencing, 10-17 volume and 18-28 class, plus geometry at 29
		// when addGeometry is set.
		StringBuilder sql = new StringBuilder("SELECT " + qry_volclass_noyear + " FROM segments_current");
		if (where.length() > 0) {
			sql.append(" WHERE ");
			sql.append(where.toString());
		}
		sql.append(" ORDER BY s_cseg_id");
		// The segment year is not set on this path.
		return this.execVolumeCurrentSQL(sql.toString(), true);
	}

	@Override
	public List<GCTrafficSegment> getSegmentsWithDirectClass(boolean useTemporaryCounters) throws Exception {
		int currentYear = this.current.getYear();

		// toClassSegment reads only the first 28 columns, so the geometry column that
		// qry_volclass_noyear may append is not parsed here.
		String sql = "SELECT " + qry_volclass_noyear + " FROM segments_current WHERE"
				+ " c_method = 1" + " ORDER BY s_cseg_id";
		return this.execClassSQL(sql, currentYear);
	}

	private void to9RegionFields(ResultSet rs, int i, GCTrafficSegmentImplDefault.GCTrafficSegmentReferencingDataImplDefault result) throws SQLException {
		// The index is a local copy, so callers advance their own counter by 9 afterwards.
		result.segmentKey = rs.getLong(i++);
		result.clientSegmentID = rs.getString(i++);
		result.regionID = rs.getString(i++);
		result.routeID = rs.getString(i++);
		result.rfc = rs.getInt(i++);
		result.sysid = rs.getInt(i++);
		result.dir = rs.getInt(i++);
		// Java evaluates arguments left to right, so s_dfo_start is passed first and s_dfo_end
		// second.
		result.setLinear(rs.getDouble(i++), rs.getDouble(i++));

	}

	private void to8VolumeFields(ResultSet rs, int i, GCTrafficSegmentImplDefault result) throws SQLException {
		// Consumes aadt, kfactor, dfactor and aadt_f20 in that order, then growth as the AADT
		// change.
		result.getVolumeDataImpl().set(rs.getDouble(i++), rs.getDouble(i++), rs.getDouble(i++), rs.getDouble(i++));
		result.getVolumeDataImpl().setAADTChange(rs.getDouble(i++));
		int v_method = rs.getInt(i++);
		result.getProcessDataImpl().setVMethod(v_method);
		// The sid string is split into the v_sids collection.
		SegmentPropertyEnum.split(rs.getString(i++), result.getProcessDataImpl().v_sids);
		result.getProcessDataImpl().setComment(rs.getString(i++));
	}

	private void to11ClassFields(ResultSet rs, int field, GCTrafficSegmentImplDefault result) throws SQLException {
		// pct holds the six share columns. pctPeak is aligned to the same six indexes: the
		// motorcycle DHV share goes at 0, zeros fill 1-3, and the single and combination truck DHV
		// shares go at 4 and 5.
		double[] pct = { rs.getDouble(field++), rs.getDouble(field++), rs.getDouble(field++), rs.getDouble(field++), rs.getDouble(field++),
				rs.getDouble(field++) }, pctPeak = { rs.getDouble(field++), 0, 0, 0, rs.getDouble(field++), rs.getDouble(field++) };
		int c_method = rs.getInt(field++);

		result.getClassSystemDataImpl().setPct(pct, pctPeak);
		result.getProcessDataImpl().setCMethod(c_method);
		SegmentPropertyEnum.split(rs.getString(field++), result.getProcessDataImpl().c_sids);

	}

	/**
	 * addClass decides whether the 11 class columns are read. The geometry column then sits right
	 * after the last column read, at 18 without class data or 29 with it.
	 */
	private List<GCTrafficSegment> execVolumeCurrentSQL(final String sql, boolean addClass) throws Exception {
		List<GCTrafficSegment> result = new ArrayList<GCTrafficSegment>();
		PooledConnection conn = this.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		GCTrafficSegmentImplDefault segment;
		try {
			ps = conn.prepareStatement(sql);
			int fieldID;
			rs = ps.executeQuery();
			while (rs.next()) {
				segment = new GCTrafficSegmentImplDefault(this.mathAndCodes.getClassDataScheme());
				fieldID = 1;
				to9RegionFields(rs, fieldID, segment.getReferencingImpl());
				fieldID += 9;
				to8VolumeFields(rs, fieldID, segment);
				fieldID += 8;
				if (addClass) {
					to11ClassFields(rs, fieldID, segment);
					fieldID += 11;
				}
				if (this.addGeometry) {
					// The boolean result is ignored, so a missing or unparsable line leaves the
					// geometry as the constructor created it.
					this.parseLine(rs, fieldID, segment.getGeometry());
				}
				result.add(segment);
			}
		} finally {
			// Runs even when reading a row throws, so the connection always goes back to the pool.
			this.release(conn, ps, rs);
		}
		return result;

	}

	// Takes the first, second and last vertex of a WKT LINESTRING ("x y" pairs) as start, center and end.
	private boolean parseLine(final ResultSet rs, int columnIndex, GCTrafficSegmentReferencingGeometry result) throws SQLException {
		String value = rs.getString(columnIndex);
		if (value == null)
			return false;
		if (!value.startsWith("LINESTRING"))
			return false;

		// Only the text between the first '(' and the next ')' is used.
		int pos1 = value.indexOf('('), pos2;
		if (pos1 > -1) {
			pos2 = value.indexOf(')', pos1 + 1);
			if (pos2 > -1) {
				String verts[] = StringTool.split(value.substring(pos1 + 1, pos2), ',');
				// Fewer than three vertices return false, so a two-point line gives no geometry.
				if (verts.length > 2) {
					double start[] = StringTool.splitDouble(verts[0].trim(), " "), center[], end[];
					center = StringTool.splitDouble(verts[1].trim(), " ");
					end = StringTool.splitDouble(verts[verts.length - 1].trim(), " ");

					// WKT puts x (longitude) first. For "LINESTRING (-97.1 30.2, -97.0 30.3, -96.9
					// 30.4)" the start becomes lat 30.2, lng -97.1.
					result.start.setLatLng(start[1], start[0]);
					result.center.setLatLng(center[1], center[0]);
					result.end.setLatLng(end[1], end[0]);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds one segment per row through toClassSegment, so the query must return the full
	 * reference, volume and class column set in order.
	 */
	private List<GCTrafficSegment> execClassSQL(String select, final int currentYear) throws Exception {

		ArrayList<GCTrafficSegment> result = new ArrayList<GCTrafficSegment>();
		PooledConnection connSelect = getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;
		GCTrafficSegmentImplDefault segment;
		try {
			psSelect = connSelect.prepareStatement(select);
			rsSelect = psSelect.executeQuery();
			while (rsSelect.next()) {
				segment = toClassSegment(rsSelect, currentYear);
				result.add(segment);
			}

		} finally {
			this.release(connSelect, psSelect, rsSelect);
		}
		return result;
	}

	@Override
	public List<GCTrafficSegment> getSegmentsWithDirectVolume(boolean allOrCompleted) throws Exception {
		String sql = null;
		// true keeps direct-volume segments with zero AADT, while false keeps only those with
		// positive AADT.
		if (allOrCompleted) {
			sql = "SELECT " + this.qry_volume_noyear + " FROM segments_current WHERE v_method = 1" + " ORDER BY s_cseg_id, segment_id";
		} else {
			sql = "SELECT " + this.qry_volume_noyear + " FROM segments_current WHERE v_method = 1 AND aadt > 0" + " ORDER BY s_cseg_id, segment_id";
		}
		return this.execVolumeCurrentSQL(sql, false);
	}

	@Override
	public int[] getHistoryYears() throws Exception {
		// Index 0 holds the earliest history year and index 1 the current year.
		int[] result = new int[2];
		result[1] = this.current.getYear();
		PooledConnection connSelect = getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;
		try {
			String selectSQL = "SELECT MIN(year) FROM segments_all";
			psSelect = connSelect.prepareStatement(selectSQL);
			rsSelect = psSelect.executeQuery();
			if (rsSelect.next()) {
				// MIN over an empty table yields SQL NULL, which getInt turns into 0.
				result[0] = rsSelect.getInt(1);
			}
		} finally {
			this.release(connSelect, psSelect, rsSelect);
		}
		return result;
	}

	@Override
	public List<GCTrafficSegment> getHistory(int year) throws Exception {
		String selectSQL = null;
		int currentYear = this.current.getYear();
		// The current year is read from segments_current, which has no year column, and is stamped
		// with currentYear. Other years come from segments_all, whose first column is the year.
		boolean current_or_all = year == currentYear;
		if (current_or_all) {
			selectSQL = "SELECT " + qry_volclass_noyear + " FROM segments_current";
		} else {
			selectSQL = "SELECT " + qry_volclass_history_nogeom + " FROM segments_all WHERE year = " + year;
		}
		return this.execClassSQL(selectSQL, current_or_all ? currentYear : 0);
	}

	@Override
	public List<GCTrafficSegment> getHistoryWithDirectClass(int year, List<String> segmentIDs) throws Exception {
		ArrayList<GCTrafficSegment> result = new ArrayList<GCTrafficSegment>();
		PooledConnection connSelect = getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;
		GCTrafficSegmentImplDefault segment;
		try {
			// A single prepared statement is reused, with only the s_cseg_id parameter rebound for
			// each ID.
			String selectSQL = "SELECT " + qry_volclass_history_nogeom + " FROM segments_all WHERE aadt > 0 AND c_method = 1 AND year = " + year
					+ " AND s_cseg_id = ?";
			psSelect = connSelect.prepareStatement(selectSQL);
			for (String segmentID : segmentIDs) {
				psSelect.setString(1, segmentID);
				rsSelect = psSelect.executeQuery();
				try {
					// Only the first matching row per ID is kept; IDs with no row are skipped.
					if (rsSelect.next()) {
						segment = toClassSegment(rsSelect, 0);
						result.add(segment);
					}
				} finally {
					// Each result set is closed inside the loop, so release below gets null for
					// it.
					rsSelect.close();
				}
			}

		} finally {
			this.release(connSelect, psSelect, null);
		}
		return result;
	}

	@Override
	public List<GCTrafficSegment> getHistoryWithClass(int year) throws Exception {
		// Keeps rows whose car plus single-unit truck share is positive.
		String selectSQL = "SELECT " + qry_volclass_history_nogeom
				+ " FROM segments_all WHERE aadt > 0 AND (pctcars+pctruck_single_summ) > 0" + " AND year = " + year;
		return this.execClassSQL(selectSQL, 0);
	}

	@Override
	public Collection<? extends GCTrafficSegment> getMostRecentSegmentHistory(boolean applyCurrentReferences) throws Exception {
		PooledConnection conn = getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<GCTrafficSegment> result = new ArrayList<>();
		HashMap<String, GCTrafficSegmentImplDefault> cached = new HashMap<>();
		try {
			// The correlated subquery keeps, for each s_cseg_id, the rows of its latest year with
			// positive AADT.
			String sql = "SELECT " + this.qry_volclass_history_nogeom
					+ " FROM segments_all a WHERE a.aadt > 0 AND a.year = (SELECT MAX(b.year) FROM segments_all b"
					+ " WHERE b.aadt > 0 AND b.s_cseg_id = a.s_cseg_id)"
					+ " ORDER BY year, s_cseg_id";
			GCTrafficSegmentImplDefault segment;
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				segment = toClassSegment(rs, 0);
				if (!applyCurrentReferences) {
					result.add(segment);
				} else {
					// Keyed by client segment ID, so a later row with the same ID replaces an
					// earlier one.
					cached.put(segment.getReferencing().getClientSegmentID(), segment);
				}
			}
		} finally {
			this.release(conn, ps, rs);
		}
		if (!applyCurrentReferences) {
			return result;
		}

		// Each cached segment that also exists in the current table gets copyRefs called with a
		// segment built from its current record.
		List<SectionAnnualStats> segments = current.getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.all, null, false);
		GCTrafficSegmentImplDefault c;
		GCTrafficSegmentImpl simpl;
		for (SectionAnnualStats segment : segments) {
			c = cached.get(segment.getClientSegmentID());
			if (c != null) {
				simpl = new GCTrafficSegmentImpl(segment, this.mathAndCodes.getClassDataScheme());
				c.copyRefs(simpl);
			}
		}
		// Returns every cached segment, including those with no current match, in HashMap order.
		return cached.values();
	}

	@Override
	public Map<String, List<GCTrafficVolumeData>> getHistoryOfVolumes(SegmentPubComputerSelectDataFilter filter, boolean addCurrent) throws Exception {
		Map<String, List<GCTrafficVolumeData>> result = new HashMap<String, List<GCTrafficVolumeData>>();
		// getHistoryYears also runs a MIN(year) query, but only the current year is used here.
		int currentYear = this.getHistoryYears()[1];
		PooledConnection conn = getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			List<GCTrafficVolumeData> current_data = null;

			StringBuilder where = new StringBuilder();
			where.append("aadt > 0");
			this.makeWhereFilter(filter, where);
			GCTrafficSegmentImplDefault segment;
			if (addCurrent) {
				try {
					String sql = "SELECT " + qry_volclass_noyear_nogeom + " FROM segments_current WHERE " + where.toString()
							+ " ORDER BY s_cseg_id";
					ps = conn.prepareStatement(sql);
					rs = ps.executeQuery();
					while (rs.next()) {
						segment = toClassSegment(rs, currentYear);
						// Each current row starts a fresh list, so the current volume is always
						// first in its segment's list.
						current_data = new ArrayList<GCTrafficVolumeData>();
						result.put(segment.getReferencing().getClientSegmentID(), current_data);
						current_data.add(segment.getVolumeData());
					}
				} finally {
					// Only the statement and result set are released here; the connection stays
					// open for the history query.
					this.release(null, ps, rs);
				}
			}
			try {
				// Ordering by s_cseg_id then year groups each segment's rows together in ascending
				// year.
				String sql = "SELECT " + qry_volclass_history_nogeom + " FROM segments_all"
						+ " WHERE " + where.toString() + " ORDER BY s_cseg_id, year";
				ps = conn.prepareStatement(sql);
				rs = ps.executeQuery();
				String current_id = "";
				while (rs.next()) {
					segment = toClassSegment(rs, 0);
					// A new list is looked up only when the ID changes. Current data then gives,
					// for example, [current, 2019, 2020] for a segment.
					if (!segment.getReferencing().getClientSegmentID().equals(current_id)) {
						current_id = segment.getReferencing().getClientSegmentID();
						current_data = result.get(current_id);
						if (current_data == null) {
							current_data = new ArrayList<GCTrafficVolumeData>();
							result.put(current_id, current_data);
						}
					}
					current_data.add(segment.getVolumeData());

				}
			} finally {
				this.release(null, ps, rs);
			}
		} finally {
			// The shared connection is released last, after both inner queries.
			this.release(conn, null, null);
		}
		return result;
	}

	// A currentYear of 0 means the first column holds the year (history queries).
	private GCTrafficSegmentImplDefault toClassSegment(ResultSet rs, int currentYear) throws SQLException {
		int field = 1;
		GCTrafficSegmentImplDefault segment = new GCTrafficSegmentImplDefault(this.mathAndCodes.getClassDataScheme());
		// Otherwise the row starts with segment_id and the year comes from the caller.
		if (currentYear == 0) {
			segment.setYear(rs.getInt(field++));
		} else {
			segment.setYear(currentYear);
		}
		to9RegionFields(rs, field, segment.getReferencingImpl());
		field += 9;
		to8VolumeFields(rs, field, segment);
		field += 8;
		to11ClassFields(rs, field, segment);
		field += 11;
		return segment;
	}

	private PooledConnection getConnection() throws Exception {
		return this.current.getPooledConnection();
	}

	/**
	 * Callers pass null for any part they have already closed or do not own.
	 */
	private void release(PooledConnection c, Statement s, ResultSet rs) {
		this.current.releasePooledConnection(c, s, rs);
	}

}
