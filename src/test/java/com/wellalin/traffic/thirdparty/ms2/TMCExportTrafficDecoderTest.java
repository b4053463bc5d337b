package com.wellalin.traffic.thirdparty.ms2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMCExportTrafficDecoderTest {

	private static String row(String... cells) {
		StringBuilder s = new StringBuilder("<tr>");
		for (String c : cells)
			s.append("<td>").append(c).append("</td>");
		return s.append("</tr>\n").toString();
	}

	private static String countRow(String type) {
		// per leg: left, through, right, pedestrians, total
		return row(type, "12", "05-01-2019", "7", "0", "1", "2", "3", "4", "6", "1", "2", "3", "4", "6",
			"1", "2", "3", "4", "6", "1", "2", "3", "4", "6", "24", "L1", "Main", "Elm", "Main", "Elm", "Jackson");
	}

	/**
	 * A CAR row and a TRUCK row of the same hour each carry the legs' pedestrian columns; each
	 * leg's crossing counts its 4 pedestrians once.
	 */
	@Test
	void carAndTruckRowsOfOneIntervalCountPedestriansOnce(@TempDir File dir) throws Exception {
		File html = new File(dir, "tmc.html");
		Files.writeString(html.toPath(), "<table>"
			+ row("TYPE", "ID", "DATE", "HR", "MN", "NB_TOTAL", "EB_TOTAL", "SB_TOTAL", "WB_TOTAL")
			+ countRow("CAR") + countRow("TRUCK") + "</table>");

		RawTrafficData data = new TMCExportTrafficDecoder().convertHTMLToGC(html);

		long peds = 0;
		for (VehicleTallyRec t : data.tallies())
			peds += t.trafficmonitoring.totalPedestrians;
		assertEquals(4 * 4, peds);
	}
}
