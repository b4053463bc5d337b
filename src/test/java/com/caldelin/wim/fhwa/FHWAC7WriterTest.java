/*
 * Drives FHWAC7Writer on a one-position station, with the card version and options passed in
 * Properties, then reads the written file back with FHWAC7Reader. In each test the steps run in
 * this order: set the address, init with the station and properties, call consume once per
 * vehicle, close, and only then read the file.
 */
package com.caldelin.wim.fhwa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TMG 2001 and 2013 weight ('W') cards of the vehicle export of an FHWA submittal: the writer is set up
 * with the submittal's properties and fed the vehicles of the station.
 */
class FHWAC7WriterTest
{
	/**
	 * Builds a vehicle at location 101, the id of the station's only position. The varargs come in
	 * mass, spacing pairs, so an odd count would run past the end of the array.
	 */
	static Vehicle vehicle(long time, int vclass, double speed, double... massesAndSpacings)
	{
		Vehicle v = new Vehicle();
		v.setLocId(101);
		v.setTime(time);
		v.setVehicleClass(vclass);
		v.setSpeed(speed);
		for (int i = 0; i < massesAndSpacings.length; i += 2)
			v.addAxle(massesAndSpacings[i], massesAndSpacings[i + 1]);
		return v;
	}

	@Test
	void writesTheTrucksAsWeightCardsThatReadBack(@TempDir File dir) throws Exception
	{
		TrafficMonitoringStation stn = new TrafficMonitoringStation(0);
		stn.setClientID("123");
		stn.setState("6");
		stn.addPosition(101, 1, 1, 1, 5);
		// Gives position 0 TMG direction 1 and lane 1, which appear as "11" right after the
		// station number in the card.
		new TMGSiteNavigator(stn).setDirectionLane(0, 1, 1);
		long hour = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		File out = new File(dir, "06000123.wgt");
		Properties props = new Properties();
		// With addcars false, the class 2 car consumed below writes no card, which leaves one
		// line.
		props.setProperty("addcars", "false");
		props.setProperty("tmgversion", "2001");
		FHWAC7Writer writer = new FHWAC7Writer();
		writer.setAddress(out.getAbsolutePath());
		writer.init(stn, props);
		// The vehicle is one minute into the hour, but the card keeps only the hour, so it matches
		// the card the reader test decodes. The axle masses sum to 36.6, written as total 0366,
		// and speed 97 becomes 097.
		writer.consume(vehicle(hour + 60000, 9, 97, 5.4, 0, 8.1, 4.3, 8.1, 1.3, 7.5, 9.1, 7.5, 1.3));
		writer.consume(vehicle(hour + 120000, 2, 100, 0.8, 0, 0.7, 2.7));
		writer.close();

		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(1, lines.size());
		assertEquals("W06000123112305170809097036605054043081013081091075013075", lines.get(0).trim());

		List<WimnetObject> records = new ArrayList<WimnetObject>();
		new FHWAC7Reader().load(out, records);
		Vehicle back = (Vehicle) records.get(0);
		assertEquals(9, back.getVehicleClass());
		assertEquals(5, back.numberOfAxles());
		// The spacing field 091 reads back as 9.1.
		assertEquals(9.1, back.getAxle(3).getSpacing(), 1e-9);
	}

	/** The 2013 card writes spacings in tenths of feet: 3.048 m is 100, and it reads back as 3.048 m. */
	@Test
	void writes2013SpacingsInTenthsOfFeet(@TempDir File dir) throws Exception
	{
		TrafficMonitoringStation stn = new TrafficMonitoringStation(0);
		stn.setClientID("123");
		stn.setState("6");
		stn.addPosition(101, 1, 1, 1, 5);
		new TMGSiteNavigator(stn).setDirectionLane(0, 1, 1);
		long hour = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		File out = new File(dir, "06000123.wgt");
		Properties props = new Properties();
		props.setProperty("tmgversion", "2013");
		FHWAC7Writer writer = new FHWAC7Writer();
		writer.setAddress(out.getAbsolutePath());
		writer.init(stn, props);
		// The second axle is 3.048 m behind the first.
		writer.consume(vehicle(hour + 60000, 9, 97, 5.4, 0, 8.1, 3.048));
		writer.close();

		String line = Files.readAllLines(out.toPath()).get(0);
		// Columns 39 to 43 hold the second axle spacing: 3.048 m is 10 ft, written as 100 tenths
		// of a foot.
		assertEquals("100", line.substring(39, 43).trim());

		FHWAC7Reader reader = new FHWAC7Reader();
		// The reader must be set to the 2013 layout to turn 100 tenths of a foot back into 3.048
		// m.
		reader.setConfig("vv_2013");
		List<WimnetObject> records = new ArrayList<WimnetObject>();
		reader.load(out, records);
		assertEquals(3.048, ((Vehicle) records.get(0)).getAxle(1).getSpacing(), 1e-9);
	}
}
