/*
 * Decodes a PC-TAS Excel hourly workbook into turning-movement counts for a four-way intersection.
 * Each public entry point re-reads the header from the first sheet, and the header's isTM_Or_Plate
 * flag decides whether the turning-movement or the classifier path runs. The turning-movement path
 * reads the "Cars+" sheet and then the "Trucks" sheet into one shared result. A SheetSchema
 * carries the column layout and an isCarOrTruck flag, which is flipped between the two passes so
 * readTMPeriod files each row under the right classes.
 */
package com.caldelin.wim.countingcars;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import solvedex.traffic.formats.ChannelDirEnum;

import java.util.Date;
import java.util.GregorianCalendar;

public class PCTasExcelDecoder extends ExcelTrafficFileDecoder {

	public PCTasExcelDecoder() {
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "pctasx";
		super.getInfo().description = "PC-TAS Excel Hourly";
		super.getInfo().setVendor(EquipmentVendor.CountingCars);
		super.getInfo().device = "COUNTpad";
		super.getInfo().setFormatAsSpreadsheet();
		super.getInfo().setChannel(1, 16);
		super.getInfo().canExtractTabularMetaData = true;
	}
	
	

	/**
	 * Class slots in the result; the largest index used is truck, 6 - 1 = 5.
	 */
	private int NUM_TMC_CLASSES = 7;
	private int NUM_PLATE_CLASSES = 14;
	
	
	/**
	 * Maps count types to one-based class IDs; callers subtract one, so car goes to slot 3, truck
	 * to 5, ped to 0 and bike to 1.
	 */
	public enum CountPadTMClasses {
		car(4),
		truck(6),
		ped(1),
		bike(2);
		public final int CitySurfaceClassID;
		CountPadTMClasses(int csid) {
			this.CitySurfaceClassID = csid;
		}	
	}
	
	
	
	
	@Override
	public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception {
		return loadPCTasHeader(spreadSheet);
	}

	private PCTasExcelTTrafficFileHeader loadPCTasHeader(Spreadsheet spreadSheet) throws Exception {
		PCTasExcelTTrafficFileHeader result 
			= new PCTasExcelTTrafficFileHeader(); 
		// Column 1, start row 2, no filename check and interval included gives: file name on row
		// 2, date on 3, start time on 4, interval on 5, site code on 6, then north, south, east
		// and west streets on rows 7 to 10.
		result.loadFromSheet(spreadSheet.getSheet(0), 1, 2, false, true);
		return result;
	}

	@Override
	public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception 
	{
		PCTasExcelTTrafficFileHeader header 
			= loadPCTasHeader(spreadSheet);
		return header.toMetaData();
	}

	@Override
	public String[] getTabularMetaDataHeader() 
	{
		PCTasExcelTTrafficFileHeader header 
			= new PCTasExcelTTrafficFileHeader();
		return header.getTabularMetaDataHeader();
	}



	
	
	
	
	
	// ------------------------------------------------
	// Produce TM method
	// ------------------------------------------------	
	@Override
	public TurningMovementData doProduceTM(Spreadsheet spreadSheet) throws Exception 
	{
		PCTasExcelTTrafficFileHeader header 
			= loadPCTasHeader(spreadSheet);
		
		// Only the turning-movement layout is decoded here; the classifier layout goes through
		// doProduceNormal instead.
		if (!header.isTM_Or_Plate) return null;
		
		
		return doPCTas_TMFormat(spreadSheet, header);
	}




	@Override
	public SpreadsheetNormalTallyData doProduceNormal(Spreadsheet spreadSheet) throws Exception 
	{
		PCTasExcelTTrafficFileHeader header 
			= loadPCTasHeader(spreadSheet); 
		
		if (header.isTM_Or_Plate) return null;

		return doPCTas_ClassifierFormat(spreadSheet, header);
	}



	private SpreadsheetNormalTallyData doPCTas_ClassifierFormat(Spreadsheet spreadSheet,
			PCTasExcelTTrafficFileHeader header) throws Exception {
		TurningMovementData result = new TurningMovementData(header.date.getTime(), NUM_PLATE_CLASSES, header.Interval);
		result.add4WayIntersection(false, TurningMovementData.TypeOfCrossingDataEnum.separate_cw_acw);
		return null;
	}




	
	
	
	

	public class SheetSchema {
		public boolean usesNonMotorized;
		
		/**
		 * Approach codes in the left-to-right order the sheet's column groups appear.
		 */
		int[] orderOfApproaches = { 1, 3, 5, 7 };
		
		// order of any non-motorized data received - its placed here because that's the order received
		int[] nonMotorizedDir = { 1, 3, 5, 7 };
		
		/**
		 * Column order of the four movements inside each approach group, after that group's
		 * non-motorized column.
		 */
		TurningMovementData.TurningMovementDir[] turningMovement = 
			new TurningMovementData.TurningMovementDir[] {
				TurningMovementData.TurningMovementDir.right,
				TurningMovementData.TurningMovementDir.through,
				TurningMovementData.TurningMovementDir.left,
				TurningMovementData.TurningMovementDir.uturn
		};

		public final CountingCarsExcelSheet studyInfo = new CountingCarsExcelSheet("Study Info");
		public final CountingCarsExcelSheet cars = new CountingCarsExcelSheet("Cars+");
		public final CountingCarsExcelSheet trucks = new CountingCarsExcelSheet("Trucks");
		public final CountingCarsExcelSheet classdata = new CountingCarsExcelSheet("Data");
	
		/** 
		* true while reading the cars sheet, false while reading the trucks sheet 
		*/
		boolean isCarOrTruck;
	}
	
	
	
	public class CountingCarsExcelSheet {
		public String tabName;
		public CountingCarsExcelSheet(String tn) {
			this.tabName = tn;
		}
		public WorkSheet getSheet(Spreadsheet spreadSheet) {
			return spreadSheet.getSheet(tabName);
		}		
	}
	
	
	
	
	private TurningMovementData doPCTas_TMFormat(Spreadsheet spreadSheet, 
			PCTasExcelTTrafficFileHeader header) 
	throws Exception 
	{
		int[] hr_min = new int[2];
		SheetSchema schema = new SheetSchema();
		schema.isCarOrTruck = true;
		int rowStart = 2;
		TurningMovementData result = new TurningMovementData(header.date.getTime(), NUM_TMC_CLASSES, header.Interval);
		int row;

		result.add4WayIntersection(false, TurningMovementData.TypeOfCrossingDataEnum.separate_cw_acw);
		
		WorkSheet sheet = schema.cars.getSheet(spreadSheet);
		// Rows start at 2 and stop at the first row whose time cell cannot be read or has fewer
		// than three characters, or at row 999 at the latest.
		for (row = rowStart; row < 1000; row++) {
			String time = null;
			java.util.Date date = null;
			// A failed read leaves time null, which ends the loop on the next check.
			try {
				time = sheet.asString(0, row);
				date = sheet.asDate(0, row);
			} catch (Exception e) {
				
			}
			if (time == null || time.length() < 3) break;
			parseTime(date, time, hr_min);
			
			readTMPeriod(sheet, row, schema, hr_min, result);
		}
		
		// Flipping the flag before the trucks pass sends these counts to the truck and bike
		// classes in the same result.
		schema.isCarOrTruck = false;
		sheet = schema.trucks.getSheet(spreadSheet);
		for (row = rowStart; row < 1000; row++) {
			String time = null;
			java.util.Date date = null;
			try {
				time = sheet.asString(0, row);
				date = sheet.asDate(0, row);
			} catch (Exception e) {
				
			}
			if (time == null || time.length() < 3) break;
			parseTime(date, time, hr_min);
			
			readTMPeriod(sheet, row, schema, hr_min, result);
		}
		
		return result;
	}




	/**
	 * A date cell is preferred; otherwise the text must hold a two-digit hour at positions 0 to 1
	 * and minutes at 3 to 4, so "07:15" gives hour 7 and minute 15.
	 */
	private void parseTime(java.util.Date date, String time, int[] hr_min) {
		if ( date != null ) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			hr_min[0] = gc.get(GregorianCalendar.HOUR_OF_DAY);
			hr_min[1] = gc.get(GregorianCalendar.MINUTE);
			return;
		}
		hr_min[0] = Integer.parseInt(time.substring(0, 2));
		hr_min[1] = Integer.parseInt(time.substring(3, 5));
	}




	/**
	 * Each approach takes five columns, one non-motorized count and then four movements, so the
	 * four approaches cover columns 1 to 20. For example, the second approach (code 3) uses column
	 * 6 for non-motorized counts and columns 7 to 10 for right, through, left and U-turn.
	 */
	private void readTMPeriod(WorkSheet sheet, int row, SheetSchema schema, int[] hr_min, 
			TurningMovementData result) 
	{
		CountPadTMClasses vehClass = schema.isCarOrTruck ? CountPadTMClasses.car : CountPadTMClasses.truck;
		CountPadTMClasses pedClass = schema.isCarOrTruck ? CountPadTMClasses.ped : CountPadTMClasses.bike;
		int col = 1;
		TurningMovementData.TurningMovement tmObject = null;
		
		for (int i = 0; i <schema.orderOfApproaches.length; i++) {
			int approachDir = schema.orderOfApproaches[i];
			
			// non-motorized count for this approach
			int nonMotorizedCount = sheet.asInteger(col, row);
			// Non-motorized counts are added only when positive, while vehicle counts are added
			// even when zero.
			if (nonMotorizedCount > 0) {
				result.addCrossingCount(ChannelDirEnum.fromCode(approachDir), null, hr_min[0], hr_min[1], 
						pedClass.CitySurfaceClassID - 1, nonMotorizedCount);
			}
			col++;

			// turning movements
			for (TurningMovementData.TurningMovementDir tm : schema.turningMovement) {
				int vehCount = sheet.asInteger(col, row);
				result.addTurningMovementCount(approachDir, tm, 
						hr_min[0], hr_min[1], 
						vehClass.CitySurfaceClassID - 1, vehCount);
	
				col++;
			}
		}
	}

	
	
	
	
}
