/*
 * Declares two segment lookups: one returning every segment and one restricted to a collection of
 * client segment IDs. PsSegmentsAllImpl uses both.
 */
package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import java.util.Collection;
import java.util.List;

public interface PsGetCurrentSegments
{
	List<SectionAnnualStats> getSegments()throws Exception;
	
	List<SectionAnnualStats> getSegments(Collection<String> clientSegmentIDs)throws Exception;
}
