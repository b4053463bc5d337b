/*
 * Keeps the ordered list of segments that make up a route in the route-sequence table, and
 * rebuilds the route's geometry after each change. Each row links a route to an element with an
 * element type (1 means segment) and a one-based sequence number. The public methods open a pooled
 * connection, call a protected or private helper that works on that connection, and release it.
 * Afterwards most of them re-read the route's segments and pass them to the route store to
 * recompute geometry. The reordering methods load the segments, rearrange them in memory, renumber
 * them 1..n in list order and write each new number back.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsRouteElements;
import solvedex.traffic.network.GCNetworkRoute;
import solvedex.traffic.network.GCNetworkSegment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PsRouteElementsDBImpl extends PsAbstractDBImpl implements PsRouteElements
{
	protected PsRouteElementsDBImpl(PsOpenGeoDBFactory f)
	{
		super(f,"routesequence",null);
	}

	@Override
	public String[] getCreateTables(OpenGeoNetworkID networkID)
	{
		return new String[] {factory.sql.SQLCreateTable.ROUTESEQUENCE(networkID.domain)};
	}

	/**
	 * Inserts a single segment row at the given sequence number without looking at what the route
	 * already holds, so the caller must keep the numbers consistent.
	 */
	protected int addSegment(PooledConnection conn,OpenGeoNetworkID networkID,long routeID, long segmentID, int seqID) throws Exception
	{
		PreparedStatement ps = null;
		String sql = getSql(70,networkID);

		try
		{
			ps = conn.prepareStatement(sql);
			ps.setLong(1,routeID);
			ps.setLong(2,segmentID);
			ps.setInt(3,1); // element type: segment
			ps.setInt(4,seqID);
			return ps.executeUpdate();
		}
		finally
		{
			factory.release(null, ps, null);
		}
	}

	/**
	 * The route must exist before any row is written. Geometry is recomputed only when at least
	 * one row was inserted, and only after the connection has been released.
	 */
	@Override
	public int addSegments(OpenGeoNetworkID networkID,long routeID, Iterable<GCNetworkSegment> segments) throws Exception
	{
		// Ensure valid record
		GCNetworkRoute r = factory.routes.getRoute(networkID,routeID,false);
		if (r==null) throwRecordNotFound("Route",routeID);

		PooledConnection conn = factory.connect();
		int result = 0;
		try
		{
			result = addSegments(conn,networkID,routeID,segments);
		}
		finally
		{
			factory.release(conn,null,null);
		}
		if (result>0)
		{
			triggerUpdateRouteGeometry(networkID,routeID);
		}
		return result;
	}

	/**
	 * The route id is bound once because the prepared statement is reused for every segment. New
	 * segments are appended after the route's highest existing number. For example, if the
	 * existing numbers are 1, 2 and 5 and two segments are added, they get 6 and 7; an empty route
	 * starts at 1.
	 */
	protected int addSegments(PooledConnection conn,OpenGeoNetworkID networkID,long routeID, Iterable<GCNetworkSegment> segments) throws Exception
	{
		int result = 0;
		PreparedStatement ps = null;
		String sqlStart = getSql(70,networkID);
		try
		{
			ps = conn.prepareStatement(sqlStart);
			ps.setLong(1,routeID);
			// Numbering continues after the highest sequence number the route already holds.
			int seqID = 1;
			for (GCNetworkSegment existing : getSegments(conn,networkID,routeID))
			{
				if (existing.sequenceID>=seqID) seqID = existing.sequenceID+1;
			}
			for (GCNetworkSegment element : segments)
			{
				ps.setLong(2,element.getAsLong());
				ps.setInt(3,1); // element type: segment
				ps.setInt(4,seqID);
				result += ps.executeUpdate();
				seqID += 1;
			}
		}
		finally
		{
			factory.release(null, ps, null);
		}
		return result;
	}


	/**
	 * Returns the sequence column of the first row matching the route and segment. If no row
	 * matches, it reports the segment as not found.
	 */
	public int getSegmentSequence(OpenGeoNetworkID networkID,long routeID, long segmentID) throws Exception
	{
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = getSql(76,networkID);
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setLong(1,routeID);
			ps.setLong(2,segmentID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				// Need check of returned element count?
				return rs.getInt(5); // seq
			}
			else
			{
				throwRecordNotFound("Segment",""+routeID+":"+segmentID);
				return -1;
			}
		}
		finally
		{
			factory.release(conn, ps, rs);
		}
	}

	@Override
	public List<GCNetworkSegment> getSegments(OpenGeoNetworkID networkID,long routeID) throws Exception
	{
		PooledConnection conn = factory.connect();
		try
		{
			return getSegments(conn,networkID,routeID);
		}
		finally
		{
			factory.release(conn,null,null);
		}
	}

	/**
	 * Rows of any other element type are skipped, so only segments are returned, in the order the
	 * joined query yields them. Each segment's sequenceID is set from column 5.
	 */
	protected List<GCNetworkSegment> getSegments(PooledConnection conn,OpenGeoNetworkID networkID,long routeID) throws Exception
	{
		List<GCNetworkSegment> result = new ArrayList<GCNetworkSegment>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String sqlRaw = factory.sql.ROUTESEQUENCE_JOINED();
			String sql = super.getComplexSQL(sqlRaw,networkID);
			ps = conn.prepareStatement(sql);
			ps.setLong(1,routeID);
			rs = ps.executeQuery();
			while (rs.next())
			{
				rs.getLong(2); // elementid
				int elementtype = rs.getInt(3); // elementtype
				int seqid = rs.getInt(5); // seq
				if (elementtype==1) // segment
				{
					GCNetworkSegment segment = factory.segments.toSegment25(rs,5);
					segment.sequenceID = seqid;
					result.add(segment);
				}
			}
		}
		finally
		{
			factory.release(null, ps, rs);
		}
		return result;
	}

	@Override
	public int removeSegments(OpenGeoNetworkID networkID,long routeID, Collection<Long> segmentIDs) throws Exception
	{
		int result = 0;
		String sql = getSql(77,networkID);
		PreparedStatement ps = null;
		PooledConnection conn = factory.connect();
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setLong(1,routeID);
			for (long segmentID : segmentIDs)
			{
				ps.setLong(2,segmentID);
				int numberAffected = ps.executeUpdate();
				result += numberAffected;
			}
		}
		finally
		{
			factory.release(conn,ps,null);
		}
		triggerUpdateRouteGeometry(networkID,routeID);
		return result;
	}


	@Override
	public int removeSegments(OpenGeoNetworkID networkID,long routeID) throws Exception
	{
		PooledConnection conn = factory.connect();
		try
		{
			return removeSegments(conn,networkID,routeID);
		}
		finally
		{
			factory.release(conn,null,null);
		}
	}

	/* Remove all elements (segments/nodes) from a route */
	protected int removeSegments(PooledConnection conn,OpenGeoNetworkID networkID,long routeID) throws Exception
	{
		PreparedStatement ps = null;
		try
		{
			String sql = getSql(78,networkID);
			ps = conn.prepareStatement(sql);
			ps.setLong(1,routeID);
			return ps.executeUpdate();
		}
		finally
		{
			factory.release(null, ps, null);
		}
	}


	/**
	 * The new segment is placed at list index seqID_oneBased-1, so valid positions run from 1 to
	 * the current count plus one; other values make List.add throw. For example, with A(1), B(2),
	 * C(3), inserting X at 2 gives A, X, B, C, renumbered 1 to 4. Any old row for X is deleted, X
	 * is inserted at 2, and then every listed segment's number is written again. The return value
	 * adds the counts from all three steps, so it is not a segment count.
	 */
	@Override
	public int insertSegment(OpenGeoNetworkID networkID,long routeID, long segmentID, int seqID_oneBased)
			throws Exception
	{
		// TODO: Optimise
		GCNetworkSegment segmentToInsert = factory.segments.getItem(networkID,segmentID);
		if (segmentToInsert==null) {super.throwRecordNotFound("Segment",segmentID);}
		
		// 1: Get All Segments for route
		List<GCNetworkSegment> segmentsInSequence = getSegments(networkID,routeID);

		// 2: Add/Insert selected ID
		// const.. seqID_onebased should start at 1 (baseball-style; rather than zero-based computing)
		segmentsInSequence.add(seqID_oneBased-1, segmentToInsert);
		int seqID = 1;
		for (GCNetworkSegment seg : segmentsInSequence)
		{
			seg.sequenceID = seqID;
			seqID += 1;
		}
		
		int removed = 0;
		int added = 0;
		int setup = 0;

		
		PooledConnection conn = factory.connect();
		try
		{
			// Remove element (segment/node) from DB
			removed = removeSegment(conn,networkID,routeID,segmentID);
			
			// Append new element
			// TODO: Adding at (once-only) selected seq position
			added = addSegment(conn,networkID,routeID,segmentID,seqID_oneBased);
			
			// 3: Re-generate all segments for route
			setup = _setSegments(conn,networkID,routeID,segmentsInSequence);
		}
		finally
		{
			factory.release(conn,null,null);
		}
		
		// Update route geometry
		triggerUpdateRouteGeometry(networkID,routeID);
		
		return removed+added+setup;
	}

	/**
	 * The caller's segment objects are renumbered in iteration order and the Iterable is walked a
	 * second time to write them, so it must be re-iterable. Geometry is rebuilt only when at least
	 * one row was updated.
	 */
	@Override
	public int setSegments(OpenGeoNetworkID networkID,long routeID, Iterable<GCNetworkSegment> segmentsInSequence) throws Exception
	{
		int seqID = 1;
		for (GCNetworkSegment seg : segmentsInSequence)
		{
			seg.sequenceID = seqID;
			seqID += 1;
		}

		PooledConnection conn = factory.connect();
		int result = 0;
		try
		{
			result = _setSegments(conn,networkID,routeID,segmentsInSequence);
		}
		finally
		{
			factory.release(conn,null,null);
		}
		if (result>0)
		{
			// Update route geometry
			triggerUpdateRouteGeometry(networkID,routeID);
		}
		return result;
	}

	/**
	 * For each segment, binds its sequenceID with the route and segment id and returns the total
	 * number of rows affected.
	 */
	private int _setSegments(PooledConnection conn,OpenGeoNetworkID networkID,long routeID, Iterable<GCNetworkSegment> segments) throws Exception
	{
		int result = 0;
		PreparedStatement ps = null;
		try
		{
			String sql = getSql(79,networkID);
			ps = conn.prepareStatement(sql);
	
			for (GCNetworkSegment s : segments)
			{
				ps.setInt(1, s.sequenceID);
				ps.setLong(2, routeID);
				ps.setLong(3, s.getAsLong());
				int updates = ps.executeUpdate();
				result += updates;
			}
		}
		finally
		{
			factory.release(null, ps, null);
		}
		return result;
	}

	/**
	 * Opens its own connection to re-read the route's segments, so the geometry reflects what was
	 * just committed.
	 */
	private void triggerUpdateRouteGeometry(OpenGeoNetworkID networkID, long routeID) throws Exception
	{
		List<GCNetworkSegment> allSegmentsInRoute = getSegments(networkID,routeID);
		factory.routes.recomputeGeometry(networkID,routeID,allSegmentsInRoute);
	}
	
	/* Update the sequence IDs of segments within a route; i.e. [segment 1] swap seq positions with [segment2].*/
	@Override
	public int swapSequence(OpenGeoNetworkID networkID,long routeID, long segmentID1, long segmentID2) throws Exception
	{
		int s1 = getSegmentSequence(networkID,routeID,segmentID1);
		int s2 = getSegmentSequence(networkID,routeID,segmentID2);

		int updates1 = 0;
		int updates2 = 0;
		PooledConnection conn = factory.connect();
		PreparedStatement ps = null;
		try
		{
			String sql = getSql(71,networkID);
			ps = conn.prepareStatement(sql);
			ps.setInt(1, s2);
			ps.setLong(2, routeID);
			ps.setLong(3, segmentID1);
			updates1 = ps.executeUpdate();
	
			ps.setInt(1, s1);
			ps.setLong(2, routeID);
			ps.setLong(3, segmentID2);
			updates2 = ps.executeUpdate();
		}
		finally
		{
			factory.release(conn, ps, null);
		}

		triggerUpdateRouteGeometry(networkID,routeID);
		
		return updates1 + updates2;
	}
	
	
	/** Generates and applies a new sequence ID for a segment within a route */
	@Override
	public int setSequence(OpenGeoNetworkID networkID,long routeID, long segmentID1, int atSeqID_onebased) throws Exception
	{
		// 1. Check if moving?
		
		// 1.1. Get Route except segmentID1xx
		// 1.2. 'Insert' segmentID1xx at atSeqID_onebased
		// 1.3. Apply (SQL)
		
		List<GCNetworkSegment> segments = getSegments(networkID,routeID);
		// An empty route returns 0 and geometry is not recomputed.
		if (segments.size()==0) return 0;
		
		int index_zerobased = -1;
		GCNetworkSegment targetSegment = null;
		for (int i=0;i<segments.size();i++)
		{
			GCNetworkSegment s = segments.get(i);
			if (s.getAsLong()==segmentID1)
			{
				index_zerobased = i;
				// The target is taken out of the list first, so the later insertion index refers
				// to the shortened list.
				targetSegment = segments.remove(index_zerobased); // Remove target
				break;
			}
		}
		
		// No move, same index
		if (index_zerobased==(atSeqID_onebased-1)) return 0;
		
		if (targetSegment==null)
		{
			super.throwRecordNotFound("Segment",segmentID1);
		}
		// For example, moving A to 3 in A, B, C, D gives B, C, D after removal and B, C, A, D
		// after insertion. setSegments then renumbers the list 1 to 4 and rebuilds the geometry.
		segments.add(atSeqID_onebased-1,targetSegment);
		return setSegments(networkID,routeID,segments);
	}


	/** Reverse the segement order along a route*/
	@Override
	public int reverseSequence(OpenGeoNetworkID networkID,long routeID) throws Exception
	{
		// 1. Generate and reverse route
		List<GCNetworkSegment> segments = getSegments(networkID,routeID);
		if (segments.size()==0) return 0;

		// Renumbering the reversed list gives, for A(1), B(2), C(3), the order C(1), B(2), A(3).
		Collections.reverse(segments);
		return setSegments(networkID,routeID,segments);
	}

	@Override
	public int removeSegment(OpenGeoNetworkID networkID, long routeID, long segmentID) throws Exception
	{
		PooledConnection conn = factory.connect();
		int updates = 0;
		try
		{
			updates = removeSegment(conn,networkID,routeID,segmentID);
		}
		finally
		{
			factory.release(conn, null, null);
		}
		// Geometry is rebuilt only when a row was actually deleted.
		if (updates>0)
		{
			triggerUpdateRouteGeometry(networkID,routeID);
		}
		return updates;
	}
	
	/**
	 * Deletes the rows linking this segment to the route but leaves the other segments' numbers
	 * unchanged, so the sequence can be left with a gap.
	 */
	private int removeSegment(PooledConnection conn,OpenGeoNetworkID networkID, long routeID, long segmentID) throws Exception
	{
		final String sql = getSql(77,networkID);
		PreparedStatement ps = null;
		int result = 0;
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setLong(1,routeID);
			ps.setLong(2,segmentID);
			result = ps.executeUpdate();
		}
		finally
		{
			factory.release(null, ps, null);
		}
		return result;
	}


}
