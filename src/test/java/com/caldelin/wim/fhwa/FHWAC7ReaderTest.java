/*
 * Writes one TMG 2001 weight card and one classification card to a file, loads it with
 * FHWAC7Reader and checks the decoded vehicle and tally in file order. The reader fills the given
 * list and returns the station navigator. The navigator maps the cards' direction and lane to the
 * location id that both records must carry.
 */
package com.caldelin.wim.fhwa;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FHWAC7ReaderTest {

	/**
	 * TMG 2001 weight record: state 06, station 000123, direction 1, lane 1, 2023-05-17 hour 08,
	 * class 09, 097 km/h, total 0366 (100 kg), 05 axles, then the first axle weight and a spacing
	 * (0.1 m) and weight (100 kg) for each further axle.
	 */
	private static final String W_CARD = "W06000123112305170809097036605054043081013081091075013075";

	/** TMG 2001 classification record of the same hour: total 00012, then classes 1 to 13. */
	private static final String C_CARD = "C06000123112305170800012" + "00000" + "00008" + "00002" + "00000" + "00000" + "00000" + "00000" + "00000"
		+ "00002" + "00000" + "00000" + "00000" + "00000";

	@Test
	void readsWeightAndClassCards(@TempDir File dir) throws Exception {
		File f = new File(dir, "06000123.wgt");
		// The blank line between the cards yields no record, as the size check shows.
		Files.write(f.toPath(), Arrays.asList(W_CARD, "", C_CARD), StandardCharsets.US_ASCII);

		List<WimnetObject> records = new ArrayList<WimnetObject>();
		TMGSiteNavigator station = new FHWAC7Reader().load(f, records);

		assertEquals(2, records.size());
		long hour = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		// Direction 1 and lane 1 from the cards must resolve to an existing position.
		int locid = station.getLocIdFromLaneDir(1, 1, -1);
		assertTrue(locid > -1);

		Vehicle veh = (Vehicle) records.get(0);
		assertEquals(9, veh.getVehicleClass());
		assertEquals(97.0, veh.getSpeed(), 1e-9);
		// The card carries only the hour 08, so the vehicle is stamped at the start of that hour.
		assertEquals(hour, veh.getTime());
		assertEquals(locid, veh.getLocId());
		assertEquals(5, veh.numberOfAxles());
		// Weights 054, 081, 081, 075 and 075, in units of 100 kg, read as 5.4 to 7.5. Spacings
		// 043, 013, 091 and 013, in units of 0.1 m, read as metres, and the first axle has no
		// spacing.
		double[] masses = { 5.4, 8.1, 8.1, 7.5, 7.5 };
		double[] spacings = { 0, 4.3, 1.3, 9.1, 1.3 };
		for (int i = 0; i < 5; i++) {
			assertEquals(masses[i], veh.getAxle(i).getMass(), 1e-9, "mass of axle " + i);
			assertEquals(spacings[i], veh.getAxle(i).getSpacing(), 1e-9, "spacing of axle " + i);
		}

		WimnetTally tally = (WimnetTally) records.get(1);
		assertEquals(hour, tally.getTime());
		assertEquals(locid, tally.getLocId());
		// The total 00012 equals the class fields 8 + 2 + 2 for classes 2, 3 and 9.
		assertEquals(12, tally.getVehCount());
		assertEquals(8, tally.getVehClassCount(2));
		assertEquals(2, tally.getVehClassCount(3));
		assertEquals(2, tally.getVehClassCount(9));
	}
}
