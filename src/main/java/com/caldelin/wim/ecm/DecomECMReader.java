/*
 * Decodes decompressed ECM text files into ECMRecords. The header is read line by line into a
 * DecomECMHeader until the first line that addToHeader rejects, and that line is treated as the
 * first vehicle. Each vehicle line is split on spaces and mapped through the header's schema,
 * first the vehicle fields and then one group of fields per axle. doProduce loads every record and
 * passes them to goForwardVehicleRecordBuilder, while createStation and getTabularMetaData look at
 * only the first 100 or 50 records. The 'U' switch chooses whether the station id comes from the
 * CPU number in the file name or from the file's base name.
 */
package com.caldelin.wim.ecm;

import com.caldelin.wim.fhwa.FHWAC7Writer;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DecomECMReader extends TrafficFileDecoder {
	
	public char VEHICLE_PROPERTY_DELIMITER = ' ';
	
	private boolean stationIdIsCPUOrStationNumber = true;
	
	public DecomECMReader() {
		super();
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().key = "ecm_d";
		super.getInfo().description = "ECM Decompressed";
		super.getInfo().setVendor(EquipmentVendor.ECM);
		super.getInfo().device = "Hestia";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 8);
		super.getInfo().canExtractTabularMetaData = true;
		DecoderConfigurationSwitch cpuOrStat = DecoderConfigurationSwitch.createAsBoolean("U", stationIdIsCPUOrStationNumber);
		cpuOrStat.heading = "Use CPU or Station Number";
		cpuOrStat.description = "The station id can be chosen from either the CPU number or the Station Number in the file";
		cpuOrStat.algorithm = "If On, use the CPU Number as the station id. If Off, use the station number";
		
	}

	


	public void setStationIdIsCPUOrStationNumber(
			boolean stationIdIsCPUOrStationNumber) {
		this.stationIdIsCPUOrStationNumber = stationIdIsCPUOrStationNumber;
	}




	@Override
	public void configSet(DecoderConfigurationData value) {
		// Passes the current value as the fallback to getSimpleBooleanSwitch.
		this.setStationIdIsCPUOrStationNumber(value.getSimpleBooleanSwitch('U', this.stationIdIsCPUOrStationNumber));
	}




	/**
	 * Returns the first line that addToHeader rejects. At least one line has to follow the header,
	 * because at end of file readLine gives null and dataLine.length() then throws.
	 */
	private String readHeader(BufferedReader lis, DecomECMHeader header) throws Exception {
		String dataLine = lis.readLine();
		int lineIndex = 0;
		while (addToHeader(header, dataLine, lineIndex)) {
			dataLine = lis.readLine();
			lineIndex++;
		}
		return dataLine;
	}
	/**
	 * Reads in the header from the text file, and returns the first traffic record
	 */
	public ECMRecord readHeader(File file, DecomECMHeader header) throws Exception {
		BufferedReader lis = new BufferedReader(new FileReader (file.getAbsolutePath()));
		try {
			// An empty file gives null instead of a record.
			if (!lis.ready())
				return null;
			String vehLine = readHeader(lis, header);
			String[] fields = StringTool.split(vehLine, VEHICLE_PROPERTY_DELIMITER);
			return convert(fields, header.getSchema(), header.metricOrUSC()	);
		} finally {
			lis.close();
		}
	}
	//when you get to a line which isn't part of the header - you must return false
	private boolean addToHeader(DecomECMHeader header, String dataLine, int lineNumber) {
		if (lineNumber == 0) {
			header.setName(dataLine);
			return true;
		} else if (dataLine.length() < 2) {
			header.addBlank(dataLine);
			return true;
		} else if (header.hasName() && !header.hasBinHeader()) {
			header.addBinHeader(dataLine);
			return true;
		} else if (header.lastLineWasBinHeader()) {
			header.addBinHeader(dataLine);
			return true;
		} else if (header.hasBinHeader()) {
			if (dataLine.indexOf("MO") > -1) {
				header.addStringHeader(dataLine);
				return true;
			} else if (header.lastLineWasStringHeader()) {
				header.addStringHeader(dataLine);
				return true;
			} else
				return false;
		} else 
			return false;
	}
	
	//reads all records from the text file and passes them on
	@Override
	public void doProduce(String address) throws Exception {
		List<ECMRecord> records = new ArrayList<ECMRecord>();
		// A maxCount of -1 means there is no limit on how many records are loaded.
		loadRecords(new File(address), records, -1);
		goForwardVehicleRecordBuilder(records, LocationBindingMethod.ChannelOnly);
	}
	
	private DecomECMHeader loadRecords(File f, List<ECMRecord> result, int maxCount) throws Exception {
		BufferedReader lis = new BufferedReader (new FileReader (f));
		try {
			int count = 0;
			DecomECMHeader header = new DecomECMHeader();
			// the first line after the header is the first vehicle
			String vehLine = readHeader(lis, header);
			DecomECMSchema schema = header.getSchema();
			// The first vehicle line is converted without a ready check. Loading stops when the
			// reader is no longer ready or, for a positive maxCount, after that many records; 100
			// gives at most 100.
			do {
				String[] fields = StringTool.split(vehLine, VEHICLE_PROPERTY_DELIMITER);
				ECMRecord ecmRec = convert(fields, schema, header.metricOrUSC()	);
				result.add(ecmRec);
				count++;
				if (!lis.ready())
					return header;
				vehLine = lis.readLine(); 
			} while (maxCount <= 0 || count < maxCount);
			return header;
		} finally {
			lis.close();
		}		
	}
	
	/**
	 * Joins a fresh reader to an FHWAC7Writer that has been set up for the same station, then runs
	 * produce; the reader is closed even if a step fails.
	 */
	public static ProducedDataResult convertToCard7(
			TrafficMonitoringStation station,
			File inFile,
			File c7Filename,
			boolean useTimeField) throws Exception {
		DecomECMReader wimFileReader = new DecomECMReader();
		FHWAC7Writer c7Writer = new FHWAC7Writer();
		try {
			c7Writer.setPaddingCharAsZero(true);
			c7Writer.setUseNonStandardTimeField(useTimeField);
			c7Writer.setAddress(c7Filename);
			c7Writer.init(station);
			wimFileReader.init(station);
			wimFileReader.join(c7Writer);
			wimFileReader.setAddress(inFile.getAbsolutePath());
			return wimFileReader.produce();
		} finally {
			wimFileReader.close();
		}
	}
	
	//converts the text fields of one line into a record
	private ECMRecord convert(String[] fields, DecomECMSchema schema, boolean metricOrUSC) throws Exception {
		ECMRecord result = new ECMRecord(metricOrUSC);
		int fieldsUsed = 0;
		// One token is used per vehicle field. A quoted token is skipped but still uses its
		// position, and a field id with no ECM_FIELD is ignored.
		for (int fieldId = 0; fieldId < schema.numberOfVehicleInfoFields(); fieldId++) {

			if (fields[fieldsUsed].charAt(0) != '\"') { //quoted text fields are skipped
				DecomECMSchema.ECM_FIELD fld = schema.getVehicleField(fieldId);
				if (fld != null) {
					int fldIntValue = Integer.parseInt(fields[fieldsUsed]);
					fld.setVehicleFieldValue(fldIntValue, result);
				} 
			}
			fieldsUsed++;
		}
		result.buildAxleRecords();
		int numberOfAxles = result.getNumAxles(),
			numberOfAxleFields = schema.numberOfAxleInfoFields();
		// Axle tokens follow the vehicle tokens; with 3 vehicle fields, 2 axle fields and 2 axles,
		// tokens 3 to 4 belong to axle 0 and tokens 5 to 6 to axle 1. A line with too few tokens
		// throws ArrayIndexOutOfBoundsException.
		if (numberOfAxles > 0) {
			for (int axleId = 0; axleId < numberOfAxles; axleId++) {
				for (int fieldId = 0; fieldId < numberOfAxleFields; fieldId++) {
					if (fields[fieldsUsed].charAt(0) != '\"') { //quoted text fields are skipped
						int fieldIndex = schema.getAxleField(fieldId).ID;
						if (axleId != 0 || ! schema.isAxleLengthField(fieldIndex)) { //the axle length of the first axle is not used
							ECMRecord.ECMAxleRecord axleRec = result.getAxle(axleId);
							DecomECMSchema.ECM_FIELD axlFld = schema.getFieldFromId(fieldIndex);
							int fldIntValue = Integer.parseInt(fields[fieldsUsed]);
							axlFld.setAxleFieldValue(fldIntValue, axleRec);
						}
					}
					fieldsUsed++;
				}
			}
		}
		return result;
	}
	
	@Override
	public TrafficMonitoringStation createStation(File file)
			throws Exception {
			List<ECMRecord> records = new ArrayList<ECMRecord>();
			DecomECMHeader header = loadRecords(file, records, 100);
			double sumSpeeds = 0;
			int countSpeeds = 0;
			for (int i = 0; i < records.size(); i++) {
			  // Only positive speeds are counted; the mean is then scaled by 1.609344 (kilometres
			  // per mile), so speeds of 50 and 60 give a limit of about 88.5.
			  if (records.get(i).SPEE > 0) {
				  sumSpeeds += records.get(i).SPEE;
				  countSpeeds++;
			  }
			}
			TrafficMonitoringStation result = new TrafficMonitoringStation(4);
			result.setClientID(getStationId(file));
			if (countSpeeds > 0)
				result.setSpeedLimit( 1.609344 * (sumSpeeds / countSpeeds));
			result.setDescription(header.getName());
			result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
			result.setIsShortOrContinuousMonitoring(false, true);
			result.setVolClassWIM(true, true, true, true);
			result.setVehicleClassifier("fhwaschemef");
			return result;
	}
	
	/**
	 * With the switch on, the CPU number is parsed from the file name; with it off, the name
	 * before the last dot is used, so "1234.txt" gives "1234", and a name with no dot throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getStationId(File file) throws Exception {
		if (this.stationIdIsCPUOrStationNumber) {
			StatisticalFileNamingConvention sfnc = new StatisticalFileNamingConvention();
			sfnc.fromWIMFile(file.getName());
			return Integer.toString(sfnc.CPUNumber);
		} else {
			int pos = file.getName().lastIndexOf('.');
			return file.getName().substring(0, pos);
		}
	}

	@Override
	public String[] getTabularMetaDataHeader(String language) {
		String[] result = {"Station ID", "Date", "Name"};		
		return result;
	}

	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session)
			throws Exception {
		String stationID = getStationId(session.getCurrentFile());
		MetaDataFieldList result = new MetaDataFieldList(stationID, 1, 2);
		List<ECMRecord> records = new ArrayList<ECMRecord>();
		DecomECMHeader header = loadRecords(session.getCurrentFile(), records, 50);
		if (records.size() > 0) {
			// Field 1 is the first record's time and field 2 the header name, matching the "Date"
			// and "Name" columns; with no records the date is left unset.
			result.setField(1, new Date(records.get(0).getTime()));
		}
		result.setField(2, header.getName());
		return result;
	}

}
