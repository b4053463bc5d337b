/*
 * Groups monitoring stations into road sections and attaches published AADT and AADTT values to
 * them. addStation files each station under its section and also in a flat lookup by station ID.
 * Both hold the same StationSectionData object, so updates made by addPublication through the
 * lookup show up in the section. A publication whose client ID never went through addStation is
 * ignored.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.util.HashMap;

public class ComputeSectionsFromStations {
	public class SectionData {
		public SectionData(String sid) {
			sectionID = sid;
		}
		public final String sectionID;
		public final HashMap<String, StationSectionData> stations = new HashMap<String, StationSectionData>();
		public StationSectionData addStation(String stationID, double startDFOKm, double endDFOKm){
			StationSectionData ssd = new StationSectionData();
			ssd.stationID = stationID;
			ssd.startDFO = startDFOKm;
			ssd.endDFO = endDFOKm;
			stations.put(stationID, ssd);
			// Only start distances raise maxDFO, so sectionLengthKm is the largest start distance
			// seen, or 0.0 before any station; e.g. stations starting at 0 and 4.2 km give 4.2.
			if (startDFOKm>maxDFO) maxDFO = startDFOKm;
			return ssd;
		}
		
		private double maxDFO = 0.0;
		public double sectionLengthKm() {
			return maxDFO;
		}

		public double AADT() {
			return 0.0;
		}
		public double AADTT() {
			return 0.0;
		}
		public double lengthCovered() {
			return 0.0;
		}
		
	}
	
	public class StationSectionData {
		public String stationID;
		public double startDFO;
		public double endDFO;
		public double aadt;
		public double aadtt;
	}
	
	public final HashMap<String,SectionData> sections = new HashMap<String,SectionData>();
	private final HashMap<String,StationSectionData> stations = new HashMap<String,StationSectionData>();
	public void addStation(String stationID, String sectionID, double startDFOKm, double endDFOKm){
		SectionData sd = sections.get(sectionID);
		if (sd==null) {
			sd = new SectionData(sectionID);
			sections.put(sectionID, sd);
		}
		StationSectionData station = sd.addStation(stationID, startDFOKm, endDFOKm);
		// Re-adding a station ID replaces it in both maps; if the section differs, the old section
		// keeps its former entry.
		stations.put(stationID, station);
	}
	
	public boolean addPublication(PublishedAnnualRecord value){
		StationSectionData station = stations.get(value.getClientID());
		if (station==null) return false;
		// Each lookup is tried separately, so a missing aadtt record still leaves aadt set; a
		// failed lookup keeps the previous value, 0 on a new station.
		try {
			AnnualPublicationStationRecord aadt = value.getStationRecord("aadt");
			station.aadt = aadt.getOverallValue();
		} catch (Exception e){ /* ignore*/ }
		try {
			AnnualPublicationStationRecord aadt = value.getStationRecord("aadtt");
			station.aadtt = aadt.getOverallValue();
		} catch (Exception e){ /* ignore*/ }
		return false;
	}
}
