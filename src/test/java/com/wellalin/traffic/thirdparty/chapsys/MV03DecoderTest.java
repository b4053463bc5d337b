/*
 * Builds a minimal MV03 workbook in memory with Apache POI, holding only a title that names June
 * 2012 and a created date cell. It checks that the decoder turns this into one hourly tally record
 * for each hour of the month. No counts are written, so the test only checks how many hours the
 * month yields, not their values.
 */
package com.wellalin.traffic.thirdparty.chapsys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class MV03DecoderTest {

	@Test
	void aReportOfJuneGivesTheHoursOfItsThirtyDays() throws Exception {
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet s = wb.createSheet("MV03");
			// POI rows count from zero, so this is the fourth row. The month and year come only
			// from this title text.
			s.createRow(3).createCell(0).setCellValue("Monthly Volume Report for June 2012");
			// the created date below the 30 day rows of the total block
			s.createRow(43).createCell(1).setCellValue(new Date());
			wb.write(xlsx);
		}
		MV03Decoder decoder = new MV03Decoder();
		// The decoder needs a station from init before doProduceNormal.
		decoder.init(ReportTestService.station());
		List<HourlyTallyRecord> hours = new ArrayList<>();
		decoder.doProduceNormal(Spreadsheet.create(xlsx.toByteArray())).toHourlyTallyRecords(hours);
		// June has 30 days, and 30 × 24 gives 720 records.
		assertEquals(30 * 24, hours.size());
	}
}
