/*
 * Declares the operations on annual statistic values: adding one value under an
 * OpenGeoDBStatisticIndexing, listing a user's years, reading a year's statistics and deleting by
 * batch ID.
 */
package solvedex.opengeodb;

import solvedex.opengeodb.statistics.OpenGeoDBStatistic;
import solvedex.opengeodb.statistics.OpenGeoDBStatisticList;

import java.util.List;

public interface PsStatistics {
	long addAnnualValue(
			OpenGeoNetworkID networkID,
			OpenGeoDBStatistic.OpenGeoDBStatisticIndexing indexing, 
			double value
	) throws Exception;
	
	List<Integer> 			getYears(
			OpenGeoNetworkID networkID,
			long userID
	) throws Exception;
	
	OpenGeoDBStatisticList 	getForYear(
			OpenGeoNetworkID networkID,
			long userID,
			int year
	) throws Exception;
	
	/**
	 * This overload limits the result to the named variables.
	 */
	OpenGeoDBStatisticList 	getForYear(
			OpenGeoNetworkID networkID,
			long userID,
			int year,
			String[] forVariables
	) throws Exception;
	
	int deleteBatchID(
			OpenGeoNetworkID networkID,
			long batchID
	) throws Exception;
}
