/*
 * Checks two ways of reading a POI sheet through the WorkSheet wrapper. A blank cell read as a
 * long gives 0, and a column hidden in the sheet reports as hidden.
 */
package com.wellalin.traffic.thirdparty.ms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class WorkSheetTest {

	@Test
	void aBlankCellOfARowReadsAsZero() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Row row = wb.createSheet("s").createRow(0);
			// Only column 0 of the row gets a value, so the cell read below was never created.
			row.createCell(0).setCellValue(4711);
			// column 1 of the row is blank
			assertEquals(0, new WorkSheet(wb.getSheet("s")).asLong(1, 1));
		}
	}

	@Test
	void aColumnMarkedHiddenIsHidden() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("s");
			sheet.setColumnWidth(2, 3000);
			sheet.setColumnHidden(2, true);
			assertTrue(new WorkSheet(sheet).isColumnHidden(2));
		}
	}
}
