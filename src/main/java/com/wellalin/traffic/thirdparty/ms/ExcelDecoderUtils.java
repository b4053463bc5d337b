/*
 * Reads each sheet of a workbook file and passes it to a SpreadSheetRowListener, numbering sheets
 * from one. SpreadSheetTableCellIterator is such a listener. It asks its subclass where a table
 * starts, then walks down the rows, passing each cell to readCell until the key-column cell
 * converts to empty text. asString turns any cell into text, and the iterator uses it both to find
 * the end of a table and to parse values.
 */
package com.wellalin.traffic.thirdparty.ms;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelDecoderUtils {
	
	/**
	 * A null cell gives an empty string. A numeric cell whose text has a '-' after its first
	 * character is read again as a raw double. A leading minus alone, as in "-3", has index 0 and
	 * keeps the cell's own text.
	 */
	protected static String asString(Cell c) {
		  if (c==null) return "";
		  switch (c.getCellType()) {
		   case NUMERIC: {
			  String value=c.toString();
			  if (value.indexOf('-')>0){
				  try {return Double.toString(c.getNumericCellValue());} 
				  catch(Exception ex){ return value;}
			  }
		      return value;
		   }
		   case STRING:
		     return c.getStringCellValue();
		   // A formula cell first tries its string result. If that throws, the numeric result is
		   // used instead.
		   case FORMULA:
			 try {return c.getStringCellValue();} 
		     catch(Exception ex){ return Double.toString(c.getNumericCellValue());}
		   case BLANK:
		     return  c.getStringCellValue();
		   case BOOLEAN:
		     return Boolean.toString(c.getBooleanCellValue());
		   case ERROR:
		     return  Byte.toString(c.getErrorCellValue());
		   default:
			     return  c.getStringCellValue();
		  }
		 }
	
	/**
	 * parse the excel file
	 * 
	 * @param excelFile
	 * @param listener
	 * @throws Exception 
	 */
	public static void readBook(File excelFile,SpreadSheetRowListener listener) throws Exception {
		// The stream is closed in the finally block, even when parsing the workbook or a listener
		// throws.
		InputStream inp = new FileInputStream(excelFile);
		try {
		    Workbook wb = WorkbookFactory.create(inp);
		    
		    for (int i=0,l=wb.getNumberOfSheets(); i<l; i++){
		    	
		    	// Sheet i is reported as number i+1, so the first sheet arrives as 1.
		    	listener.readSheet(i+1, wb.getSheetAt(i));
		    	
		    }
		} finally {
			
			inp.close();
			
		}
	}
	
public static interface SpreadSheetRowListener {
	void readSheet(int ArrayIndex,Sheet sheet);
}

public static class SpreadSheetTableData{
	public int keyColumn;
	public int startRow;
	public int startColumn;
	public int numberOfColumns;
}

/**
 * Subclasses give a table's position in getTableData and receive its cells through readCell. The
 * other methods are helpers for converting cell values.
 */
public abstract static class SpreadSheetTableCellIterator implements SpreadSheetRowListener {
	public abstract void getTableData(int sheetIdx,String sheetName,SpreadSheetTableData data);
	public abstract void readCell(int rowIdx,int columnIdx,Cell cell);
	
	public boolean isEnd(Cell keyCell){

	    
		return ExcelDecoderUtils.asString(keyCell).length()==0;
		
    }
	
	@Override
	public void readSheet(int sheetIndex, Sheet sheet) {
		SpreadSheetTableData data=new SpreadSheetTableData();
		this.getTableData(sheetIndex,sheet.getSheetName(), data);
		if (data.numberOfColumns==0) return; //numberOfColumns=0 is a flag cancelling the parsing
		int r=data.startRow;
		
		Row row=sheet.getRow(r);
		// The start row must exist, because its key cell is read without a null check.
		Cell keyCell=sheet.getRow(r).getCell(data.keyColumn);
		
		// Row and column indices passed to readCell are relative to the table's origin. With
		// startRow 3 and startColumn 2, the sheet cell at row 5, column 4 arrives as (2,2). The
		// loop stops at the first missing row or at a key cell that converts to empty text.
		while (!isEnd(keyCell)) {
		      for (int c=data.startColumn;c<data.startColumn+data.numberOfColumns;c++) {
		        readCell(r-data.startRow,c-data.startColumn, row.getCell(c));
		      }
		      r++;
		      row=sheet.getRow(r);
		      if (row==null) break;
		      keyCell=row.getCell(data.keyColumn);
		}
	}

	/**
	 * Empty text gives 0.0. Any other text must parse as a double, or Double.parseDouble throws
	 * NumberFormatException.
	 */
	public double asDouble(Cell c) {
		String result=ExcelDecoderUtils.asString(c);
		if (result.length()==0) return 0.0;
		return Double.parseDouble(result);		
	}
	
	public String asString(Cell c) {
		return ExcelDecoderUtils.asString(c);
	}
	
}
}
