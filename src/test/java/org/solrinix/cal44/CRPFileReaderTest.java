/*
 * Builds a CRP calibration file line by line and reads it, checking the calibration vehicle's axle
 * groups and that a run time after noon is read on a 24-hour clock.
 */
package org.solrinix.cal44;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CRPFileReaderTest {

	/**
	 * A four-group CRP file: calibration vehicle 1 has 5 axles in 3 groups of 1, 2 and 2 axles,
	 * and its one run was at 12:30:15 on 17 May 2023 (24-hour clock, gross weights in fixed columns
	 * from 93).
	 */
	@Test
	void vehicleGroupsAndRunTimeAfterNoon(@TempDir File dir) throws Exception {
		List<String> lines = new ArrayList<>(Arrays.asList("CAL44 CRP", "", "Site 1234", "Generated", "", "CALIBRATION", "",
				"ID Config Pattern Masses", "1 0503 122 5.0 16.0 16.0", "", "", "CALIBRATION FACTORS",
				"Sensitivity = 1.0", "Non-linear power = 1.0", "Influence length = 1.0", "Steer factor = 1.0"));
		// Eleven blank lines sit between the calibration factors and the group header line.
		lines.addAll(Collections.nCopies(11, ""));
		lines.add("Group 1 Group 2 Group 3 Group 4");
		lines.add("");
		// 1230:15 is 12:30:15; the 17 leading characters plus 76 spaces put the gross weights from
		// column 93.
		lines.add("230517 1230:15  1" + " ".repeat(76) + " 37.0  37.0   0.0    0.0");
		File f = new File(dir, "1234.crp");
		Files.write(f.toPath(), lines);

		CRPFile crp = new CRPFileReader().read(f, 0L);

		Vehicle veh = crp.getCalibrationVehicles().getVehicle(0);
		assertEquals(1, veh.getGroup(0).numberOfAxles());
		assertEquals(2, veh.getGroup(1).numberOfAxles());
		assertEquals(2, veh.getGroup(2).numberOfAxles());
		// Month index 4 is May, matching the 230517 date in the run line.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 12, 30, 15, 0).getTimeInMillis(), crp.getRuns(1).get(0).dateTime);
	}
}
