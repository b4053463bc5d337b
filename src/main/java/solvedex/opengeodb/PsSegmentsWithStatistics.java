/*
 * Declares one query: a network's segments for a given year and statistic index.
 */
package solvedex.opengeodb;

import solvedex.traffic.network.GCNetworkSegmentList;

public interface PsSegmentsWithStatistics {
	GCNetworkSegmentList getSegmentsWithStatisticInYear(OpenGeoNetworkID networkID, int year, String statisticIndex) throws Exception;
}
