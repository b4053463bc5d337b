package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.common.StationList;

/**
 * Functions for stations to get segments.
 *
 */
public interface PsStationSegments {
	/**
	 * Must be called before the other methods, because it supplies the service and the SQL
	 * resources.
	 */
	public void init(SectionPubComputer.PsSegmentInit segmentInit) throws Exception;
	
	/**
	 * 
	 * @param onNetwork
	 * @param year
	 * @param regionID
	 * @return
	 * @throws Exception
	 */
	int countStationsWithPublication(boolean onNetwork, final int year, final String regionID) throws Exception;
	
	/**
	 * Same selection as countStationsWithPublication, but returns the stations instead of a count.
	 */
	public StationList getStationsWithPublication(boolean onNetwork, final int year, final String regionID) throws Exception;

	/**
	 * Select the stations that are either unique or nonunique with published aadt & segments attached.
	 * Then perform a publication on the segment system with the specified vcw.
	 * @param year
	 * @param vcw
	 * @param segPopulate
	 * @throws Exception
	 */
	public void selectStationsWithSegmentIDAndPublishedAADT(final int year, final VCW vcw, final NetworkTrafficSegmentList segPopulate) throws Exception;
}
