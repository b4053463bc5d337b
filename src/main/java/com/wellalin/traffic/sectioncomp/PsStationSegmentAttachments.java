package com.wellalin.traffic.sectioncomp;

import java.util.List;
import java.util.Map;

/**
 * Provide a way of attaching a station site to a segment.  The station is referenced by it's site (not station) ID.
 *
 */
public interface PsStationSegmentAttachments {
	/**
	 * Attach the segment to the station.
	 * @param siteID
	 * @param segmentID
	 * @return
	 * @throws Exception
	 */
	int attachSegment(final int siteID, final long segmentID) throws Exception;
	
	/**
	 * Attach the client segment.
	 * @param siteID
	 * @param clientSegmentID
	 * @param flag
	 * @return
	 */
	int attachSegment(final int siteID, final String clientSegmentID, final boolean flag) throws Exception;

	/**
	 * Remove any reference to a segment for this site.
	 * @param siteID
	 * @return
	 * @throws Exception 
	 */
	public int detachSegment(final int siteID) throws Exception;

	
	/**
	 * Delete all client segment IDs from the attachments.
	 * @param segmentIDs
	 * @return
	 * @throws Exception
	 */
	public int detachFromSegments(final List<Long> segmentIDs) throws Exception;
	
	/**
	 * Get the station IDs of traffic sites that are attached to the segment.
	 * @param clientSegmentID
	 * @return
	 * @throws Exception 
	 */
	List<String> getStationsAttachedToSegment(final String clientSegmentID) throws Exception;

	/**
	 * Segments whose LRS ID matches the given one.
	 */
	public List<SectionAnnualStats> getSegmentsAttachedToLRSID(final String lrsID) throws Exception;

	/**
	 * Segments attached to a station, looked up by station ID; the attach methods use the site ID
	 * instead.
	 */
	public List<SectionAnnualStats> getSegmentsAttachedToStation(final String stationID) throws Exception;

	/**
	 * Provide a summary of the traffic stations per route.
	 * @return
	 */
	public Map<String, Integer> getRoutesWithSegments() throws Exception;

}
