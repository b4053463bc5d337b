package com.wellalin.traffic.balancing;

import java.util.List;

/**
 * Storage of the traffic balancing rules of stations. Each balanced (output) station has a list
 * of rule definitions, all hourly or all annual.
 */
public interface PsTrafficBalancingRules {

	/**
	 * @return the rules of the station, in the order stored; empty if the station has none
	 */
	public List<TrafficBalancingRuleDefinitionStorageImpl> getRule(String stationID) throws Exception;

	/**
	 * Replaces the rules of the station.
	 *
	 * @param hourlyOrAnnual true for rules on hourly volumes, false for rules on AADT
	 */
	public void storeRule(String userName, String stationID, boolean hourlyOrAnnual, List<TrafficBalancingRuleDefinitionStorageImpl> rules) throws Exception;

	/**
	 * Removes all rules of the station.
	 */
	public void deleteRule(String stationID) throws Exception;

	/**
	 * @return the ids of the stations that have rules
	 */
	public List<String> getStationIDs() throws Exception;

	/**
	 * @return true if the station has rules
	 */
	public boolean isBalanced(String stationID) throws Exception;

	/**
	 * @return true if an hourly rule computes or reads the location
	 */
	public boolean isPartOfRule(int locid) throws Exception;
}
