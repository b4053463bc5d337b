/*
 * Checks the registry decoder "hr_tetryonrdcsv". Two header lines are skipped, then each row with
 * a quoted time becomes one vehicle with its id, speed and length. Each vehicle is placed on one
 * of the two positions added to the station.
 */
package com.wellalin.traffic.codecs.houstonradar;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TetryonDecoderTest {

	/** Two header lines, then one vehicle a line, each on the channel its lane and direction make. */
	@Test
	void vehiclesGoToTheChannelOfTheirLaneAndDirection(@TempDir File dir) throws Exception {
		File f = new File(dir, "tetryon.csv");
		Files.writeString(f.toPath(), "\"Main St\",03/05/2024,03/06/2024\nDate Time,ID,Loc,Int,Speed,Length,Lane,Dir,Start,DirStr\n"
			+ "\"03/05/2024 10:15:30\",41,1,1,54,450,0,1,0,Left\n"
			+ "\"03/05/2024 10:16:00\",42,1,1,71,1230,1,2,0,Right\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		// The row with Lane 0 and Dir 1 is expected at loc id 7, and the row with Lane 1 and Dir 2
		// at loc id 8. These are the positions added with third argument 1 and 2.
		station.addPosition(7, 11, 1, null, null);
		station.addPosition(8, 22, 2, null, null);

		DecoderHarness.Decoded out = DecoderHarness.decode("hr_tetryonrdcsv", f, null, station);

		assertEquals(2, out.vehicles.size());
		Vehicle left = out.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 0).getTimeInMillis(), left.getTime());
		assertEquals(41, left.getId());
		assertEquals(54.0, left.getSpeed(), 1e-9);
		// The Length column's 450 is expected as 4.5 and 1230 as 12.3, a factor of 100 down.
		assertEquals(4.5, left.getLength(), 1e-9);
		assertEquals(7, left.getLocId());
		assertEquals(8, out.vehicles.get(1).getLocId());
		assertEquals(12.3, out.vehicles.get(1).getLength(), 1e-9);
	}
}
