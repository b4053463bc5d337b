/*
 * Decodes a TrafficVision binned daily camera CSV. The '#' header lines fill a TVHeader, each
 * remaining line becomes a TVDataLine of per-side totals, and a matching vehicle log in the same
 * directory, when present, adds vehicle records and restart times to the same
 * TVDailyArchivedDataFile. doProduce then forwards tallies, vehicle records and a restart count to
 * the TrafficFileDecoder superclass. The date comes from the file name, while station ID and
 * tabular metadata come from rereading the header.
 */
package com.caldelin.wim.trafficvision;

import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.WholeDirectoryIdentifier;
import com.ixnovia.io.StringTool;

import java.io.File;

public class TrafficVisionDailyCameraFile extends TrafficFileDecoder {

	
	
	public TrafficVisionDailyCameraFile(){
		super.getInfo().key             = "tv_tmct";
		super.getInfo().description     = "TrafficVision TMC - Binned";
		super.getInfo().dataTypes       .setWIMStandardProperties(false);
		super.getInfo().dataTypes       .hasWeight   = false;
		super.getInfo().setVendor       (EquipmentVendor.TrafficVision);
		super.getInfo().device          = "TMC";
		super.getInfo().setFormatAsText (true);
		super.getInfo().setChannel      (1, 12); 
		super.getInfo().canExtractTabularMetaData = true;

	}





	@Override
	public void doProduce(String rawFile) throws Exception {
		File binnedFile = new File(rawFile);

		// Lines starting with '#' form the header; the first other line begins the records.
		TrafficTextFileReader reader = new TrafficTextFileReader(binnedFile, TVCodes.COMMENT);
		TVDailyArchivedDataFile data = new TVDailyArchivedDataFile();
		try {
			decodeHeader(reader.getHeaderLines(), data.header);
			// A malformed line throws out of the loop, and the finally block still closes the
			// file.
			while (reader.ready()){
				TVDataLine dataLine = decodeLine(reader.readLine());
				data.trecs.add(dataLine);
			}
		}
		finally {
			reader.close();
		}
		
		
		File vlogFile = TVCodes.getVehicleLogDataFile(binnedFile);
		if (vlogFile.exists()){
			// we fill the same data structure
			TrafficVisionVLogCSVDecoder decoder = new TrafficVisionVLogCSVDecoder();
			decoder.load(vlogFile, data.vrecs, data.restartEvents);
		}


		
           // we have two parallel data sources here, so we use the one of the parsers to help us here
		super.goForward(data.toHourlyTallies(), LocationBindingMethod.DirAndPurpose);
		super.goForwardVehicleRecordBuilder(data.vrecs, LocationBindingMethod.ChannelOnly);
		// The restarts property is sent only when the log held at least one restart marker.
		if (data.restartEvents.size() > 0){
			super.forwardProperty("restarts", data.restartEvents.size());
		}
	}// doProduce
	
	
	
	/**
	 * Opens the file again and reads only its header lines, so each call to getStationId or
	 * getTabularMetaData rereads the file.
	 */
	private TVHeader loadHeader(File binnedFile) throws Exception {
		TrafficTextFileReader reader = new TrafficTextFileReader(binnedFile, TVCodes.COMMENT);
		TVHeader result = new TVHeader();
		try {
			decodeHeader(reader.getHeaderLines(), result);
		}
		finally {
			reader.close();
		}
		return result;
	}
	
	
	/**
	 * Each line is split on ':' and its name part is tested in order; the first test that matches
	 * wins, and lines matching none are skipped.
	 */
	private void decodeHeader(String[] headerLines, TVHeader result) {
		for (String s : headerLines){
			String[] nameValue = StringTool.split(s, ':');
			if ( nameValue[0].contains("Camera name") ){
				result.Camera_name = nameValue[1];
			}else
			if ( nameValue[0].contains("Station ID") ){
				result.Station_ID = nameValue[1];
			}else
			if ( nameValue[0].contains("Near side") ){
				result.Near_side = nameValue[1];
			}else
			if ( nameValue[0].contains("Far side") ){
				result.Far_side = nameValue[1];
			}else
			if ( nameValue[0].startsWith(TVCodes.COMMENT + "  ") ){
				result.fields = StringTool.split(nameValue[0].substring(1), ',' );
				for (int i=0; i < result.fields.length; i++){
					result.fields[i] = result.fields[i].trim();
				}
			}
		}
	}
	

	
	@Override
	public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception {
		return new WholeDirectoryIdentifier(this, true);
	}

	
	
	// this is from the name of the file
	@Override
	public long getDate(File file) throws Exception {
		// The name must begin with yyyymmdd, as in '20100101.csv'.
		int[] ymd = TVCodes.decodeBinnedCSVFilenameDate(file.getName());
		return TimeUtils.newCalendar(ymd[0], ymd[1]-1, ymd[2]).getTimeInMillis();  // MONTH-1 because the calendar's indexing is 0-11
	}

	
	
	@Override
	public String getStationId(File file) throws Exception {
		// Null when no header line names a Station ID.
		TVHeader header = loadHeader(file);
		return header.getStationID();
	}

	@Override
	public String[] getTabularMetaDataHeader(String language) {
		// The column order must match the setField indexes in getTabularMetaData.
		return new String[] {
				"Station ID",
				"Date",
				"Camera ID",
				"Lanes",
				"Near side",
				"Far side",
				"Near side lanes",
				"Far side lanes",
				"PVR length"
		};
	}

	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
		int[]                   ymd = TVCodes.decodeBinnedCSVFilenameDate(session.getCurrentFile().getName());
		TVHeader                header = loadHeader(session.getCurrentFile());
		MetaDataFieldList       result = new MetaDataFieldList(header.getStationID(), 1, session.getTabularMetaDataHeader().length-1);
		result.setDateField(TimeUtils.newCalendar(ymd[0], ymd[1]-1, ymd[2]).getTimeInMillis());  // MONTH-1 because the calendar's indexing is 0-11
		// Index 2 is Camera ID, and each step follows the header columns up to 8, PVR length; both
		// per-side lane counts are written as '-'.
		int i=2;
		result.setField(i++, header.Camera_name);
		result.setField(i++, header.numberOfLanesFromFields());
		result.setField(i++, header.Near_side);
		result.setField(i++, header.Far_side);
		result.setField(i++, "-");
		result.setField(i++, "-");
		File vlogFile = TVCodes.getVehicleLogDataFile(session.getCurrentFile());
		result.setField(i++, vlogFile.exists() ? vlogFile.length(): 0);  // we set the field to be the size of the VLog (a ridiculous use of "value" but all we can use)
		// Adds one mainlane entry per lane counted from the column names, for example three for 41
		// columns.
		for (int l=0; l < header.numberOfLanesFromFields(); l++){
			result.addLaneInfo(1, LanePurpose.mainlane);

		}
		return result;
	}

	
	
	
	/**
	 * Reads columns by fixed position: date, time, near and far volume, near and far speed, five
	 * class counts for the near side then the far side, the camera-moved flag, the calibration
	 * preset and two lane counts, twenty in all, then seven values per lane. With one near lane
	 * and two far lanes the line needs 20 + 21 = 41 fields; fewer throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private TVDataLine decodeLine(String line) {
		
		
		String[] fields = StringTool.split(line, ',' );
		TVDataLine result = new TVDataLine();
		
		int i = 0; 
		result.DATE = fields[i++].trim(); 
		result.TIME = fields[i++].trim();
		result.NS.VOL   = toInt(fields[i++]);
		result.FS.VOL   = toInt(fields[i++]);
		result.NS.SPEED = toInt(fields[i++]);
		result.FS.SPEED = toInt(fields[i++]);
		result.NS.CR    = toInt(fields[i++]);
		result.NS.TK    = toInt(fields[i++]);
		result.NS.TR    = toInt(fields[i++]);
		result.NS.MC    = toInt(fields[i++]);
		result.NS.UN    = toInt(fields[i++]);
		result.FS.CR    = toInt(fields[i++]);
		result.FS.TK    = toInt(fields[i++]);
		result.FS.TR    = toInt(fields[i++]);
		result.FS.MC    = toInt(fields[i++]);
		result.FS.UN    = toInt(fields[i++]);
		result.CAMERA_MOVED = fields[i++].trim();
		result.CALIB_PRESET = fields[i++].trim();

		result._LANES_NS = toInt(fields[i++]);
		result._LANES_FS = toInt(fields[i++]);
	
		// Per-lane values, seven per lane and side, are parsed but not kept, so each side keeps its
		// totals.
		for (int l=0; l < (result._LANES_NS + result._LANES_FS) * 7; l++){
			// Every value still goes through toInt, so one non-numeric lane value rejects the
			// whole line.
			toInt( fields[i++] );
		}
		
		return result;
	}
	
	/**
	 * Trims surrounding spaces first; an empty or non-numeric field throws NumberFormatException.
	 */
	private int toInt(String field) {
		return Integer.parseInt(field.trim());
	}
	
	
	// record in file
	public class TVDataLine {
		public String       DATE;
		public String       TIME;
		public final TVChannelData NS = new TVChannelData();
		public final TVChannelData FS = new TVChannelData();
		public String       CAMERA_MOVED;    // e.g. 'FALSE'
		public String       CALIB_PRESET;    // e.g. 'PRESET00'
		
		public int _LANES_NS;
		public int _LANES_FS;
		public TVChannelData[] lanes = new TVChannelData[3];
	}
	// values for a specific side / direction
	public class TVChannelData {
		public int         VOL;   // Total number of vehicles
		public int         SPEED;
		public int         CR;
		public int         TK;
		public int         TR;
		public int         MC;
		public int         UN; // this is detection error class, not unknown type
	}
	
}
