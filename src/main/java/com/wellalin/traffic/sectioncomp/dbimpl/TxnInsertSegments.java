package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.ixnovia.io.shp.shapes.Point;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TxnInsertSegments extends UpdateAnnualSectionTable{
	private SectionDBTableStructure structure = new SectionDBTableStructure();
	/** Next segment_id to assign when inserting into the current segments table. */
	private int idx = 0;
	
	/** Set this if we want the SQL to write the traffic data columns */
	private final boolean useTrafficFields;
	/** Set this if we want the SQL to write data to the process fields of not */
	private final boolean useProcessFields;
	
	/**This is a constructor for the SQL to insert a segment into either the all years segments table
	 * (which has a "YEAR" field) or the current segments table.
	 * @param all_year When <b>true</b> then inserts into the all years table, keeping each segment's own segment ID;
	 * otherwise inserts into the current segments table, assigning new segment IDs.
	 * @param addTraffic Adds the traffic data fields.
	 * @param addProcessing Adds the fields specific to processing the segments (the computation methods, stations 
	 * identifies associated with the algorithms, etc.) 
	 */
	public TxnInsertSegments(boolean all_year, boolean addTraffic, boolean addProcessing) {
		// The parent's flag is true for the current table, so the current-table branches below
		// test currentOrAllYears.
		super(! all_year);
		this.useTrafficFields = addTraffic;
		this.useProcessFields = addProcessing;
	}
	
	@Override
	protected void beforeInit() throws Exception {
		// for the current segments we need to identify which is the highest segment ID so that when segments are added
		// it ensures they are unique.
		if (this.currentOrAllYears) {
			ResultSet rs = null;
			// Starting at MAX plus one keeps new IDs above existing ones; an empty table gives a
			// SQL NULL, read as 0, so numbering starts at 1.
			PreparedStatement stmt = this.conn.prepareStatement("SELECT MAX(segment_id) FROM " + getTableName());
			try {
				rs = stmt.executeQuery();
				// If the query fails, idx stays 0 and new IDs can collide with existing rows.
				if (rs.next()) idx = rs.getInt(1) + 1;				
			}
			catch (Exception ex) {
				// the maximum could not be read: keep the default start index
			}
			finally {
				// Closing the statement first still closes the result set in the finally, even if
				// the statement close throws.
				try {
					stmt.close();
				} finally {
					if (rs != null) rs.close();
				}
			}
		}
	}
	
	@Override
	public String toString() {
		return getSQL();
	}
	
	@Override
	protected String getSQL() {
		int questionMarks = 0;
		StringBuilder result = new StringBuilder("INSERT INTO ");
		result.append(getTableName());
		result.append(" (");
		result.append(structure.getReferenceFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect, ! this.currentOrAllYears));
		// These counts must equal the columns each field-set method emits: 13 reference columns,
		// plus year for the all-years table, 22 traffic and 9 process. Changing a field set
		// without updating them misaligns the placeholders.
		questionMarks += 13;
		if (! this.currentOrAllYears) questionMarks++;
		
		if (useTrafficFields) {
			result.append(", ");
			result.append(structure.getTrafficSegmentFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect, null));
			questionMarks += 22;
		}
		if (useProcessFields) {				
			result.append(", ");
			result.append(structure.getProcessFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect));
			questionMarks += 9;
		} else {
			// batch_id is added by hand only without process fields, since the process set already
			// carries it as its first column.
			result.append(", batch_id"); questionMarks++;
		}
		
		result.append(") ");
		result.append("VALUES (");
		
		// insert the question marks here
		result.append(toQuestionMarks(questionMarks));
		
		result.append(")");
		return result.toString();
	}
		private String toQuestionMarks(int number) {
			// Builds "?, ?, ?" for 3; 0 gives an empty list.
			if (number == 0) {
				return "";
			} 
			StringBuilder result = new StringBuilder("?");
			for (int i = 1; i < number; i++) {
				result.append(", ?");
			}
			return result.toString();
		}

		
		@Override
		protected boolean setParams(SectionAnnualStats segment,
				PreparedStatement ps) throws Exception {
			// JDBC parameters are 1-based; every set below must follow the column order of getSQL
			// exactly, and the counts must match.
			int field=1;		
			/* from this point on keep the insert values sequenced in the same order as the field sequence of the generated SQL */
						
			if (this.currentOrAllYears) {
				/*NOTE: the <em>idx</em> value is assigned to the highest value found for [segment_id] in the table that
				 * this statement inserts to.*/
				ps.setLong(field++, idx++);
			} else {
				// the all years table keeps the segment's own ID
				ps.setLong(field++, segment.getSegmentID());
			}
			
			// reference fields
			ps.setString(field++, segment.getLRSID()); 
			ps.setString(field++, segment.getLRSID2());
			ps.setString(field++, segment.regionDescription);
			ps.setInt(field++, segment.s_dir);
			ps.setString(field++, segment.routeId);
			ps.setInt(field++, segment.rfc);
			ps.setString(field++, segment.getClientSegmentID());
			ps.setInt(field++, segment.getRoadSystemID());
			// On-system is written as a boolean, while queries compare it to 1 or 0.
			ps.setBoolean(field++, segment.s_onsys); 
			ps.setDouble(field++, segment.getKm_Start());
			ps.setDouble(field++, segment.getKm_End());
			ps.setString(field++, segment.getDescription());
			if (! this.currentOrAllYears) ps.setInt(field++, segment.year);
			
			// TRAFFIC DATA
			if (useTrafficFields) {			
				ps.setDouble(field++, segment.data_items.AADT);               
				ps.setDouble(field++, segment.getAADTPeak());
				
				ps.setDouble(field++, segment.data_items.K_Factor);
				ps.setDouble(field++, segment.data_items.D_Factor);
				ps.setDouble(field++, segment.data_items.Future_AADT);
				
				ps.setDouble(field++, segment.vehicle_summaries.Pct_MC);
				ps.setDouble(field++, segment.vehicle_summaries.Pct_Cars);
				ps.setDouble(field++, segment.getPctTrucks());
		
				ps.setDouble(field++, segment.vehicle_summaries.Pct_Lgt_Trucks);
				ps.setDouble(field++, segment.vehicle_summaries.Pct_Buses);
				ps.setDouble(field++, segment.data_items.getPctSingle_Unit());
				ps.setDouble(field++, segment.vehicle_summaries.Pct_SU_Trucks);
				ps.setDouble(field++, segment.vehicle_summaries.Pct_CU_Trucks);
				
				ps.setDouble(field++, segment.getPctMCPeak());
				ps.setDouble(field++, segment.getPctTrucksPeak());
				ps.setDouble(field++, segment.data_items.Pct_Peak_Single);
				ps.setDouble(field++, segment.data_items.Pct_Peak_Combination);
				
				ps.setDouble(field++, segment.getChangeFactorStraightLine());
				ps.setDouble(field++, segment.athwld_sin);
				ps.setDouble(field++, segment.athwld_tan);
				
				ps.setDouble(field++, segment.flexK);	
				ps.setDouble(field++, segment.rigidK);	
			}
			
			// PROCESS DATA (PART OF SAME FIELD SET SO FOLLOW SEQUENCE)
			if (useProcessFields) {				
				ps.setLong(field++, this.batchID); 
				ps.setInt(field++, segment.computation.status);
				ps.setString(field++, segment.computation.comment);
				
				ps.setString(field++, SegmentPropertyEnum.v_sid.get(segment, null));
				ps.setString(field++, SegmentPropertyEnum.c_sid.get(segment, null));
				ps.setString(field++, SegmentPropertyEnum.w_sid.get(segment, null));
	
				// A missing method is stored as 0, the value read back as unset.
				if (segment.computation.v_method != null)
					ps.setInt(field++, segment.computation.v_method.getCode());
				else
					ps.setInt(field++, 0);
				if (segment.computation.c_method != null)
					ps.setInt(field++, segment.computation.c_method.getCode());
				else
					ps.setInt(field++, 0);
				if (segment.computation.w_method != null)
					ps.setInt(field++, segment.computation.w_method.getCode());
				else
					ps.setInt(field++, 0);
			} else {
				// Fills the lone batch_id column added when process fields are off.
				ps.setLong(field++, this.batchID); 
			}
			
			return true;
		}
		
		/**
		 * Writes WKT as "LINESTRING(x y, x y)"; an empty array yields "LINESTRING()".
		 */
		private String toSQL_LineString(Point[] points) {
			StringBuilder sb = new StringBuilder();
			sb.append( "LINESTRING(" );
			for (int i=0; i<points.length; i++ ) {
				if ( i > 0 ) sb.append( ", " );
					sb.append( points[i].x );
					sb.append( " " );
					sb.append( points[i].y );
			}
			sb.append( ")" );
			return sb.toString();
		}


}
