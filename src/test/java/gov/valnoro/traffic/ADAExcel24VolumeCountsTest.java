package gov.valnoro.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ADAExcel24VolumeCountsTest {

	@TempDir
	File dir;

	/**
	 * Rows are 1-based like the sheet labels and columns 0-based: 3 is column D, 14 is O, 9 is J.
	 */
	private static void cell(Sheet sheet, int row, int col, String value) {
		org.apache.poi.ss.usermodel.Row r = sheet.getRow(row - 1);
		if (r == null) r = sheet.createRow(row - 1);
		r.createCell(col).setCellValue(value);
	}

	/**
	 * The state customization lists this decoder. One sheet a direction: project, road and
	 * description, direction and station number in column D, the first day's date in O7, and
	 * the day's quarter hours in rows 13 to 16 with the hours across columns B to Y. The
	 * station the decoder makes from the header takes the tallies by direction.
	 */
	@Test
	void quarterHourVolumesByDirectionSheet() throws Exception {
		File f = new File(dir, "7 ADA.xlsx");
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet nb = wb.createSheet("NB");
			Sheet sb = wb.createSheet("SB");
			cell(nb, 3, 3, "Project 1");
			cell(nb, 4, 3, "Main St - North of 1st");
			cell(nb, 5, 3, "North");
			cell(nb, 6, 3, "123");
			cell(nb, 7, 14, "05/17/2023");
			cell(sb, 4, 3, "Main St - North of 1st");
			cell(sb, 5, 3, "South");
			// Column J is hour 8 when B is hour 0. North quarters 1+2+3+4 give 10, south 0+2+4+6
			// give 12.
			for (int q = 0; q < 4; q++) {
				cell(nb, 13 + q, 9, Integer.toString(q + 1));
				cell(sb, 13 + q, 9, Integer.toString(2 * q));
			}
			wb.write(out);
		}
		TrafficFileDecoder decoder = DecoderRun.decoder(
			DecoderRun.custom(new CustomizationDriver().getCustomDatasourceClasses(), "ada_24vc"), null, f);
		TrafficMonitoringStation site = decoder.createStation(f);
		assertEquals("123", site.getClientID());
		// Ids are set before the run so the tallies tell the directions apart: position 0 (north)
		// is 10, position 1 (south) is 11.
		site.getPosition(0).setId(10);
		site.getPosition(1).setId(11);

		DecoderRun run = DecoderRun.run(decoder, site);
		// The month argument counts from 0, so 4 is May.
		long eight = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		WimnetTally north = null, south = null;
		for (WimnetTally t : run.tallies) {
			// Tallies are matched by hour, location and count, not by their order in the list.
			if (t.getTime() == eight && t.getLocId() == 10 && t.getVehCount() == 10) north = t;
			if (t.getTime() == eight && t.getLocId() == 11 && t.getVehCount() == 12) south = t;
		}
		assertNotNull(north, "" + run.tallies);
		assertNotNull(south);
	}
}
