/*
 * Turns a spreadsheet of traffic counts into one ADT_Record per station id. Each row from firstRow
 * on gives a station id, direction, start time, duration and volume in columns set by the F
 * switch, with the time pattern from the D switch. loadMap reads the sheet twice: getStationIDs
 * collects the ids so searchStations can fetch the stations in one call, then each row is decoded
 * into the record for its id. Both passes stop at the first row whose id reads as zero or less, so
 * they cover the same rows.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.FileDecoderException;
import com.wellalin.traffic.processor.OneValueTrafficFileDecoder;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class XLSTableDecoder extends OneValueTrafficFileDecoder {
	@Override
	public TrafficFileDecoderInfo getInfo() {
		// A fresh info object is built on each call, describing the two switches that configSet
		// reads.
		TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);
		result.setFormatAsSpreadsheet();
		result.key = "tai_genericxls";
		result.description = "Wellalin Generic XLS";
		result.dataTypes.setWIMStandardProperties(true);
		result.setVendor(EquipmentVendor.Wellalin);
		result.device = "Various";
		result.setChannel(1, 8);
		
		DecoderConfigurationSwitch sw;

		sw = DecoderConfigurationSwitch.createAsEnumerated('F', new String[0], null);
		sw.heading = "Field Index";
		sw.description = "CSV list of integers representing rows or columns, used to locate traffic data in the spreadsheet";
		sw.algorithm = "The format is: firstRow,stationIDCol,directionCol,startTimeCol,durationCol,volumeCol,sheetName";
		result.addDecoderSwitch(sw);

		sw = DecoderConfigurationSwitch.createAsEnumerated('D', new String[0], null);
		sw.heading = "Date Format";
		sw.description = "Date/time format used in the startTimeCol";
		result.addDecoderSwitch(sw);

		return result;
	}
	
	private final Config config = new Config();
	
	@Override
	protected void configSet(DecoderConfigurationData data) throws Exception {
		// The seven items are read in order. A shorter list leaves the rest as they were:
		// "2,0,1,3,4,5" sets six columns and keeps sheetName null, so sheet index 0 is used. A
		// non-numeric item throws NumberFormatException, after the items before it were already
		// stored.
		String fieldData = data.getEnumeratedSwitch('F', null);
		if (fieldData != null) {
			String[] fields = StringTool.split(fieldData, ',');
			int i = 0;
			try {
				config.firstRow = Integer.parseInt(fields[i++]);
				config.stationIDCol = Integer.parseInt(fields[i++]);
				config.directionCol = Integer.parseInt(fields[i++]);
				config.startTimeCol = Integer.parseInt(fields[i++]);
				config.durationCol = Integer.parseInt(fields[i++]);
				config.volumeCol = Integer.parseInt(fields[i++]);
				config.sheetName = fields[i++];
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
		}
		
		String dateFormat = data.getEnumeratedSwitch('D', null);
		// Without a D switch the pattern stays the year/month/day/hour-minute default from Config.
		if (dateFormat != null) {
			config.setTimeFormat(dateFormat);
		}
	}
	
	@Override
	protected Collection<ADT_Record> doProcess(File rawTrafficDataFile, WimnetProgressMeter.MeterCounter meter) throws Exception {
		Workbook wb=null;
		// The stream is closed whether or not the workbook loads. Only IllegalArgumentException is
		// rewrapped, at position 0; other exceptions pass through unchanged.
		InputStream inp=new FileInputStream(rawTrafficDataFile);
		try {
			try {
				wb = WorkbookFactory.create(inp);
				Map<String,ADT_Record> map = loadMap(wb);
				return map.values();
			} finally {
				inp.close();
			}
		} catch(IllegalArgumentException iae) {
			throw new FileDecoderException(rawTrafficDataFile, 0L, iae.getMessage());
		}
	}


	private Map<String,ADT_Record> loadMap(Workbook wb) throws Exception {
		HashMap<String,ADT_Record> map = new HashMap<>();
		
		// Ids may repeat here, one entry per row.
		List<String> stationIDs = getStationIDs(wb);
		StationList stations = new StationList();
		try {
			searchStations(stationIDs, stations);
		} catch(Exception ex) {
			// The flag starts true and nothing here changes it, so a failed station search stops
			// the load.
			if (config.throwExceptionIfTrafficServerNotStarted) {
				throw ex;
			}
		}
		Sheet sheet=null;
		if (config.sheetName!=null) {
			sheet = wb.getSheet(config.sheetName);
		} else {
			sheet = wb.getSheetAt(config.sheetNum);
		}
		int idx = config.firstRow;
		while(true) {
			// A missing row, a blank or non-numeric id cell and an id of zero or less all read as
			// at most zero, which ends the data.
			Row row = sheet.getRow(idx);
			int id = this.getCellNumber(row, config.stationIDCol);
			if (id<=0) {
				break;
			}
			String stationId = Integer.toString(id);
			ADT_Record rec = map.get(stationId); 
			// A record is made once per station id, and later rows with that id reuse it.
			if (rec==null) {
				TrafficMonitoringStation tms = stations.getSiteFromClientId(stationId);
				rec = new ADT_Record();
				// Any exception raised while finding the station's direction, including from
				// channelNotFound, is kept in rec.exception and decoding goes on.
				try {
					Compass c = tms.getLoggingPositions().getPosition(0).getDirection();
					int dirCode = c.code();
					// codes 1 and 5 are treated as a north/south station
					if (dirCode==1 || dirCode==5) {
						String dir = getDirection(row);
						// An east or west row for a north/south station calls channelNotFound;
						// only the first row of each station is checked.
						if (dir.length()>0 && (dir.charAt(0)=='e'||dir.charAt(0)=='w')) {
							ThrowWimnetException.channelNotFound(0, tms);
						}
						rec.northSouth_or_eastWest = true;
					} else {
						rec.northSouth_or_eastWest = false;
					}
				} catch(Exception ex) {
					rec.exception = ex;
				}
			}
			// A row that fails to decode stops the file with its spreadsheet row number.
			try {
				decodeLine(rec, row);
				map.put(stationId, rec);
			} catch(Exception ex) {
				// idx is zero-based, so the row at idx 4 is reported as row 5.
				throw new FileDecoderException(null, idx + 1, null, ex);
			}
			idx++;
		}
		
		return map;
	}

	/**
	 * Uses the same sheet choice and stop rule as loadMap.
	 */
	private List<String> getStationIDs(Workbook wb) throws Exception {
		Sheet sheet=null;
		if (config.sheetName!=null) {
			sheet = wb.getSheet(config.sheetName);
		} else {
			sheet = wb.getSheetAt(config.sheetNum);
		}
		ArrayList<String> stationIDs = new ArrayList<>();
		int idx = config.firstRow;
		while(true) {
			Row row = sheet.getRow(idx);
			int id = this.getCellNumber(row, config.stationIDCol);
			if (id<=0) {
				break;
			}
			String stationId = Integer.toString(id);
			stationIDs.add(stationId);
			idx++;
		}
		return stationIDs;
	}

	private void searchStations(List<String> stationIDs, StationList result) throws Exception {
		String[] idArray = new String[stationIDs.size()];
		stationIDs.toArray(idArray);

		// Stations found for the ids are added to result, which loadMap then searches by client
		// id.
		WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDLIST, idArray, false, true, -1, result);
	}
	
	private void decodeLine(ADT_Record result, Row row) throws ParseException {
		// Each row of the same station overwrites these fields on the shared record, so the last
		// row's start time and duration win.
		result.stationID = Integer.toString(getCellNumber(row, config.stationIDCol));
		// startTimeCol must hold text. getCellString calls getStringCellValue, so a numeric or
		// date-typed cell makes this row, and so the file, fail.
		GregorianCalendar gc = TimeUtils.newCalendar(config.timeFormat.parse(getCellString(row, config.startTimeCol)).getTime());
		result.startDate.setYMDH(gc);
		result.numHours = getCellNumber(row, config.durationCol);
		int volume = getCellNumber(row, config.volumeCol);
		String dir = getDirection(row);
		// The direction is lower-cased, so "North" goes to volume_dirNE. An empty direction splits
		// the volume with integer division: 7 gives 3 each way. Any other first letter leaves both
		// volumes as they were. Volumes are assigned, not added, so a later row for the same
		// direction replaces an earlier one.
		if (dir.length()==0) {
			result.volume_dirNE = volume / 2;
			result.volume_dirSW = volume / 2;
		} else if (dir.charAt(0)=='n' || dir.charAt(0)=='e') {
			result.volume_dirNE = volume;
		} else if (dir.charAt(0)=='s' || dir.charAt(0)=='w') {
			result.volume_dirSW = volume;
		}
	}
	
	private String getDirection(Row row) {
		// Lower-cases and trims the cell text, so " East" becomes "east".
		String dir = getCellString(row, config.directionCol);
		if (dir==null) {
			dir = "";
		} else {
			dir = dir.toLowerCase().trim();
		}
		return dir;
	}
	
	private String getCellString(Row row, int col) {
		// A missing cell gives an empty string; a null row throws, which getCellNumber catches.
		Cell c = row.getCell(col);
		if (c!=null) {
			return c.getStringCellValue().trim();
		}
		return "";
	}
	
	private int getCellNumber(Row row, int cell) {
		// A numeric cell is truncated to int, so 12.9 gives 12. Otherwise the cell's text is
		// parsed, and any failure gives 0, which the station id scans take as the end of data.
		try {
			return (int)row.getCell(cell).getNumericCellValue();
		} catch(Exception ex) {
			try {
				return Integer.parseInt(getCellString(row, cell).trim());
			} catch(Exception ex2){
				return 0;
			}
		}
	}

	@Override
	public StationList readStations(File rawTrafficDataFile) throws Exception {
		return null;
	}

	
	/**
	 * Row and column numbers are zero-based indexes passed to Sheet.getRow and Row.getCell, so
	 * firstRow 1 skips the sheet's first row and stationIDCol 1 is column B.
	 */
	private static class Config {
		public String sheetName;
		public int sheetNum = 0;
		public int firstRow = 1;
		public int stationIDCol = 1;
		public int directionCol = 2;
		public int startTimeCol = 4;
		public int durationCol = 5;
		public int volumeCol = 6;
		/**
		 * The pattern has no separator between hour and minute, so 0730 parses as 07:30.
		 */
		public SimpleDateFormat timeFormat = TimeUtils.simpleDateFormat("yyyy/MM/dd/HHmm");
		
		public void setTimeFormat(String value) {
			timeFormat = TimeUtils.simpleDateFormat(value);
		}
		
		private boolean throwExceptionIfTrafficServerNotStarted = true;
	}
}
