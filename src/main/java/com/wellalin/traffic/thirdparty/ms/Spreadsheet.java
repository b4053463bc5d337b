/*
 * Loads a workbook from a file or a byte array and wraps it. It looks up sheets by name, by index
 * or from a list of candidate names, and wraps each one found in a WorkSheet. close does nothing,
 * and the input stream is already closed when create returns.
 */
package com.wellalin.traffic.thirdparty.ms;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Spreadsheet implements Closeable {

	private Workbook wb;
	public final File rawFile;
	
	private Spreadsheet(Workbook wb,File f) {
		this.wb=wb;
		this.rawFile=f;
	}
	
	
	public int getNumberOfSheets() {
		return wb.getNumberOfSheets();
	}
	
	public WorkSheet getSheet(String name) {
		Sheet sheet=wb.getSheet(name);
		// Returns null when no sheet has this name.
		return sheet==null?null:new WorkSheet(sheet);
	}
	
	public WorkSheet getSheet(int index) {
		Sheet sheet=wb.getSheetAt(index);
		// POI's getSheetAt throws for an index outside the sheet range, so only that lookup
		// failure surfaces as an exception here.
		return sheet==null?null:new WorkSheet(sheet);
	}
	
	/**
	 * Names are tried in array order, and the first one that exists is returned. Returns null if
	 * none exists.
	 */
	public WorkSheet getFirstMatchingSheet(String [] names) {
		for (String sheetName:names) {
			WorkSheet sheet=this.getSheet(sheetName);
			if (sheet!=null) return sheet;
		}
		return null;
	}
	
	public static Spreadsheet create(File rawFile) throws Exception {
		return create(rawFile,false);
	}
	
	public static Spreadsheet create(File rawFile,boolean readOnly) throws Exception {
		FileInputStream inp =new FileInputStream(rawFile);
		try {
		    Workbook wb = WorkbookFactory.create(inp);
		    return  new Spreadsheet(wb,rawFile);
		} finally {
			
			inp.close();
			
		}
	}
	public static Spreadsheet create(byte [] bytes) throws Exception {
		ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
		try {
			Workbook wb = WorkbookFactory.create(bais);
		    // A spreadsheet built from bytes has no backing file, so rawFile is null.
		    return  new Spreadsheet(wb,null);
		} finally {
			
			bais.close();
			
		}
	}


	@Override
	public void close() throws IOException {	
	}
}
