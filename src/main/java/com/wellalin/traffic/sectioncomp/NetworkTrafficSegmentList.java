/*
 * Indexes the segments in one computer run by how each of their V, C and W values is obtained:
 * read directly from stations or copied from another segment. addSegmentDirect files a segment
 * into these indexes, creates station references on it and groups it by LRS ID into linear
 * elements. Station publications arrive through addStationStatistics, which attaches each one to
 * the reference registered under that station ID and counts it; setPrimaryRegion adds region, RFC
 * and monitoring type to those references. References are keyed by station ID per kind, so a later
 * segment naming the same station replaces the earlier entry in that map.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.common.HomogeneousTrafficSegment;
import com.wellalin.traffic.common.LinearReferenceElement;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * NetworkTrafficSegmentList contains the list of Segments and Stations that are affected during this Computer run.
 *
 */
public class NetworkTrafficSegmentList {


	// Number of station publications attached to segments, per V, C or W.
	private int[] countStationPubs = new int[VCW.values().length];
	private HashMap<String, SectionAnnualStats> segmentsByClientSegmentID_direct = new HashMap<String, SectionAnnualStats>();// All segment for which AADT is computed directly from traffic stations. (V)
	private HashMap<String, SectionAnnualStats> segmentsByClientSegmentID_copied = new HashMap<String, SectionAnnualStats>(); // All segments for which AADT is copied from the some other segment. (V)
	/**
	 * Generic arrays can only be created raw; the constructor fills every slot so no element is
	 * null.
	 */
	private final HashSet<SectionAnnualStats>[] segments_direct_vcw = new HashSet[VCW.values().length]; // All Segments which pull values directly from stations, per V, C or W.

	private final HashSet<SectionAnnualStats>[] segments_copied_vcw = new HashSet[VCW.values().length]; // Segments which pull their properties from another segment, per V, C or W. Parent = The segment from which the values are copied, Child = segment which pulls the values.
	private final HashMap<String, SectionAnnualStats.TrafficStationReference>[] stationsOnSegments = new HashMap[VCW.values().length]; // Station references on segments by station ID, per V, C or W.

	private final HashMap<String, LinearReferenceElement> linearElements = new HashMap<String, LinearReferenceElement>();


	public NetworkTrafficSegmentList() {
		for (VCW vcw : VCW.values()) {
			segments_direct_vcw[vcw.ordinal()] = new HashSet<SectionAnnualStats>();
			segments_copied_vcw[vcw.ordinal()] = new HashSet<SectionAnnualStats>();
			stationsOnSegments[vcw.ordinal()] = new HashMap<String, SectionAnnualStats.TrafficStationReference>();
		}
	}


	/**
	 * Updates the station's reference in every kind where it is registered; a station not on any
	 * segment is ignored.
	 */
	public void setPrimaryRegion(PsSiteGroup.StationStationGroup ssg) {
		for (int i = 0; i < VCW.values().length; i++) {
			SectionAnnualStats.TrafficStationReference station = stationsOnSegments[i].get(ssg.getStationId());
			if (station != null) {
				station.s_region = ssg.getGroup().getDescription();
				station.s_rfc = ssg.getStationRFC();
				station.s_monitype = ssg.getMoniType();
			}
		}
	}

	public Collection<LinearReferenceElement> getLinearElements() {
		return this.linearElements.values();
	}

	/**
	 * Removes duplicate LRS IDs and skips segments whose LRS ID has no element, for example null
	 * LRS IDs, which are never grouped.
	 */
	public Collection<LinearReferenceElement> getLinearElements(Iterable<? extends HomogeneousTrafficSegment> segments) {
		HashMap<String, LinearReferenceElement> result = new HashMap<String, LinearReferenceElement>();

		for (HomogeneousTrafficSegment s : segments) {
			if (!result.containsKey(s.getLRSID())) {
				LinearReferenceElement l = this.linearElements.get(s.getLRSID());
				if (l != null)
					result.put(s.getLRSID(), l);
			}
		}
		return result.values();
	}

	/**
	 * true selects direct-volume segments and false selects copied-volume segments, each LRS ID
	 * listed once.
	 */
	public Collection<String> getLRSIDs(boolean direct_or_copied) {
		HashSet<String> result = new HashSet<String>();

		for (HomogeneousTrafficSegment s : this.getSegments(direct_or_copied)) {
			result.add(s.getLRSID());
		}
		return result;
	}

	/**
	 * Returns null without grouping when the LRS ID is null; otherwise it creates the element on
	 * first use and adds the segment to it.
	 */
	private LinearReferenceElement addToLinearElements(HomogeneousTrafficSegment segment) {
		if (segment.getLRSID() == null)
			return null;

		LinearReferenceElement lrs = this.linearElements.get(segment.getLRSID());
		if (lrs == null)  {
			lrs = new LinearReferenceElement(segment.getLRSID());
			this.linearElements.put(segment.getLRSID(), lrs);
		}
		lrs.add(segment);
		return lrs;
	}

	public Collection<SectionAnnualStats> getSegments(boolean direct_or_copied) {
		return (direct_or_copied) ? segmentsByClientSegmentID_direct.values() : segmentsByClientSegmentID_copied.values();
	}

	/**
	 * Returns only the direct set; the copied sets are not exposed.
	 */
	public Collection<SectionAnnualStats> getSegments(VCW vcw) {
		return segments_direct_vcw[vcw.ordinal()];
	}

	public SectionAnnualStats getDirectSegment(String clientSegmentID) {
		return segmentsByClientSegmentID_direct.get(clientSegmentID);
	}
	

	/**
	 * Counts per kind, so a segment that is direct for both V and C is counted twice.
	 */
	public int countSegments() {
		int result = 0;
		for (VCW vcw : VCW.values()) {
			result += segments_direct_vcw[vcw.ordinal()].size();
		}
		return result;
	}

	public int countStationPublications() {
		int result = 0;
		for (VCW vcw : VCW.values()) {
			result += countStationPubs[vcw.ordinal()];

		}
		return result;
	}

	/**
	 * Returns one flag per kind, true where station references were added for that kind.
	 */
	public boolean[] addSegmentDirect(SectionAnnualStats segment) throws Exception {
		boolean[] result = new boolean[VCW.values().length];

		addToLinearElements(segment);

		boolean isDirectVolumeMethod = (segment.computation.v_method == ComputeSectionAlgorithmEnum.station_direct && segment.computation.v_sids.size() != 0);

		boolean isCopiedVolumeMethod = (segment.computation.v_method == ComputeSectionAlgorithmEnum.segment_copy && segment.computation.v_sids.size() != 0);


		if (isDirectVolumeMethod) {
			// Duplicate client segment IDs within the same volume method throw; the put runs
			// before the check, so the map then holds the newer segment.
			SectionAnnualStats previousValue = this.segmentsByClientSegmentID_direct.put(segment.getClientSegmentID(), segment);
			if (previousValue != null) {
				throw new Exception("Multiple segments found: "+ segment.getClientSegmentID());
			}
		}
		if (isCopiedVolumeMethod) {
			SectionAnnualStats previousValue = this.segmentsByClientSegmentID_copied.put(segment.getClientSegmentID(), segment);
			if (previousValue != null) {
				throw new Exception("Multiple segments found: "+ segment.getClientSegmentID());
			}
		}

		if (isDirectVolumeMethod) {
			this.segments_direct_vcw[VCW.V.ordinal()].add(segment);
			// The size check above guarantees at least one ID, so the V flag is always set when
			// this branch runs.
			for (String stationID : segment.computation.v_sids) {
				SectionAnnualStats.TrafficStationReference sref = segment.addStation(VCW.V, stationID);
				stationsOnSegments[VCW.V.ordinal()].put(stationID, sref);
				result[VCW.V.ordinal()] = true;
			}
		}
		if (isCopiedVolumeMethod) {
			this.segments_copied_vcw[VCW.V.ordinal()].add(segment);
		}
		
		// C and W are filed only in the per-kind sets and not in the client-ID maps, so
		// getSegments(boolean) and getDirectSegment reflect the volume method alone.
		if (segment.computation.c_method == ComputeSectionAlgorithmEnum.station_direct && segment.computation.c_sids.size() != 0) {
			this.segments_direct_vcw[VCW.C.ordinal()].add(segment);
			for (String stationID : segment.computation.c_sids) {
				SectionAnnualStats.TrafficStationReference sref = segment.addStation(VCW.C, stationID);
				stationsOnSegments[VCW.C.ordinal()].put(stationID, sref);
				result[VCW.C.ordinal()] = true;
			}
		}
		if (segment.computation.c_method == ComputeSectionAlgorithmEnum.segment_copy && segment.computation.c_sids.size() != 0) {
			this.segments_copied_vcw[VCW.C.ordinal()].add(segment);
		}

		if (segment.computation.w_method == ComputeSectionAlgorithmEnum.station_direct && segment.computation.w_sids.size() != 0) {
			this.segments_direct_vcw[VCW.W.ordinal()].add(segment);
			for (String stationID : segment.computation.w_sids) {
				SectionAnnualStats.TrafficStationReference sref = segment.addStation(VCW.W, stationID);
				stationsOnSegments[VCW.W.ordinal()].put(stationID, sref);
				result[VCW.W.ordinal()] = true;
			}
		}
		if (segment.computation.w_method == ComputeSectionAlgorithmEnum.segment_copy && segment.computation.w_sids.size() != 0) {
			this.segments_copied_vcw[VCW.W.ordinal()].add(segment);
		}

		return result;
	}


	/**
	 * Only segments filed as direct for volume can take extra references; for any other client
	 * segment ID this returns null and adds nothing.
	 */
	public SectionAnnualStats.TrafficStationReference addStationRef(VCW vcw, String clientSegmentID, String stationID, String lrsID, double lrs_dfoKM) {
		SectionAnnualStats sas = this.segmentsByClientSegmentID_direct.get(clientSegmentID);
		if (sas == null)
			return null;
		SectionAnnualStats.TrafficStationReference sref = sas.addStation(vcw, stationID);
		this.stationsOnSegments[vcw.ordinal()].put(stationID, sref);
		return sref;
	}

	/**
	 * Matches on the record's client ID; publications for stations with no reference of that kind
	 * are dropped and not counted.
	 */
	public void addStationStatistics(VCW vcw, PublishedAnnualRecord stationStatistics) throws Exception {
		SectionAnnualStats.TrafficStationReference sas = this.stationsOnSegments[vcw.ordinal()].get(stationStatistics.getClientID());
		if (sas != null) {
			sas.setPublication(stationStatistics);
			this.countStationPubs[vcw.ordinal()]++;
		}
	}
}
