/*
 * Builds an .xlsx workbook, either new or loaded from a template, and writes one HTMLTable per
 * sheet. addSheet reserves the rows above the table and fills the two title rows. printTable then
 * writes the table's header, body and footer rows one after another. A SpreadsheetIndexing records
 * where each part landed and is stored in allSheets in the order sheets are added. save writes the
 * workbook to a file.
 */
package com.wellalin.traffic.thirdparty.ms;

import com.wellalin.htmlutils.CSSBorderStyle;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.tagext.laf.HTMLTableInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelPOIWriter {

	protected final XSSFWorkbook wb;
	/**
	 * Capacity is fixed when the writer is built (10 for a template). Adding more sheets than that
	 * makes allSheets[sheetCount++] throw ArrayIndexOutOfBoundsException.
	 */
	public final SpreadsheetIndexing [] allSheets;
	private int sheetCount=0;
	private final boolean loadedFromTemplate;
	
	public ExcelPOIWriter(int maxNumSheets) {
		wb=new XSSFWorkbook();
		allSheets=new SpreadsheetIndexing[maxNumSheets];
		loadedFromTemplate=false;
	}
	
	/**
	 * Reached only through loadFromExisting. The cast needs an XSSF (.xlsx) file, and other
	 * formats fail with ClassCastException.
	 */
	private ExcelPOIWriter(File rawFile)  throws IOException  {
		FileInputStream inp = new FileInputStream(rawFile);
		try {
			wb=(XSSFWorkbook)WorkbookFactory.create(inp);
			allSheets=new SpreadsheetIndexing[10];
		} finally {
			inp.close();
		}
		loadedFromTemplate=true;
	}
	
	public static ExcelPOIWriter loadFromExisting(File xlsx) throws IOException {
		return new ExcelPOIWriter(xlsx);
	}
	
	public void save(File file) throws IOException {
		// For a template, formulas are flagged to recalculate, so cells that depend on the newly
		// written values are recomputed.
		if (loadedFromTemplate) wb.setForceFormulaRecalculation(true);
		FileOutputStream fileOut = new FileOutputStream(file);
		try {
			wb.write(fileOut);
		} finally {
			fileOut.close();		
		}
	}
	
	public SpreadsheetIndexing addSheet(String sheetName,HTMLTableInfo info) {
		// Passing -1 keeps the default table start row of 8 and writes the titles.
		return addSheet(sheetName,info,-1,true);
	}
	
	public SpreadsheetIndexing addSheet(String sheetName,HTMLTableInfo info,int headerRows,boolean addTitles) {
		SpreadsheetIndexing indexing=new SpreadsheetIndexing();
		indexing.info=info;
		// A non-negative headerRows moves the table start: 3 puts the first table row at row 3.
		if (headerRows>-1) indexing.startTableRowID=(short)headerRows;
		if (sheetName==null) {
			sheetName=indexing.info.title;
		}
		
		// If a sheet with this name already exists, as it may in a template, it is reused instead
		// of being created.
		indexing.sheet=wb.getSheet(sheetName);
		if (indexing.sheet==null) {
			indexing.sheet=wb.createSheet(sheetName);
		} 
		
		
		//Create table columns and title rows
		for (int i=0;i<indexing.getHeaderRows();i++) {
			// Rows 0 to startTableRowID-1 are created so that getTitleRow can find rows 5 and 6
			// below.
			indexing.sheet.createRow(i);
		}
		
		//Initialize title rows
		if (addTitles){
			// Titles go in rows 5 and 6. Unless the sheet already has those rows, startTableRowID
			// must be at least 7, or getTitleRow returns null and the next call fails.
			Row row=indexing.getTitleRow(0);
			Cell cell = row.createCell(0);
			cell.setCellValue(indexing.info.title==null?sheetName:indexing.info.title);
			
			row=indexing.getTitleRow(1);
			if (indexing.info.directionInfo!=null){
				cell=row.createCell(0);
				cell.setCellValue(indexing.info.directionInfo);
			}
		}

		//Print the table
		printTable(indexing.sheet, indexing.info.table, indexing);
		
		allSheets[sheetCount++]=indexing;
		return indexing;
	}
	
	private void printTable(Sheet sheet,HTMLTable table,SpreadsheetIndexing index) {
		// Rows follow on from startTableRowID. With start 8 and 2 header, 3 body and 1 footer
		// rows, the header fills 8–9, firstBodyRow is 10, firstFooterRow is 13, and
		// lastDataTableRow ends at 14, one past the last row written.
		index.lastDataTableRow=index.startTableRowID;
		
		for (int r=0;r<table.numberOfHeaderRows();r++){
			printRow(table.getHeaderRow(r), sheet.createRow(index.lastDataTableRow++));
		}
		index.firstBodyRow=index.lastDataTableRow;

		for (int r=0;r<table.numberOfBodyRows();r++){
			printRow(table.getBodyRow(r), sheet.createRow(index.lastDataTableRow++));
		}
		index.firstFooterRow=index.lastDataTableRow;

		for (int r=0;r<table.numberOfFooterRows();r++){
			printRow(table.getFooterRow(r), sheet.createRow(index.lastDataTableRow++));
		}
	}
	
	/**
	 * Each HTML column index maps to the same Excel column index, starting at column 0.
	 */
	private void printRow(HTMLTableRow htmlrow,Row excelrow) {
		for (int c=0;c<htmlrow.numberOfColumns();c++) {
			setCellValue(htmlrow.getCell(c),excelrow.createCell(c));
		}
	}
	
	/**
	 * The borderWidth entries are read in the order top (0), right (1), bottom (2), left (3), and
	 * every side is drawn in black.
	 */
	protected void setBorderedStyle(CellStyle style,CSSBorderStyle css) {
		IndexedColors color=IndexedColors.BLACK;
			  style.setBorderRight(getBorderThickness(css.borderWidth()[1]));
		      style.setRightBorderColor(color.getIndex());
		      style.setBorderBottom(getBorderThickness(css.borderWidth()[2]));
		      style.setBottomBorderColor(color.getIndex());
		      style.setBorderLeft(getBorderThickness(css.borderWidth()[3]));
		      style.setLeftBorderColor(color.getIndex());
		      style.setBorderTop(getBorderThickness(css.borderWidth()[0]));
		      style.setTopBorderColor(color.getIndex());
		
	}
	
	/**
	 * Widths of 0, 1 and 2 map to none, thin and medium. Any other value, including a negative
	 * one, maps to thick.
	 */
	private BorderStyle getBorderThickness(int pixels) {
		if (pixels==0) return BorderStyle.NONE;
		
		if (pixels==1) return BorderStyle.THIN;
		if (pixels==2)	return BorderStyle.MEDIUM;
		return BorderStyle.THICK;
	}
	
	/**
	 * A null value leaves the cell blank. Double and Integer values are written as numbers. Any
	 * other value is parsed, so "12.5" becomes numeric, and text that fails to parse is written as
	 * a string.
	 */
	private void setCellValue(HTMLTableCell html,Cell excel) {
		if (html.getValue()==null) return;
		if (html.getValue() instanceof Double) {
			excel.setCellValue(((Double)html.getValue()).doubleValue());
		} else if (html.getValue() instanceof Integer) {
			excel.setCellValue(((Integer)html.getValue()).intValue());
		} else {
			
			try {
				Double db=Double.parseDouble(html.getValueAsString());
				excel.setCellValue(db.doubleValue());
			} catch (Exception ex) {
				
				excel.setCellValue(html.getValueAsString());
			}
		}
	}
	
	public class SpreadsheetIndexing {
		public Sheet sheet;
		public HTMLTableInfo info;
		public int[] columnWidths={20,10,10,10,10,10,10,-1};
		public short rightColumn=7;
		public int startTableRowID=8;
		public short firstHeaderRowHeight=(short)30;
		public int firstBodyRow;
		public int firstFooterRow;
		public int lastDataTableRow=0;
		
		
		/**
		 * Title rows sit at fixed sheet rows 5 and 6, whatever startTableRowID is.
		 */
		public Row getTitleRow(int index) {
			return this.sheet.getRow(5+index);
		}
		
		public int getHeaderRows() {
			return this.startTableRowID;
		}
	}
}
