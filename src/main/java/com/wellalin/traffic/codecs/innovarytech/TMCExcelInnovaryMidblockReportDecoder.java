/*
 * Reads a midblock spreadsheet into per-lane counts, keyed by the interval start time in
 * milliseconds. The header and lane names come from the pedestrian sheet if present, otherwise
 * from the first motorized class tab found, using the intersection decoder's static decodeHeader
 * for positions. doProduceNormal then takes the station ID from the file name, loads each class
 * tab and the pedestrian sheet, and adds their counts into shared lane-by-class arrays. Results
 * are read back through getTallies, getTimes and getHourTimes.
 */
package com.wellalin.traffic.codecs.innovarytech;

import com.wellalin.traffic.codecs.qualitycounts.QualityCountsReportDecoder;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TimeUtils.DateTimeElements;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TMCExcelInnovaryMidblockReportDecoder extends ExcelTrafficFileDecoder {

	/**
	 * This fixed set decides which tabs are read and the width of each lane's class array.
	 */
	private final InnoTechClassSystemSet useClassSet = InnoTechClassSystemSet.MB_MotorizedOnly;
	
	public InnoTechMBF load(File rawFile) throws Exception {
		Spreadsheet ss = Spreadsheet.create(rawFile, true);
		return (InnoTechMBF)doProduceNormal(ss);
	}

	
	@Override
	public SpreadsheetHeader decodeHeader(Spreadsheet spreadSheet) throws Exception {
		InnoTechMBHeader result = new InnoTechMBHeader();
		// isOk records whether any lane name was accepted; canInterpret requires it.
		result.isOk = decodeHeader(spreadSheet,result);
		return result;
	}

	/**
	 * A pedestrian sheet takes priority; otherwise the first existing tab among the raw classes,
	 * in set order, is used.
	 */
	private boolean decodeHeader(Spreadsheet spreadSheet, InnoTechMBHeader result) {
		WorkSheet ws;
		ws = spreadSheet.getFirstMatchingSheet(TMCExcelInnovaryIntersectionReportDecoder.CrossingSheetsEnum.ped.getSheetNames());
		if (ws!=null) {
			result.pedSheetName = ws.getSheetName();
			//a pedestrian sheet decides the header, other sheets are not checked.
			return decodeHeader(ws,result);
		}
		for(InnoTechClassSystem cs:useClassSet.getRaw()) {
			ws = spreadSheet.getSheet(cs.getTabName());
			if (ws!=null) {
				boolean didSet = decodeHeader(ws,result);
				return didSet;
			}
		}
		return false;
	}
	/**
	 * Returns true only when the schema is located and at least one title cell in columns 1–8
	 * gives a name that setLane accepts.
	 */
	private boolean decodeHeader(WorkSheet ws, InnoTechMBHeader result) {
		if (ws==null) return false;
		TMCExcelInnovaryIntersectionReportDecoder.decodeHeader(ws,result.attributes,result.movementSheetSchema);
		if (!result.movementSheetSchema.isSet()) return false;

		//lane names are read from the data title row; assumes at most 8 lanes
		boolean didSetTotal = false;
		boolean[] didSet = new boolean[8];
		for(int id=0; id< 8; id++) {
			String name = ws.asString(id+1, result.movementSheetSchema.dataTitleRow).trim();
			if (name.length()>0) {
				didSet[id] = result.setLane(id, name);
				if (didSet[id]) {
					didSetTotal = true;
				}
			}
		}
		return didSetTotal;
	}

	@Override
	public MetaDataFieldList getTabularMetaData(Spreadsheet spreadSheet) throws Exception {
		InnoTechMBHeader header = (InnoTechMBHeader)decodeHeader(spreadSheet);
		return header.toMetaData();
	}
	@Override
	public String[] getTabularMetaDataHeader() {
		InnoTechMBHeader header = new InnoTechMBHeader();
		return header.getTabularMetaDataHeader();
	}

	public boolean canInterpret(byte[]data) { 
		try {
			Spreadsheet ss = Spreadsheet.create(data);
			InnoTechMBHeader header = (InnoTechMBHeader)decodeHeader(ss);
			return header.hasData() && header.isOk;
		}catch(Throwable ex) {
			return false;
		}
	}

	@Override
	public SpreadsheetNormalTallyData doProduceNormal(Spreadsheet spreadSheet) throws Exception {
		InnoTechMBF result = new InnoTechMBF();
		
		// The result is ignored here, so loading goes ahead even if no lane was accepted.
		decodeHeader(spreadSheet,result.header);

		//the file name may start with the site ID, followed by a space
		int p = spreadSheet.rawFile.getName().indexOf(' ');
		// E.g. "S12 north.xlsx" gives "S12"; a name with no space keeps the header's station ID.
		if (p>-1) {
			result.header.attributes.stationID = spreadSheet.rawFile.getName().substring(0,p);
		}
		
		for(InnoTechClassSystem cs:useClassSet.getRaw()) {
			WorkSheet ws = spreadSheet.getSheet(cs.getTabName());
			if(ws!=null) {
				// The enum ordinal is used as the class column in each lane array.
				loadClassSheet(ws,result.header,cs.ordinal(),result.classData);
			}
		}
		if (result.header.hasPeds()) {
			WorkSheet ws = spreadSheet.getSheet(result.header.pedSheetName);
			// loadClassSheet returns at once if this index is negative, so the set can leave
			// pedestrians out.
			loadClassSheet(ws,result.header,useClassSet.rawpedestrianIndex_0,result.classData);
		}

		return result;
	}

	private void loadClassSheet(WorkSheet ws, InnoTechMBHeader header, int rawClassID_0, Map<Long,int[][]> classData) {
		if (rawClassID_0<0) return;
		int row = header.movementSheetSchema.getFirstRowOfValues();
		// Stops at the first blank time cell; times are parsed as text, unlike the decimal times
		// of the intersection decoder.
		for(String timeStr = ws.asString('A', row); timeStr.length()>0; timeStr=ws.asString('A', row)) {
			DateTimeElements dateTime = new DateTimeElements();
			dateTime.setYMDH(TimeUtils.newCalendar(header.getDate()));
			QualityCountsReportDecoder.setTime(timeStr,dateTime);
			dateTime.reCompute();

			// Rows from different sheets with the same time share one array, so their counts add
			// up.
			int[][]vehClassesPerLane = classData.get(dateTime.getTimeInMillis());
			if (vehClassesPerLane==null) {
				vehClassesPerLane = new int[header.numberOfPossibleLanes()][useClassSet.getRaw().length];
				classData.put(dateTime.getTimeInMillis(), vehClassesPerLane);
			}
			for(int laneID=0; laneID<header.numberOfPossibleLanes(); laneID++) {
				if (header.hasLane(laneID)) {
					Integer count = ws.asInteger(laneID+1, row);
					// Null, zero and negative cells are skipped; lane n is read from column n+1.
					if (count!=null && count>0) {
						vehClassesPerLane[laneID][rawClassID_0] += count;
					}
				}
			}
			
			row++;
		}
	}

	public static class InnoTechMBF implements SpreadsheetNormalTallyData {
		public final InnoTechMBHeader header = new InnoTechMBHeader();
		final Map<Long,int[][]> classData = new HashMap<Long,int[][]>();

		@Override
		public void toHourlyTallyRecords(List<HourlyTallyRecord> list) throws Exception {
		}
		
		/**
		 * Returns null when no row had that time; the array returned is the stored one, not a
		 * copy.
		 */
		public int[][]getTallies(long time){
			return classData.get(time);
		}

		public WKClassificationSystemName getClassSystem() {
			if (header.hasPeds())return WKClassificationSystemName._cartruckped;
			return WKClassificationSystemName._cartruck;
		}

		public List<Long>getTimes(){
			ArrayList<Long> result = new ArrayList<Long>();
			result.addAll(classData.keySet());
			Collections.sort(result);
			return result;
		}
		/**
		 * Gives the distinct hour starts in ascending order, e.g. 08:00, 08:15 and 09:00 give
		 * 08:00 and 09:00.
		 */
		public List<Long>getHourTimes(){
			HashSet<Long> hours = new HashSet<Long>();
			List<Long> times = getTimes();
			for(Long time:times) {
				Long h = RawFmtUtils.trimHour(time).getTimeInMillis();
				hours.add(h);
			}
			ArrayList<Long> result = new ArrayList<Long>();
			result.addAll(hours);
			Collections.sort(result);
			return result;
		}
	}



}
