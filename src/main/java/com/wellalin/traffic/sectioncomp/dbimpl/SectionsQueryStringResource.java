package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.VCW;

/**
 * The DBMS neutral truth on all query criteria used by the segment tables.
 */
public class SectionsQueryStringResource {
	/**
	 * Field objects render as their column names when concatenated, so every query here builds its
	 * column list from this one table description.
	 */
	protected SectionDBTableStructure structure = new SectionDBTableStructure();

	public void init(CompatibilityModeOptions comp) throws Exception {}

	/** Names of the segment tables */
	private String segments_current="segments_current";
	private String segments_all="segments_all";

	/** Doubles single quotes so that a value can be placed inside a quoted SQL string literal. */
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public String countSegmentsWithSetField(TrafficSegmentDBField field, boolean notNullOrNotZero) {
		// The flag chooses the test: true counts rows where the field is non-null, false counts
		// rows where it is above zero, so nulls and zeros both fall out of the false case.
		String operand = notNullOrNotZero ? "IS NOT NULL" : "> 0";
		return
				"SELECT " + this.structure.s_onsys + ", COUNT(" + structure.segment_id + ") " +
				"FROM " + segments_current + " " +
				"WHERE " + 
					  field 									   + " " + operand      + " AND " + 
					  this.structure.s_onsys +  " IS NOT NULL" + " GROUP BY " +
				this.structure.s_onsys;
	}

	/**
	 * Values are inlined as quoted literals after doubling single quotes, so a client ID
	 * containing an apostrophe still yields a valid literal; results come ordered by direction,
	 * then start and end distance.
	 */
	public String currentSegmentsByClientID(String clientID, boolean addProcessFields, boolean addTrafficFields) {
		return
			"SELECT " + getSelectFields(true, false, addProcessFields, addTrafficFields) + " FROM " + segments_current + " " +
			"WHERE " + structure.s_cseg_id + " = '" + escape(clientID) + "' " +
			"ORDER BY " + structure.s_dir + ", " + structure.s_dfo_start + ", " + structure.s_dfo_end;
	}

	public String currentSegmentsByLRSID(String lrsID, boolean addProcessFields, boolean addTrafficFields) {
		return
			  "SELECT " + getSelectFields(true, false, addProcessFields, addTrafficFields) + " FROM " + segments_current + " "
			+ "WHERE (" + structure.lrs_id + " = '" + escape(lrsID) + "' OR " + structure.lrs_id2 + " = '" + escape(lrsID) + "') "
			+ "ORDER BY " + structure.s_dir + ", " + structure.s_dfo_start + ", " + structure.s_dfo_end;
	}
	
	public String currentSegmentsByRoadSystemID(String sysID, boolean addProcessFields, boolean addTrafficFields) {
		return
			"SELECT " + getSelectFields(true, false, addProcessFields, addTrafficFields) + " FROM " + segments_current + " " +
			"WHERE " + structure.s_sys + " = '" + escape(sysID) + "' " +			
			"ORDER BY " + ORDERBY_SLD();
	}
	
	public String currentSegmentsByDescriptionContains(String desc, boolean addProcessFields, boolean addTrafficFields) {
		return
			"SELECT " + getSelectFields(true, false, addProcessFields, addTrafficFields) + " FROM " + segments_current + " " +
			"WHERE " + structure.s_description + " LIKE '%" + escape(desc) + "%' " +			
			"ORDER BY " + structure.lrs_id + ", " + structure.s_dfo_start + ", " + structure.s_dfo_end;
	}
	
	public String currentSegmentsByRoute(String hwyID, boolean addProcessFields, boolean addTrafficFields) {
		return
			"SELECT " + getSelectFields(true, false, addProcessFields, addTrafficFields) + " FROM " + segments_current + " " +
			"WHERE " + structure.s_hwyid + " = '" + escape(hwyID) + "' " +
			"ORDER BY " + ORDERBY_SLD();
	}

	public String currentSegmentsByPrimaryRegion(String s_region, boolean addProcessFields, boolean addTrafficFields) {
		return
			"SELECT " + getSelectFields(true, false, addProcessFields, addTrafficFields) + " FROM " + segments_current + " " +
			"WHERE " + structure.s_region + " = '" + escape(s_region) + "' " +
			"ORDER BY " + ORDERBY_SLD();
	}
	
	/** Segments whose volume computation method is unset (0).
	 */
	public String currentSegmentsByUnsetMethod(boolean addProcessFields, boolean addTrafficFields) {
		return
			"SELECT " + getSelectFields(true, false, addProcessFields, addTrafficFields) + " FROM " + segments_current + " " +
			"WHERE " + structure.v_method  + " = 0 " +
			"ORDER BY " + ORDERBY_SLD();
	}

	/**
	 * Sort order shared by several current-segment queries: direction first, then LRS ID, then
	 * start and end distance.
	 */
	private String ORDERBY_SLD() {
		return structure.s_dir + ", " + structure.lrs_id + ", " + structure.s_dfo_start + ", " + structure.s_dfo_end;
	}
	
	/**Results are (ONSYSTEM, segment_count, section_length)*/
	public String currentNetworkLengths() {
		return
			"SELECT " + this.structure.s_onsys + ", COUNT(" + this.structure.segment_id + "), SUM(" + structure.s_dfo_end + " - " + this.structure.s_dfo_start + ") " + 
			"FROM " + segments_current + " WHERE " + this.structure.s_onsys + " IS NOT NULL GROUP BY " + this.structure.s_onsys;
	}

	/**Results are (ONSYSTEM, Vehicle_Distance)*/
	public String currentSegmentsVehicleDistances() {
		return
			"SELECT " + this.structure.s_onsys + ", SUM((" + structure.s_dfo_end + "-" + structure.s_dfo_start + ")*" + structure.aadt + ") FROM " + segments_current + " " +
			"WHERE " + this.structure.s_onsys + " IS NOT NULL GROUP BY " + this.structure.s_onsys;
	}	

	/** Returns <b>how many</b> Onsystem/segments are for each type of computation method for the given VCW */
	public String currentComputationMethods(VCW vcw) {
		return
			"SELECT " + this.structure.s_onsys + ", " + vcw.dbMethodField() + ", COUNT(" + vcw.dbMethodField() + ") " + 
			"FROM " + segments_current + " WHERE " + 
				this.structure.s_onsys + " IS NOT NULL " + 
			"GROUP BY " + this.structure.s_onsys + ", " + vcw.dbMethodField();
	}	
	
	public String segmentsUsingDirectStation(String stationID) {
		return
			"SELECT " + getSelectFields(true, false, true, false) + " FROM " + segments_current + " WHERE v_sid = '" + escape(stationID) + "'";
	}
	
	/**If addProcess is true then the process fields are included in the query, and if addTraffic is true, so are the traffic data.
	 */
	public String segmentsUsingDirectMethod(VCW vcw, boolean addProcess, boolean addTraffic) {
		StringBuilder result = new StringBuilder("SELECT ");
		result.append(getSelectFields(true, false, addProcess, addTraffic));
		result.append(" FROM ");
		result.append(segments_current);
		// The method column name is built from the VCW ID plus "_method", not taken from the table
		// structure.
		result.append(" WHERE " + vcw.getId() + "_method = " + ComputeSectionAlgorithmEnum.station_direct.getCode()); 
		return result.toString();
	}	
	
	public String getCurrentSegmentTrafficData() {
		// One positional parameter, the segment ID.
		return "SELECT " + this.structure.getTrafficFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect) + " " +
				"FROM " + segments_current + " WHERE " + this.structure.segment_id + " = ?";
	}

	/** Find segments that use the given computation method. */
	public String searchCurrentSegments(VCW vcw, ComputeSectionAlgorithmEnum compType, boolean onOffSystem) {
		return
			"SELECT " + getSelectFields(true, false, true, false) + " FROM " + segments_current + " WHERE " +
			vcw.dbMethodField() + " = " + compType.getCode()  + " AND " + this.structure.s_onsys + " = " + (onOffSystem ? "1" : "0");
	}
	
	/** Generates SELECT query for all segments current.
	 * @param rfc optional setting to limit returned segments to only those that have the given functional class code; a negative value disables the filter.
	 * @param regionID optional value for limiting which segments are selected by the region name; null disables the filter.
	 */
	public String allCurrentSegments(
			boolean addProcess, boolean addTraffic, boolean addOffsystem, 
			int rfc, String regionID) {
		StringBuilder result = new StringBuilder("SELECT ");
		result.append(structure.getReferenceFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect, false));
		if (addProcess) {
			result.append(", ");
			result.append(structure.getProcessFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect));
		}
		if (addTraffic) {
			result.append(", ");
			result.append(structure.getTrafficSegmentFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect, null));
		}
		result.append(" FROM ");
		result.append(segments_current);
		// An empty clause leaves the query unfiltered, so passing true, a negative rfc and a null
		// region selects every current segment.
		String WHERE = getWhere(addOffsystem, rfc, regionID);
		if (WHERE.length() > 0) result.append(" WHERE " + WHERE.toString());
		return result.toString();
	}

		private String getWhere(
				boolean addOffsystem, int rfc, String regionID) {
			StringBuilder result = new StringBuilder();
			// Each condition adds " AND " only when something precedes it, so any subset of
			// filters forms a valid clause.
			if (! addOffsystem) {
				if (result.length() > 0) result.append(" AND ");
				result.append(structure.s_onsys.fieldName + " = 1");
			}
			// Zero is a valid class code here; only negative values turn the filter off.
			if (rfc > -1) {
				if (result.length() > 0) result.append(" AND ");
				result.append(structure.s_rfc.fieldName + " = " + rfc);
			}
			if (regionID != null) {
				if (result.length() > 0) result.append(" AND ");
				result.append(structure.s_region.fieldName + " = '" + escape(regionID) + "'");
			}
			return result.toString();
		}

		/**
		 * Field groups are joined with commas only between non-empty parts, so any flag
		 * combination gives a well-formed list, but with all false the list is empty and the
		 * SELECT is invalid.
		 */
		private String getSelectFields(boolean ref, boolean addYear, boolean proc, boolean traffic) {
			StringBuilder result = new StringBuilder();
			if (ref) result.append(structure.getReferenceFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect, addYear));
			if (proc) {
				if (result.length() > 0) result.append(", ");
				result.append(structure.getProcessFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect));
			}
			if (traffic) {
				if (result.length() > 0) result.append(", ");
				result.append(structure.getTrafficSegmentFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect, null));
			}
			return result.toString();
		}

	public String allCurrentSegments(
			VCW vcw, 
			ComputeSectionAlgorithmEnum compType) {

		return
				"SELECT " + structure.getReferenceFieldsSQL(SectionDBTableStructure.FieldSetOperation.asSelect, false) + " " +			
						"FROM " + segments_current 
				+ " WHERE " + vcw.dbMethodField() + " = " + compType.getCode();
	}
	
	public String allCurrentSegments(boolean getTraffic) {
		return
				"SELECT " + getSelectFields(true, false, true, getTraffic) + " FROM " + segments_current;
	}
	
	/** Returns a SQL to set all fields created for the creation of segments as NULL. 
	 * Note : does <b>not</b> apply to the original LRS reference values.
	 */
	public String clearCurrentSegments() {
		// Has no WHERE clause, so it clears the process and traffic fields on every row of the
		// current table.
		return
				"UPDATE " +segments_current+ " SET " + 
					structure.getProcessFieldsSQL(SectionDBTableStructure.FieldSetOperation.asNull) + ", " + 
					structure.getTrafficFieldsSQL(SectionDBTableStructure.FieldSetOperation.asNull);
	}
	
	/** Assigns all segments found to have none of these fields established with a computation set status as the given value.
	 */
	public String setUnassignedCurrentSegmentsTo(VCW vcw, ComputeSectionAlgorithmEnum compType) {
		SectionDBTableStructure.ProcessField pf = this.structure.getComputationMethod(vcw); 
		return
			"UPDATE " + segments_current + " SET " + pf + " = " + compType.getCode() + " " +
			"WHERE " + pf + " IS NULL OR " + pf + " = 0";
	}
	
	/** Sets the computation method for the segments found using the given ID's, and sets the Station IDs within the <b>root field</b>
	 * (e.g. <b>v</b> for VCW_ID). 
	 */
	public String setSegmentsMethodOfComputation(VCW vcw, ComputeSectionAlgorithmEnum compType) {
		SectionDBTableStructure.ProcessField pf = this.structure.getComputationMethod(vcw);
		// Parameters are the station ID first, then the client segment ID.
		return "UPDATE " + segments_current + " SET " + pf + " = " + compType.getCode() + ", " 
		+ vcw.sid + " = ? WHERE " + this.structure.s_cseg_id + " = ?";
	}

	/** Generates select query to read all fields for segment using either the segment ID or the client segment ID */
	public String getCurrentSegment(boolean segmentID_or_ClientSegmentID) {
		return 
			"SELECT " + getSelectFields(true, false, true, true) + 
			" FROM " + segments_current + " " +
			"WHERE " + (segmentID_or_ClientSegmentID ? structure.segment_id : structure.s_cseg_id) + " = ?";
	}
	/** Generates SQL (containing parameters for reference fields) for creating a segment in the current segments table.
	 * If addObjectID then generates addtional field to allow for segments table that has an OBJECTID field 
	 */
	public String createCurrentSegment(boolean addObjectID) {
		StringBuilder result = new StringBuilder("INSERT INTO " + segments_current + "(");
		// OBJECTID is added to both the column list and the placeholders, keeping the 12 reference
		// values aligned after it.
		if (addObjectID) result.append("OBJECTID, ");
		result.append(structure.segment_id + ", " + 
						structure.s_onsys + ", " + 
						structure.s_sys + ", " + 
						structure.lrs_id + ", " + 
						structure.lrs_id2 + ", " + 
						structure.s_dfo_start + ", " + 
						structure.s_dfo_end + ", " +
						structure.s_description + ", " +
						structure.s_hwyid + ", " +
						structure.s_region + ", " +
						structure.s_cseg_id + ", " +
						structure.s_rfc + ") VALUES (");
		if (addObjectID) result.append("?, ");
		result.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		return result.toString();
	}
	/** Generates SQL for editing the reference fields of a segment in the current segments table.
	 * NOTE: the reference field for the segment ID cannot be edited (it's used as a key) 
	 */
	public String editCurrentSegment() {
		// Parameter order is on-system, both LRS IDs, start, end, client segment ID, then the
		// segment ID key.
		return "UPDATE " + segments_current + " SET " +
						structure.s_onsys + " = ?, " + 
						structure.lrs_id + " = ?, " + 
						structure.lrs_id2 + " = ?, " + 
						structure.s_dfo_start + " = ?, " + 
						structure.s_dfo_end + " = ?, " +
						structure.s_cseg_id + " = ? WHERE " +
						structure.segment_id + " = ?";
	}
	/** Generates SQL for deleting the entire segment record in the current segments table.
	 */
	public String deleteCurrentSegment() {
		return "DELETE FROM " +segments_current+ " WHERE "+ this.structure.segment_id + " = ?";
	}
	
	public String deleteSegmentsByBatch(boolean all_or_current, long batch_id) {
		return 
			"DELETE FROM " + (all_or_current ? this.segments_all : this.segments_current) + " " + 
			"WHERE batch_id = " + batch_id;		
	}
	
	/** Result can be used to fill a HashMap as follows:
	 * r.getLong(1) = structure.segment_id
	 */
	public String selectSegmentIDsByBatch(boolean all_or_current, long batch_id) {
		return 
			"SELECT " + this.structure.segment_id + " FROM " + (all_or_current ? this.segments_all : this.segments_current) + " " + 
			"WHERE batch_id = " + batch_id;
	}
	
	// from this point on are methods available for the 'all segments' data model
	
	/** Generates query that selects the annual statistics for all segments in the given year.
	 */
	public String historyOfSegments(int year) {
	return 
			"SELECT " + getSelectFields(true, true, false, true) + " FROM " + segments_all + " WHERE " + this.structure.year + " = " + year;
	}
	
	
	/** Selects records related to a single segment accross all years 
	 */
	public String historyOfSegment(
			String s_cseg_id, boolean asc_or_desc) {
		return 		
				"SELECT " + getSelectFields(true, true, false, true) + " FROM " + segments_all + " WHERE s_cseg_id = '" + escape(s_cseg_id) + "' ORDER BY " + this.structure.year +  (asc_or_desc ? " ASC" : " DESC");
		
	}
	
	/** Generates query that selects the annual statistics for a segment within the year.
	 *  If <em>s_cseg_id</em> is null then the segment ID is left as a statement parameter.
	 */
	public String historyOfSegment(
			String s_cseg_id, int year, boolean addProcessing) {
		
		return
				"SELECT " + getSelectFields(true, true, addProcessing, true) + " FROM " + segments_all + " WHERE s_cseg_id = " + (s_cseg_id != null ? "'"+escape(s_cseg_id)+"'" : "?") + " AND " + structure.year  + " = " + year;
	}
	
	/** Returns a count of all the segment statistics for the target year */
	public String countSegmentsInYear(int year) {
		return "SELECT count(*) FROM " + segments_all + " WHERE " + this.structure.year + " = " + year;
	}
	
}
