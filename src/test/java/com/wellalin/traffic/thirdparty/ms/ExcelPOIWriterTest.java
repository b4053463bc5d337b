/*
 * Runs the daily volume report over tallies held by the ReportTestService and renders the result
 * as a split daily table. It puts that table on a workbook sheet with ExcelPOIWriter and reads the
 * saved file back with Apache POI. The checks cover the title rows, the header, a day row whose
 * counts and total are stored as numbers, a percentage kept as text, and the ADT row.
 */
package com.wellalin.traffic.thirdparty.ms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.impl._VolumeDailyReport;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;
import com.wellalin.traffic.tagext.laf.HTMLTableInfo;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;
import com.wellalin.traffic.tagext.laf.report.VolumeSplitDaily;

import java.io.File;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A station's daily volumes as the PATR audit puts them in a workbook: the daily volume report,
 * rendered as its table, one sheet a station.
 */
class ExcelPOIWriterTest
{
	@Test
	void theRenderedReportTableIsASheetOfTheWorkbook(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir);
		// Month 2 means March here, as the "2020/03/02" row asserted below shows.
		long day = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();
		// counts is indexed by location minus 100, so 101 gets 310 and 102 gets 250. Index 0 is
		// never read.
		int[] counts = { 0, 310, 250 };
		for (int loc = 101; loc <= 102; loc++)
		{
			WimnetTally t = new WimnetTally();
			t.setLocId(loc);
			// Both tallies fall at 08:00 of the one reported day.
			t.setTime(day + 8 * TimeUtils.MSEC_IN_HOUR);
			t.setVehCount(counts[loc - 100]);
			svc.tallies.add(t);
		}
		TrafficMonitoringStation stn = ReportTestService.station();
		VolumeDailyReportResult r = new _VolumeDailyReport().doReportVolumesOnly(day, day + TimeUtils.MSEC_IN_DAY,
				stn.getMonitoredPositions());
		VolumeSplitDaily renderer = new VolumeSplitDaily();
		renderer.init(StandardReportTableFactory.createOptions(new User("tester")));
		HTMLTableInfo info = new HTMLTableInfo();
		info.table = renderer.toTableResult(r, stn.getMonitoredPositions().asArray());
		// The assertions expect this client id, s1, both as the sheet name and in row 5.
		info.title = stn.getClientID();
		info.directionInfo = "March, 2020";
		ExcelPOIWriter writer = new ExcelPOIWriter(1);
		writer.addSheet(null, info);
		File xlsx = new File(dir, "patr.xlsx");
		writer.save(xlsx);

		try (XSSFWorkbook wb = new XSSFWorkbook(xlsx))
		{
			Sheet sheet = wb.getSheet("s1");
			assertEquals("s1", sheet.getRow(5).getCell(0).getStringCellValue());
			assertEquals("March, 2020", sheet.getRow(6).getCell(0).getStringCellValue());
			// the table starts at row 8 with its header; numbers are stored as numbers
			assertEquals("Total", sheet.getRow(8).getCell(4).getStringCellValue());
			// POI rows count from zero, so row 9 is the first data row after the header in row 8.
			assertEquals("2020/03/02", sheet.getRow(9).getCell(0).getStringCellValue());
			assertEquals(310, sheet.getRow(9).getCell(2).getNumericCellValue(), 0);
			assertEquals(250, sheet.getRow(9).getCell(3).getNumericCellValue(), 0);
			// 310 + 250 = 560.
			assertEquals(560, sheet.getRow(9).getCell(4).getNumericCellValue(), 0);
			// 310 / 560 = 0.5536, shown with one decimal and a percent sign as text.
			assertEquals("55.4 %", sheet.getRow(9).getCell(5).getStringCellValue());
			assertEquals("ADT", sheet.getRow(12).getCell(0).getStringCellValue());
			// With a single day in the range, the ADT row repeats that day's 560.
			assertEquals(560, sheet.getRow(12).getCell(4).getNumericCellValue(), 0);
		}
	}
}
