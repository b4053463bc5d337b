/*
 * Turns an intersection count spreadsheet into turning-movement data. doProduceTM decodes the
 * header from the first sheet. It then reads each vehicle-class sheet it can find, row by row from
 * the first data row, until column A stops yielding a number, and records turns with their counts.
 * Next it reads the pedestrian and cyclist crossing sheets, whose column layout comes from leg and
 * field titles. Last, it drops legs that have neither counts nor crossings. The static
 * decodeHeader finds the "site code" prompt, its value column and the "time" title row, then reads
 * header cells relative to them; the midblock decoder reuses it.
 */
package com.wellalin.traffic.codecs.innovarytech;

import com.wellalin.traffic.codecs.innovarytech.InnoTechAbstractHeader.CrossingSheetSchema;
import com.wellalin.traffic.codecs.innovarytech.InnoTechAbstractHeader.InnoTechAbstractHeaderAttributes;
import com.wellalin.traffic.codecs.innovarytech.InnoTechAbstractHeader.LegWithFields;
import com.wellalin.traffic.codecs.innovarytech.InnoTechAbstractHeader.SheetSchema;
import com.wellalin.traffic.codecs.innovarytech.InnoTechAbstractHeader.WhichField;
import com.wellalin.traffic.codecs.innovarytech.InnoTechAbstractHeader.WhichFieldWithCol;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TimeUtils.DateTimeElements;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.processor.TurningMovementData.CrossingDir;
import com.wellalin.traffic.processor.TurningMovementData.TurningMovementDir;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.ChannelDirEnum;

import java.io.File;
import java.util.ArrayList;

public class TMCExcelInnovaryIntersectionReportDecoder extends ExcelTrafficFileDecoder {

	/**
	 * Row that holds the "site code" prompt; the station ID value is read from the same row.
	 */
	static final int SITE_CODE_ROW = 4;

	/**
	 * The cast relies on doProduceTM in this class always returning an InnoTechTMCF.
	 */
	public InnoTechTMCF load(File rawFile) throws Exception {
		Spreadsheet ss = Spreadsheet.create(rawFile, true);
		return (InnoTechTMCF)doProduceTM(ss);
	}
	
	/**
	 * Alternative sheet names, tried in order by getFirstMatchingSheet, so variant spellings of
	 * the tab still match.
	 */
	enum CrossingSheetsEnum {
		ped			{ public String[] getSheetNames(){ return new String[]{"Pedestrians","Pedestrian","Pedestrains"}; } },
		bike		{ public String[] getSheetNames(){ return new String[]{"Cyclists Crossing"}; } }
		;
		public abstract String[] getSheetNames();
	}

	@Override
	public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception {
		// The header is always taken from the first sheet, whatever its name.
		WorkSheet ws = spreadSheet.getSheet(0);
		return decodeHeader(ws);
	}

	public static InnoTechIntersectionHeader decodeHeader(WorkSheet ws) {
		InnoTechIntersectionHeader result = new InnoTechIntersectionHeader();
		decodeHeader(ws, result.attributes, result.movementSheetSchema);
		return result;
	}
	
	public static class InnoTechIntersectionHeader extends InnoTechAbstractHeader {
		@Override
		public boolean hasData() {
			// Both a non-empty station ID and a positive date are required; canInterpret relies on
			// this to accept a file.
			return (this.getStationID().length()>0 && this.getDate()>0);
		}
	}
	
	
	/**
	 * Fills sheetSchema with the located columns and rows, then reads attribute cells relative to
	 * them; if the schema is not set after the search, the attributes are left untouched.
	 */
	public static void decodeHeader(WorkSheet ws, InnoTechAbstractHeaderAttributes result, SheetSchema sheetSchema) {
		//essentially require a cell with the text as given which sets the loc for all the data..
		
		for(int col=0; col<2; col++) {
			String value = ws.asString(col, SITE_CODE_ROW).trim().toLowerCase();
			if (value.equals("site code")) {
				sheetSchema.headerNamesCol = col;//of the site code prompt
				break;
			}
		}
		// Looks at up to four columns to the right of the prompt for the first non-blank value,
		// e.g. prompt in column 0 means columns 1 to 4 are checked.
		for(int col=sheetSchema.headerNamesCol + 1; col<sheetSchema.headerNamesCol + 5; col++) {
			String value = Nullifier.nullify(ws.asString(col, SITE_CODE_ROW));
			if (value!=null) {
				sheetSchema.headerValuesCol = col;//at first col with a value
				break;
			}
		}
		
		sheetSchema.dataTitleRow = ws.getRowContaining(0, "time", 10, 20);//assumes times in col A, "time" header is within 10-20 rows
		if (sheetSchema.dataTitleRow>=0) {
			String firstValueShouldBeTime = ws.asString(0, sheetSchema.dataTitleRow+1);
			if (Nullifier.nullify(firstValueShouldBeTime)==null) sheetSchema.numberOfTitleRows=2;//it'll be blank...
		}

		// Nothing below runs unless the positions found satisfy isSet, so the fixed-row reads
		// never use an unlocated column.
		if (!sheetSchema.isSet()) return;
		//work out where we are..
		
		long study_project_id = 0;
		try {
			// Exceptions are swallowed, so a non-numeric cell (and a genuine 0) leaves the id at 0
			// and falls through to the text path.
			study_project_id = ws.asLong(sheetSchema.headerValuesCol, 1);
			result.Study_Name = Long.toString(study_project_id);
		}catch(Exception ex) {}
		if (study_project_id==0) {
			//if not numeric, try the trimmed text, else keep the raw text
			try {
				String value = ws.asString(sheetSchema.headerValuesCol, 1).trim();
				// A padded number such as " 1234 " becomes "1234"; if parsing fails, the raw
				// untrimmed text is kept.
				result.Study_Name = Long.toString(Long.parseLong(value));
			}catch(Exception ex) {
				result.Study_Name = ws.asString(sheetSchema.headerValuesCol, 1);
			}
		}
		// Date, start time, station ID, type and classification come from fixed rows 2, 3,
		// SITE_CODE_ROW, 9 and 10 of the value column.
		result.Start_Date = ws.asDate(sheetSchema.headerValuesCol, 2);
		result.Start_Time = ws.asString(sheetSchema.headerValuesCol, 3);
		result.stationID = ws.asString(sheetSchema.headerValuesCol, SITE_CODE_ROW);

		result.Type = ws.asString(sheetSchema.headerValuesCol, 9);
		result.Classification = ws.asString(sheetSchema.headerValuesCol, 10);
		
		// The interval is set to 15 without reading it from the sheet.
		result.IntervalMins = 15; //fixed, and should be anyway if reading from the header..
		
		if (sheetSchema instanceof CrossingSheetSchema) {
			CrossingSheetSchema crossingSheetSchema = (CrossingSheetSchema)sheetSchema;
			//each leg title (two rows above the field titles) starts a group of field columns, legs taken clockwise from north
			ChannelDirEnum[] allDirs = ChannelDirEnum.getClockwise(ChannelDirEnum.n);
			int legindex = -1;
			int legtitlecol = 0;
			String legtitle = null;
			String fieldtitle = null;
			LegWithFields lwf = null;
			// Scans columns from 1 until a blank field title; a leg title opens a new leg, and
			// field columns without one join the current leg. E.g. leg titles in columns 1 and 3
			// with fields in columns 1–4 give the first direction columns 1 and 2, and the next
			// clockwise direction columns 3 and 4.
			while(true) {
				legtitlecol++;
				legtitle = Nullifier.nullify(ws.asString(legtitlecol, crossingSheetSchema.dataTitleRow-2));//starting from col 1
				fieldtitle = Nullifier.nullify(ws.asString(legtitlecol, crossingSheetSchema.dataTitleRow));//starting from col 1
				if (fieldtitle==null) break;
				if (legtitle!=null) {
					legindex++;
					lwf = new LegWithFields(allDirs[legindex]);
					crossingSheetSchema.legOrdering.add(lwf);
				}
				lwf.addField(legtitlecol, WhichField.fromName(fieldtitle));
			}
		}
	}

	


	@Override
	public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception {
		// Safe to cast, because decodeHeader above returns an InnoTechIntersectionHeader.
		InnoTechAbstractHeader header = (InnoTechAbstractHeader)decodeHeader(spreadSheet);
		return header.toMetaData();
	}
	@Override
	public String[] getTabularMetaDataHeader() {
		InnoTechAbstractHeader header = new InnoTechAbstractHeader();
		return header.getTabularMetaDataHeader();
	}

	@Override
	public TurningMovementData doProduceTM(Spreadsheet spreadSheet) throws Exception {
		InnoTechIntersectionHeader header = (InnoTechIntersectionHeader)decodeHeader(spreadSheet);
		
		InnoTechTMCF result = new InnoTechTMCF(header);
		
		// Sheets are looked up for every class; missing ones are skipped, and each found sheet's
		// per-movement totals are merged into the result.
		for(InnoTechClassSystem vehClass:InnoTechClassSystem.values()) {
			WorkSheet sheet = spreadSheet.getFirstMatchingSheet(vehClass.getAltNames());//will be null if not exists
			if(sheet!=null) {
				TMCInnovaryCountsByMovement totalCountsByMovementForClass = readVehicleTab(sheet,vehClass,result);
				result.addTotalCountsByMovement(totalCountsByMovementForClass);
			}
		}

		// Both 0-based class indices go to each call; the boolean chooses the pedestrian or the
		// cyclist schema stored in the header.
		readCrossingTab(CrossingSheetsEnum.ped.getSheetNames(), spreadSheet, result,true,InnoTechClassSystem.Pedestrians.getID()-1,InnoTechClassSystem.Cyclists.getID()-1);
		
		readCrossingTab(CrossingSheetsEnum.bike.getSheetNames(), spreadSheet, result,false,InnoTechClassSystem.Pedestrians.getID()-1,InnoTechClassSystem.Cyclists.getID()-1);
		
		// Runs after the crossing sheets, so a leg with zero turning counts but a recorded
		// crossing is kept.
		result.removeLegsWithNoData();
		return result;
	}

	@SuppressWarnings("unused")
	private void readCrossingTab(String[] sheetNames, Spreadsheet spreadSheet, InnoTechTMCF result, boolean pedOrBike,int vehClassPed, int vehClassBike) {
		WorkSheet sheet = spreadSheet.getFirstMatchingSheet(sheetNames);
		if (sheet==null) return;
		CrossingSheetSchema crossingSheetSchema = pedOrBike? result.header.pedCrossingSheetSchema: result.header.bikeCrossingSheetSchema;
		// The schema is decoded from the crossing sheet only once; decoding also rewrites the
		// shared header attributes with this sheet's values.
		if (!crossingSheetSchema.isSet()) {
			decodeHeader(sheet, result.header.attributes,crossingSheetSchema);
		}
		int row1 = crossingSheetSchema.getFirstRowOfValues();
		// Rows are read until column A no longer gives a number; the decimal time is combined with
		// the header date.
		for(Double timeStr = sheet.asDouble('A', row1); timeStr!=null; timeStr=sheet.asDouble('A', row1)) {
			DateTimeElements dateTime = new DateTimeElements();
			dateTime.setYMDH(TimeUtils.newCalendar(result.header.getDate()));
			dateTime.setHM(timeStr);
			// Columns are walked by position from column 1, one step per field, in the same leg
			// and field order decodeHeader recorded.
			int colCount = 1;
			for(LegWithFields approachDir:crossingSheetSchema.legOrdering) {
				for(WhichFieldWithCol fieldWithCol:approachDir.fields) {
					boolean hidden = sheet.isColumnHidden(colCount);
					Integer count = asInteger(sheet,colCount,row1);
					if (count!=null) {
						// Cyclist and combined pedestrian counts are added with no crossing
						// direction and a true flag; clockwise and anticlockwise pedestrian counts
						// carry their direction and a false flag. Only positive counts are stored,
						// so a leg's crossing is created at its first positive count.
						switch(fieldWithCol.f) {
						case Cyclists:
							if (count>0) {
								if (!result.hasCrossing(approachDir.Leg)) {
									result.addCrossing(approachDir.Leg.getCode(),true);
								}
								result.addCrossingCount(approachDir.Leg,null,dateTime.hour,dateTime.minute,vehClassBike,(int)count);
							}
							break;
						case Peds_Combined:
							if (count>0) {
								if (!result.hasCrossing(approachDir.Leg)) {
									result.addCrossing(approachDir.Leg.getCode(),true);
								}
								result.addCrossingCount(approachDir.Leg,null,dateTime.hour,dateTime.minute,vehClassPed,(int)count);
							}
							break;
						case Peds_CW:
							if (count>0) {
								if (!result.hasCrossing(approachDir.Leg)) {
									result.addCrossing(approachDir.Leg.getCode(),false);
								}
								result.addCrossingCount(approachDir.Leg,CrossingDir.crossing_cw,dateTime.hour,dateTime.minute,vehClassPed,(int)count);
							}
							break;
						case Peds_CCW:
							if (count>0) {
								if (!result.hasCrossing(approachDir.Leg)) {
									result.addCrossing(approachDir.Leg.getCode(),false);
								}
								result.addCrossingCount(approachDir.Leg,CrossingDir.crossing_acw,dateTime.hour,dateTime.minute,vehClassPed,(int)count);
							}
							break;
						}
					}
					colCount++;
				}
			}
			row1++;
		}
	}
	
	/**
	 * Returns null for a blank cell (after trimming) so callers can tell an empty cell from zero;
	 * otherwise defers to the sheet's integer read.
	 */
	private Integer asInteger(WorkSheet sheet,int col_0, int rowStartsAt1) {
		String s = sheet.asString(col_0, rowStartsAt1).trim();
		if (s.length()>0) {
			return sheet.asInteger(col_0, rowStartsAt1);
		}
		return null;
	}
	
	/**
	 * For each row, reads eight cells per approach and records positive counts as turns. The
	 * column is legCount × approachOrdering.size() + d + 1; with four approaches, leg 1 and d 0
	 * give column 5. Only the first movementOrdering.size() of the eight cells are used.
	 */
	private TMCInnovaryCountsByMovement readVehicleTab(WorkSheet sheet, InnoTechClassSystem vehClass, InnoTechTMCF result) {
		TMCInnovaryCountsByMovement numberOfMovementsByLeg = new TMCInnovaryCountsByMovement(vehClass,sheet.getSheetName());

		int row = result.header.movementSheetSchema.getFirstRowOfValues();
		for(Double timeStr = sheet.asDouble('A', row); timeStr!=null; timeStr=sheet.asDouble('A', row)) {
			DateTimeElements dateTime = new DateTimeElements();
			dateTime.setYMDH(TimeUtils.newCalendar(result.header.getDate()));
			dateTime.setHM(timeStr);//decimal time
			int legCount = 0;
			for(ChannelDirEnum leg:numberOfMovementsByLeg.approachOrdering) {
				Integer[] movementCounts = new Integer[8];
				for (int d = 0; d < 8; d++) {
					movementCounts[d] = asInteger(sheet,legCount * numberOfMovementsByLeg.approachOrdering.size() + d + 1,row);
				}
				for(int tm=0; tm<numberOfMovementsByLeg.movementOrdering.size(); tm++) {
					if(movementCounts[tm]!=null) {
						int count = movementCounts[tm];
						if (count > 0) {
							TurningMovementDir tmDir = numberOfMovementsByLeg.movementOrdering.get(tm);
							// The departure leg follows from the movement direction and the
							// approach code; the turn is registered once, before any count is
							// added to it.
							int departLeg = tmDir.getDepartureDir(leg.getCode());//0-based
							if (!result.hasTurn(leg.getCode(), departLeg)) {
								result.addTurningMovement(leg.getCode(), departLeg);
							}
							result.addTurningMovementCount(leg.getCode(), tmDir, dateTime.hour, dateTime.minute, vehClass.getID() - 1, count);
							// Running totals per approach and movement; they are returned and
							// merged into the result's countsByMovement.
							numberOfMovementsByLeg.values[legCount][tm] += count;
						}
					}
				}
				legCount++;
			}
			row++;
		}
		return numberOfMovementsByLeg;
	}
	
	/**
	 * Any Throwable, including a failed cast or an unreadable sheet, counts as "cannot interpret".
	 */
	public boolean canInterpret(byte[]data) { 
		try {
			Spreadsheet ss = Spreadsheet.create(data);
			InnoTechIntersectionHeader header = (InnoTechIntersectionHeader)decodeHeader(ss);
			return header.hasData();
		}catch(Throwable e) {
			return false;
		}
	}
	
	public static class InnoTechTMCF extends TurningMovementData {
		public final InnoTechIntersectionHeader header;
		/**
		 * Starts as TMC1; addTotalCountsByMovement switches it when Bus or Cyclists sheets are
		 * merged.
		 */
		public InnoTechClassSystemSet useSet = InnoTechClassSystemSet.TMC1;//since may detect pedestrian and bike data.
		public InnoTechTMCF(InnoTechIntersectionHeader header) {
			// One class slot for each InnoTechClassSystem value; the interval comes from the
			// header.
			super(header.getDate(), InnoTechClassSystem.values().length,header.attributes.IntervalMins/*int _nIntervalInMins*/);
			this.header = header;
		}
		/**
		 * Stays -1 until a class sheet is merged, and getVehicleClassNamesInWKOrder returns null
		 * in that case.
		 */
		private int maxRawVehicleClass = -1;
		TMCInnovaryCountsByMovement countsByMovement;
		private void setVehicleClassname(TMCInnovaryCountsByMovement counts) {
			if (counts.vehicleClass.getID()>maxRawVehicleClass) maxRawVehicleClass = counts.vehicleClass.getID();
		}
		public String[] getVehicleClassNamesInWKOrder() {
			if (maxRawVehicleClass<0) return null;
			// Sized to the highest WK index plus one so 1-based IDs index it directly; slot 0 and
			// unused slots stay null.
			String[] result = new String[1+useSet.WK.getHighIndex()];
			int[] wkids = useSet.getWKClassIDs_1based();
			for(int i=0; i<wkids.length; i++) {
				int wkClassID = wkids[i];
				result[wkClassID] = useSet.getRawNameForWKClass(wkClassID);
			}
			return result;
		}
		
		
		/**
		 * The first call creates the aggregate using the first class merged. Bus selects TMC2 and
		 * Cyclists TMC3, so if both are present, whichever is merged later decides the set.
		 */
		private void addTotalCountsByMovement(TMCInnovaryCountsByMovement countsByMovementForClass) {
			if (this.countsByMovement==null) {
				this.countsByMovement = new TMCInnovaryCountsByMovement(countsByMovementForClass.vehicleClass,countsByMovementForClass.vehicleClass.getTabName());
			}
			if (countsByMovementForClass.vehicleClass == InnoTechClassSystem.Bus) {
				useSet = InnoTechClassSystemSet.TMC2;
			}
			if (countsByMovementForClass.vehicleClass == InnoTechClassSystem.Cyclists) {
				useSet = InnoTechClassSystemSet.TMC3;
			}

			this.countsByMovement.add(countsByMovementForClass);
			setVehicleClassname(countsByMovementForClass);
		}
		private void removeLegsWithNoData() {
			// With no vehicle sheet merged, no legs are removed.
			if (countsByMovement==null) return;
			ArrayList<ChannelDirEnum> legsWithNoData = new ArrayList<ChannelDirEnum>();

			//screening out those with no counts and no crossing.
			for(ChannelDirEnum approach:countsByMovement.approachOrdering) {
				// A leg is removed only when its summed turning counts are zero and it has no
				// crossing.
				if (countsByMovement.sumApproach(approach)==0) {
					if (!this.hasCrossing(approach)) {
						legsWithNoData.add(approach);
					}
				}
			}
			for(ChannelDirEnum leg:legsWithNoData) {
				super.removeLeg(leg.getCode());
			}
		}
	}

}
