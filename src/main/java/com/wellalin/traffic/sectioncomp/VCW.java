/*
 * Enumerates the volume, class and weight statistic kinds. Each kind pairs a description with a
 * source-ID property, a method property, a published statistic name and a display color.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

/**
 * Volume, class and weight statistics of a segment.
 */
public enum VCW implements NameDescriptionInterface
{
	V("Volume", SegmentPropertyEnum.v_sid, SegmentPropertyEnum.v_method, "aadt", "#E0E0FF")
	,C("Class", SegmentPropertyEnum.c_sid, SegmentPropertyEnum.c_method, "aadtt",  "#FFFF99")
	,W("Weight", SegmentPropertyEnum.w_sid, SegmentPropertyEnum.w_method, "wgtesal", "#E0FFE0")
	;
	private String description;
	public final String pubStat;
	public final SegmentPropertyEnum sid;
	public final SegmentPropertyEnum method;
	public final String color;
	
	public String dbMethodField()
	{
		// Derived from the constant name rather than from the method field, so W yields
		// "w_method".
		return name().toLowerCase() + "_method";
	}
	
	public void setSourceID(SectionAnnualStats segment, List<String> IDs) throws Exception{
		// Stores the ID list on the segment through the source-ID property, after combining it
		// with SegmentPropertyEnum.mangle.
		sid.set(SegmentPropertyEnum.mangle(IDs), segment);
	}
	
	VCW(String desc, SegmentPropertyEnum sid, SegmentPropertyEnum method, String pubStat, String color){
		this.description = desc;
		this.pubStat = pubStat;
		this.color = color;
		this.sid = sid;
		this.method = method;
	}
	
	@Override
	public String getId()
	{
		return this.name();
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}
};
