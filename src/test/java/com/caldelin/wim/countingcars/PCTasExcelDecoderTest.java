package com.caldelin.wim.countingcars;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PCTasExcelDecoderTest {

	@TempDir
	File dir;

	/**
	 * row is the spreadsheet row number counted from 1; an empty value leaves its cell out.
	 */
	private static void row(Sheet sheet, int row, String... values) {
		Row r = sheet.createRow(row - 1);
		for (int c = 0; c < values.length; c++)
			if (values[c].length() > 0) r.createCell(c).setCellValue(values[c]);
	}

	/**
	 * The first sheet's column B from row 2: file name, date, start time, interval, site code and
	 * the streets; the "Cars+" sheet has a row an interval: time, then for each approach (N, S, E,
	 * W) the pedestrians and the right, through, left and U-turn counts. Cars are class 3; the
	 * hour starts at 08:00 though its first interval with data is 08:15.
	 */
	@Test
	void turningMovementCars() throws Exception {
		File f = new File(dir, "count.xlsx");
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet info = wb.createSheet("Study Info");
			row(info, 2, "File", "count.cpd");
			row(info, 3, "Date", "05/17/2023");
			row(info, 4, "Start", "08:00");
			row(info, 5, "Interval", "15");
			row(info, 6, "Site Code", "1234");
			row(info, 7, "N", "Main St");
			row(info, 8, "S", "Main St");
			row(info, 9, "E", "1st Ave");
			row(info, 10, "W", "1st Ave");
			// One interval: 08:15, then the North approach with 0 pedestrians, 0 right, 7 through,
			// 0 left and 0 U-turns.
			row(wb.createSheet("Cars+"), 2, "08:15", "0", "0", "7", "0", "0");
			wb.write(out);
		}
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.addPosition(10, 1, 1, 1, 5);
		DecoderRun run = DecoderRun.run("pctasx", null, f, site);
		long eight = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		// The hour tally comes first.
		WimnetTally hour = run.tallies.get(0);
		assertEquals(eight, hour.getTime());
		assertEquals(10, hour.getLocId());
		// All 7 are the North through count, tallied as class 3.
		assertEquals(7, hour.getVehCount());
		assertEquals(7, hour.getVehClassCount(3));
		// Then come the quarters from 08:00, so index 2 is the interval 08:15 to 08:30 that holds
		// the data.
		WimnetTally quarter = run.tallies.get(2);
		assertEquals(eight + 30 * 60000, quarter.getEndTime());
		assertEquals(7, quarter.getVehCount());
	}
}
