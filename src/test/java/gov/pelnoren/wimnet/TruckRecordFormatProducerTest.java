package gov.pelnoren.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TruckRecordFormatProducerTest {

	@TempDir
	File dir;

	/**
	 * The US customizations list the truck record decoder. Fixed columns: lane, mm/dd/yy
	 * hh:mm:ss, vehicle number, class, gross, length, speed (mph), violation, then right and left
	 * axle loads (kips) and the spacing (ft) before each further axle; the line ends after the
	 * last axle.
	 */
	@Test
	void fixedColumnTruckRecord() throws Exception {
		File f = new File(dir, "trucks.txt");
		Files.write(f.toPath(), Arrays.asList(
			"2 05/17/23 08:12:34 00014  9   13.6   45.1  60.0   0  5.0  4.8  9.2  9.0 14.0"));
		DecoderRun run = DecoderRun.run(DecoderRun.decoder(
			DecoderRun.custom(new gov.fenriria.traffic.CustomizationDriver().getCustomDatasourceClasses(), "cttruck"), null, f),
			DecoderRun.station(2));
		assertEquals(0, run.errors.size(), "" + run.errors);
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), veh.getTime());
		// Lane 2 lands on location 11 of the two-lane station.
		assertEquals(11, veh.getLocId());
		assertEquals(9, veh.getVehicleClass());
		assertEquals(2, veh.numberOfAxles());
		// 60 mph is 60 × 1.609344 = 96.56064 km/h.
		assertEquals(96.56064, veh.getSpeed(), 1e-9);
		// 14.0 ft is 14.0 × 0.3048 = 4.2672 m.
		assertEquals(14.0 * 0.3048, veh.getAxle(1).getSpacing(), 1e-9);
	}
}
