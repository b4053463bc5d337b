/*
 * Checks three MetroCount report decoders from the registry, plus the header reading of a fourth.
 * Fixed-width text is built with helpers: header writes the preamble and settings, columns places
 * values at character positions, and dsHtRecord fills one vehicle record. The vehicle and class
 * tests decode through DecoderHarness.decode. The EC0 test only asks its decoder for a station id
 * and a station, and reads the start time with ECOProducer.loadHeader.
 */
package com.wellalin.traffic.codecs.metrocount;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetrocountDecodersTest {

	/** The report header: six fixed lines, then name: value settings of the dataset and profile. */
	private static String header(String fileType, String station, String... settings) {
		// The blank fourth line and the fixed status line put the station name on line five and
		// the settings from line seven onward.
		StringBuilder sb = new StringBuilder("MetroCount report\nMetroCount Traffic Executive\n" + fileType + "\n\n"
			+ station + "\nstatus\n");
		for (String s : settings) {
			sb.append(s).append('\n');
		}
		return sb.toString();
	}

	/** Places each value at its column, as the fixed-width records are laid out. */
	private static String columns(Object... posAndText) {
		// The 100-character buffer starts as spaces so gaps between fields stay blank; a value
		// reaching past column 100 makes getChars throw.
		char[] line = new char[100];
		Arrays.fill(line, ' ');
		// end keeps the furthest column written, so the returned line stops after its last value
		// with no trailing padding.
		int end = 0;
		for (int i = 0; i < posAndText.length; i += 2) {
			// Arguments alternate between an Integer position and its String text; any other shape
			// fails with a cast or index exception.
			int pos = (Integer) posAndText[i];
			String text = (String) posAndText[i + 1];
			text.getChars(0, text.length(), line, pos);
			end = Math.max(end, pos + text.length());
		}
		return new String(line, 0, end) + "\n";
	}

	private static String dsHtRecord(String time, String dir, String speed, String wheelbase, int axles, String axleString, int cls) {
		// Fields sit at fixed columns: dataset and lane at 0 and 2, time at 6, direction at 27,
		// speed at 30 and wheelbase at 36. Headway and gap are fixed, and the axle count is
		// written twice at 56 and 59, with 1.00 at 62. The class is at 67, then blanks, and the
		// axle string at 79.
		return columns(0, " 1", 2, "  1", 6, time, 27, dir, 30, speed, 36, wheelbase, 42, "  12.5", 49, "  10.0",
			56, String.format("%2d", axles), 59, String.format("%2d", axles), 62, "1.00", 67, String.format("%2d", cls),
			70, "        ", 79, axleString);
	}

	/**
	 * A vehicle report in the "DS Ht" layout: each direction of the dataset goes to the position
	 * facing it, relative axle spacings are scaled to the wheelbase, and hourly tallies are built
	 * from the vehicles.
	 */
	@Test
	void vehicleReportGivesVehiclesAndHourlyTallies(@TempDir File dir) throws Exception {
		File f = new File(dir, "ST000123.txt");
		Files.writeString(f.toPath(), header("Individual Vehicles", "ST000123  Main Road",
			"Site: [ST000123] Main Road <60>", "Direction: 1 - North bound A>B, South bound B>A",
			"Scheme: Vehicle classification (Scheme F)", "Direction: North, South",
			"DS Ht Date       Time     Dr Speed Wbase Headwy Gap    Ax Gp Rho  Cl Nm")
			+ dsHtRecord("2024-03-05 10:15:30", "AB", " 61.2", "  3.0", 2, "x o---o", 2)
			+ dsHtRecord("2024-03-05 10:16:00", "BA", " 88.0", "  9.0", 3, "x o----oo", 6));
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		// Rows with direction AB are expected at loc id 5 and rows with BA at loc id 6.
		station.addPosition(5, 1, 1, 5, 1);
		station.addPosition(6, 2, 1, 1, 5);

		DecoderHarness.Decoded out = DecoderHarness.decode("metro_text", f, null, station);

		assertEquals(2, out.vehicles.size());
		Vehicle north = out.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 0).getTimeInMillis(), north.getTime());
		assertEquals(5, north.getLocId());
		assertEquals(61.2, north.getSpeed(), 1e-9);
		assertEquals(2, north.getVehicleClass());
		// With two axles, the single gap takes the whole 3.0 wheelbase.
		assertEquals(3.0, north.getAxle(1).getSpacing(), 1e-9);
		Vehicle south = out.vehicles.get(1);
		assertEquals(6, south.getLocId());
		assertEquals(3, south.numberOfAxles());
		// The last two axles of "o----oo", with no dash between them, are expected 1.3 apart. That
		// leaves 7.7 of the 9.0 wheelbase for the first gap.
		assertEquals(9.0 - 1.3, south.getAxle(1).getSpacing(), 1e-9);
		// There is one tally per direction for the 10:00 hour, each counting its single vehicle.
		assertEquals(2, out.tallies.size());
		for (WimnetTally t : out.tallies) {
			assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis(), t.getTime());
			assertEquals(1, t.getVehCount());
		}
	}

	/** A class-by-day report: one tally an hour on the dataset's lane, classes from the profile. */
	@Test
	void classByDayReportGivesHourlyClassTallies(@TempDir File dir) throws Exception {
		File f = new File(dir, "ST000123_cls.txt");
		Files.writeString(f.toPath(), header("Class by Day", "ST000123        Main Road",
			"Site: [ST000123] Main Road <60>", "Direction: 1 - North bound, Lane: 2", "Included classes: 1,2,3",
			"Profile: Multi-day", "")
			+ "Day 05 Mar 2024\nTime  Total  Cls1 Cls2 Cls3\n07:00 x 3 4 1\n08:00 x 5 0 2\nTotal\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		// The dataset setting names lane 2, and both tallies are expected at loc id 4, the
		// position added with 2 as its second and third arguments.
		station.addPosition(3, 1, 1, 0, 0);
		station.addPosition(4, 2, 2, 0, 0);

		DecoderHarness.Decoded out = DecoderHarness.decode("metro_text_cls", f, null, station);

		assertEquals(2, out.tallies.size());
		WimnetTally seven = out.tallies.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 7, 0, 0, 0).getTimeInMillis(), seven.getTime());
		assertEquals(4, seven.getLocId());
		// The 07:00 row's class counts 3 + 4 + 1 give 8 while its Total column holds x, so the
		// count comes from the classes.
		assertEquals(8, seven.getVehCount());
		assertEquals(3, seven.getVehClassCount(1));
		assertEquals(4, seven.getVehClassCount(2));
		assertEquals(1, seven.getVehClassCount(3));
		// The 08:00 row gives 5 + 0 + 2 = 7.
		assertEquals(7, out.tallies.get(1).getVehCount());
	}

	/** An EC0 file gives only its header: the station id, and a position for each direction. */
	@Test
	void ec0HeaderIdentifiesTheStation(@TempDir File dir) throws Exception {
		File f = new File(dir, "ST000123.ec0");
		Files.writeString(f.toPath(), "EC0\nMC5600 12345678 x=512K\n-\n1F\n2\n10\nB40 mins\n-\n-\n"
			+ "Start (10:15 05/03/2024 ) +(M=6.1V R=3.2V)\n-\n5 South\n1000 mm\nST000123+SURV1\nOperator\nMain Road\nend\n");

		TrafficFileDecoder decoder = (TrafficFileDecoder) DecoderHarness.info("metro_eco").createDecoder();

		// The file writes the id in upper case and the test expects it lower-cased.
		assertEquals("st000123", decoder.getStationId(f));
		TrafficMonitoringStation station = decoder.createStation(f);
		assertEquals(2, station.size());
		// Position 0 takes direction code 5 from the "5 South" line, and position 1 is expected
		// with code 1.
		assertEquals(Compass.fromCode(5), station.getPosition(0).getDirection());
		assertEquals(Compass.fromCode(1), station.getPosition(1).getDirection());
		// The Start line's 10:15 is expected as the start time, with seconds and milliseconds
		// zero.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 0, 0).getTimeInMillis(),
			ECOProducer.loadHeader(f).getStartTime());
	}
}
