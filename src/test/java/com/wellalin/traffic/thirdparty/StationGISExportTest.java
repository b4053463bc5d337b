/*
 * Exports test stations with the KML writer and the shapefile writer, then reads the files back
 * with plain parsers. A DOM parser reads the KML, DBFReader reads the attribute table, and a
 * little-endian ByteBuffer reads the binary header and first point record of the .shp file. Both
 * tests share the station helper, which sets a client id, a latitude and longitude, and road class
 * 3. The expected client ids come back in lower case, so the writers lower-case them.
 */
package com.wellalin.traffic.thirdparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.thirdparty.esri.ShapeFileStationWriter;
import com.wellalin.traffic.thirdparty.google.GoogleEarthKMLWriter;
import com.ixnovia.io.dbf.DBFReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Stations exported to GIS formats: a Google Earth KML placemark (the station KML download) and an
 * ESRI shapefile point with its attribute table.
 */
class StationGISExportTest
{
	static TrafficMonitoringStation station(String id, double lat, double lng)
	{
		TrafficMonitoringStation stn = new TrafficMonitoringStation(1);
		stn.setClientID(id);
		stn.setLatLng(lat, lng);
		stn.setRoadClass(3);
		return stn;
	}

	@Test
	void kmlHasAPlacemarkAtTheStation(@TempDir File dir) throws Exception
	{
		File kml = new File(dir, "s1.kml");
		// Latitude -33.5 and longitude 151.25 use binary-exact fractions, so the 1e-9 tolerance
		// only covers text formatting.
		new GoogleEarthKMLWriter().write(kml, station("S1", -33.5, 151.25), new User("tester"));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
		assertEquals(1, doc.getElementsByTagName("Placemark").getLength());
		// The expected name is the second name element in document order, not the first.
		assertEquals("s1", doc.getElementsByTagName("name").item(1).getTextContent().trim());
		// KML writes coordinates as longitude, latitude, so index 0 is 151.25 and index 1 is
		// -33.5.
		String[] lngLat = doc.getElementsByTagName("coordinates").item(0).getTextContent().trim().split(",");
		assertEquals(151.25, Double.parseDouble(lngLat[0]), 1e-9);
		assertEquals(-33.5, Double.parseDouble(lngLat[1]), 1e-9);
	}

	@Test
	void shapefileHasAPointAndARowAStation(@TempDir File dir) throws Exception
	{
		StationList stations = new StationList();
		stations.add(station("S1", -33.5, 151.25));
		stations.add(station("S2", 40, -105));
		// This writes stations.shp, stations.shx and stations.dbf into the folder under the base
		// name "stations".
		ShapeFileStationWriter.writeStations(dir, "stations", stations);

		DBFReader dbf = new DBFReader(new File(dir, "stations.dbf"));
		// The DBF records are expected in the order the stations were added, S1 then S2.
		Object[] row1 = dbf.nextRecord();
		Object[] row2 = dbf.nextRecord();
		dbf.close();
		assertEquals("s1", row1[0].toString().trim());
		assertEquals("s2", row2[0].toString().trim());

		byte[] shp = Files.readAllBytes(new File(dir, "stations.shp").toPath());
		ByteBuffer b = ByteBuffer.wrap(shp).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 32 of the 100-byte main header holds the shape type, little-endian.
		assertEquals(1, b.getInt(32)); // point shapes
		// the first record's point, x (longitude) then y, after its 8 byte header and shape type
		assertEquals(151.25, b.getDouble(100 + 12), 1e-9);
		// x sits at 100 + 8 + 4 = 112, and y follows 8 bytes later at 120.
		assertEquals(-33.5, b.getDouble(100 + 20), 1e-9);
		// A .shx file has a 100-byte header plus 8 bytes per record, so two records give 116
		// bytes.
		assertTrue(new File(dir, "stations.shx").length() > 100);
	}
}
