package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import gov.selvovan.hpms.HPMSTrafficSectionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the LRS section table (ps_segments) information and the computed segment AADT volumes.
 *
 */
public class SectionAnnualStats extends HPMSTrafficSectionData {
	private static final long serialVersionUID = 1L;
	/**
	 * Every category gets an empty station list and an empty publication list here, so the getters
	 * and addPublication never see a null list.
	 */
	public SectionAnnualStats(String lrsId1, String lrsId2, double measureStart, double measureEnd) {
		super();
		super.setLRSID(lrsId1);
		this.lrsID2 = lrsId2;
		super.setSectionStartEndKm(measureStart, measureEnd);
		for (final VCW vcw:VCW.values()) {
			this.ssg[vcw.ordinal()] = new ArrayList<SectionAnnualStats.TrafficStationReference>();
			this.pubs[vcw.ordinal()] = new ArrayList<PublishedAnnualRecord>();
		}
	}

	
	@Override
	public double getLengthKm() {
		// abs makes the length positive even when the start measure is greater than the end, for
		// example start 5.2 and end 3.0 give 2.2.
		return Math.abs(super.getKm_End() - super.getKm_Start());
	}
	
	/** the number that was given to the batch job that updated this segment */
	public long batchID;

	/** stuff that the users can edit or are computed while processing the data */
	public final SectionAnnualStatsComputationState computation = new SectionAnnualStatsComputationState();

	
	@Override
	public String toString() {
		return "[" + year + "] " + this.getSegmentID()  + ' ' + super.getLRSID() + ' ' + super.getKm_Start();
	}
	
	/** is this an on system segment */
	public boolean s_onsys;
	
	/** station attached to a segment for one of the computation categories */
	public static class TrafficStationReference {
		/**
		 * Back reference, so that setPublication stores the record on the segment that owns this
		 * station reference.
		 */
		private final SectionAnnualStats segment;
		public final VCW vcw;
		/** the siteID for the station that maps to the physical counting site */
		public int siteID;
		/** the station id of the station attached. */
		public String stationID;
		/** the station properties that are used to attach the publication if there is no reference value */
		public String s_region;
		public int s_rfc;
		public int s_monitype;
		public double s_dfo;
		
		public String getClientSegmentID() {
			return segment.getClientSegmentID();
		}
		
		private TrafficStationReference(final SectionAnnualStats segment, final String stationID, final VCW vcw) {
			this.segment = segment;
			this.stationID = stationID;
			this.vcw = vcw;
		}

		public void fromStation(final TrafficMonitoringStation station) {
			this.stationID = station.getClientID();
			this.s_region = station.getPrimaryRegionName();
			this.s_rfc = station.getRoadClassAsInt();
			this.s_monitype = station.getMethodOfTrafficVolumeCounting();
			this.s_dfo = station.getLRSDFO();
		}

		public void toStation(final TrafficMonitoringStation result) {
			result.setClientID(this.stationID);
			result.setDefaultPrimaryRegion(s_region);
			result.setRoadClass(s_rfc);
			result.setMethodOfTrafficVolumeCounting(s_monitype);
			// Keeps the LRS ID the station already has and replaces only its DFO.
			result.setLRS_Station(result.getLRSId(), s_dfo);
		}

		public void setPublication(final PublishedAnnualRecord pub_segment) {
			segment.addPublication(vcw, pub_segment);
		}
	}
	/**
	 * Attached stations, one list per computation category.
	 */
	private final List<TrafficStationReference> ssg[] = new ArrayList[VCW.values().length];
	public List<TrafficStationReference> getStationsAttached(VCW vcw) {
		return ssg[vcw.ordinal()];
	}
	
	/**
	 * The station ID is the first station attached in category V, or null when none is attached.
	 */
	@Override
	public String getStationID() {
		final List<TrafficStationReference> refs = ssg[VCW.V.ordinal()];
		return refs.size() > 0 ? refs.get(0).stationID : null;
	}
	@Override
	public void setStationID(String value) {
		// Replaces all V stations with a single one; a null value still adds a reference with a
		// null station ID.
		ssg[VCW.V.ordinal()].clear();
		this.addStation(VCW.V, value);
	}
	
	public TrafficStationReference addStation(final VCW vcw, final String stationID) {
		final TrafficStationReference result = new TrafficStationReference(this, stationID, vcw);
		ssg[vcw.ordinal()].add(result);
		return result;
	}
	
	/**
	 * Publications per category, indexed by VCW ordinal; a category can hold more than one.
	 */
	protected final List<PublishedAnnualRecord>[] pubs = new ArrayList[VCW.values().length];
	/** 
	 * Filled in when the publication tables are analyzed.  The list of publications per category can be larger than 1. **/
	public void addPublication(final VCW vcw, final PublishedAnnualRecord pub_segment) {
		pubs[vcw.ordinal()].add(pub_segment);
	}
	/**
	 * The directly assigned growth factor, initially zero.
	 */
	public double growthFraction;
	
}
