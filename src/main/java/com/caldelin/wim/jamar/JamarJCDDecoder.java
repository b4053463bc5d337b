package com.caldelin.wim.jamar;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.processor.TurningMovementData.TurningMovementDir;
import com.wellalin.traffic.processor.TurningMovementData.TypeOfCrossingDataEnum;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class JamarJCDDecoder extends TrafficFileDecoder {
	
	public JamarJCDDecoder() {
		super.getInfo().key = "jamar_jcd";
		super.getInfo().description = "Jamar JCD Turning Movement";
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().setVendor(EquipmentVendor.Jamar);
		super.getInfo().device = "Various";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 16);
		super.getInfo().canExtractTabularMetaData = true;
	}
	
	@Override
	public void doProduce(String rawFile) throws Exception {
		JCDCombinedFile combinedFile = loadCombinedFile(new File(rawFile));
		List<HourlyTallyRecord> htr = combinedFile.getTallies(getSite(), getClassifier());
		// Tallies are bound to locations by channel only, so the channel numbers the turning
		// movement tallies carry decide where each count lands.
		super.goForward(htr, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
		VehicleList vehicles = combinedFile.getVehicles();
		// Vehicles are forwarded only when at least one enhanced block produced any.
		if (vehicles.size() > 0)  {
			super.goForward(vehicles);
		}
	}
	
	/**
	 * Reads all blocks of a JCD file until the end-of-data marker.
	 */
	public JCDCombinedFile loadCombinedFile(File f) throws Exception {
		JCDCombinedFile combinedFile = new JCDCombinedFile();
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			// Reading stops at the first block whose key decodes to END_OF_DATA, or at end of
			// stream.
			for (JCDFileData data = decodeBlock(f, br); data != null; data = decodeBlock(f, br)) {
				combinedFile.add(data);
			}
		} finally {
			br.close();
		}
		return combinedFile;
	}
	
	/**
	 * A class that holds all subfiles in one JCD file.
	 */
	public class JCDCombinedFile {
		/**
		 * Start time of the first subfile.
		 */
		public long startDate;
		
		public ArrayList<JCDFileData> allSubFiles = new ArrayList<JCDFileData>();
		
		/**
		 * Adds a subfile; the first one sets the start date.
		 * @param data
		 */
		public void add(JCDFileData data) {
			if (data == null)
				return;
			// Only the first added block sets startDate, so every standard block's tallies are
			// anchored to the first block's start time and not their own.
			if (allSubFiles.size() == 0)
				startDate = data.header.startDateTime();
			allSubFiles.add(data);
		}

		/**
		 * Tallies of all standard turning movement subfiles.
		 * @param station
		 * @param classifier
		 * @return
		 */
		public List<HourlyTallyRecord> getTallies(TrafficMonitoringStation station,
				VehicleClassifier classifier) {
			List<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
			for (JCDFileData data: allSubFiles) {
				// Enhanced blocks add no tallies here; their data reaches output only as vehicles
				// through getVehicles.
				if (data.header.format == EnumJamarJCDFormats.STANDARD_TURNING_MOVEMENT) {
					TurningMovementData tm = data.toTM(startDate);
					List<HourlyTallyRecord> tallies = tm.toTallies(station, classifier);
					result.addAll(tallies);
				}
			}
			return result;
		}

		/**
		 * Vehicles of all subfiles.
		 * @return
		 */
		public VehicleList getVehicles() {
			VehicleList result = new VehicleList();
			for (JCDFileData data: allSubFiles) {
				if (data.vehicles.size() > 0)
					result.add(data.vehicles);
			}
			return result;
		}
	}//~ class JCDCombinedFile
	
	/**
	 * Decodes one block; returns null at the end-of-data marker or at end of stream.
	 */
	private JCDFileData decodeBlock(File f, BufferedReader br) throws Exception {
		JCDFileData data = new JCDFileData();
		// The block key must come first; the header lines follow in the fixed order read by
		// decodeHeader.
		String keyLine = br.readLine();
		// Lines that are no block key, such as the body lines of a block whose format is not
		// read, are skipped.
		while (keyLine != null && !EnumJamarJCDFormats.isHeaderStart(keyLine))
			keyLine = br.readLine();
		if (keyLine == null)
			return null;
		data.header.format = EnumJamarJCDFormats.decodeFileKey(keyLine);
		if (data.header.format == EnumJamarJCDFormats.END_OF_DATA)
			return null;
		decodeHeader(br, data.header);
		// Formats other than the two turning movement types get only their header decoded, so any
		// body lines stay unread and are skipped by the next decodeBlock call.
		switch (data.header.format) {
			case STANDARD_TURNING_MOVEMENT: readTMNormal(br, data, f); break;
			case ENHANCED_TURNING_MOVEMENT: readTMExtended(br, data, f); break;
		}
		return data;
	}
	
	/**
	 * Reads comma separated counts until a line of length 3.
	 */
	private void readTMNormal(BufferedReader br, JCDFileData data, File rawFile) throws Exception {
		String strLine = br.readLine();
		int i = 0;
		while (strLine != null) {
			// A line of exactly three characters ends the counts; it is consumed here, so the next
			// block starts on the line after it.
			if (strLine.length() == 3)
				break;
			String[] parts = StringTool.split(strLine, ',');
			for (String p: parts) {
				// Counts run on across lines; more than 48 values in a block throws
				// ArrayIndexOutOfBoundsException, and fewer leave the remaining slots at zero.
				data.counts[i++] = Integer.parseInt(p);
			}
			strLine = br.readLine();
		} //~EOF
	}

	// prefix of the per-interval checksum record
	private String PVR_CHECKSUM_RECORD = "00";
	
	/**
	 * Reads per-vehicle button records; each checksum record advances the time by one interval.
	 */
	private void readTMExtended(BufferedReader br, JCDFileData data, File rawFile) throws Exception {
		VehicleClassifier vClassifier = getClassifier();
		GregorianCalendar startTime = TimeUtils.newCalendar(data.header.startDateTime());
		String strLine;
		int lineID = 0;
		while ((strLine = br.readLine()) != null) {
			lineID++;
			// A checksum line stamps no vehicle; it moves the time used for the following vehicles
			// on by one interval, e.g. a 15 minute interval puts vehicles after the second
			// checksum line 30 minutes past the header start.
			if (strLine.startsWith(PVR_CHECKSUM_RECORD)) {
				String[] parts = StringTool.split(strLine, ' ');
				if (checkCheckSum(Integer.parseInt(parts[1]))) {
					startTime.add(Calendar.MINUTE, data.header.intervalNumberMin);
				} else {
					throwFatalError(lineID, rawFile, "Invalid Checksum");
				}
				continue;
			}
			// A line starting with "99" ends the block and is consumed.
			if (strLine.startsWith("99")) break;
			String[] parts = StringTool.split(strLine, ' ');
			int buttonID = Integer.parseInt(parts[0]);
			EnumJamarButtons button = EnumJamarButtons.getDir(buttonID);
			// The button number is passed in place of a line number in this error.
			if (button == null)
				throwFatalError(buttonID, rawFile, "Unknown button");
			// Lines from programmable buttons are read but make no vehicle.
			if (! button.isProgramable()) {
				Vehicle veh = readVehicleLine(button, parts[1], startTime.getTimeInMillis(), vClassifier);
				data.vehicles.add(veh);
			} //~ if programable
		} //~EOF
	}
	
	/**
	 * Data of one block of a JCD file.
	 */
	public class JCDFileData {
		/**
		 * The header
		 */
		public final JamarJCDHeader header = new JamarJCDHeader(); 
		
		// Enhanced types
		/**
		 * Vehicles read from an enhanced turning movement block.
		 */
		public final VehicleList vehicles = new VehicleList();  
		
		// Normal types
		/**
		 * Counts read from a standard turning movement block.
		 */
		public final int[] counts = new int[48];
		
		/**
		 * Converts the counts into turning movement data.
		 * @param startDate
		 * @return
		 */
		public TurningMovementData toTM(long startDate) {
			// Two vehicle classes, stored as class indexes 0 and 1.
			final int[] vehClasses = {1, 2};
			TurningMovementData result = new TurningMovementData(startDate, vehClasses.length, header.intervalNumberMin);
			result.add4WayIntersection(true, TypeOfCrossingDataEnum.none);
			final int[] dirs = {1, 3, 5, 7};
			final TurningMovementDir[] gates = {
					TurningMovementDir.left, 
					TurningMovementDir.through, 
					TurningMovementDir.right,
					TurningMovementDir.uturn,
			};
			int i = 0;
			// Counts are read in the order approach, then movement, then class: four approaches
			// times four movements times two classes is 48, the full size of counts, so counts[0]
			// is approach 1 left class 1 and counts[1] is approach 1 left class 2.
			for (int dirFrom: dirs)
				for (TurningMovementDir turnTo: gates)
					for (int vehClass: vehClasses) {
						// Every count is placed at the header's start hour and minute.
						result.addTurningMovementCount(dirFrom, turnTo, 
								header.getHour(), header.getMinute(), vehClass - 1,
								counts[i++]);
					}
			return result;
		}
		
	}//~ class JCDFileData
	
	@Override
	public String getStationId(File file) throws Exception {
		String result = loadHeader(file).siteCode;
		// An empty or missing site code in the first header falls back to the site code parsed
		// from the file name.
		if ((result == null) || (result.length() == 0)) {
			// if not present try to decode from filename
			JCDFilename jcd = new JCDFilename(file.getName());
			return jcd.siteCode;
		}
		return result;
	}
	
	/**
	 * Reads the first header of the file.
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private JamarJCDHeader loadHeader(File file) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			JamarJCDHeader result = new JamarJCDHeader();
			result.format = EnumJamarJCDFormats.decodeFileKey(br.readLine());
			decodeHeader(br, result);
			return result;
		} finally {
			br.close();
		}
	}
	
	/**
	 * Checksum verification is not implemented; every value is accepted.
	 * @param cccValue
	 * @return
	 */
	private boolean checkCheckSum(int cccValue) {
		return true;
	}
	
	/**
	 * Builds a typical vehicle of the given class; unknown channels map to channel 20.
	 * @param button
	 * @param line
	 * @param time
	 * @param vClassifier
	 * @return
	 */
	private Vehicle readVehicleLine(EnumJamarButtons button, 
			String line, long time, VehicleClassifier vClassifier)
			throws Exception {
		// The second field of the line is read as the vehicle class number.
		Vehicle result = vClassifier.getTypicalVehicle(Integer.parseInt(line));
		result.setTime(time);
		// Vehicles from buttons with no logging position at this site go to channel 20.
		if (getSite().getLoggingPositions().getPositionByChannel(button.buttonNumber) != null)
			result.setChannel(button.buttonNumber);
		else
			result.setChannel(20);
		return result;
	}
	
	
	/**
	 * Read and decode a header from the file
	 */
	private void decodeHeader(BufferedReader br, JamarJCDHeader result) throws Exception {
		// Exactly six lines are read in this order; a non-numeric lane, count or interval line
		// throws NumberFormatException.
		result.laneNumber = Integer.parseInt(br.readLine());
		result.countNumber = Integer.parseInt(br.readLine());
		result.intervalNumberMin = Integer.parseInt(br.readLine());
		result.siteCode = br.readLine(); 
		result.setStartTimeDate(br.readLine(), br.readLine());
	}

	@Override
	public String[] getTabularMetaDataHeader(String language) {
		return new String[] {
			"Site Code",	
			"Date",
			"Format",
			"Count Num",
			"Interval Num",
		};
	}
	
	/**
	 * Decode tabular data.
	 */
	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
		JamarJCDHeader header = loadHeader(session.getCurrentFile());
		// The field list is built with the station id, 1 and 4; fields are then set from index 2
		// on, after the date field.
		MetaDataFieldList result = new MetaDataFieldList(header.getStationID(), 1, 4);
		result.setDateField(header.startDateTime());
		int index = 2;
		result.setField(index++, header.format);
		result.setField(index++, header.countNumber);
		result.setField(index++, header.intervalNumberMin);
		return result;
	}
	
	private enum EnumJamarButtons {
		NORTH_RIGHT(2, 1, 7), 
		NORTH_STRAIGHT(3, 1, 5),
		NORTH_LEFT(4, 1, 3),
		EAST_RIGHT(6, 3, 1), 
		EAST_STRAIGHT(7, 3, 7), 
		EAST_LEFT(8, 3, 5), 
		SOUTH_RIGHT(10, 5, 3), 
		SOUTH_STRAIGHT(11, 5, 1), 
		SOUTH_LEFT(12, 5, 7), 
		WEST_RIGHT(14, 7, 5), 
		WEST_STRAIGHT(15, 7, 3), 
		WEST_LEFT(16, 7, 1),
		/**
		 * Buttons 1, 5, 9 and 13 have no direction pair and are flagged programmable.
		 */
		PROGRAMMAGLE_01(1, -1, -1, true), 
		PROGRAMMAGLE_05(5, -1, -1, true), 
		PROGRAMMAGLE_09(9, -1, -1, true), 
		PROGRAMMAGLE_13(13, -1, -1, true), 
		; // enumeration constants must be end with semicolon and come before all enum methods
		
		private int buttonNumber;
		private int fromDir;
		private int toDir;
		private boolean programmable;
		
		private EnumJamarButtons(int buttonNumber, int fromDir, int toDir) {
			this(buttonNumber, fromDir, toDir, false);
		}
		
		private EnumJamarButtons(int buttonNumber, int fromDir, int toDir, boolean programmable) {
			this.buttonNumber = buttonNumber;
			this.fromDir = fromDir;
			this.toDir = toDir;
			this.programmable = programmable;
		}
		
		/**
		 * Returns null for a number with no button, and the caller must check for it.
		 */
		public static EnumJamarButtons getDir(int buttonId) throws Exception {
			for (EnumJamarButtons button: values()) {
				if (button.buttonNumber == buttonId)
					return button;
			}
			return null;
		}
		
		public boolean isProgramable() {
			return programmable;
		}
	}//~ EnumJamarButtons
	
}//~class JamarJCDDecoder
