/*
 * Writes computed per-segment traffic results back into the segments_current table, using pooled
 * connections borrowed from and returned to the PsSegmentsCurrentImpl given to the constructor.
 * Most update methods follow one pattern. Each casts the meter to ComputationProgressMeterImpl to
 * reach its tsMeter, sets the progress target to the collection size, prepares one UPDATE and runs
 * it once per segment keyed by segment key, then sums the affected-row counts. The fixed-growth
 * method instead builds one statement whose WHERE clause comes from code values looked up in
 * MathAndCodes. Every method that borrows a connection releases it, with its statement, in a
 * finally block, so a failing update still returns the connection.
 */
package com.wellalin.traffic.sectioncomp.gcimpl;

import com.wellalin.traffic.sectioncomp.dbimpl.PsSegmentsCurrentImpl;
import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.gctraffic.segmentcomp.ComputationProgressMeter;
import solvedex.gctraffic.segmentcomp.FutureValueRec;
import solvedex.gctraffic.segmentcomp.GCAnalysisCode;
import solvedex.gctraffic.segmentcomp.GCTrafficSegment;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentProcessData;
import solvedex.gctraffic.segmentcomp.MathAndCodes;
import solvedex.gctraffic.segmentcomp.SegmentPubComputerChangeData;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SegmentPubComputerChangeDataImpl implements SegmentPubComputerChangeData {
	
	/**
	 * Source of all pooled connections; every connection taken through getConnection is handed
	 * back to it through release.
	 */
	private final PsSegmentsCurrentImpl current;
	/**
	 * Turns GCAnalysisCode values into the numbers stored in v_method, and supplies the class-data
	 * scheme that derives the truck percentage.
	 */
	private final MathAndCodes mathAndCodes;

	/*
	 * implementation of SegmentPubComputerChangeData interface.
	 * This class contains all of the data-base-dependent code for updating the database with results of the processing.
	 */
	
	public SegmentPubComputerChangeDataImpl(PsSegmentsCurrentImpl _psSegCurrent, MathAndCodes mathAndCodes) {		
		this.current = _psSegCurrent;
		this.mathAndCodes= mathAndCodes;
	}
	
	@Override
	public void storeSegmentProcessData(Map<String, GCTrafficSegmentProcessData> relationships, 
			ComputationProgressMeter meter) throws Exception {
		
	}
	@Override
	public int storeSegmentReferences (Collection<? extends GCTrafficSegment> segments,
			ComputationProgressMeter meter) throws Exception {
		int result = 0;
		
		return result;
	}
	
	
	
	@Override
	public int updateSegmentAADT(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter) throws Exception {
		// The cast requires callers to pass a ComputationProgressMeterImpl, since tsMeter exists
		// only on that type; any other meter throws ClassCastException before any database work
		// starts.
		ComputationProgressMeterImpl meterX = (ComputationProgressMeterImpl) meter;
		meter.action("Writing computed aadt");
		meterX.tsMeter.setProgressTarget(segmentValues.size());
		// History is switched off before the loop, so the one progress call per row below does not
		// add entries there.
		meterX.tsMeter.setAddProgressUpdatesToHistory(false);
		String sql = "UPDATE segments_current SET aadt = ?, v_method = ? WHERE segment_id = ?";
		int i =0 ;
		int result = 0;
		PooledConnection c= getConnection();
		PreparedStatement s = null;
		try {
			s = c.prepareStatement(sql);
			for (GCTrafficSegment segment : segmentValues) {
				s.setDouble(1, segment.getVolumeData().getAADT());
				s.setInt(2, segment.getProcessData().getVolumeMethod());
				s.setLong(3, segment.getReferencing().getSegmentKey());
				// executeUpdate returns the rows matched, so a segment key missing from the table
				// adds 0, and a key shared by several rows adds one for each.
				result += s.executeUpdate();
				// Progress receives the index before it is incremented, so for 3 segments it
				// reports 0, 1, 2.
				meterX.tsMeter.progress(i++);
			}
		}
		finally { release(c, s); }
		return result;
	}

	@Override
	public int updateSegmentGrowth(Collection <? extends GCTrafficSegment> segmentValues,
			ComputationProgressMeter meter) throws Exception {
		// Empty input returns 0 before the meter is touched or a connection is taken.
		if (segmentValues.size() == 0) { 
			return 0;
		}
		ComputationProgressMeterImpl meterX = (ComputationProgressMeterImpl) meter;
		meter.action("Writing computed growth");
		meterX.tsMeter.setProgressTarget(segmentValues.size());
		meterX.tsMeter.setAddProgressUpdatesToHistory(false);
		String sql = "UPDATE segments_current SET growth = ? WHERE segment_id = ?";
		int i =0 ;
		int result = 0;
		PooledConnection c= getConnection();
		PreparedStatement s = null;
		try {
			s = c.prepareStatement(sql);
			for (GCTrafficSegment segment : segmentValues) {
				// The growth column is filled from the AADT change value, not from the AADT
				// itself.
				s.setDouble(1, segment.getVolumeData().getAADTChange());
				s.setLong(2, segment.getReferencing().getSegmentKey());
				result += s.executeUpdate();
				meterX.tsMeter.progress(i++);
			}
		}
		finally { release(c, s); }
		return result;
	}
	@Override
	public int updateSegmentAADT_Growth(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter) throws Exception {
		if (segmentValues.size() == 0) { 
			return 0;
		}
		ComputationProgressMeterImpl meterX = (ComputationProgressMeterImpl) meter;
		meter.action("Writing computed aadt and growth");
		meterX.tsMeter.setProgressTarget(segmentValues.size());
		meterX.tsMeter.setAddProgressUpdatesToHistory(false);
		// The parameter positions below follow this column order: aadt, growth, v_method, then the
		// key.
		String sql = "UPDATE segments_current SET aadt = ?, growth = ?, v_method = ? WHERE segment_id = ?";
		int i =0 ;
		int result = 0;
		PooledConnection c= getConnection();
		PreparedStatement s = null;
		try {
			s = c.prepareStatement(sql);
			for (GCTrafficSegment segment : segmentValues) {
				s.setDouble(1, segment.getVolumeData().getAADT());
				s.setDouble(2, segment.getVolumeData().getAADTChange());				
				s.setInt(3, segment.getProcessData().getVolumeMethod());
				s.setLong(4, segment.getReferencing().getSegmentKey());
				result += s.executeUpdate();
				meterX.tsMeter.progress(i++);
			}

		}
		finally { release(c, s); }
		return result;
	}
	
	// Sets one growth value on all segments whose volume method is in codesIn and not in codesOut.
	@Override
	public int updateSegmentGrowth(double value, GCAnalysisCode[] codesIn, GCAnalysisCode[] codesOut, 
			ComputationProgressMeter meter) throws Exception {
		// Builds a comma-separated list of code values; for example, two codes mapping to 3 and 7
		// give "3, 7".
		StringBuilder where_in = new StringBuilder();
		for (GCAnalysisCode code : codesIn) {
			if (where_in.length() > 0) {
				where_in.append(", ");
			}
			where_in.append(mathAndCodes.getCodeValue(code));
		}
		StringBuilder where_out = new StringBuilder();
		// Same list building for the codes to exclude; an empty codesOut adds no NOT IN condition.
		for (GCAnalysisCode code : codesOut) {
			if(where_out.length() > 0) { 
				where_out.append(", ");
				
			}
			where_out.append(mathAndCodes.getCodeValue(code));
		}
		PooledConnection c= getConnection();
		PreparedStatement s = null;
		int result = 0;		
		try {
			StringBuilder sql = new StringBuilder("UPDATE segments_current SET growth = ");
			// The value goes into the SQL text as Java's double string form, so 0.02 gives "growth
			// = 0.02" and 1 gives "growth = 1.0".
			sql.append(value);
			StringBuilder whereClause = new StringBuilder();
			// If both lists are empty, no WHERE is added and every row gets the value. If only one
			// list has codes, its single condition is used. If both do, they are joined with AND,
			// e.g. "v_method IN (3) AND v_method NOT IN (7)".
			if (where_in.length() + where_out.length() > 0) {
				if (where_in.length() > 0 ) {
					whereClause.append("v_method IN (");
					whereClause.append(where_in.toString());
					whereClause.append(")");
				}
				if (where_out.length() > 0) {
					if (whereClause.length() > 0) {
						whereClause.append(" AND ");
					}
					whereClause.append("v_method NOT IN (");
					whereClause.append(where_out.toString());
					whereClause.append(")");
				}				
			}
			if (whereClause.length() > 0) {
				sql.append(" WHERE ");
				sql.append(whereClause.toString());
			}
			s = c.prepareStatement(sql.toString());			
			// A single statement updates every matching row at once; the result is that row count,
			// and the meter is never used here.
			result = s.executeUpdate();
		}
		finally { release(c,s); }
		return result;		
	}

	
	@Override
	public int updateSegmentKD(Collection<? extends GCTrafficSegment> segmentValues, ComputationProgressMeter meter) throws Exception {
		if (segmentValues.size() == 0) { 
			return 0;
		}
		ComputationProgressMeterImpl meterX = (ComputationProgressMeterImpl) meter;
		meter.action("Writing segment kfactor and dfactor");
		meterX.tsMeter.setProgressTarget(segmentValues.size());
		meterX.tsMeter.setAddProgressUpdatesToHistory(false);
		String sql = "UPDATE segments_current SET kfactor = ?, dfactor = ? WHERE segment_id = ?";
		int i =0 ;
		int result = 0;
		PooledConnection c= getConnection();
		PreparedStatement s = null;
		try {
			s = c.prepareStatement(sql);
			for (GCTrafficSegment segment : segmentValues) {
				// K30 and D30 are written to kfactor and dfactor respectively.
				s.setDouble(1, segment.getVolumeData().getK30());
				s.setDouble(2, segment.getVolumeData().getD30());
				s.setLong(3, segment.getReferencing().getSegmentKey());
				result += s.executeUpdate();
				meterX.tsMeter.progress(i++);
			}

		}
		finally { release(c, s); }
		return result;

	}
		
	
	@Override
	public int updateSegmentFutureValue(Collection<FutureValueRec> values, ComputationProgressMeter meter) throws Exception {
		// Unlike the others, this method uses the meter as given, without a cast, action text or
		// progress target.
		PooledConnection c= getConnection();
		PreparedStatement s = null;
		int result = 0;
		int i = 0;
		try {
			// Rows are matched by s_cseg_id against the record's client ID string, not by the
			// numeric segment_id.
			String sql = "UPDATE segments_current SET aadt_f20 = ? WHERE s_cseg_id = ?";
			s = c.prepareStatement(sql);
			for (FutureValueRec fvr : values) {
				s.setDouble(1, fvr.value_future);
				s.setString(2, fvr.getClientID());
				result += s.executeUpdate();
				// Progress is reported per record with the index before incrementing, as in the
				// per-segment updates.
				meter.progress(i++);
			}
		}
		finally { release(c, s); } 
		return result;
	}
			
	
	@Override
	public int updateSegmentClass(Collection<? extends GCTrafficSegment> segmentValues, 
			ComputationProgressMeter meter) throws Exception {
		// The cast ties this method to ComputationProgressMeterImpl, as in the AADT update.
		ComputationProgressMeterImpl meterX = (ComputationProgressMeterImpl) meter;
		meterX.tsMeter.setAddProgressUpdatesToHistory(false);
		meterX.tsMeter.setProgressTarget(segmentValues.size());
		int result = 0;
	
		PooledConnection c= getConnection();
		PreparedStatement s = null;
		try {
			String sql = "UPDATE segments_current SET pctmcycles = ?, pctcars = ?, pctlight = ?, pctbus = ?, pctruck_single_summ = ?, " + 
							"pctruck_combo = ?, pctruck = ?, pctmcycles_dhv = ?, pctruck_dhv_single = ?, pctruck_dhv_combo = ?, c_method = ? WHERE segment_id = ?";

			s = c.prepareStatement(sql);
			for (GCTrafficSegment segment : segmentValues) {
				// Segments without class data are skipped; they add nothing to result and are
				// never written.
				if (segment.getClassData().hasClassData()) {
					// Class numbers 1 through 6 fill the first six percentage columns in order.
					s.setDouble(1, segment.getClassData().getClassPct(1));
					s.setDouble(2, segment.getClassData().getClassPct(2));
					s.setDouble(3, segment.getClassData().getClassPct(3));
					s.setDouble(4, segment.getClassData().getClassPct(4));
					s.setDouble(5, segment.getClassData().getClassPct(5));
					s.setDouble(6, segment.getClassData().getClassPct(6));
					// The truck percentage is derived by the scheme from the whole class data
					// rather than read from one class.
					double truckpct = mathAndCodes.getClassDataScheme().getTruckPct(segment.getClassData());
					s.setDouble(7, truckpct);
					// Peak percentages are taken only for classes 1, 5 and 6, filling the
					// motorcycle, single-truck and combo-truck DHV columns.
					s.setDouble(8, segment.getClassData().getClassPeakPct(1));
					s.setDouble(9, segment.getClassData().getClassPeakPct(5));
					s.setDouble(10, segment.getClassData().getClassPeakPct(6));
					s.setInt(11, segment.getProcessData().getClassMethod());
					s.setLong(12, segment.getReferencing().getSegmentKey());					
					result += s.executeUpdate();					
				}
				// Progress is reported as the running count of rows updated so far, so a skipped
				// segment leaves it unchanged.
				meter.progress(result);
			}
		}
		finally { release(c, s); }
		return result;
	}
	@Override
	public int storeHistories (List<GCTrafficSegment> histories,
			ComputationProgressMeter meter) throws Exception {
		return 0;
	}
	
	private int setSystemKD(double K, double D) throws Exception  {
		PooledConnection c = getConnection();
		PreparedStatement s = null;
		try {
			String sql = "UPDATE segments_current SET kfactor = " + K + ", dfactor = " + D;
			s = c.prepareStatement(sql);
			return  s.executeUpdate();
		}
		finally { release(c, s); }
	}	
	
	
	/**
	 * Every caller pairs this with release in a finally block, so connections go back to the same
	 * PsSegmentsCurrentImpl.
	 */
	private PooledConnection getConnection() throws Exception {
		return current.getPooledConnection();
	}
	
	/**
	 * The statement is passed along with the connection, and the third argument is always null in
	 * this class.
	 */
	private void release (PooledConnection c, Statement s) {
		current.releasePooledConnection(c, s, null);
	}

}
