/*
 * Plain record of one directional row of short-term annual traffic statistics, with 22 integer
 * values per row.
 */
package gov.obnera.traffic;

public class ShortTermAnnualStatsRec {
    public int traff_id;
    public String PR;
    public double PR_Milepoint;
    public int Station;
    public char DIR;
    public String ROAD_NAME;
    public String LOCATION;
    public String TOWNSHIP;
    public int ADT;
    public double PCT85;
    public int[] VALUES = new int[22];
}
