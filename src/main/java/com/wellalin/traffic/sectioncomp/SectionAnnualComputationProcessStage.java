/*
 * Lists the named stages of the annual segment computation. Each constant carries a readable
 * description returned through NameDescriptionInterface, and its constant name serves as its
 * identifier.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum SectionAnnualComputationProcessStage implements NameDescriptionInterface {
	clear_current_traffic("Clear segment traffic statistics for the current year"),
	attach_direct_stations("Assign the direct station information"),
	compute_segments_direct("Compute segment traffic counts using the direct method"),
	compute_segments_copy("Copy segment traffic counts from source to destination"),
	compute_segments_growth("Compute change (growth) factors"),
	compute_segments_class("Compute class statistics"),
	compute_segments_avg("Compute segment traffic counts using a route averaging method"),
	list_growth_regrfc("List segment traffic counts using a region and RFC growth factor (no changes made)"),
	apply_growth_regrfc("Apply segment traffic counts using a region and RFC growth factor"),
	compute_segments_fv("Compute the future AADT value");
	
	private String desc;
	/**
	 * Because the identifier is name(), renaming a constant changes the id it reports to anything
	 * that stores or matches stage ids.
	 */
	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return desc;
	}
	
	/**
	 * The description is fixed per constant at class load and never changes afterwards.
	 */
	SectionAnnualComputationProcessStage(final String description) {
		this.desc = description;
	}
}
