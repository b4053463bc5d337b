/*
 * A plain data record of one school crossing's survey fields with no behaviour; most fields are
 * package-private, and Speed_Zone_KMH always has two entries.
 */
package com.wellalin.traffic.common;

public class SchoolCrossing
{
	int CrossingNo;
	String Road_Name;
	String Location;
	String Nearest_Intersecting;
	String Road_Name_of_Schools_Served;
	int No_of_Supervisors;
	char School_Type;
	String Crossing_Type;
	String Additional_Comments;
	int No_of_Disabled_children;
	int Posted_speed_limit_KPH;
	int Actual_sight_distance_M;
	int Minimum_sight_distance_IxdaLin_Guide;
	boolean Is_the_road_divided_or_undivided;
	int Total_no_of_traffic_lanes_crossed;
	public int Speed_Zone_KMH[] = new int[2];
	boolean Shool_Speed_Zone;
	public char Type_of_Road;
	boolean Remote_Crossing;
}
