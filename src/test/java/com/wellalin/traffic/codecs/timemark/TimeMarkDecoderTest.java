/*
 * Tests three TimeMark Gamma decoders through DecoderHarness.decode: tm_gammant for vehicles,
 * tm_gammantvcs for class tallies and tm_gammantvol for axle volumes. Each test file starts from
 * the same header and description lines, with a Layout line between them. In the vehicle and class
 * tests the station has positions 7 and 8 facing opposite ways, so each row or block lands on the
 * position that matches its direction. The volume test uses a one-position station and checks the
 * hour tally and its quarter-hour tallies.
 */
package com.wellalin.traffic.codecs.timemark;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeMarkDecoderTest {

	/**
	 * HEADER and DESCS hold the named lines that come before each file's layout-specific body;
	 * each test puts its Layout line between them.
	 */
	private static final String HEADER = "Data File: 'gamma.csv'\nSite Code: 'TM42'\nDate: 3/5/2024\nTime: 10:00:00\n";
	private static final String DESCS = "Spacing: 1.5\nDesc1: 'Road'\nDesc2: 'Bridge'\nDesc3: 'North'\nskip\n";

	/**
	 * A Gamma PVR file: the named header lines, then vehicle rows whose direction picks the
	 * station channel facing it; the date switch reads day first, and the columns line gives metres.
	 */
	@Test
	void vehicleRowsGoToTheChannelOfTheirDirection(@TempDir File dir) throws Exception {
		File f = new File(dir, "gamma.csv");
		Files.writeString(f.toPath(), HEADER + "Layout: '2'\n" + DESCS
			+ "Veh,Dir,Date Time,Axles,Rule,Class,Speed (km/h),Gap (m),Headway,Accel\n"
			+ "1,N,05/03/2024 10:15:30.250,2,0,1,61,25,30,0,3.2\n"
			+ "2,S,05/03/2024 10:16:00.000,3,0,4,88,12,20,0,5.5,1.4\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(7, 1, 1, 5, 1);
		station.addPosition(8, 2, 2, 1, 5);

		// The FDDMM switch makes 05/03/2024 read day first, as 5 March.
		DecoderHarness.Decoded out = DecoderHarness.decode("tm_gammant", f, "FDDMM", station);

		assertEquals(2, out.vehicles.size());
		Vehicle north = out.vehicles.get(0);
		// TimeUtils.newCalendar takes a zero-based month, so 2 is March; the .250 fraction becomes
		// 250 ms.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 250).getTimeInMillis(), north.getTime());
		// The N row goes to position 7 and the S row to position 8.
		assertEquals(7, north.getLocId());
		assertEquals(1, north.getVehicleClass());
		assertEquals(61.0, north.getSpeed(), 1e-9);
		// The N row's last column, 3.2, becomes the spacing of axle 1; the S row's last two
		// columns, 5.5 and 1.4, become the spacings of axles 1 and 2.
		assertEquals(3.2, north.getAxle(1).getSpacing(), 1e-9);
		Vehicle south = out.vehicles.get(1);
		assertEquals(8, south.getLocId());
		assertEquals(3, south.numberOfAxles());
		assertEquals(1.4, south.getAxle(2).getSpacing(), 1e-9);
	}

	/** A time whose seconds carry one fraction digit is read as tenths of a second. */
	@Test
	void aOneDigitSecondsFractionIsReadAsTenths(@TempDir File dir) throws Exception {
		File f = new File(dir, "gamma.csv");
		Files.writeString(f.toPath(), HEADER + "Layout: '2'\n" + DESCS
			+ "Veh,Dir,Date Time,Axles,Rule,Class,Speed (km/h),Gap (m),Headway,Accel\n"
			+ "1,N,05/03/2024 10:15:30.5,2,0,1,61,25,30,0,3.2\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(7, 1, 1, 5, 1);

		DecoderHarness.Decoded out = DecoderHarness.decode("tm_gammant", f, "FDDMM", station);

		assertEquals(1, out.vehicles.size());
		// A single trailing digit .5 gives 500 ms, not 5 ms.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 500).getTimeInMillis(), out.vehicles.get(0).getTime());
	}

	/**
	 * A class tally file: one block per channel, each named by its direction, goes on as hourly
	 * class tallies to the station position facing that direction.
	 */
	@Test
	void classTallyBlocksGoToThePositionFacingTheirDirection(@TempDir File dir) throws Exception {
		File f = new File(dir, "cls.csv");
		Files.writeString(f.toPath(), HEADER + "Layout: '2'\n" + DESCS + "Channel: 'North'\nDate,Time,Total,Cars,Trucks\n"
			+ "3/5/2024,10:00,5,4,1\n3/5/2024,11:00,2,2,0\n\nChannel: 'South'\nDate,Time,Total,Cars,Trucks\n3/5/2024,10:00,3,1,2\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(7, 1, 1, 5, 1);
		station.addPosition(8, 2, 2, 1, 5);

		List<WimnetTally> tallies = DecoderHarness.decode("tm_gammantvcs", f, null, station).tallies;

		// Tallies come ordered by hour before channel: index 0 is North at 10:00, index 1 is South
		// at 10:00 and index 2 is North at 11:00.
		assertEquals(4, tallies.size());
		WimnetTally north = tallies.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis(), north.getTime());
		assertEquals(7, north.getLocId());
		assertEquals(5, north.getVehCount());
		// Class 1 takes the Cars column and class 2 the Trucks column, the columns after Total.
		assertEquals(4, north.getVehClassCount(1));
		WimnetTally south = tallies.get(1);
		assertEquals(8, south.getLocId());
		assertEquals(2, south.getVehClassCount(2));
		assertEquals(2, tallies.get(2).getVehCount());
	}

	/** A layout 11 file: 15 minute axle counts go on as their hour's axle tally and its quarters. */
	@Test
	void axleCountRowsGoOnAsQuarterHoursOfTheirHour(@TempDir File dir) throws Exception {
		File f = new File(dir, "vol.csv");
		Files.writeString(f.toPath(), HEADER + "Layout: '11'\n" + DESCS + "#NAME: 1,G1VOL\n"
			+ "3/5/2024,10:00,10,1\n3/5/2024,10:15,20,1\n3/5/2024,10:30,30,1\n3/5/2024,10:45,40,1\n");

		List<WimnetTally> tallies = DecoderHarness.decode("tm_gammantvol", f, null, new TrafficMonitoringStation(1)).tallies;

		// One hour tally plus its four quarters gives 5 tallies. The hour's axle count is 10 + 20
		// + 30 + 40 = 100, and quarter 4 holds the 10:45 count of 40.
		assertEquals(5, tallies.size());
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis(), tallies.get(0).getTime());
		assertEquals(100, tallies.get(0).getAxleCount());
		assertEquals(10, tallies.get(1).getAxleCount());
		assertEquals(40, tallies.get(4).getAxleCount());
		assertEquals(4, tallies.get(4).getSubperiod());
	}
}
