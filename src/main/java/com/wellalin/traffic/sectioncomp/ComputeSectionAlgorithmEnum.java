/*
 * Lists the ways a segment's values can be obtained. Each constant carries a numeric code, a short
 * label, a description of what its ID list means, and, for some, the segment property it groups
 * by. getId prefixes the code with "C", and fromCode maps a number back to a constant.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum ComputeSectionAlgorithmEnum implements NameDescriptionInterface {

	ignored(0, "NONE",						"None", null),
	station_direct(1, "Direct",			"One or more station IDs", null),
	segment_copy(2, "Parent/Child",			"Another Segment ID", null),
	statewide(3, "Network Avg",		"System wide growth rate", null),
	region(4, "Region",			"Region growth rate", SegmentPropertyEnum.s_region),
	region_rfc(5, "Region/RFC",		"Region and Road Functional Class growth rate", null),
	rfcsegments(6, "RFC Segments",			"Road Functional Class average based on segments", SegmentPropertyEnum.s_rfc),
	rfcstations(7, "RFC Stations",			"Road Functional Class average based on stations", SegmentPropertyEnum.s_rfc),
	route(8, "Route average",		"Route Number", SegmentPropertyEnum.s_hwyid),
	region_route(9, "Route region average", "Route and Region", null),
	segmenthistory(10, "Segment history",			"Existing Segment", null),
	rfcchange(11, "RFC change",			"Road Functional Class change", SegmentPropertyEnum.s_rfc),
	assertedvalue(12, "Asserted value",	"An asserted value", null),

	;

	private int code;
	private String desc;

	public final String meaningOfSID;
	/**
	 * Null for methods that are not tied to a single segment property, such as station_direct,
	 * segment_copy or region_rfc.
	 */
	public final SegmentPropertyEnum associatedProperty;

	ComputeSectionAlgorithmEnum(int code, String desc, String meaningOfSID, SegmentPropertyEnum field) {
		this.code = code;
		this.desc = desc;
		this.meaningOfSID = meaningOfSID;
		this.associatedProperty = field;
	}

	@Override
	public String getId() {
		return "C" + code;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Indexes values() by position rather than searching the code field, so it relies on codes 0
	 * to 12 matching declaration order. For example, fromCode(4) returns region, and a number
	 * outside 0 to 12 throws ArrayIndexOutOfBoundsException.
	 */
	public static ComputeSectionAlgorithmEnum fromCode(int c) {
		return ComputeSectionAlgorithmEnum.values()[c];
	}
}
