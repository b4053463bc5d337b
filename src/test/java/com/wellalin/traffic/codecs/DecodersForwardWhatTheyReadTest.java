package com.wellalin.traffic.codecs;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Decoders that parse their file and forward what they read, each taken from the registry. */
class DecodersForwardWhatTheyReadTest {

	/**
	 * The month is zero-based, as in Calendar: 2 is March, matching the files' 2024-03-05.
	 */
	private static final long T10 = TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis();

	private static TrafficMonitoringStation station(int... channels) {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		for (int ch : channels) {
			// Each loc id is the channel plus 10, so the asserts tell channels apart by loc id:
			// channel 4 is 14, channel 11 is 21.
			station.addPosition(10 + ch, ch, 1, null, null);
		}
		return station;
	}

	/** A turn row is a vehicle of its class on its approach's turn channel; a "P1" row a pedestrian on its first crossing. */
	@Test
	void tdlRowsGoOnToTheirTurnAndCrossingChannels(@TempDir File dir) throws Exception {
		File f = new File(dir, "count.tdl");
		Files.writeString(f.toPath(), "TDL 2.0\nStudy Name: Main & 1st\n#DATASTARTS\n"
			+ "2024-03-05 10:15:30.250,N,L,2\n2024-03-05 10:16:00.000,E,P1\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("afemas_tdl", f, null, station(4, 11));

		assertEquals(2, out.vehicles.size());
		Vehicle car = out.vehicles.get(0);
		// 10:15:30.250 is 15 × 60000 + 30250 = 930250 ms past 10:00.
		assertEquals(T10 + 930250, car.getTime());
		// The N approach's L row lands on channel 4 (loc id 14), and the E approach's P1 row lands
		// on channel 11 (loc id 21) as class 5.
		assertEquals(14, car.getLocId());
		assertEquals(2, car.getVehicleClass());
		assertEquals(21, out.vehicles.get(1).getLocId());
		assertEquals(5, out.vehicles.get(1).getVehicleClass());
	}

	/** The Stat file's lane tallies go on by channel, then the vehicles of its Mem file beside it. */
	@Test
	void heraStatTalliesAndMemVehiclesGoOnByLane(@TempDir File dir) throws Exception {
		File stat = new File(dir, "s0005-20240305-000000.xml");
		Files.writeString(stat.toPath(), "<File SN=\"H1\" Date=\"2024-03-05 00:00:00\"><H n=\"10\">"
			+ "<L n=\"1\"><V c=\"1\">4</V><V c=\"2\">3</V></L><L n=\"2\"><V c=\"1\">5</V></L></H></File>");
		// Only the Stat file is decoded; the Mem file is found beside it in the same folder.
		Files.writeString(new File(dir, "m0001-20240305-000000.xml").toPath(), "<File SN=\"H1\">"
			+ "<Vehicle LN=\"2\" DATE=\"2024-03-05 10:20:30\"><Category CA=\"2\"/><Measure SPEE=\"80\"/>"
			+ "<Axle DT=\"0\" WT=\"45\"/><Axle DT=\"350\" WT=\"60\"/></Vehicle></File>");

		DecoderHarness.Decoded out = DecoderHarness.decode("hera_statxml", stat, null, station(1, 2));

		assertEquals(2, out.tallies.size());
		WimnetTally lane1 = out.tallies.get(0);
		assertEquals(T10, lane1.getTime());
		assertEquals(11, lane1.getLocId());
		// Lane 1 counts 4 of class 1 and 3 of class 2, making 7.
		assertEquals(7, lane1.getVehCount());
		assertEquals(3, lane1.getVehClassCount(2));
		assertEquals(5, out.tallies.get(1).getVehCount());
		assertEquals(12, out.tallies.get(1).getLocId());
		assertEquals(1, out.vehicles.size());
		Vehicle veh = out.vehicles.get(0);
		// 10:20:30 is 20 × 60000 + 30000 = 1230000 ms past 10:00.
		assertEquals(T10 + 1230000, veh.getTime());
		assertEquals(12, veh.getLocId());
		assertEquals(80.0, veh.getSpeed(), 1e-9);
		// DT="350" on the second axle reads as a 3.5 spacing.
		assertEquals(3.5, veh.getAxle(1).getSpacing(), 1e-9);
	}

	/** Each vehicle of a platoon record goes on 100 ms after the one before, with the temperature of the tally before it. */
	@Test
	void datPlatoonVehiclesGoOnWithTheTallyTemperature(@TempDir File dir) throws Exception {
		File f = new File(dir, "arm.dat");
		byte[] time = { (byte) 0xC2, (byte) 0x71, (byte) 0xE6, (byte) 0x65 }; // 1709601218 s
		Files.write(f.toPath(), new byte[] { (byte) 0xAA, 15, time[0], time[1], time[2], time[3], 0x0C, 0, 0, 0, 0, -3, 0, 0, 12,
			(byte) 0xAA, 11, time[0], time[1], time[2], time[3], 0x1C, 45, 60, 120, 90 });

		DecoderHarness.Decoded out = DecoderHarness.decode("dat_bin", f, null, station(1));

		assertEquals(2, out.vehicles.size());
		assertEquals(1709601218000L, out.vehicles.get(0).getTime());
		assertEquals(60.0, out.vehicles.get(0).getSpeed(), 1e-9);
		assertEquals(-3, out.vehicles.get(0).getTemperatureAir());
		// The second vehicle of the platoon is 100 ms after the first.
		assertEquals(1709601218100L, out.vehicles.get(1).getTime());
		assertEquals(90.0, out.vehicles.get(1).getSpeed(), 1e-9);
		assertEquals(11, out.vehicles.get(1).getLocId());
	}

	/** A platoon record straight after a padding run goes on, its speed byte read unsigned. */
	@Test
	void datPlatoonAfterPaddingGoesOnWithItsSpeed(@TempDir File dir) throws Exception {
		File f = new File(dir, "arm.dat");
		byte[] time = { (byte) 0xC2, (byte) 0x71, (byte) 0xE6, (byte) 0x65 }; // 1709601218 s
		Files.write(f.toPath(), new byte[] { (byte) 0xAA, 15, time[0], time[1], time[2], time[3], 0x0C, 0, 0, 0, 0, 5, 0, 0, 12,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xAA, 9, time[0], time[1], time[2], time[3], 0x1C, 45, (byte) 200 });

		DecoderHarness.Decoded out = DecoderHarness.decode("dat_bin", f, null, station(1));

		assertEquals(1, out.vehicles.size());
		assertEquals(1709601218000L, out.vehicles.get(0).getTime());
		// A signed read of (byte) 200 would give -56, so 200.0 shows the byte is read unsigned.
		assertEquals(200.0, out.vehicles.get(0).getSpeed(), 1e-9);
	}

	/** A day block of 24 rows makes hourly tallies; each row's class columns add up to its count. */
	@Test
	void qualityCountsClassRowsGoOnAsHourlyClassTallies(@TempDir File dir) throws Exception {
		StringBuilder report = new StringBuilder("QUALITY COUNTS\nLocation:,Main St\nDirection:,Northbound\nClassification\n"
			+ "'===\nDate:,Mar 05 2024,\nStart Time,Cars,Trucks,Total\n,,,\n");
		for (int h = 0; h < 24; h++) {
			// (h + 11) % 12 + 1 writes hour h on a 12-hour clock: 0 → 12 AM, 10 → 10 AM, 13 → 1
			// PM. Only hour 10 has traffic: 4 cars, 1 truck, 5 in total.
			report.append((h + 11) % 12 + 1).append(h < 12 ? ":00 AM," : ":00 PM,").append(h == 10 ? "4,1,5\n" : "0,0,0\n");
		}
		File f = new File(dir, "report.csv");
		Files.writeString(f.toPath(), report);

		DecoderHarness.Decoded out = DecoderHarness.decode("quactreport_txt", f, null, station(1));

		assertEquals(24, out.tallies.size());
		// Tally index 10 is the 10 AM row, since every one of the 24 rows yields a tally,
		// zero-count rows included.
		WimnetTally ten = out.tallies.get(10);
		assertEquals(T10, ten.getTime());
		assertEquals(5, ten.getVehCount());
		assertEquals(4, ten.getVehClassCount(1));
		assertEquals(1, ten.getVehClassCount(2));
		assertEquals(11, ten.getLocId());
		assertEquals(0, out.tallies.get(11).getVehCount());
	}
}
