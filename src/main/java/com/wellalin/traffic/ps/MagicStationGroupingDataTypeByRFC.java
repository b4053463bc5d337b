/*
 * Accumulates station counts in a table indexed by RFC number, 0 to MAX_RFC inclusive, and
 * category 0 to 5. Each add sums into the existing cell.
 */
package com.wellalin.traffic.ps;

public class MagicStationGroupingDataTypeByRFC
{
	private final int[][] countOfStations;
	private final int numRFC;

	public MagicStationGroupingDataTypeByRFC(int MAX_RFC)
	{
		numRFC = MAX_RFC+1;
		countOfStations = new int[MAX_RFC+1][6];
	}

	public void addStation(int rfc, int category, int count)
	{
		countOfStations[rfc][category] += count;
	}
	public int getCount(int rfc, int category)
	{
		return countOfStations[rfc][category];
	}
	public int getNumberOfRFC()
	{
		return this.numRFC;
	}
}
