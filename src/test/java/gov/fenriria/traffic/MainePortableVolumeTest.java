/*
 * Writes an xlsx workbook with a summary sheet and two directional sheets of hourly rows. It runs
 * the fenriria_volume_xls decoder, taken from the customization's data source classes, over the
 * workbook against a two-channel station. The row helper fills one row with the day in column 0,
 * the hour as a full date and time in column 1, and the count in column 2. The expected tallies
 * interleave the sheets hour by hour.
 */
package gov.fenriria.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainePortableVolumeTest {

	@TempDir
	File dir;

	private static void row(Sheet sheet, int index, long hour, int count) {
		Row r = sheet.createRow(index);
		// Column 0 always holds midnight of the same day, while column 1 carries the exact hour.
		r.createCell(0).setCellValue(new Date(TimeUtils.newCalendar(2023, 4, 17).getTimeInMillis()));
		r.createCell(1).setCellValue(new Date(hour));
		r.createCell(2).setCellValue(count);
	}

	/**
	 * The state customization lists this decoder. With sheets for each direction (sheets 1 and 2)
	 * the rows from row 6 give the date, the hour and the count, one channel per sheet.
	 */
	@Test
	void directionalSheetsOfHourlyCounts() throws Exception {
		File f = new File(dir, "ME12345678901.xlsx");
		long eight = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			wb.createSheet("Summary");
			Sheet ne = wb.createSheet("NE");
			Sheet sw = wb.createSheet("SW");
			// Index 5 is the sixth row, the first data row.
			row(ne, 5, eight, 120);
			row(sw, 5, eight, 80);
			row(ne, 6, eight + TimeUtils.MSEC_IN_HOUR, 100);
			row(sw, 6, eight + TimeUtils.MSEC_IN_HOUR, 90);
			wb.write(out);
		}
		DecoderRun run = DecoderRun.run(DecoderRun.decoder(
			DecoderRun.custom(new CustomizationDriver().getCustomDatasourceClasses(), "fenriria_volume_xls"), null, f),
			DecoderRun.station(2));
		// Two sheets of two hours each give 2 × 2 = 4 tallies.
		assertEquals(4, run.tallies.size());
		// The tallies run NE 08:00, SW 08:00, NE 09:00, SW 09:00, so index 1 is the SW tally at
		// 08:00, on location 11.
		WimnetTally sw8 = run.tallies.get(1);
		assertEquals(eight, sw8.getTime());
		assertEquals(11, sw8.getLocId());
		assertEquals(80, sw8.getVehCount());
		// Index 2 is the NE tally at 09:00, with a count of 100.
		assertEquals(100, run.tallies.get(2).getVehCount());
	}
}
