package gov.syranor.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetrocountTasSingleLaneDecoderTest {

	@TempDir
	File dir;

	/** A fixed width "DS Ht" vehicle record: time, direction, speed, wheelbase, axles, class and axle string. */
	private static String record(String time, String speed, int cls) {
		// The axle string starts at column 79 and is 7 characters long, so 79 + 7 = 86 columns
		// hold the whole record.
		char[] line = new char[86];
		Arrays.fill(line, ' ');
		// Pairs of zero-based start column and text, placed over a blank line; the class is
		// right-aligned in two characters at 67.
		Object[] cols = { 0, " 1", 2, "  1", 6, time, 27, "AB", 30, speed, 36, "  3.0", 42, "  12.5", 49, "  10.0",
			56, " 2", 59, " 2", 62, "1.00", 67, String.format("%2d", cls), 79, "x o---o" };
		for (int i = 0; i < cols.length; i += 2) {
			String text = (String) cols[i + 1];
			text.getChars(0, text.length(), line, (Integer) cols[i]);
		}
		return new String(line).stripTrailing();
	}

	/**
	 * The state customization lists this decoder. A Metrocount vehicle report of one lane: the
	 * lane named in the dataset's direction line becomes the channel of every vehicle, and the
	 * hourly tallies are built from the vehicles.
	 */
	@Test
	void singleLaneVehiclesAndHourlyTallies() throws Exception {
		File f = new File(dir, "ST000123.txt");
		Files.write(f.toPath(), Arrays.asList("MetroCount report", "MetroCount Traffic Executive", "Individual Vehicles", "",
			"ST000123  Main Road", "status",
			"Site: [ST000123] Main Road <60>",
			"Direction: 5 - South bound, Lane: 2",
			"Scheme: Vehicle classification (Scheme F)",
			"DS Ht Date       Time     Dr Speed Wbase Headwy Gap    Ax Gp Rho  Cl Nm",
			record("2023-05-17 08:12:34", " 61.2", 2),
			record("2023-05-17 08:40:00", " 80.0", 3)));
		DecoderRun run = DecoderRun.run(DecoderRun.decoder(
			DecoderRun.custom(new CustomizationDriver().getCustomDatasourceClasses(), "metro_text_tas"), null, f),
			DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		Vehicle v = run.vehicles.get(0);
		// The month argument counts from 0, so 4 is May.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), v.getTime());
		// Lane 2 from the direction line is location 11 on the two-lane test station.
		assertEquals(11, v.getLocId());
		assertEquals(61.2, v.getSpeed(), 1e-9);
		WimnetTally hour = null;
		// Both vehicles fall in the 08:00 hour, so the tally for location 11 that has vehicles
		// should count 2.
		for (WimnetTally t : run.tallies)
			if (t.getLocId() == 11 && t.getVehCount() > 0) hour = t;
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis(), hour.getTime());
		assertEquals(2, hour.getVehCount());
	}
}
