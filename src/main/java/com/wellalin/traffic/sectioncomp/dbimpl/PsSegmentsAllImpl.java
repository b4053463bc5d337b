/*
 * Reads and writes the historical segment table segments_all, which holds rows keyed by segment
 * and year. Connections and SQL text come from PsImpl, so init must run first. addCurrentToAll
 * copies the current segments, supplied by the injected PsGetCurrentSegments, into one year
 * through the insert transaction from getInsertSegments. Read methods turn rows into
 * SectionAnnualStats through toSegment, whose column offsets depend on the reference and
 * processing field counts in sqlStatements.structure. Each method takes its own connection and
 * releases it in finally.
 */
package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.sectioncomp.PsSegmentsAll;
import com.wellalin.traffic.sectioncomp.PsSegmentsSelectionFilter;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Access to the historical segment table (segments_all).
 */
public class PsSegmentsAllImpl extends PsImpl implements PsSegmentsAll{
	
	/**
	 * Supplies the current segments copied by addCurrentToAll and the reference data applied in
	 * getMostRecentSegmentHistory.
	 */
	private final PsGetCurrentSegments psGetCurrent;

	public PsSegmentsAllImpl(PsGetCurrentSegments getC){
		psGetCurrent = getC;
	}
	/**
	 * @return the latest year in the historical segment index. 
	 */
	@Override
  public int getMaxYear() throws Exception{
    PooledConnection connSelect = getConnection();
    PreparedStatement psSelect = null;
    ResultSet rsSelect = null;

    try
    {
      String selectSQL = "SELECT MAX(year) FROM segments_all";

      psSelect = connSelect.prepareStatement(selectSQL);
      rsSelect = psSelect.executeQuery();
      // MAX over an empty table gives SQL NULL, which getInt reads as 0. The explicit 0 covers a
      // missing row.
      return rsSelect.next() ? rsSelect.getInt(1) : 0;

      
    } finally {
    	release(connSelect, psSelect, rsSelect); 
    }		
  }
	
	
	/**
	 * each segment in the current table is added to the history.
	 * @param year which corresponds to 'YEAR'
	 * @return the number of segments added.
	 */
	@Override
  public int addCurrentToAll(int year) throws Exception{
		// Refuses to add a year that already has history rows, so running this twice for the same
		// year throws before anything is inserted.
		int count = count(year);
		
		if(count > 0){
			throwException("The history already contains " + count + " records in " + year, null);
		}
		
		List<SectionAnnualStats> all = psGetCurrent.getSegments();
    
		UpdateAnnualSectionTable update = getInsertSegments();
		try{
	    for(SectionAnnualStats segment : all){
	    	// Overwrites the year on each current segment object before it is inserted.
	    	segment.year = year;
	    	// insert all key and traffic fields.
				// The insert statement can actually be re-used.
				try{
	    		update.insert(segment);
				}catch(SQLException ex){
					// Only SQLException is wrapped, with the insert object's string form as the
					// message. Any thrown exception ends the loop, and the finally block still
					// closes the insert.
					throwException(update.toString(), ex);
				}
	    }
	    
		}finally{
			update.close();
		}
	    
		// Equals the number of rows inserted, because any failed insert throws before this point.
		return all.size();
	    }
	
	/**
	 * Tries to delete all segments based on batch id.
	 * @param batch_id
	 * @throws Exception when any error occurs.
	 */
	@Override
  public int deleteBatchJob(long batch_id) throws Exception{
		PooledConnection connSelect = getConnection();
		PreparedStatement psDelete = null;

		try
		{
			psDelete = connSelect.prepareStatement(sqlStatements.deleteSegmentsByBatch(true, batch_id));
			return psDelete.executeUpdate();
		}finally{
			release(connSelect, psDelete, null);
		}		
		
		
	}
	

	/* (non-Javadoc)
	 * @see com.wellalin.traffic.sectioncomp.PsSegmentsAll#getHistory(java.lang.String)
	 */
	@Override
  public List<SectionAnnualStats> getHistory(String clientSegmentID ) throws Exception{
		
		PooledConnection connSelect = getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;
		
		try
		{
			// The query text is built for one client segment ID, and its rows are read without
			// processing fields.
			String selectSQL = sqlStatements.historyOfSegment(clientSegmentID, false);

			psSelect = connSelect.prepareStatement(selectSQL);
			rsSelect = psSelect.executeQuery();
			// JDBC columns are 1-based and the reference fields come first. With 4 reference
			// fields this value is 5, and toSegment adds one more, so traffic fields are read from
			// column 6.
			int startingTrafficFieldIndex = sqlStatements.structure.referenceFields.size()+1;
			
			ArrayList<SectionAnnualStats> result = new ArrayList<SectionAnnualStats>();

			while(rsSelect.next()){
				SectionAnnualStats segment = toSegment(rsSelect, -1, startingTrafficFieldIndex); 
	  			result.add(segment);
			}
			
			return result;
		}finally{
			release(connSelect, psSelect, rsSelect);
		}
		
	}
	
	@Override
  public void getHistoryForYear( int year, PsSegmentsSelectionFilter filter, VehicleFilter out) throws Exception{
		
		PooledConnection connSelect = getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;

		
		try
		{
			String selectSQL = sqlStatements.historyOfSegments(year);

			psSelect = connSelect.prepareStatement(selectSQL);
			rsSelect = psSelect.executeQuery();
			int startingTrafficFieldIndex = sqlStatements.structure.referenceFields.size()+1;
			
			while(rsSelect.next()){
				SectionAnnualStats segment = toSegment(rsSelect, -1, startingTrafficFieldIndex); 
	  		// Filtering happens in Java after the query; accepted segments are streamed to out and
	  		// nothing is collected.
	  		if(filter.accept(segment))
	  			out.consumeOther(segment);
			}
		}finally{
			release(connSelect, psSelect, rsSelect);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.wellalin.traffic.sectioncomp.PsSegmentsAll#getHistoryForYear(int, java.util.List)
	 */
	@Override
  public List<SectionAnnualStats> getHistoryForYear( int year, List<Long> segmentKeys) throws Exception{
		ArrayList<SectionAnnualStats> result = new ArrayList<SectionAnnualStats>();
		
	    PooledConnection connSelect = getConnection();
	    PreparedStatement psSelect = null;
	    
	    boolean addProcessing = true;
	    int startingProcFieldIndex = 1 + sqlStatements.structure.referenceFields.size();
	    // With 4 reference fields and 3 processing fields, processing starts at column 5 and this
	    // value is 8, so toSegment reads traffic from column 9.
	    int startingTrafficFieldIndex = startingProcFieldIndex + sqlStatements.structure.processFields.size();
	    
	    try
	    {
	    	String selectSQL = sqlStatements.historyOfSegment(null, year, addProcessing);
	    	
	    	// One prepared statement is reused for every key, with the segment key bound as
	    	// parameter 1.
	    	psSelect = connSelect.prepareStatement(selectSQL);
	  
	    	for(Long segmentKey : segmentKeys){
	    		psSelect.setLong(1, segmentKey);
	    		ResultSet rsSelect = psSelect.executeQuery();

	    		try{

	    			// Only the first row per key is used. Keys with no row in that year are
	    			// skipped, so the result can be shorter than segmentKeys while keeping their
	    			// order.
	    			if (rsSelect.next())
	    			{
	    				SectionAnnualStats segment = toSegment(rsSelect, startingProcFieldIndex, startingTrafficFieldIndex); 
	    				result.add(segment);
	    			}
	    		}finally{
	    			// Each result set is closed before the statement executes again for the next
	    			// key.
	    			rsSelect.close();
	    		}		
	    	}
	    }finally{
			release(connSelect, psSelect, null);
	    }

	    return result;
	}	
	
	private SectionAnnualStats toSegment(ResultSet rsSelect, int startingProcFieldIndex, int startingTrafficFieldIndex) throws Exception{
		SectionAnnualStats result = sqlStatements.structure.setReferenceFields(rsSelect, true);
		// -1 means the row has no processing columns, so that step is skipped.
		if(startingProcFieldIndex>-1){
			sqlStatements.structure.setProcessingFields(rsSelect, startingProcFieldIndex, result);
		}
		sqlStatements.structure.setTrafficFields(rsSelect, startingTrafficFieldIndex+1, result);
		
		return result;
	}
	
	@Override
  public UpdateAnnualSectionTable getInsertSegments() throws Exception{
		UpdateAnnualSectionTable insert = new TxnInsertSegments(true, true, true);
		try{
			// The new connection belongs to the insert object. If init fails, close is called
			// before rethrowing.
			insert.init(service.uniqueId(), getConnection());
			return insert;
			
		}catch(Exception ex){
			insert.close();
			throw ex;
		}
	}
	
	@Override
  public int deleteHistoryByKey(long segment_key, int fromYear, int toYear) throws Exception{
		
		PooledConnection conn = getConnection();
		PreparedStatement ps = null; 
		
		try
        {
			// Both year bounds are inclusive, so fromYear greater than toYear deletes nothing. The
			// return value is the number of rows deleted.
			ps = conn.prepareStatement("DELETE FROM segments_all WHERE segment_id = ? AND (year >= ? AND year <= ?)");
          		ps.setLong(1, segment_key);
         		ps.setInt(2, fromYear);
          		ps.setInt(3, toYear);
	         		
          			
			return ps.executeUpdate();
			
        }finally{
			release(conn, ps, null);  
		}
		
	}

	
	/**
	 * Get the history for one year one segment.
	 * 
	 * @param clientSegmentID
	 * @param year
	 * @return
	 * @throws Exception
	 */
	@Override
  public SectionAnnualStats getHistory(String clientSegmentID, int year ) throws Exception{
		boolean addProcessing = false;
		
		PooledConnection connSelect = getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;
		
		try
		{
			String selectSQL = sqlStatements.historyOfSegment(clientSegmentID, year, addProcessing);

			psSelect = connSelect.prepareStatement(selectSQL);
			rsSelect = psSelect.executeQuery();
			int startingTrafficFieldIndex = sqlStatements.structure.referenceFields.size()+1;
			
			// No row raises record-not-found with the client ID; any extra rows are ignored.
			if(!rsSelect.next()){
				super.throwRecordNotFound(clientSegmentID);
			}
			
			return toSegment(rsSelect, -1, startingTrafficFieldIndex); 
		}finally{
			release(connSelect, psSelect, rsSelect);
		}
		
	}
	
	@Override
  public void editHistory(int year, SectionAnnualStats s, boolean hasTrafficData) throws Exception{
		// The segment ID and year are concatenated into the SQL, while traffic values are bound as
		// parameters. The column order from getTrafficSetParams has to match the binding order of
		// setTrafficParams.
		String SQL = "UPDATE segments_all SET " + PsSegmentsCurrentImpl.getTrafficSetParams() + " WHERE segment_id = " + s.getSegmentID() + " AND year = " + year; 
		
		PooledConnection connSelect = getConnection();
		PreparedStatement ps = null;
		try{
			ps = connSelect.prepareStatement(SQL);
			int i = 1;
			i += PsSegmentsCurrentImpl.setTrafficParams(s, ps, i);
	
			ps.executeUpdate();
		}finally{
			release(connSelect, ps, null);
		}
	}
	  
	  /**
	   * @param applyCurrentReferences 
	   * @param out is called for each segment that has any history.
	   * @throws Exception
	   */
	@Override
  public void getMostRecentSegmentHistory(boolean applyCurrentReferences, VehicleFilter out) throws Exception{
	    PooledConnection conn = getConnection();
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    
	    HashMap<String, SectionAnnualStats> cached = new HashMap<String, SectionAnnualStats>();

	    try
	    {
	      // The correlated subquery keeps each client segment's rows at its latest year. Only ID,
	      // year and AADT are read, so all other fields keep their defaults.
	      ps = conn.prepareStatement("SELECT s.s_cseg_id, s.year, s.aadt FROM segments_all s WHERE s.year = (SELECT MAX(t.year) FROM segments_all t WHERE t.s_cseg_id = s.s_cseg_id) ORDER BY s.s_cseg_id, s.year");
	      rs = ps.executeQuery();

	      while(rs.next()){
	      	SectionAnnualStats segment = new SectionAnnualStats(null, null, 0, 0);
	      	segment.setClientSegmentID(rs.getString(1));
	      	segment.year = rs.getInt(2);
	        segment.data_items.AADT = rs.getDouble(3);
	        // Without current references, segments are streamed in query order. Otherwise they are
	        // cached by client ID, so a later row with the same ID replaces an earlier one.
	        if(!applyCurrentReferences){
	        	out.consumeOther(segment);
	        }else{
	        	cached.put(segment.getClientSegmentID(), segment);
	        }
	       }
	    }finally{
	    	release(conn, ps, rs);
	    }
	    
	    if(!applyCurrentReferences)
        return;
	    
	    // Runs after the history connection is released. Reference fields are copied from current
	    // segments matched by client ID.
	    List<SectionAnnualStats> references = this.psGetCurrent.getSegments(cached.keySet());
	    for(SectionAnnualStats s : references){
	    	SectionAnnualStats segment = cached.get(s.getClientSegmentID());
	    	if(segment != null){
	    		segment.copyReferencingFrom(s);
	    	}
	    }

	    // Cached segments with no current match are emitted unchanged, in HashMap order rather
	    // than query order.
	    for(SectionAnnualStats segment : cached.values()){
	    	out.consumeOther(segment);
      } 
	    
	  }

	
  public int count(int year) throws Exception{
		PooledConnection connSelect = getConnection();
		PreparedStatement psSelect = null;
		ResultSet rsSelect = null;

		try
		{
			String selectSQL = sqlStatements.countSegmentsInYear(year);

			psSelect = connSelect.prepareStatement(selectSQL);
			rsSelect = psSelect.executeQuery();

			// A missing count row raises record-not-found with the year. Otherwise the first
			// column, the number of rows in that year, is returned.
			if(!rsSelect.next()){
				super.throwRecordNotFound(year);
			}
			return rsSelect.getInt(1);


		}finally{
			release(connSelect, psSelect, rsSelect);
		}
	}
}
