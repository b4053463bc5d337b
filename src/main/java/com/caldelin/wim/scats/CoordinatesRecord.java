/*
 * Declares scale and coordinate fields for a record type, but setupFromData reads nothing, so
 * every field stays zero.
 */
package com.caldelin.wim.scats;

class CoordinatesRecord extends ScatsPcIntgrfRecord {

	public int Scale;
	public int X_coordinate_of_centre_of_intersection;
	public int Y_coordinate_of_centre_of_picture;
	public int X_coordinate_of_first_signal_group_display_box;
	public int Y_coordinate_of_first_signal_group_display_box;
	public int X_coordinate_of_second_signal_group_display_box;
	public int Y_coordinate_of_second_signal_group_display_box;
	public int X_coordinate_of_intersection_location;
	public int Y_coordinate_of_intersection_location;

	protected void setupFromData(String otherData) throws Exception {
	}
}
