package gov.miteza.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The spreadsheet decoders the state customization lists: class by hour, turning movements and MPO volumes. */
class WVDOTSpreadsheetDecodersTest {

	@TempDir
	File dir;

	private static final long EIGHT = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();

	private static TrafficFileDecoderInfo info(String key) throws Exception {
		return DecoderRun.custom(new CustomizationDriver().getCustomDatasourceClasses(), key);
	}

	/** Sets the text of a cell, row numbered from 1 and column from 0 as the sheets are read. */
	private static void cell(Sheet sheet, int row, int col, String value) {
		Row r = sheet.getRow(row - 1);
		if (r == null) r = sheet.createRow(row - 1);
		r.createCell(col).setCellValue(value);
	}

	private static WimnetTally find(Iterable<WimnetTally> tallies, long time, int locId, int count) {
		for (WimnetTally t : tallies)
			if (t.getTime() == time && t.getLocId() == locId && t.getVehCount() == count) return t;
		return null;
	}

	/**
	 * Class by hour: one sheet a direction, the site and its dates in the header rows and 48
	 * rows of the hour ending (100 to 2400, twice) and 13 class counts from row 8.
	 */
	@Test
	void classByHourTwoDays() throws Exception {
		File f = new File(dir, "Site 1234.xlsx");
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			for (int dir = 0; dir < 2; dir++) {
				Sheet s = wb.createSheet("Dir" + (dir + 1));
				cell(s, 4, 1, "Site");
				cell(s, 4, 2, "1234  Main St");
				cell(s, 5, 2, dir == 0 ? "North" : "South");
				cell(s, 4, 12, "05/17/23 - 05/18/23");
				for (int i = 0; i < 48; i++) {
					cell(s, 8 + i, 1, Integer.toString((i % 24 + 1) * 100));
					if (i == 8) {
						cell(s, 8 + i, 2, "1");
						cell(s, 8 + i, 3, Integer.toString(5 + dir));
					}
				}
			}
			wb.write(out);
		}
		DecoderRun run = DecoderRun.run(DecoderRun.decoder(info("wvdotxls"), null, f), DecoderRun.station(2));
		assertEquals(96, run.tallies.size());
		WimnetTally north = find(run.tallies, EIGHT, 10, 6);
		assertEquals(5, north.getVehClassCount(2));
		assertNotNull(find(run.tallies, EIGHT, 11, 7));
		assertEquals(EIGHT + 16 * TimeUtils.MSEC_IN_HOUR, run.tallies.get(48).getTime());
	}

	/**
	 * Turning movements (second layout): the cover gives county, location, date, hours, interval
	 * and the legs with their direction; a leg's sheet names the leg a movement goes to, then
	 * one row an interval from 06:00 with the class counts from column D. The station's position
	 * from the north leg to the south leg takes them.
	 */
	@Test
	void turningMovementsByLeg() throws Exception {
		File f = new File(dir, "061-0001-TM.xlsx");
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet cover = wb.createSheet("Summary");
			String[] values = { "Monongalia", "Main St at 1st", "17-May-2023", "Wednesday", "AM", "12", "60" };
			for (int i = 0; i < values.length; i++)
				cell(cover, 4 + i, 1, values[i]);
			cell(cover, 11, 0, "LEG NORTH");
			cell(cover, 11, 1, "Main St N");
			cell(cover, 12, 0, "LEG SOUTH");
			cell(cover, 12, 1, "Main St S");
			Sheet north = wb.createSheet("N");
			cell(north, 4, 7, "Main St S");
			cell(north, 9, 4, "5");
			wb.write(out);
		}
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.addPosition(10, 1, 1, 1, 5);
		DecoderRun run = DecoderRun.run(DecoderRun.decoder(info("wvdottmxls"), null, f), site);
		WimnetTally through = find(run.tallies, EIGHT, 10, 5);
		assertEquals(5, through.getVehClassCount(2));
	}

	/** A class by hour description: road, county and a note, split by double spaces. */
	@Test
	void classByHourCountyBeforeMoreText() {
		AVCSiteXLSDecoder.AVCSiteXLSHeader header = new AVCSiteXLSDecoder().new AVCSiteXLSHeader();
		header.setDescription("Main St  Monongalia County  near the bridge");
		assertEquals("Monongalia", header.county);
	}

	/** A class by hour description of the county alone. */
	@Test
	void classByHourCountyAlone() {
		AVCSiteXLSDecoder.AVCSiteXLSHeader header = new AVCSiteXLSDecoder().new AVCSiteXLSHeader();
		header.setDescription("Monongalia County");
		assertEquals("Monongalia", header.county);
	}

	/** A class by hour header date of one day, month/day/year with no range. */
	@Test
	void classByHourPlainDate() throws Exception {
		AVCSiteXLSDecoder.AVCSiteXLSHeader header = new AVCSiteXLSDecoder().new AVCSiteXLSHeader();
		header.date = "05/17/2023";
		assertEquals(TimeUtils.newCalendar(2023, 4, 17).getTimeInMillis(), header.getDate());
	}

	/** Turning movements: a station made from a workbook takes its ID from the file name. */
	@Test
	void turningMovementStationFromFileName() throws Exception {
		File f = DecoderRun.workbook(new File(dir, "KAN012-TM.xlsx"), "Summary", "", "", "", "|Kanawha", "|Main St at 1st",
			"|17-May-2023", "|Wednesday", "|AM", "|12", "|60", "LEG NORTH|Main St N", "LEG SOUTH|Main St S");
		TrafficMonitoringStation site = DecoderRun.decoder(info("wvdottmxls"), null, f).createStation(f);
		assertEquals("kan012", site.getClientID());
	}

	/** Turning movements (first layout): each leg's number comes from its "LEG # (X)" header. */
	@Test
	void turningMovementFirstLayoutLegNumbers() throws Exception {
		File f = DecoderRun.workbook(new File(dir, "KAN012-TM.xlsx"), "Summary", "", "", "|COUNTY ====|Kanawha",
			"||Main St at 1st", "||17-May-2023", "||Wednesday", "||AM", "|LEG 1 (N)|Main St (N)", "|LEG 2 (S)|Main St (S)");
		TurningMovementXLSDecoder.TurningMovementExcelCover cover = (TurningMovementXLSDecoder.TurningMovementExcelCover) new TurningMovementXLSDecoder()
			.decodeHeader(f);
		assertEquals(2, cover.ROUTES[1].id);
	}

	/**
	 * MPO volumes: station, description and direction in row 1, each day's date, then a row of
	 * 24 hourly volumes and four rows of quarter hours; the file name "Site 12 NB" gives the
	 * station and the direction.
	 */
	@Test
	void mpoHourlyVolumesNamedByFile() throws Exception {
		File f = new File(dir, "Site 12 NB.xls");
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet s = wb.createSheet("Counts");
			cell(s, 1, 0, "Site 99");
			cell(s, 1, 1, "Main St");
			cell(s, 1, 3, "Southbound");
			cell(s, 3, 0, "Wednesday May 17, 2023");
			cell(s, 5, 9, "40");
			for (int q = 0; q < 4; q++)
				cell(s, 6 + q, 9, "10");
			wb.write(out);
		}
		TrafficFileDecoder decoder = DecoderRun.decoder(info("wvdotmgtnxls"), null, f);
		TrafficMonitoringStation site = decoder.createStation(f);
		assertEquals("12", site.getClientID());
		site.getPosition(0).setId(10);
		site.getPosition(1).setId(11);
		DecoderRun run = DecoderRun.run(decoder, site);
		assertNotNull(find(run.tallies, EIGHT, 10, 40), "" + run.tallies.size());
	}

	/** MPO volumes: a workbook name with a four-letter extension still gives the station. */
	@Test
	void mpoFileNameWithFourLetterExtension() throws Exception {
		MorganTownMPOExcelVolumeData.ExcelFilenameConvention name = new MorganTownMPOExcelVolumeData().new ExcelFilenameConvention();
		assertTrue(name.decode("Site 12 NB.xlsx"));
		assertEquals(12, name.siteID);
	}
}
