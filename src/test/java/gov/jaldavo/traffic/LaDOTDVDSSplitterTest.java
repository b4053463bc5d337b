/*
 * Builds a one-row detector spreadsheet and splits it with the "ladotvdsxls" decoder taken from
 * the customization's datasource classes. It then loads the only output file and checks the first
 * tally's start time, hourly sub-period and volume.
 */
package gov.jaldavo.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

class LaDOTDVDSSplitterTest {

	/**
	 * JUnit makes a fresh directory for each test, so the output folder below holds only what the
	 * split writes.
	 */
	@TempDir
	File dir;

	/**
	 * The state customization lists the splitter. Row 1 names the columns, then one row a
	 * detector reading (the time a spreadsheet serial date); each device becomes one file of 15
	 * minute tallies, a channel per detector.
	 */
	@Test
	void detectorReadingsSplitIntoOneFilePerDevice() throws Exception {
		File f = new File(dir, "vds.xlsx");
		// The header texts are written to row 0 in this order, so data cell 0 is device_id and
		// cell 6 is timestamp.
		String[] names = { "device_id", "description", "primary_road", "detector_id", "lane_number", "direction", "timestamp", "volume", "speed" };
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet sheet = wb.createSheet("data");
			Row header = sheet.createRow(0);
			for (int c = 0; c < names.length; c++)
				header.createCell(c).setCellValue(names[c]);
			Row r = sheet.createRow(1);
			r.createCell(0).setCellValue(101);
			r.createCell(1).setCellValue("I-10 at Main St");
			r.createCell(2).setCellValue("I-10");
			r.createCell(3).setCellValue(7);
			r.createCell(4).setCellValue(1);
			r.createCell(5).setCellValue("e");
			// The whole part is the serial day, and 14.5/24 of a day adds 14:30; the checks below
			// expect this reading in the hour starting 14:00, at sub-period 3.
			r.createCell(6).setCellValue(45063 + 14.5 / 24);
			r.createCell(7).setCellValue(12);
			r.createCell(8).setCellValue(90);
			wb.write(out);
		}
		// The cast is needed because split is declared on MultiStationTrafficFileDecoder, not on
		// the type createDecoder returns.
		MultiStationTrafficFileDecoder splitter = (MultiStationTrafficFileDecoder) DecoderRun.custom(new CustomizationDriver().getCustomDatasourceClasses(), "ladotvdsxls").createDecoder();
		File outDir = new File(dir, "out");
		// The output folder is created here before split is called.
		outDir.mkdirs();
		// The single device 101 yields a count of 1, which is one written file.
		assertEquals(1, splitter.split(f, outDir, null));

		// Taking index 0 relies on the split having written exactly one file into the fresh
		// folder.
		RawTrafficData data = RawTrafficDataFileTXTDecoder.loadFromFile(outDir.listFiles()[0], true);
		List<VehicleTallyRec> tallies = data.tallies();
		VehicleTallyRec tally = tallies.get(0);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 14, 0, 0, 0).getTimeInMillis(), tally.getTime());
		assertEquals(3, tally.getHourlySubPeriod());
		assertEquals(12, tally.trafficmonitoring.totalMotorized);
	}
}
