package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.sectioncomp.dbimpl.UpdateAnnualSectionTable;

import java.util.List;

/**
 * Perform actions on the segment_all table which add new segments / update existing ones.
 *
 */
public interface PsSegmentsAll {

	/**
	 * Called before the other operations to give the table its setup.
	 */
	void init(SectionPubComputer.PsSegmentInit segmentInit) throws Exception;

	/**
	 * Gets the maximum year of computed segments.
	 *
	 * @return max year.
	 */
	public int getMaxYear() throws Exception;


	/**
	 * Adds current segments to the Segments All table for the given year.
	 *
	 * @return number of inserts.
	 */
	public int addCurrentToAll(int year) throws Exception;

	/**
	 * Deletes segments associated with a batch computer job.
	 *
	 * @param batchJobId
	 * @return
	 * @throws Exception
	 */
	public int deleteBatchJob(long batchJobId) throws Exception;

	/**
	 * Returns the history of segments with the given clientSegmentID.
	 *
	 * @param clientSegmentID
	 * @return
	 * @throws Exception
	 */
	public List<SectionAnnualStats> getHistory(String clientSegmentID) throws Exception;

	/**
	 * Returns nothing, so results must be delivered through the filters or other state the
	 * implementation keeps.
	 */
	public void getHistoryForYear(int year, PsSegmentsSelectionFilter selectionFilter, VehicleFilter vehicleFilter) throws Exception;

	public List<SectionAnnualStats> getHistoryForYear(int year, List<Long> batchJobs) throws Exception;

	public UpdateAnnualSectionTable getInsertSegments() throws Exception;

	/**
	 * Removes one history row chosen by key, year and segment ID; returns the count removed.
	 */
	public int deleteHistoryByKey(long key, int year, int segmentID) throws Exception;

	public SectionAnnualStats getHistory(String clientSegmentID, int year) throws Exception;

	/**
	 * When delete is true the given segment's history for the year is removed instead of updated.
	 */
	public void editHistory(int year, SectionAnnualStats segment, boolean delete) throws Exception;

	public void getMostRecentSegmentHistory(boolean segment_vol_direct, VehicleFilter vehicle) throws Exception;

}
