package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.sectioncomp.dbimpl.UpdateAnnualSectionTable;

import java.util.Collection;
import java.util.List;

/**
 * Provide a way of managing the table ps_segments_"year".  The segments obtained may be for the current year,
 * it may also be for any of the available historical years.
 */
public interface PsSegmentsCurrent {
	/**
	 * Key kinds accepted by getCurrentSegments; the enum names are the identifiers callers pass,
	 * so renaming one changes what callers must send.
	 */
	enum SegmentIDKeyType {
		all,
		clientsegmentid,
		lrsid,
		routeid,
		attachedtostation,
		primaryregion,
		directmethod,
		descriptioncontains,
		unsetmethod,
		roadsystemid
	}
	
	/**
	 * Configure the object.
	 * @param init
	 * @throws Exception 
	 */
	void init(SectionPubComputer.PsSegmentInit init) throws Exception;
	
	/**
	 * The year of the ps_segments table this object manages, which may be a historical year rather
	 * than the current one.
	 */
	int getYear() throws Exception;
	
	/**
	 * Find the nearest point in the ps_segments table for the given coordinates.
	 * @param coords
	 * @param thresholdDistance
	 * @return The segment, using same network and year as this object.
	 * @throws Exception
	 */
	SectionAnnualStats getNearest(final double[] coords, double thresholdDistance) throws Exception;
	
	/**
	 * Count the number of reportable, missing and changed VMT segments.
	 * @param spr
	 * @throws Exception 
	 */
	void getCurrentYearSummary(final SectionProcessSummaryData spr) throws Exception;
	
	/**
	 * Load traffic statistics for each segment using the PS_Segment info.
	 * @param year
	 * @param sse
	 * @param m
	 * @throws Exception 
	 */
	public NetworkTrafficSegmentList updateCurrentSegmentsDirect(final int year, final VCW sse, final WimnetProgressMeter m) throws Exception;
	
	/**
	 * Assign the computation method to all segments matching the batchID.
	 * @param batchID
	 * @param alg
	 * @param w
	 * @param sids
	 * @return
	 * @throws Exception
	 */
	public int assignComputationMethod(final long batchID, final ComputeSectionAlgorithmEnum alg, final VCW w, final List<String> sids) throws Exception;

	/**
	 * Change the measurement for a segment
	 * @param clientSegmentID
	 * @param wktCoords
	 * @param kmStartAndEnd
	 * @param oldStartAndEnd
	 * @return
	 * @throws Exception
	 */
	int updateSegmentLine(String clientSegmentID, double[] wktCoords, double[] kmStartAndEnd, double[] oldStartAndEnd) throws Exception;
	
	/**
	 * Clear the traffic station assignments and the computed traffic data.
	 * @return
	 * @throws Exception
	 */
	int clearTrafficStatistics() throws Exception;
	
	/**
	 * Gives every segment that has no computation method for the category the given algorithm, and
	 * returns the number of segments changed.
	 */
	int setAllUnassignedSegmentsTo(final VCW vcw, final ComputeSectionAlgorithmEnum alg) throws Exception;
	
	/**
	 * Fills the error counts of the summary, for example zero length, null highway or null region,
	 * for the year.
	 */
	public void getCurrentYearErrors(SectionProcessSummaryData spr) throws Exception;
	
	/**
	 * Load all the PS segment records given the filter.
	 * @param filter
	 * @throws Exception 
	 */
	public void loadFromSegmentsTable(final PsSegmentsSelectionFilter filter, final VehicleFilter vf) throws Exception;
	
	
	/**
	 * Loads the segments whose method for the given category matches the algorithm, restricted by
	 * the vehicle filter.
	 */
	public void loadFromSegmentsTable(final VCW vcw, final ComputeSectionAlgorithmEnum filter, final VehicleFilter vf) throws Exception;
	

	/**
	 * Delete a batch job.
	 * @param batchID
	 * @return
	 * @throws Exception
	 */
	public int deleteBatchJob(final long batchID) throws Exception;

	/**
	 * Get segment statistics from the internal ps_ annual segment table using a partial key.
	 * @param how The type of key expected.
	 * @param key The key.
	 * @param caseInsensitive
	 * @return A list of SectionAnnualStats.
	 * @throws Exception 
	 */
	public List<SectionAnnualStats> getCurrentSegments(final SegmentIDKeyType how, final String key, final boolean caseInsensitive) throws Exception;
	
	/**
	 * Load the traffic data for the given segments.
	 * 
	 * @param sites
	 * @param progress
	 * @throws Exception 
	 */
	void getTrafficData(final Iterable<SectionAnnualStats> sites, final WimnetProgressMeter progress) throws Exception;


	/**
	 * Looks up several segments at once by client segment ID; an empty collection should give an
	 * empty list.
	 */
	public List<SectionAnnualStats> getCurrentSegmentsByClientSegmentIDs(final Collection<String> ids) throws Exception;
	
	/**
	 * Searches segments by computation method and category; notZero narrows the result to segments
	 * with a non-zero value.
	 */
	public List<SectionAnnualStats> searchCurrentSegments(final boolean notZero, final ComputeSectionAlgorithmEnum m, final VCW w) throws Exception;
	
	/**
	 * Looks up by the internal numeric segment ID, not the client segment ID used by the String
	 * overload.
	 */
	public SectionAnnualStats getCurrentSegment(final long segmentID) throws Exception;

	/**
	 * Get the segment with the identifier.
	 * @param clientSegmentID
	 * @return
	 * @throws Exception 
	 */
	public SectionAnnualStats getCurrentSegment(String clientSegmentID) throws Exception;	
	
	/**
	 * Create a new segment.
	 * @param clientSegmentID
	 * @param clientSegmentID2
	 * @param onSystem
	 * @param rfc
	 * @param measureStartKm
	 * @param measureEndKm
	 * @param roadSystemID
	 * @param description
	 * @param regionID
	 * @param highwayType
	 * @param vmtMethodID
	 * @return The new inserted segment.
	 * @throws Exception 
	 */
	SectionAnnualStats createCurrentSegment(final String clientSegmentID, final String clientSegmentID2, final boolean onSystem, final int rfc,
			final double measureStartKm, final double measureEndKm, final String roadSystemID, final String description, final String regionID,
			final String highwayType, final int vmtMethodID) throws Exception;
	
	/**
	 * Delete the annual segment traffic statistics from the database.
	 * @param segmentID
	 * @throws Exception
	 */
	int deleteCurrentSegment(final long segmentID) throws Exception;
	
	/**
	 * Writes the edited segment attributes back; newOnly limits the write to new records.
	 */
	void editCurrentSegment(final SectionAnnualStats segment, boolean newOnly) throws Exception;
	
	/**
	 * Edits only the LRS identifiers, the on-system flag, the measures and the region of an
	 * existing segment.
	 */
	void editCurrentSegment(final long segmentID, final String lrsID1, final String lrsID2, final boolean onSystem, final double measureStartKm, final double measureEndKm, final String region) throws Exception;

	/**
	 * Update the traffic statistics, mostly used to save the temporary properties for traffic volume calculations.
	 * @throws Exception
	 */
	void editCurrentSegmentTraffic(final SectionAnnualStats segment) throws Exception;
	
	/**
	 * Table helper that writes the traffic statistics of one category and algorithm.
	 */
	public UpdateAnnualSectionTable getInsertTrafficStats(final VCW vcw, final ComputeSectionAlgorithmEnum alg);
	
	/**
	 * Get the table helper to manage the inserting of the traffic segments.
	 * @return
	 */
	public UpdateAnnualSectionTable getInsertSegments() throws Exception;
	

}
