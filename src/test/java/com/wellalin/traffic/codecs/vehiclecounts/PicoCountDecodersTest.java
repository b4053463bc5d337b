/*
 * Tests the PicoCount text decoders through DecoderHarness.decode: pc_picotxt reads per-vehicle
 * exports and pc_picotxt2 reads hourly class tally exports. Every test uses the northSouth
 * station, whose positions 5 and 6 face opposite ways. In a vehicle export each vehicle's
 * direction picks the position; in a tally export the title does. The cases cover metric spacings,
 * an unknown header label and a trailing blank line.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PicoCountDecodersTest {

	/**
	 * North-facing data lands on position 5 and south-facing data on position 6, as the tests
	 * below assert.
	 */
	private static TrafficMonitoringStation northSouth() {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(5, 1, 1, 5, 1);
		station.addPosition(6, 2, 1, 1, 5);
		return station;
	}

	/**
	 * A vehicle export in metric units: quoted header fields, then one vehicle a line, going to
	 * the position facing its direction, with spacings in centimetres.
	 */
	@Test
	void vehicleExportGoesToThePositionFacingEachVehicle(@TempDir File dir) throws Exception {
		File f = new File(dir, "pico.txt");
		// The columns after the five named ones are axle spacings in centimetres, one fewer than
		// the axle count: 345 for the two-axle vehicle, 500 and 130 for the three-axle one.
		Files.writeString(f.toPath(), "\"Unit Type:\",\"PicoCount 2500\"\n\"ID:\",\"PC1\"\nMeasurements:,Metric\n"
			+ "\"Time Stamp\",\"Direction\",\"Class\",\"Speed\",\"Axles\"\n"
			+ "\"05/03/2024 10:15:30\",\"N\",2,54,2,345\n"
			+ "\"05/03/2024 10:16:00\",\"S\",3,70,3,500,130\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("pc_picotxt", f, null, northSouth());

		assertEquals(2, out.vehicles.size());
		Vehicle north = out.vehicles.get(0);
		// Vehicle dates read day first, so 05/03/2024 is 5 March; month index 2 in newCalendar is
		// March.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 0).getTimeInMillis(), north.getTime());
		assertEquals(5, north.getLocId());
		assertEquals(2, north.getVehicleClass());
		assertEquals(54.0, north.getSpeed(), 1e-9);
		// 345 cm becomes 3.45 m.
		assertEquals(3.45, north.getAxle(1).getSpacing(), 1e-9);
		Vehicle south = out.vehicles.get(1);
		assertEquals(6, south.getLocId());
		assertEquals(1.3, south.getAxle(2).getSpacing(), 1e-9);
	}

	/** A header line whose label the decoder does not know, such as the axle count, is passed over. */
	@Test
	void anUnknownHeaderLabelIsPassedOver(@TempDir File dir) throws Exception {
		File f = new File(dir, "pico.txt");
		// The #Axles: line sits between the units line and the column header; the decoder must
		// skip it and still read the vehicle row.
		Files.writeString(f.toPath(), "\"ID:\",\"PC1\"\nMeasurements:,Metric\n#Axles:,7789,120\n"
			+ "\"Time Stamp\",\"Direction\",\"Class\",\"Speed\",\"Axles\"\n"
			+ "\"05/03/2024 10:15:30\",\"N\",2,54,2,345\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("pc_picotxt", f, null, northSouth());

		assertEquals(1, out.vehicles.size());
		assertEquals(5, out.vehicles.get(0).getLocId());
	}

	/** A tally export: the title gives the direction, each line an hour's class counts and total. */
	@Test
	void tallyExportGoesToThePositionOfTheTitleDirection(@TempDir File dir) throws Exception {
		File f = new File(dir, "pico_tally.txt");
		// The title "Southbound Lane 1" sends every tally to position 6. Unlike the vehicle
		// export, these dates read month first, so 03/05/2024 is 5 March.
		Files.writeString(f.toPath(), "\"Title:\",\"Southbound Lane 1\"\n\"ID:\",\"PC1\"\nInterval:,60\n"
			+ "Date/Time,#1,#2,#3,Total\n"
			+ "03/05/2024 10:00,5,3,1,9\n03/05/2024 11:00,2,0,0,2\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("pc_picotxt2", f, null, northSouth());

		assertEquals(2, out.tallies.size());
		WimnetTally ten = out.tallies.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis(), ten.getTime());
		assertEquals(6, ten.getLocId());
		assertEquals(9, ten.getVehCount());
		// Columns #1 to #3 become class counts 1 to 3, and the Total column becomes the vehicle
		// count.
		assertEquals(5, ten.getVehClassCount(1));
		assertEquals(1, ten.getVehClassCount(3));
		assertEquals(2, out.tallies.get(1).getVehCount());
	}

	/** A tally export that ends with a blank line still gives its hours. */
	@Test
	void aTallyExportEndingWithABlankLineGivesItsHours(@TempDir File dir) throws Exception {
		File f = new File(dir, "pico_tally.txt");
		Files.writeString(f.toPath(), "\"Title:\",\"Southbound Lane 1\"\n\"ID:\",\"PC1\"\nInterval:,60\n"
			+ "Date/Time,#1,#2,#3,Total\n"
			+ "03/05/2024 10:00,5,3,1,9\n\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("pc_picotxt2", f, null, northSouth());

		// The blank line after the only data row must neither add a tally nor drop the row before
		// it.
		assertEquals(1, out.tallies.size());
		assertEquals(9, out.tallies.get(0).getVehCount());
	}
}
