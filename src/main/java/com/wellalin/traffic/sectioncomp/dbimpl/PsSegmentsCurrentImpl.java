/*
 * Stores and queries the current-year road segments in the segments_current table and links them
 * to traffic stations through the PsStationSegmentsImpl helper that doInit supplies. doInit must
 * run before any attachment, detachment or direct-method call, because it sets that helper and the
 * compatibility flags that decide whether an object ID is written and whether a geometry column is
 * used. Most methods borrow a pooled connection, run one statement built by sqlStatements or
 * inline SQL, map each row into SectionAnnualStats through the shared table structure, and release
 * the connection in a finally block. Summary methods fill the on-system and off-system records of
 * a SectionProcessSummaryData. The nested helper classes keep one prepared statement open across
 * many segment updates until they are closed.
 */
package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LinearReferenceElement;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.QueryStringResource;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.NetworkTrafficSegmentList;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.PsSegmentsSelectionFilter;
import com.wellalin.traffic.sectioncomp.PsStationSegmentAttachments;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SectionProcessSummaryData;
import com.wellalin.traffic.sectioncomp.SectionPubComputer;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.sectioncomp.VCW;
import com.wellalin.traffic.thirdparty.esri.ArcGISServerStandardQueries;
import com.wellalin.traffic.thirdparty.esri.ArcGISServiceUrl;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public class PsSegmentsCurrentImpl extends PsImpl implements PsSegmentsCurrent, PsStationSegmentAttachments {
	/**
	 * When true, createCurrentSegment binds an extra leading object-ID parameter; set once in
	 * doInit from the compatibility settings.
	 */
	private boolean addObjectID;
	/**
	 * Reported by hasGeometry; set once in doInit from the compatibility settings and not used
	 * elsewhere in this class.
	 */
	private boolean useGeoLine;
	/**
	 * Receives every station attach, detach and lookup call this class forwards; it stays null
	 * until doInit runs.
	 */
	private PsStationSegmentsImpl psStationSegments;
	/**
	 * setSegmentsMethodOfComputation skips any client segment with more station IDs than this and
	 * reports it to the meter instead of writing it.
	 */
	private final int MAX_STATIONS_ATTACHED_TO_SEGMENT = 8;
	/**
	 * Source of the latest year already stored in the all-segments table, which getYear uses when
	 * no override is configured.
	 */
	private final PsGetAllSegments allSegs;
	
	
	public PsSegmentsCurrentImpl(PsGetAllSegments allS) {
		allSegs = allS;
	}
	
	@Override
	public void doInit(SectionPubComputer.PsSegmentInit initObject) throws Exception {
		// The cast requires the init object to supply the database implementation, because this
		// class calls methods that exist only on PsStationSegmentsImpl.
		psStationSegments = (PsStationSegmentsImpl)initObject.getStationSegments();
		addObjectID = service.getCompatibility().getUseObjectIDForSegmentsTable();
		useGeoLine = service.getCompatibility().getUseGeoLineForSegmentsTable();
		// Each letter names one schema step; a true result adds the listed columns. The first
		// argument of checkMigrateCol picks segments_current when true and segments_all when
		// false, so steps d, f and g add the same column to both tables.
		if (service.getCompatibility().migrateSegmentsTable('a')) {
			checkMigrateCol(true, "s_cseg_id", "VARCHAR(32)");
		}
		if (service.getCompatibility().migrateSegmentsTable('b')) {
			checkMigrateCol(true, "pctbus", "FLOAT");
			checkMigrateCol(true, "pctcars", "FLOAT");
			checkMigrateCol(true, "pctlight", "FLOAT");
			checkMigrateCol(true, "pctruck_single_summ", "FLOAT");
		}
		if (service.getCompatibility().migrateSegmentsTable('c')) {
			checkMigrateCol(true, "s_dir", "SMALLINT");
		}
		if (service.getCompatibility().migrateSegmentsTable('d')) {
			checkMigrateCol(true, "lrs_id2", "VARCHAR(32)");
			checkMigrateCol(false, "lrs_id2", "VARCHAR(32)");
		}
		if (service.getCompatibility().migrateSegmentsTable('e')) {
			checkMigrateCol(true, "geoline", "GEOGRAPHY");
		}
		if (service.getCompatibility().migrateSegmentsTable('f')) {
			checkMigrateCol(true, "aadt_f20", "FLOAT");
			checkMigrateCol(false, "aadt_f20", "FLOAT");
		}
		if (service.getCompatibility().migrateSegmentsTable('g')) {
			checkMigrateCol(true, "s_description", "VARCHAR(255)");
			checkMigrateCol(false, "s_description", "VARCHAR(255)");
		}
	}
	
	public boolean hasGeometry() {
		return useGeoLine;
	}
	
	/**
	 * Issues ALTER TABLE ... ADD for one column and swallows any exception, so one failed step
	 * does not stop the later steps in doInit. The result is what Statement.execute reports, which
	 * is true only when the statement returns a result set.
	 */
	private boolean checkMigrateCol(boolean currentOrAll, String col, String type) {
		boolean didExec = false;
		try {
			PooledConnection conn = super.getConnection();
			Statement s = null;
			try {
				s = conn.createStatement();
				didExec = s.execute("ALTER TABLE " + (currentOrAll ? "segments_current" : "segments_all") + " ADD " + col
						+ " " + type);
			} finally {
				super.release(conn, s, null);
			}
		} catch (Exception e) {
		}
		return didExec;
	}

	@Override
	public int attachSegment(int siteID, long segmentKey) throws Exception {
		// Only attaches when the numeric key resolves to a current segment; a null lookup returns
		// 0 without touching the attachment table.
		SectionAnnualStats as = getCurrentSegment(segmentKey);
		if (as == null) {
			return 0;
		}
		return psStationSegments.attachSegment(siteID, segmentKey);
	}
	
	@Override
	public int attachSegment(int siteID, String segmentClientID, boolean verifySegmentExists) throws Exception {
		if (verifySegmentExists) {
			// With verification on, the client ID must match at least one current segment, or a
			// record-not-found error is raised before the attachment is made.
			List<SectionAnnualStats> segments = getCurrentSegments(SegmentIDKeyType.clientsegmentid, segmentClientID, false);
			if (segments.size() == 0) {
				super.throwRecordNotFound(segmentClientID);
			}
		}

		return psStationSegments.attachSegment(siteID, segmentClientID, verifySegmentExists);
	}
	
	@Override
	public int detachSegment(int siteID) throws Exception {
		return psStationSegments.detachSegment(siteID);
	}
	
	@Override
	public List<String> getStationsAttachedToSegment(String segmentClientID) throws Exception {
		return psStationSegments.getStationsAttachedToSegment(segmentClientID);
	}
	
	@Override
	public List<SectionAnnualStats> getSegmentsAttachedToLRSID(String lrsID) throws Exception {
		// Loads every current segment on the LRS, lets the station helper report each attached
		// station through the callback, which records it on the matching segment, then returns the
		// segments in their natural sort order.
		List<SectionAnnualStats> segments = getCurrentSegments(SegmentIDKeyType.lrsid, lrsID, false);
		SelectStationsOnLRS selectStationsOnLRSCallback = new SelectStationsOnLRS(segments); 
		this.psStationSegments.getStationsWithSegmentsOnLRS(lrsID, selectStationsOnLRSCallback);
		List<SectionAnnualStats> result = selectStationsOnLRSCallback.getSegmentsAsList();
		Collections.sort(result);
		return result;
	}
	
	@Override
	public int updateSegmentLine(String segmentID, double[] startLatLng, double[] midLatLng, double[] endLatLng) throws Exception {
		ArrayList<double[]> points = new ArrayList<>();
		points.add(startLatLng);
		points.add(midLatLng);
		points.add(endLatLng);
		// The line expression comes from the three points in start, mid, end order and is placed
		// in the SQL text; only the client segment ID is bound as a parameter. The return value is
		// the number of rows updated, which is 0 when no segment has that ID.
		String sql = "UPDATE segments_current SET geoline = " + QueryStringResource.spatial.getInsertLine(points) + " WHERE s_cseg_id = ?";
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, segmentID);
			return ps.executeUpdate();
		} finally {
			super.release(conn, ps, null);
		}
	}
	
	/**
	 * Callback that attaches stations to an in-memory set of segments keyed by numeric segment ID;
	 * stations whose segment is not in that set are dropped.
	 */
	static class SelectStationsOnLRS implements PsStationSegmentsImpl.CallBackStationsOnSegments {
		/**
		 * Keyed by segment ID, so if the list passed in holds two segments with the same ID, only
		 * the later one is kept.
		 */
		private HashMap<Long, SectionAnnualStats> segments = new HashMap<>();
		private SelectStationsOnLRS(List<SectionAnnualStats> segsToMatch) {
			for (SectionAnnualStats s : segsToMatch) {
				segments.put(s.getSegmentID(), s);
			}
		}
		@Override
		public void foundStation(int siteID, String stationID, String segment_id) {
			try {
				// Segment IDs arrive as strings; any ID that does not parse as a long is ignored
				// because the exception is caught and discarded.
				Long segment_id_long = Long.parseLong(segment_id);
				addStationToSegments(siteID, stationID, segment_id_long);
			} catch (Exception e) {

			}
		}
		private void addStationToSegments(int siteID, String stationID, Long segment_id) {
			SectionAnnualStats segment = segments.get(segment_id);
			if (segment != null) {
				// Every station found this way is recorded as a volume (V) reference, and its site
				// ID is copied onto the returned reference.
				SectionAnnualStats.TrafficStationReference ref = segment.addStation(VCW.V, stationID);
				ref.siteID = siteID;
			}
		}
		/**
		 * Copies the map values into a new list, so order follows the HashMap and the caller sorts
		 * it.
		 */
		public List<SectionAnnualStats> getSegmentsAsList() {
			ArrayList<SectionAnnualStats> result = new ArrayList<>();
			for (SectionAnnualStats r : segments.values()) {
				result.add(r);
			}
			return result;
		}


	}
	

	@Override
	public List<SectionAnnualStats> getSegmentsAttachedToStation(String stationID) throws Exception {
		return psStationSegments.getSegmentsAttachedToStation(stationID);
	}
	
	@Override
	public int detachFromSegments(List<Long> segmentIDs) throws Exception {
		return psStationSegments.detachFromSegments(segmentIDs);
	}
	
	@Override
	public Map<String, Integer> getRoutesWithSegments() throws Exception {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		return result;
	}
	
	@Override
	public SectionAnnualStats getNearest(double[] latLng, double toleranceMeters) throws Exception {
		// Without a configured current-segments layer there is nothing to query, so an empty
		// placeholder segment with null LRS IDs and zero measures comes back instead of null.
		ArcGISServiceUrl layerDef = service.getPs().getSectionPubComputer().getCurrentSegments();
		if (layerDef == null) {
			return new SectionAnnualStats(null, null, 0, 0);
		}
		ArrayList<SectionAnnualStats> result = new ArrayList<SectionAnnualStats>();
		// The tolerance is divided by 1000, so the feature query receives kilometres: a 250 m
		// tolerance becomes 0.25.
		Collection<String> ids = ArcGISServerStandardQueries.getFeatureIDsInsidePoint(layerDef, latLng, toleranceMeters / 1000, null);
		for (String segmentID : ids) {
			// Each feature ID returned by the layer is taken as a numeric segment key and loaded
			// from the database; a non-numeric ID throws NumberFormatException.
			SectionAnnualStats segment = getCurrentSegment(Long.parseLong(segmentID));
			result.add(segment);
		}
		if (result.size() > 0) {
			// When several segments are within the tolerance, only the first ID returned by the
			// layer query is used.
			return result.get(0);
		} else {
			return new SectionAnnualStats(null, null, 0, 0);
		}
	}
	
	@Override
	public void getCurrentYearSummary(SectionProcessSummaryData result) throws Exception {
		// Fills the same result object in four passes: network lengths, segments with no value for
		// each VCW field, vehicle distances, then per-VCW counts for each computation method. Each
		// pass writes separate fields of the on-system and off-system records.
		getNetworkLengths(result);
		for (VCW vcw : VCW.values()) {
			countSegmentsWithFieldNotSet(vcw, false, result);
		}
		segmentsVehicleDistances(result);
		for (VCW vcw : VCW.values()) {
			computationMethods(vcw, result);
		}
	}
	
	@Override
	public void getCurrentYearErrors(SectionProcessSummaryData result) throws Exception {
		// Only the V and C method columns are checked; the W entry of segments_with_nomethod is
		// left as it was.
		result.segments_with_nomethod[VCW.V.ordinal()] = countNullDBMethod(VCW.V);
		result.segments_with_nomethod[VCW.C.ordinal()] = countNullDBMethod(VCW.C);
	}


	/**
	 * Counts current segments whose method column for the given VCW is NULL; a query with no row
	 * yields 0.
	 */
	private int countNullDBMethod(VCW vcw) throws Exception {
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(
					"SELECT COUNT(*) FROM segments_current WHERE " + vcw.dbMethodField() + " IS NULL");
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
		} finally {
			super.release(conn, ps, rs);
		}
	}


	
	private void getNetworkLengths(SectionProcessSummaryData result) throws Exception {
		String sql = sqlStatements.currentNetworkLengths();
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The first column says whether a row belongs to the on-system or the off-system
				// record, so at most two rows are expected and a later row for the same flag
				// overwrites the earlier one.
				boolean onSystem = rs.getBoolean(1);
				SectionProcessSummaryData.SectionProcessSummaryDataRec rec = onSystem ? result.getOnSystem() : result.getOffSystem();
				rec.segments = rs.getInt(2);
				rec.lengthKm = rs.getDouble(3);
			}
		} finally {
			super.release(conn, ps, rs);
		}
	}
	
	
	@Override
	public NetworkTrafficSegmentList updateCurrentSegmentsDirect(int year, VCW vcw, WimnetProgressMeter meter) throws Exception {
		SectionDBTableStructure dbTable = new SectionDBTableStructure();
		NetworkTrafficSegmentList result = new NetworkTrafficSegmentList();
		// Selects only the current segments whose client segment ID appears in the
		// attached-stations subquery, ordered by client ID and then segment ID.
		String sqlSelectSegmentsWithPublishedStat = "SELECT g.segment_id, g.lrs_id, g.lrs_id2, g.s_dir, g.s_dfo_start, g.s_dfo_end, g.s_cseg_id, g.v_method, g.v_sid, g.c_method, g.c_sid FROM segments_current g WHERE g.s_cseg_id IN ("
				+ PsStationSegmentsImpl.SEGMENTIDS_WITH_STATIONS
				+ ") ORDER BY g.s_cseg_id, g.segment_id";
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sqlSelectSegmentsWithPublishedStat);
			rs = ps.executeQuery();
			while (rs.next()) {
				SectionAnnualStats segment = new SectionAnnualStats(rs.getString(2), rs.getString(3), rs.getDouble(5), rs.getDouble(6));
				segment.year = year;
				segment.setSegmentID(rs.getLong(1));
				segment.s_dir = rs.getInt(4);
				segment.setClientSegmentID(rs.getString(7));
				// The stored method code is used as an index into values(), so codes must match
				// enum ordinals; a code outside the range throws ArrayIndexOutOfBoundsException.
				segment.computation.v_method = ComputeSectionAlgorithmEnum.values()[rs.getInt(8)];
				// The stored station IDs are split into the segment's list through
				// SegmentPropertyEnum.split.
				SegmentPropertyEnum.split(rs.getString(9), segment.computation.v_sids);
				segment.computation.c_method = ComputeSectionAlgorithmEnum.values()[rs.getInt(10)];
				SegmentPropertyEnum.split(rs.getString(11), segment.computation.c_sids);
				result.addSegmentDirect(segment);
			}
		} finally {
			super.release(conn, ps, rs);
		}
		
		// The station helper fills each segment in the list with the published statistic of its
		// attached stations for the given year and VCW.
		this.psStationSegments.selectStationsWithSegmentIDAndPublishedAADT(year, vcw, result);
		
		Collection<SectionAnnualStats> segs = result.getSegments(vcw);
		int countAssignments = 0;
		// Every segment returned for this VCW is written back with the station_direct method, its
		// new value and its source-ID string, reusing one prepared statement that is released in
		// the finally block.
		AssignComputationMethod assigner = newComputationMethodAssigner(vcw, ComputeSectionAlgorithmEnum.station_direct);
		try {
			for (SectionAnnualStats segment : segs) {
				countAssignments += assigner.apply(segment, vcw.sid.get(segment, null));
			}
		} finally {
			assigner.close();
		}
		return result;
	}
	
	
	@Override
	public int assignComputationMethod(long segmentKey, ComputeSectionAlgorithmEnum compMethod, VCW vcw, List<String> IDs) throws Exception {
		// Loads the segment, stores the given source IDs on it for the VCW, then writes the
		// segment's traffic value, the method code and the joined source-ID string in one UPDATE.
		SectionAnnualStats segment = getCurrentSegment(segmentKey);
		vcw.setSourceID(segment, IDs);
		AssignComputationMethod assigner = newComputationMethodAssigner(vcw, compMethod);
		try {
			return assigner.exec(segment, vcw.sid.get(segment, null));
		} finally {
			assigner.close();
		}
	}
	
	public AssignComputationMethod newComputationMethodAssigner(VCW vcw, ComputeSectionAlgorithmEnum compMethod) throws Exception {
		return new AssignComputationMethod(this, vcw, compMethod);
	}
	
	/**
	 * Holds one connection and one prepared UPDATE for a single VCW field and method, so many
	 * segments can be written in a row; the caller must close it to return the connection.
	 */
	public static class AssignComputationMethod implements AutoCloseable, BiFunction<SectionAnnualStats, String, Integer> {
		final PooledConnection conn;
		final PreparedStatement ps;
		private final PsImpl parent;
		private TrafficSegmentDBField updatedField;
		private final ComputeSectionAlgorithmEnum compMethod;

		
		AssignComputationMethod(PsImpl p, VCW vcw, ComputeSectionAlgorithmEnum compMethod) throws Exception {
			parent = p;
			this.compMethod = compMethod;
			SectionDBTableStructure allPubs = new SectionDBTableStructure();
			updatedField = allPubs.getTrafficField(vcw);
			// The method and source-ID columns take their prefix from the first letter of the enum
			// constant name, so V gives V_method and V_sid next to the traffic field chosen for V.
			String sqlUpdate = "UPDATE segments_current SET " + updatedField.fieldName + " = ?, " + vcw.name().charAt(0) + "_method = ?, " + vcw.name().charAt(0) + "_sid = ? WHERE segment_id = ?"; 
			conn = parent.getConnection();
			try {
				ps = conn.prepareStatement(sqlUpdate);
			} catch (Exception e) {
				// If preparing fails, the connection taken one line earlier is released before
				// rethrowing, because close would never be called on a half-built object.
				parent.release(conn, null, null);
				throw e;
			}
		}
		
		@Override
		public Integer apply(SectionAnnualStats segment, String sid) {
			try {
				return exec(segment, sid);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		public Integer exec(SectionAnnualStats segment, String sid) throws Exception {
			double value = updatedField.asDouble(segment);
			// A NaN traffic value is stored as SQL NULL instead of NaN.
			if (Double.isNaN(value)) {
				ps.setNull(1, Types.DOUBLE);
			} else {
				ps.setDouble(1, value);
			}
			ps.setInt(2, compMethod.getCode());
			ps.setString(3, sid);
			ps.setLong(4, segment.getSegmentID());
			// Returns the number of rows updated, 1 when the segment ID exists and 0 otherwise.
			return ps.executeUpdate();
		}
		@Override
		public void close() throws Exception {
			parent.release(conn, ps, null);
		}
	}
	

	
	/**
	 * Picks the table field that holds each VCW's data (aadt for V, pctruck for C, flexk for W)
	 * and stores the per-system count of segments with that field set on the matching record. The
	 * flag is passed unchanged to the SQL builder, and the summary always passes false.
	 */
	private void countSegmentsWithFieldNotSet(VCW vcw, boolean notNullOrNotZero, SectionProcessSummaryData result) throws Exception {
		TrafficSegmentDBField field = null;
		switch (vcw) {
		case V:
			field = sqlStatements.structure.aadt;
			break;
		case C:
			field = sqlStatements.structure.pctruck;
			break;
		case W:
			field = sqlStatements.structure.flexk;
		}
		String sql = sqlStatements.countSegmentsWithSetField(field, notNullOrNotZero);
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				boolean onSystem = rs.getBoolean(1);
				SectionProcessSummaryData.SectionProcessSummaryDataRec rec = onSystem ? result.getOnSystem() : result.getOffSystem();
				rec.setSegmentsWithDataType(vcw, rs.getInt(2));
			}
		} finally {
			super.release(conn, ps, rs);
		}
	}
	
	private void segmentsVehicleDistances(SectionProcessSummaryData result) throws Exception {
		String sql = sqlStatements.currentSegmentsVehicleDistances();
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				boolean onSystem = rs.getBoolean(1);
				SectionProcessSummaryData.SectionProcessSummaryDataRec rec = onSystem ? result.getOnSystem() : result.getOffSystem();
				// Only the distance total is set here; each row's boolean picks the on- or
				// off-system record as in the other summary queries.
				rec.segments_distanceKm = rs.getDouble(2);
			}
		} finally {
			super.release(conn, ps, rs);
		}
	}
	
	private void computationMethods(VCW vcw, SectionProcessSummaryData result) throws Exception {
		String sql = sqlStatements.currentComputationMethods(vcw);
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				boolean onSystem = rs.getBoolean(1);
				int algCode = rs.getInt(2);
				int value = rs.getInt(3);
				// Unlike updateCurrentSegmentsDirect, which indexes values(), this maps the stored
				// number through fromCode.
				ComputeSectionAlgorithmEnum alg = ComputeSectionAlgorithmEnum.fromCode(algCode);
				SectionProcessSummaryData.SectionProcessSummaryDataRec rec = onSystem ? result.getOnSystem() : result.getOffSystem();
				rec.setSegmentComputationMethod(alg, vcw, value);
			}
		} finally {
			super.release(conn, ps, rs);
		}
	}
	
	@Override
	public List<SectionAnnualStats> searchCurrentSegments(boolean onOffSystem, ComputeSectionAlgorithmEnum compType, VCW vcw) throws Exception {
		ArrayList<SectionAnnualStats> result = new ArrayList<>();
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = sqlStatements.searchCurrentSegments(vcw, compType, onOffSystem);
			// Column indexes are 1-based in JDBC, so processing fields start right after the
			// reference fields: with 10 reference fields they start at column 11.
			int startingProcFieldIndex = sqlStatements.structure.referenceFields.size() + 1;
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				SectionAnnualStats segment = sqlStatements.structure.setReferenceFields(rs, false);
				sqlStatements.structure.setProcessingFields(rs, startingProcFieldIndex, segment);
				result.add(segment);
			}
		} finally {
			super.release(conn, ps, rs);
		}
		return result;
	}
	
	/**
	 * Works out where the optional column groups start in a result row that always begins with the
	 * reference fields. A start of -1 means the group was not selected.
	 */
	static class ReadFieldIndexing {
		private ReadFieldIndexing(boolean addTraffic) {
			this.addTraffic = addTraffic;
		}
		int startingTrafficFieldIndex = -1;
		int startingProcessFieldIndex = -1;
		final boolean addTraffic;
		boolean addProcessing = true;
		
		/**
		 * Example with 10 reference and 5 process fields: processing starts at 11 and traffic at
		 * 16; without processing, traffic starts at 11. Must be called after the flags are final
		 * and before rows are read.
		 */
		public void setStarting(SectionDBTableStructure structure) {
			int firstVariabelField = structure.referenceFields.size() + 1;
			if (addProcessing) {
				startingProcessFieldIndex = firstVariabelField;
				if (addTraffic) {
					startingTrafficFieldIndex = startingProcessFieldIndex + structure.processFields.size();
				}
			} else {
				if (addTraffic) {
					startingTrafficFieldIndex = firstVariabelField;
				}
			}
		}
	}


	@Override
	public List<SectionAnnualStats> getCurrentSegments(SegmentIDKeyType methodOfSelection, String ID, boolean addTrafficFields) throws Exception {
		// Owns the connection for a single lookup; the private worker releases only its statement
		// and result set, so callers such as getLinearElements can run many lookups on one
		// connection.
		PooledConnection conn = super.getConnection();
		try {
			return _getCurrentSegments(conn, methodOfSelection, ID, addTrafficFields);
		} finally {
			super.release(conn, null, null);
		}
	}
	
	private List<SectionAnnualStats> _getCurrentSegments(PooledConnection conn, SegmentIDKeyType methodOfSelection, String ID, boolean addTrafficFields) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<SectionAnnualStats> result = new ArrayList<>();
		ReadFieldIndexing fieldIndexing = new ReadFieldIndexing(addTrafficFields);
		// Processing fields are always requested, so startingProcessFieldIndex is always set and
		// only the traffic group depends on the caller.
		fieldIndexing.addProcessing = true;
		try {
			String sql = null;
			switch (methodOfSelection) {
			case all:
				sql = sqlStatements.allCurrentSegments(fieldIndexing.addProcessing, fieldIndexing.addTraffic, true, -1, null);
				break;
				
			case clientsegmentid:
				sql = sqlStatements.currentSegmentsByClientID(ID, fieldIndexing.addProcessing, fieldIndexing.addTraffic);
				break;
				
			case lrsid:
				sql = sqlStatements.currentSegmentsByLRSID(ID, fieldIndexing.addProcessing, fieldIndexing.addTraffic);
				break;
				
			case routeid:
				sql = sqlStatements.currentSegmentsByRoute(ID, fieldIndexing.addProcessing, fieldIndexing.addTraffic);
				break;
				
			case primaryregion:
				sql = sqlStatements.currentSegmentsByPrimaryRegion(ID, fieldIndexing.addProcessing, fieldIndexing.addTraffic);
				break;
				
			case attachedtostation:
				// Station-based lookups go through the station helper and return at once, skipping
				// the SQL and column mapping below.
				result.addAll(getSegmentsAttachedToStation(ID));
				return result;
				
			case directmethod:
				// For this selection the ID must be the name of a VCW constant such as "V"; any
				// other string makes valueOf throw IllegalArgumentException.
				VCW vcw = VCW.valueOf(ID);
				sql = sqlStatements.segmentsUsingDirectMethod(vcw, fieldIndexing.addProcessing, fieldIndexing.addTraffic);
				break;
				
			case unsetmethod:
				sql = sqlStatements.currentSegmentsByUnsetMethod(fieldIndexing.addProcessing, fieldIndexing.addTraffic);
				break;
				
			case descriptioncontains:	
				sql = sqlStatements.currentSegmentsByDescriptionContains(ID, fieldIndexing.addProcessing, fieldIndexing.addTraffic);
				break;
				
			case roadsystemid:
				sql = sqlStatements.currentSegmentsByRoadSystemID(ID, fieldIndexing.addProcessing, fieldIndexing.addTraffic);
				break;
			}
			// Offsets are computed from the flags passed to the SQL builder, so the SELECT column
			// order must be reference, processing, then traffic.
			fieldIndexing.setStarting(sqlStatements.structure);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				SectionAnnualStats segment = sqlStatements.structure.setReferenceFields(rs, false);
				if (fieldIndexing.startingProcessFieldIndex > -1) {
					sqlStatements.structure.setProcessingFields(rs, fieldIndexing.startingProcessFieldIndex, segment);
				}
				if (fieldIndexing.startingTrafficFieldIndex > -1) {
					sqlStatements.structure.setTrafficFields(rs, fieldIndexing.startingTrafficFieldIndex, segment);
				}
				result.add(segment);
			}
		} finally {
			// Passing null for the connection leaves it open for the caller that supplied it.
			super.release(null, ps, rs);
		}
		return result;
	}
	
	/**
	 * Runs one keyed query per segment with a single prepared statement and copies traffic
	 * columns, starting at column 1, onto the same objects. Segments with no row are left
	 * unchanged, and the meter receives 1, 2, 3 and so on as segments are processed.
	 */
	@Override
	public void getTrafficData(Iterable<SectionAnnualStats> segments, final WimnetProgressMeter meter) throws Exception {
		PooledConnection conn = super.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			int i = 1; 
			String sql = sqlStatements.getCurrentSegmentTrafficData();
			ps = conn.prepareStatement(sql);
			for (SectionAnnualStats segment : segments) {
				ps.setLong(1, segment.getSegmentID());
				rs = ps.executeQuery();
				if (rs.next()) {
					sqlStatements.structure.setTrafficFields(rs, 1, segment);
				}
				// Each result set is closed before the next execute; the finally block only
				// releases the last one.
				rs.close();
				meter.progress(i++);
			}
		} finally {
			super.release(conn, ps, rs);
		}
	}

	/**
	 * Streams every current segment whose method column for the VCW holds the given code to the
	 * filter, with reference and traffic fields read from each row.
	 */
	@Override
	public void loadFromSegmentsTable(VCW vcw, ComputeSectionAlgorithmEnum compType, VehicleFilter out)
			throws Exception {
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;
		StringBuilder selectSQL = new StringBuilder("SELECT ");
		for (SectionDBTableStructure.ReferenceField tdb : sqlStatements.structure.referenceFields) {
			selectSQL.append(tdb.fieldName);
			selectSQL.append(", ");
		}
		for (TrafficSegmentDBField tdb : sqlStatements.structure.trafficFieldsInDB) {
			selectSQL.append(tdb.fieldName);
			selectSQL.append(", ");
		}
		// v_method comes last only to close the column list after the trailing comma of the
		// traffic loop; it is not read from the row.
		selectSQL.append("v_method ");
		selectSQL.append("FROM segments_current ");
		// The method code is put into the SQL text, and the column prefix is the VCW constant
		// name, for example V_method = code.
		selectSQL.append("WHERE " + vcw.name() + "_method = " + compType.getCode());
		try {
			psSelect = connSelect.prepareStatement(selectSQL.toString());
			rsSelect = psSelect.executeQuery();
			int startingTrafficFieldIndex = sqlStatements.structure.referenceFields.size() + 1;
			SectionAnnualStats section = null;
			while (rsSelect.next()) {
				section = sqlStatements.structure.setReferenceFields(rsSelect, false);
				sqlStatements.structure.setTrafficFields(rsSelect, startingTrafficFieldIndex, section);
				out.consumeOther(section);
			}
		} finally {
			super.release(connSelect, psSelect, rsSelect);
		}
	}
	


	
	/**
	 * A positive configured year overrides the table; otherwise the current year is one past the
	 * latest year held in the all-segments table.
	 */
	@Override
	public int getYear() throws Exception {
		int OVERRIDE_CURRENT_YEAR = service.getConfiguration().getSegmentsCurrentYear();
		if (OVERRIDE_CURRENT_YEAR > 0) {
			return OVERRIDE_CURRENT_YEAR;
		} else {
			return this.allSegs.getMaxYear() + 1;
		}
	}
	

	
	@Override
	public void loadFromSegmentsTable(PsSegmentsSelectionFilter filter, VehicleFilter out) throws Exception {
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;
		// Processing fields are always selected, while traffic fields, off-system segments and the
		// rfc and region filters follow the filter object.
		String selectSQL = sqlStatements.allCurrentSegments(true, filter.addTraffic, filter.addOffsystem, filter.rfc, filter.regionID);
		try {
			int currentYear = this.getYear();
			psSelect = connSelect.prepareStatement(selectSQL);
			rsSelect = psSelect.executeQuery();
			SectionAnnualStats section = null;
			while (rsSelect.next()) {
				// setProcessingFields and setTrafficFields return how many columns they used, so
				// each group starts where the previous one ended.
				int startingFieldIndex = sqlStatements.structure.referenceFields.size() + 1;
				section = sqlStatements.structure.setReferenceFields(rsSelect, false);
				// Every streamed segment is stamped with the current year from getYear, which is
				// read once before the query.
				section.year = currentYear;
				int fieldsAdded = sqlStatements.structure.setProcessingFields(rsSelect, startingFieldIndex, section);
				startingFieldIndex += fieldsAdded;
				if (filter.addTraffic) {
					fieldsAdded = sqlStatements.structure.setTrafficFields(rsSelect, startingFieldIndex, section);
					startingFieldIndex += fieldsAdded;
				}
				out.consumeOther(section);
			}
		} finally {
			super.release(connSelect, psSelect, rsSelect);
		}
	}
	
	@Override
	public int setAllUnassignedSegmentsTo(VCW vcw, ComputeSectionAlgorithmEnum alg) throws Exception {
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		try {
			// The SQL builder supplies the statement that sets the method for unassigned segments;
			// the return value is the number of segments changed.
			String selectSQL = sqlStatements.setUnassignedCurrentSegmentsTo(vcw, alg);
			psSelect = connSelect.prepareStatement(selectSQL);
			return psSelect.executeUpdate();
		} finally {
			super.release(connSelect, psSelect, null);
		}
	}

	/**
	 * For each VCW, gets the station IDs attached to each client segment for the year and that
	 * VCW's published statistic, then marks those segments as station_direct. The returned count
	 * is the sum over all VCW values.
	 */
	public int setSegmentsWithStationsToDirectMethod(int year, WimnetProgressMeter meter) throws Exception {
		int result = 0;
		for (VCW vcw : VCW.values()) {
			Map<String, List<String>> sid_Per_s_cseg_id = psStationSegments.getStationIDsBySegmentID(year, vcw.pubStat);
			result += setSegmentsMethodOfComputation(vcw, ComputeSectionAlgorithmEnum.station_direct, sid_Per_s_cseg_id, meter);
		}
		return result;
	}
	

	public int setSegmentsMethodOfComputation(VCW vcw, ComputeSectionAlgorithmEnum alg, Map<String, List<String>> sid_Per_s_cseg_id, WimnetProgressMeter meter) throws Exception {
		int result = 0;
		// The progress target is the number of client segments in the map, including any that are
		// later skipped.
		meter.setProgressTarget(sid_Per_s_cseg_id.size());
		int csegs = 0;
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		try {
			String sql = sqlStatements.setSegmentsMethodOfComputation(vcw, alg);
			psSelect = connSelect.prepareStatement(sql);
			for (Map.Entry<String, List<String>> e : sid_Per_s_cseg_id.entrySet()) {
				// Segments with more than MAX_STATIONS_ATTACHED_TO_SEGMENT stations are reported
				// and not written; an empty list is written as NULL by toDelimitedString.
				if (e.getValue().size() <= MAX_STATIONS_ATTACHED_TO_SEGMENT) {
					// Parameter 1 is the joined station-ID string and parameter 2 the client
					// segment ID, so the SQL from setSegmentsMethodOfComputation must use that
					// order.
					psSelect.setString(1, toDelimitedString(e.getValue()));
					psSelect.setString(2, e.getKey());
					int numberChanged = psSelect.executeUpdate();
					// Zero rows changed means no current segment has that client ID; it is
					// reported, not raised, and the loop moves on.
					if (numberChanged == 0) {
						meter.action("Segment does not exist!", e.getKey());
					}
					result += numberChanged;
				} else {
					meter.action("Segment has too many attachments!", e.getValue().size());
				}
				// Progress is reported with the count taken before incrementing, so three entries
				// report 0, 1 and 2.
				meter.progress(csegs++);
			}
		} finally {
			super.release(connSelect, psSelect, null);
		}
		return result;
	}
	
	
	/**
	 * Joins station IDs with '|': an empty list gives null, ["A"] gives "A", and ["A","B","C"]
	 * gives "A|B|C".
	 */
	private String toDelimitedString(List<String> sid) {
		if (sid.size() == 0) {
			return null;
		} else if (sid.size() == 1) {
			return sid.get(0);
		} else {
			StringBuilder result = new StringBuilder(sid.get(0));
			for (int i = 1; i < sid.size(); i++) {
				result.append('|');
				result.append(sid.get(i));
			}
			return result.toString();
		}
	}
	
	@Override
	public int clearTrafficStatistics() throws Exception {
		// The returned count comes from the statistics-clearing statement only; the method reset
		// that follows changes rows without changing the result.
		int result = execSQL(sqlStatements.clearCurrentSegments());
		// Sets all three method columns to code 0 for every current segment.
		execSQL("UPDATE segments_current SET v_method = 0, c_method = 0, w_method = 0");
		return result;
	}
	
	@Override
	public SectionAnnualStats createCurrentSegment(String lrsID1, String lrsID2, boolean onSystem, int roadSystemID, double measure_startKm, double measure_endKm, String segmentDescription, String routeId, String regionDescription, String clientSegmentID, int rfc) throws Exception {
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		try {
			SectionAnnualStats result = new SectionAnnualStats(lrsID1, lrsID2, measure_startKm, measure_endKm);
			// The new primary key is drawn from the sequence before the INSERT, so the returned
			// object already carries the ID written to the table.
			result.setSegmentID(this.newPK(connSelect));
			result.s_onsys = onSystem;
			result.description = segmentDescription;
			result.routeId = routeId;
			result.regionDescription = regionDescription;
			result.rfc = rfc;
			result.setClientSegmentID(clientSegmentID);
			// Parameter positions depend on addObjectID, so the SQL built with the same flag must
			// list the object ID first when it is set.
			String SQL = sqlStatements.createCurrentSegment(addObjectID);
			psSelect = connSelect.prepareStatement(SQL);
			int i = 1;
			if (addObjectID) {
				// The object ID is the segment ID plus 10000000, so segment 42 gets object ID
				// 10000042; both are narrowed to int.
				psSelect.setInt(i++, (int)(result.getSegmentID() + 10000000));
			}
			psSelect.setInt(i++, (int)result.getSegmentID());
			psSelect.setBoolean(i++, onSystem);
			psSelect.setInt(i++, roadSystemID);
			psSelect.setString(i++, lrsID1);
			psSelect.setString(i++, lrsID2);
			psSelect.setDouble(i++, measure_startKm);
			psSelect.setDouble(i++, measure_endKm);
			psSelect.setString(i++, segmentDescription);
			psSelect.setString(i++, routeId);
			psSelect.setString(i++, regionDescription);
			psSelect.setString(i++, clientSegmentID);
			psSelect.setInt(i++, rfc);
			psSelect.executeUpdate();
			return result;
		} finally {
			super.release(connSelect, psSelect, null);
		}
	}
	
	@Override
	public int deleteCurrentSegment(long segmentID) throws Exception {
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		try {
			String selectSQL = sqlStatements.deleteCurrentSegment();
			psSelect = connSelect.prepareStatement(selectSQL);
			psSelect.setLong(1, segmentID);
			return psSelect.executeUpdate();
		} finally {
			super.release(connSelect, psSelect, null);
		}
	}
	
	private List<Long> getSegmentIDsInBatch(long batch_id) throws Exception {
		ArrayList<Long> result = new ArrayList<>();
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;
		try {
			// Reads the current-table segment IDs (false selects the current table) that belong to
			// one batch, so their station links can be removed first.
			String selectSQL = sqlStatements.selectSegmentIDsByBatch(false, batch_id);
			psSelect = connSelect.prepareStatement(selectSQL);
			rsSelect = psSelect.executeQuery();
			while (rsSelect.next()) {
				result.add(rsSelect.getLong(1));
			}
		} finally {
			super.release(connSelect, psSelect, null);
		}
		return result;
	}
	
	
	
	@Override
	public int deleteBatchJob(long batch_id) throws Exception {
		// Station attachments are detached before the segments are deleted, so no station stays
		// linked to a removed segment ID. The return value is the number of segments deleted.
		List<Long> segmentIDs = this.getSegmentIDsInBatch(batch_id);
		this.psStationSegments.detachFromSegments(segmentIDs);
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psDelete = null;
		try {
			psDelete = connSelect.prepareStatement(sqlStatements.deleteSegmentsByBatch(false, batch_id));
			return psDelete.executeUpdate();
		} finally {
			super.release(connSelect, psDelete, null);
		}
	}

	@Override
	public void editCurrentSegment(long segmentID, String lrsID1, String lrsID2, boolean onSystem, double measure_startKm, double measure_endKm, String clientSegmentID) throws Exception {
		
		// Updates the identity and location columns of one segment; the bind order (on-system, two
		// LRS IDs, start and end measures, client ID, then segment ID) must match the SQL from
		// editCurrentSegment.
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		try {
			String selectSQL = sqlStatements.editCurrentSegment();
			psSelect = connSelect.prepareStatement(selectSQL);
			int i = 1;
			psSelect.setBoolean(i++, onSystem);
			psSelect.setString(i++, lrsID1);
			psSelect.setString(i++, lrsID2);
			psSelect.setDouble(i++, measure_startKm);
			psSelect.setDouble(i++, measure_endKm);
			psSelect.setString(i++, clientSegmentID);
			psSelect.setLong(i++, segmentID);
			psSelect.executeUpdate();
		} finally {
			super.release(connSelect, psSelect, null);
		}
	}
	
	@Override
	public void editCurrentSegment(SectionAnnualStats s, boolean editTraffic) throws Exception {
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		try {
			// Twenty SET columns come before the optional traffic list, so the WHERE key is
			// parameter 21 without traffic and 28 with it, since setTrafficParams binds seven
			// values.
			String selectSQL = "UPDATE segments_current SET s_cseg_id = ?, s_dir = ?, s_onsys = ?, s_sys = ?, s_rfc = ?, s_hwyid = ?, s_region = ?, lrs_id = ?, lrs_id2 = ?, s_dfo_start = ?, s_dfo_end = ?, s_description = ?, status = ?, statuscomment = ?, v_method = ?, c_method = ?, w_method = ?, v_sid = ?, c_sid = ?, w_sid = ?" + 
					(editTraffic ? ", " + getTrafficSetParams() : "")
					+ " WHERE segment_id = ?";
			psSelect = connSelect.prepareStatement(selectSQL);
			int i = 1;
			psSelect.setString(i++, s.getClientSegmentID());
			psSelect.setInt(i++, s.s_dir);
			psSelect.setBoolean(i++, s.s_onsys);
			psSelect.setInt(i++, s.getRoadSystemID());
			psSelect.setInt(i++, s.rfc);
			psSelect.setString(i++, s.routeId);
			psSelect.setString(i++, s.regionDescription);
			psSelect.setString(i++, s.getLRSID());
			psSelect.setString(i++, s.getLRSID2());
			psSelect.setDouble(i++, s.getKm_Start());
			psSelect.setDouble(i++, s.getKm_End());
			psSelect.setString(i++, s.getDescription());
			psSelect.setInt(i++, s.computation.status);
			psSelect.setString(i++, s.computation.comment);
			// A missing method is stored as the code of ComputeSectionAlgorithmEnum.ignored, never
			// NULL.
			psSelect.setInt(i++, s.computation.v_method != null ? s.computation.v_method.getCode() : ComputeSectionAlgorithmEnum.ignored.getCode());
			psSelect.setInt(i++, s.computation.c_method != null ? s.computation.c_method.getCode() : ComputeSectionAlgorithmEnum.ignored.getCode());
			psSelect.setInt(i++, s.computation.w_method != null ? s.computation.w_method.getCode() : ComputeSectionAlgorithmEnum.ignored.getCode());
			psSelect.setString(i++, SegmentPropertyEnum.v_sid.get(s, null));
			psSelect.setString(i++, SegmentPropertyEnum.c_sid.get(s, null));
			psSelect.setString(i++, SegmentPropertyEnum.w_sid.get(s, null));
			
			if (editTraffic) {
				// Traffic values are bound in the same column order as getTrafficSetParams and
				// continue from the next free position.
				i += setTrafficParams(s, psSelect, i);
			}
			psSelect.setLong(i++, s.getSegmentID());
			psSelect.executeUpdate();
		} finally {
			super.release(connSelect, psSelect, null);
		}
	}

	
	@Override
	public void editCurrentSegmentTraffic(SectionAnnualStats s) throws Exception {
		// The segment ID is put into the SQL text, and only the seven traffic values are bound,
		// starting at parameter 1.
		String SQL = "UPDATE segments_current SET " + getTrafficSetParams()
				+ " WHERE segment_id = " + s.getSegmentID();
		PooledConnection connSelect = this.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connSelect.prepareStatement(SQL);
			int i = 1;
			i += setTrafficParams(s, ps, i);
			ps.executeUpdate();
		} finally {
			super.release(connSelect, ps, null);
		}
	}
	
	
	/**
	 * Column order here must stay in step with the bind order in setTrafficParams, since both
	 * methods use positions only.
	 */
	protected static String getTrafficSetParams() {
		return  "aadt = ?, pctruck = ?, pctmcycles = ?, pctruck_single = ?, pctruck_combo = ?, kfactor = ?, dfactor = ?";
	}
	
	/**
	 * Binds seven traffic values from the given position and returns how many it bound, so callers
	 * can move their index past them.
	 */
	protected static int setTrafficParams(SectionAnnualStats s, PreparedStatement ps, int startingParam) throws SQLException {
		int i = startingParam;
		ps.setDouble(i++, s.data_items.AADT);
		ps.setDouble(i++, s.aadtt);
		ps.setDouble(i++, s.vehicle_summaries.Pct_MC);
		ps.setDouble(i++, s.vehicle_summaries.Pct_SU_Trucks);
		ps.setDouble(i++, s.vehicle_summaries.Pct_CU_Trucks);
		ps.setDouble(i++, s.data_items.K_Factor);
		ps.setDouble(i++, s.data_items.D_Factor);
		return i - startingParam;
	}

	@Override
	public SectionAnnualStats getCurrentSegment(long segmentKey) throws Exception {
		return _getCurrentSegmentByID(true, segmentKey);
	}
	
	@Override
	public SectionAnnualStats getCurrentSegment(String csegmentID) throws Exception {
		return _getCurrentSegmentByID(false, csegmentID);
	}
	
	/**
	 * The boolean picks both the query and the cast: true needs a Long numeric key and false a
	 * String client ID; a mismatched type throws ClassCastException. The query runs under the
	 * current year, and when several rows match only the first is returned.
	 */
	public SectionAnnualStats _getCurrentSegmentByID(boolean segmentID_or_ClientSegmentID, Object ID) throws Exception {
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		int currentYear = this.getYear();
		try {
			String selectSQL = sqlStatements.getCurrentSegment(segmentID_or_ClientSegmentID);
			psSelect = connSelect.prepareStatement(selectSQL);
			if (segmentID_or_ClientSegmentID) {
				psSelect.setLong(1, (Long)ID);
			} else {
				psSelect.setString(1, (String)ID);
			}
			List<SectionAnnualStats> result = new ArrayList<>();
			this._getCurrentSegment(psSelect, currentYear, null, result);
			if (result.size() == 0) {
				// No matching row leads to the parent's record-not-found handling before the first
				// element is read.
				super.throwRecordNotFound(ID);
			}
			return result.get(0);
		} finally {
			super.release(connSelect, psSelect, null);
		}
	}
	
	@Override
	public List<SectionAnnualStats> getCurrentSegmentsByClientSegmentIDs(Collection<String> csegmentIDs) throws Exception {
		return getCurrentSegmentsByClientSegmentIDs_InSet(csegmentIDs);
	}
	
	/**
	 * Loads all current segments with every field group and keeps, in memory, those whose client
	 * ID is in the set. A HashSet argument is used as is, and other collections are copied first.
	 */
	private List<SectionAnnualStats> getCurrentSegmentsByClientSegmentIDs_InSet(Collection<String> csegmentIDs) throws Exception {
		HashSet<String> _csegmentIDs = new HashSet<String>();
		if (csegmentIDs instanceof HashSet) {
			_csegmentIDs = (HashSet)csegmentIDs;
		} else {
			_csegmentIDs.addAll(csegmentIDs);
		}
		List<SectionAnnualStats> result = new ArrayList<>();
		int currentYear = this.getYear();
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		try {
			boolean getTraffic = true;
			String selectSQL = sqlStatements.allCurrentSegments(getTraffic);
			psSelect = connSelect.prepareStatement(selectSQL);
			this._getCurrentSegment(psSelect, currentYear, _csegmentIDs, result);
		} finally {
			super.release(connSelect, psSelect, null);
		}
		return result;
	}
	
	/**
	 * Alternative lookup that runs the single-segment query once per client ID with one prepared
	 * statement, adding every match to one list.
	 */
	private List<SectionAnnualStats> getCurrentSegmentsByClientSegmentIDs_OneByOne(Collection<String> csegmentIDs) throws Exception {
		List<SectionAnnualStats> result = new ArrayList<>();
		int currentYear = this.getYear();
		PooledConnection connSelect = this.getConnection();
		PreparedStatement psSelect = null;
		try {
			String selectSQL = sqlStatements.getCurrentSegment(false);
			psSelect = connSelect.prepareStatement(selectSQL);
			for (String csegmentID : csegmentIDs) {
				psSelect.setString(1, csegmentID);
				this._getCurrentSegment(psSelect, currentYear, null, result);
			}
		} finally {
			super.release(connSelect, psSelect, null);
		}
		return result;
	}

	/**
	 * Assumes the query returns reference, processing and traffic columns in that order; offsets
	 * are worked out once for all rows.
	 */
	private void _getCurrentSegment(PreparedStatement psSelect, int year, Set<String> filter, List<SectionAnnualStats> result) throws Exception {
		int startingProcFieldIndex = sqlStatements.structure.referenceFields.size() + 1;
		int startingTrafficFieldIndex = sqlStatements.structure.referenceFields.size() + sqlStatements.structure.processFields.size() + 1;
		ResultSet rsSelect = psSelect.executeQuery();
		try {
			while (rsSelect.next()) {
				SectionAnnualStats seg = sqlStatements.structure.setReferenceFields(rsSelect, false);
				sqlStatements.structure.setProcessingFields(rsSelect, startingProcFieldIndex, seg);
				sqlStatements.structure.setTrafficFields(rsSelect, startingTrafficFieldIndex, seg);
				seg.year = year;
				// A null filter keeps every row; otherwise only segments whose client ID is in the
				// set are added.
				if (filter != null) {
					if (filter.contains(seg.getClientSegmentID())) {
						result.add(seg);
					}
				} else {
					result.add(seg);
				}
			}
		} finally {
			rsSelect.close();
		}
	}
	
	private void getCurrentSegmentsErrors() throws Exception {
		
	}
	

	/**
	 * Builds one linear element per LRS ID from its current segments with traffic fields, all read
	 * over one borrowed connection. The elements follow the order of the IDs given, and an ID with
	 * no segments still yields an empty element.
	 */
	public List<LinearReferenceElement> getLinearElements(Collection<String> lrsIDs) throws Exception {
		ArrayList<LinearReferenceElement> result = new ArrayList<>();
		PooledConnection conn = super.getConnection();
		try {
			for (String lrsID : lrsIDs) {
				List<SectionAnnualStats> segments = _getCurrentSegments(conn, SegmentIDKeyType.lrsid, lrsID, true);
				LinearReferenceElement lrs = new LinearReferenceElement(lrsID);
				for (SectionAnnualStats s : segments) {
					lrs.add(s);
				}
				result.add(lrs);
			}
		} finally {
			super.release(conn, null, null);
		}
		return result;
	}

	private long newPK(PooledConnection conn) throws Exception {
		// Keys come from the connection's generator for the sequence named by SEQUENCE.
		return conn.GEN_ID(SEQUENCE);
	}
	
	@Override
	public UpdateAnnualSectionTable getInsertSegments() throws Exception {
		// The inserter takes ownership of the connection passed to init and must be closed by the
		// caller; if init fails it is closed here and the error is rethrown.
		UpdateAnnualSectionTable insert = new TxnInsertSegments(false, false, false);
		try {
			insert.init(service.uniqueId(), this.getConnection());
			return insert;
		} catch (Exception ex) {
			insert.close();
			throw ex;
		}
	}
	

	
	@Override
	public UpdateAnnualSectionTable getInsertTrafficStats(VCW vcw, ComputeSectionAlgorithmEnum method) {
		// Returns an updater for segments_current (true selects the current table); the method
		// argument is not stored.
		return new UpdateTrafficStatsInSegments(vcw, method, true);
	}
	
	/**
	 * Writes one VCW's traffic fields for a segment, matched by primary key, and skips segments
	 * that hold no usable statistic for that VCW.
	 */
	private static class UpdateTrafficStatsInSegments extends UpdateAnnualSectionTable {
		private SectionDBTableStructure structure = new SectionDBTableStructure();
		private VCW vcw = null;
		private List<TrafficSegmentDBField> fields;
		
		private UpdateTrafficStatsInSegments(VCW vcw, ComputeSectionAlgorithmEnum method, boolean currentOrAll) {
			super(currentOrAll);
			this.vcw = vcw;
			fields = structure.getTrafficFields(vcw);
		}
		@Override
		protected String getSQL() {
			StringBuilder result = new StringBuilder("UPDATE ");
			result.append(this.getTableName());
			result.append(" SET ");
			result.append(structure.getTrafficSegmentFieldsSQL(SectionDBTableStructure.FieldSetOperation.asEqualsParam, vcw));
			result.append(" WHERE " + structure.getPKField() + " = ?");
			return result.toString();
		}

		@Override
		protected boolean setParams(SectionAnnualStats segment, PreparedStatement ps) throws Exception {
			switch (vcw) {
				case V:
					// A segment whose key statistic (AADT for V, AADTT for C, flexK for W) is zero
					// or negative returns false and is not written.
					if (segment.data_items.AADT <= 0) {
						return false;
					}
					break;
				case C:
					if (segment.aadtt <= 0) {
						return false;
					}
					break;
				case W:
					if (segment.flexK <= 0) {
						return false;
					}
					break;
			}

			// setTrafficFields returns the next free parameter position, which is used for the
			// primary key in the WHERE clause.
			int field  = structure.setTrafficFields(fields, segment, ps);
			ps.setLong(field++, segment.getSegmentID());
			return true;
		}
	}
	
	
	/**
	 * The caller must call init before exec and close afterwards, since the connection is taken
	 * here.
	 */
	public CopyTrafficStatsInSegments getCopyTrafficStats() throws Exception {
		return new CopyTrafficStatsInSegments(getConnection(), this);
	}
	
	/**
	 * Copies every stored traffic field from one current segment row to another with a single
	 * prepared statement that is reused across calls.
	 */
	public static class CopyTrafficStatsInSegments implements AutoCloseable {
		final PooledConnection conn;
		PreparedStatement ps;
		final PsImpl parent; 
		
		protected CopyTrafficStatsInSegments(PooledConnection c, PsImpl p) {
			conn = c;
			parent = p;			
		}
		
		public void init() throws Exception {
			SectionDBTableStructure dbS = new SectionDBTableStructure();
			// The statement joins segments_current to itself and assigns each traffic column of
			// dest from src; this multi-table UPDATE form depends on the database accepting that
			// syntax.
			StringBuilder sql = new StringBuilder("UPDATE segments_current dest, segments_current src SET");
			int i = 0;
			for (TrafficSegmentDBField f : dbS.trafficFieldsInDB) {
				if (i > 0) {
					sql.append(',');
				}
				i++;
				sql.append(" dest.");
				sql.append(f.fieldName);
				sql.append(" = src.");
				sql.append(f.fieldName);
			}
			sql.append(" WHERE dest.segment_id = ? AND src.segment_id = ?");
			ps = conn.prepareStatement(sql.toString());
		}
		public int exec(long srcID, long destID)  throws Exception {
			// Placeholder 1 is the destination and 2 the source, the reverse of the argument order
			// of exec.
			ps.setLong(1, destID);
			ps.setLong(2, srcID);
			return ps.executeUpdate();
		}

		@Override
		public void close() throws Exception {
			parent.release(conn, ps, null);
		}
	}


	
	/**
	 * Lets code outside the class borrow a connection from the same pool; each one must be
	 * returned through releasePooledConnection.
	 */
	public PooledConnection getPooledConnection() throws Exception {
		return super.getConnection();
	}
	
	public void releasePooledConnection(PooledConnection pc, Statement s, ResultSet rs) {
		super.release(pc, s, rs);
	}
}
