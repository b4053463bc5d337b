/*
 * Reads a comma-separated intersection export into TMCIntersection records and turns each into a
 * TrafficMonitoringStation, collected in a StationList through the SiteReader interface. Records
 * can also be written as GeoJSON point features carrying region, city, road names and a count
 * summary. StationRecordRoad treats a missing or blank road name as absent. That one presence test
 * drives the direction count, the description text and the order in which station positions are
 * filled, so all three stay consistent.
 */
package com.wellalin.traffic.thirdparty.ms2;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.ixnovia.io.StringTool;
import com.ixnovia.io.json.GeoJSONParser;
import com.ixnovia.io.json.GeoJSONWriter;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.operators.GeoObjectNarrative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TMCExportCSVDecoder implements SiteReader {
	@Override
	public final String getId() {
		return "ms2tmcsl";
	}

	@Override
	public final int getMessageID() {
		return 2237;
	}

	@Override
	public final MimeInfo getMimetype() {
		return MimeInfo.MIME_CSV;
	}

	@Override
	public final String getExtension() {
		return getMimetype().getExtension();
	}
	
	@Override
	public StationList read(File file, String[] userParams) throws Exception {
		StationList result = new StationList();
		
		List<TMCIntersection> records = readRecs(file);
		for (TMCIntersection r: records) {
			TrafficMonitoringStation station = r.toStation();
			result.add(station);
		}
		
		return result;
	}

	public List<TMCIntersection> readRecs(File f) throws Exception {
		ArrayList<TMCIntersection> result = new ArrayList<TMCIntersection>();
		// FileReader decodes with the platform default charset, and the finally block closes the
		// reader even when parsing throws.
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			// read header
			String line = reader.readLine();
			
			// read records
			line = reader.readLine();
			// The first line is discarded as a header, so an empty or header-only file yields an
			// empty list.
			while (line != null) {
				TMCIntersection rec = parse(line);
				// parse returns null only when the split gives no fields; such lines are skipped.
				if (rec != null)
					result.add(rec);
				
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
		
		return result;
	}
	
	/** Split line into values by comma and parse
	 * @param line with the content of one record
	 * @return parsed TMC intersection record
	 */
	private TMCIntersection parse(String line) {
		TMCIntersection result = new TMCIntersection();
		String[] fields = StringTool.split(line, ',');
		
		// no values
		if (fields.length == 0)
			return null;
		
		// extract important fields
		result.INTID = fields[0];
		// Columns are taken by position: identifier, county, city, north, east, south and west
		// road names, latest date, latest count, latitude, longitude.
		result.COUNTY = fields[1];
		result.CITY1 = fields[2];
		result.ROAD_North.setName(fields[3]);
		result.ROAD_East.setName(fields[4]);
		result.ROAD_South.setName(fields[5]);
		result.ROAD_West.setName(fields[6]);
		result.LATEST_DATE = fields[7];
		// An unparsable or absent number is ignored, leaving the default 0 for the count and 0.0
		// for each coordinate.
		try { result.LATEST_TMC = Integer.parseInt(fields[8]); } catch (Exception e) {}
		try { result.LATITUDE_LONGITUDE[0] = Double.parseDouble(fields[9]); } catch (Exception e) {}
		try { result.LATITUDE_LONGITUDE[1] = Double.parseDouble(fields[10]); } catch (Exception e) {}
		
		return result;
	}
	
	public static class TMCIntersection {
		/** Identifier of intersection that will be used as client Id. */
		public String INTID;
		public String COUNTY;
		public String CITY1;
		/** Identifier of intersection parsed as integer. */
		public int INTID_asInteger() {
			// Throws NumberFormatException when the identifier is not a plain integer.
			return Integer.parseInt(INTID);
		}
		
		public final StationRecordRoad ROAD_North = new StationRecordRoad();
		public final StationRecordRoad ROAD_East = new StationRecordRoad();
		public final StationRecordRoad ROAD_South = new StationRecordRoad();
		public final StationRecordRoad ROAD_West = new StationRecordRoad();
		
		/** Date of the most recent data, parts separated by '/', year last. */
		public String LATEST_DATE;
		
		/** Year of the LATEST_DATE field. */
		public int getYear() {
			try {
				// For a date such as 5/3/2018, the third part gives 2018; any failure, including a
				// null date or fewer than three parts, returns 0.
				return Integer.parseInt(RawFmtUtils.split(LATEST_DATE, '/')[2]);
			} catch (Exception e) {
				return 0;
			}
		}
		
		/** Latest traffic count, exported as the AADT summary value. */
		public int LATEST_TMC;
		
		/**
		 * Index 0 holds latitude and index 1 longitude.
		 */
		public final double[] LATITUDE_LONGITUDE = new double[2];
		
		/**
		 * Returns 0 to 4 and sizes the station built in toStation.
		 */
		public int numberOfDirections() {
			int result = 0;
			if (ROAD_North.exists())
				result++;
			if (ROAD_East.exists())
				result++;
			if (ROAD_South.exists())
				result++;
			if (ROAD_West.exists())
				result++;
			
			return result;
		}
		
		public String toString() {
			// With only north Main St and west Oak Ave present this yields "Intersection of Main
			// St and Oak Ave"; with no roads it is just "Intersection of ".
			StringBuilder result = new StringBuilder("Intersection of ");
			int dirs = 0;
			if (ROAD_North.exists()) {
				if (dirs > 0) result.append(" and ");
				result.append(ROAD_North.NAME);
				dirs++;
			}
			if (ROAD_East.exists()) {
				if (dirs > 0) result.append(" and ");
				result.append(ROAD_East.NAME);
				dirs++;
			}
			if (ROAD_South.exists()) {
				if (dirs > 0) result.append(" and ");
				result.append(ROAD_South.NAME);
				dirs++;
			}
			if (ROAD_West.exists()) {
				if (dirs > 0) result.append(" and ");
				result.append(ROAD_West.NAME);
				dirs++;
			}
			
			return result.toString();
		}
		
		public TrafficMonitoringStation toStation() {
			// The station gets exactly one position per present road, and dirID advances in the
			// same north, east, south, west order, so positions 0 to n-1 are filled without gaps.
			TrafficMonitoringStation result = new TrafficMonitoringStation(numberOfDirections());
			result.setIsShortOrContinuousMonitoring(true, true);
			result.setDescription(toString());
			result.setClientID(INTID);
			result.setDefaultPrimaryRegion(COUNTY);
			result.setCity(CITY1);
			result.setLatLng(LATITUDE_LONGITUDE[0], LATITUDE_LONGITUDE[1]);
			int dirID = 0;
			if (ROAD_North.exists()) {
				result.getPosition(dirID).setDescription(ROAD_North.NAME);
				// North, east, south and west roads use direction values 1, 3, 5 and 7
				// respectively, each on lane 1.
				result.getPosition(dirID).setDirectionTo(1);
				result.getPosition(dirID).setLane(1);
				dirID++;
			}
			if (ROAD_East.exists()) {
				result.getPosition(dirID).setDescription(ROAD_East.NAME);
				result.getPosition(dirID).setDirectionTo(3);
				result.getPosition(dirID).setLane(1);
				dirID++;
			}
			if (ROAD_South.exists()) {
				result.getPosition(dirID).setDescription(ROAD_South.NAME);
				result.getPosition(dirID).setDirectionTo(5);
				result.getPosition(dirID).setLane(1);
				dirID++;
			}
			if (ROAD_West.exists()) {
				result.getPosition(dirID).setDescription(ROAD_West.NAME);
				result.getPosition(dirID).setDirectionTo(7);
				result.getPosition(dirID).setLane(1);
				dirID++;
			}
			
			return result;
		}
				
		public void printGeoJSON(GeoJSONWriter geojson) {			
			HashMap<String, Object> properties = new HashMap<String, Object>();
			String regionname = TCDS_ListStations.StationRecord.getString(COUNTY);
			// Only the region falls back to "NONE" when the lookup gives null; city and road
			// values are stored as returned.
			properties.put(GeoObjectNarrative.GeoObjectNarrativeStrings.region.name(), (regionname!=null ? regionname : "NONE"));
			properties.put(GeoObjectNarrative.GeoObjectNarrativeStrings.city.name(), TCDS_ListStations.StationRecord.getString(CITY1));
			// Road names go under route, route2 and route3 for north, east and south; the west
			// road is not written as a property, though it still appears in the description.
			if (ROAD_North.exists())
				properties.put(GeoObjectNarrative.GeoObjectNarrativeStrings.route.name(), TCDS_ListStations.StationRecord.getString(ROAD_North.NAME));
			if (ROAD_East.exists())
				properties.put(GeoObjectNarrative.GeoObjectNarrativeStrings.route2.getTSID(), TCDS_ListStations.StationRecord.getString(ROAD_East.NAME));
			if (ROAD_South.exists())
				properties.put(GeoObjectNarrative.GeoObjectNarrativeStrings.route3.getTSID(), TCDS_ListStations.StationRecord.getString(ROAD_South.NAME));
			properties.put("description", this.toString());

			int year = getYear();
			// The summary attributes are written only when a year could be read from LATEST_DATE,
			// pairing that year with LATEST_TMC.
			if (year > 0) {
				properties.put("csumm_attr", "aadt");
				properties.put("csumm_year", year);
				properties.put("csumm_val", LATEST_TMC);
			}
			
			// The feature is keyed by INTID, and the point is built from latitude then longitude
			// as stored.
			geojson.writeFeature(INTID, new GeoJSONParser.Point(LATITUDE_LONGITUDE[0], LATITUDE_LONGITUDE[1]), 
					properties);
		}
	}

	/** Exports the intersection data to GeoJSON file. */
	public static void printGeoJSON(List<TMCIntersection> intersections, File saveTo) throws IOException {
		// Every intersection becomes one feature in a single collection; close is called after the
		// loop.
		GeoJSONWriter geojson = GeoJSONWriter.initAsFeatureCollection(saveTo);
		for (TMCIntersection intersection: intersections) {
			intersection.printGeoJSON(geojson);
		}
		
		geojson.close();
	}
	
	/**
	 * Holds data for one Road of the intersection.
	 */
	public static class StationRecordRoad {
		public String NAME;
		
		public void setName(String value) {
			// A null value leaves any earlier name unchanged, unlike a blank value, which clears
			// it.
			if (value == null) return;
			// Blank values leave the name unset, so an empty column does not count as an existing
			// road and adds no direction.
			value = value.trim();
			NAME = value.isEmpty() ? null : value;
		}
		
		public boolean exists() {
			return (NAME != null);
		}
	}
}
