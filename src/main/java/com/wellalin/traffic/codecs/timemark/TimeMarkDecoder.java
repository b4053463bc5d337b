/*
 * Decodes Timemark PVR text files into vehicle or axle strike records. loadHeader reads the
 * fixed-order header lines into a TimeMarkHeaderRecord and leaves the reader at the first data
 * line. load then builds a field parser, sets its day/month order and the field set held in the
 * header, and turns each later line into a new vehicle or an axle strike on the latest vehicle.
 * doProduce forwards those records, while createStation and getTabularMetaData read only the
 * header.
 */
package com.wellalin.traffic.codecs.timemark;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.StationLabelElementField;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

/**
 * Decoder for Timemark Gamma PVR text files.
 */


public class TimeMarkDecoder extends TrafficFileDecoder {

	public TimeMarkDecoder()
	{
		super();

		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().dataTypes.hasWeight = false;
		super.getInfo().key = "tm_gammant";
		super.getInfo().description = "Timemark Gamma PVR";
		super.getInfo().setVendor(EquipmentVendor.TimeMark);
		super.getInfo().device = "Gamma NT (and others)";

		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 4);

		// Switch 'F' chooses whether day or month comes first in data-line dates; configSet reads
		// it with DDMM as the fallback.
		DecoderConfigurationSwitch dcs = DecoderConfigurationSwitch.createAsEnumerated('F', new String[]{"DDMM", "MMDD"}, "DDMM");
		dcs.heading = "Date format";
		super.getInfo().addDecoderSwitch(dcs);
		super.getInfo().canExtractTabularMetaData = true;

	}

	private boolean readVehiclesOrAxleStrikes = true;
	
	/** If true, will forward full vehicle records from the Data file.
	 * If false, will forward the individual axle strikes of each vehicle record.
	 * @param value
	 */
	public void setReadVehiclesOrAxleStrikes(boolean value) {
		this.readVehiclesOrAxleStrikes = value;
	}
	
	/**
	 * True reads dates as day/month/year and false as month/day/year. The flag stays false until
	 * configSet or a setter changes it, and load and doProduceFromEventTimeDataFile copy it into
	 * each new parser.
	 */
	private boolean DDMM_or_MMDD = false;

	@Override
	protected void configSet(DecoderConfigurationData value) throws Exception
	{
		String df = value.getEnumeratedSwitch('F',"DDMM");
		setDDMM_or_MMDD(df);
	}

	/**
	 * Matching is case-insensitive. Null, or any string other than DDMM or MMDD, leaves the flag
	 * unchanged, and the resulting flag is returned, so "mmdd" returns false.
	 */
	public boolean setDDMM_or_MMDD(String df) {
		if(df == null)
			return DDMM_or_MMDD;

		if(df.equalsIgnoreCase("DDMM"))
		{
			setDDMM_or_MMDD(true);
		}
		else if(df.equalsIgnoreCase("MMDD")) {
			setDDMM_or_MMDD(false);
		}

		return DDMM_or_MMDD;
	}


	public void setDDMM_or_MMDD(boolean value)
	{
		this.DDMM_or_MMDD = value;
	}

	@Override
	public void doProduce(String address) throws Exception {

		TimeMarkFile file = load(new File(address));
		file.setChannelsToDir(getSite());

		// Vehicles are forwarded only after load has read the whole file and closed it.
		for(TimeMarkVehicleRecord veh : file.vehicles()) {
			sendForth(veh, file.header);
		}
	}
	
	/**
	 * 
	 * @param address File on the disk
	 * @throws Exception
	 */
	public TimeMarkFile load(File address) throws Exception {
		TimeMarkFile result = new TimeMarkFile();

		// FileReader decodes with the platform default charset.
		LineNumberReader reader = new LineNumberReader( new FileReader(address) );

		try {
			loadHeader(reader, result.header);

			TMVehicleRecordFieldParser parser = new TMVehicleRecordFieldParser();
			
			parser.setDateFormat(DDMM_or_MMDD);
			
			// setup must come after loadHeader, because the field set is held in the header loaded
			// above, and before the first data line is parsed.
			result.header.vrs.setup(parser);

			TimeMarkVehicleRecord currentVehicleRec = null;

			String line = reader.readLine();
			while(line != null) {
				// Data lines quote with single quotes, so a comma inside single quotes stays
				// within its field.
				String[] fields = TMVehicleRecordFieldParser.split(line, ',', '\'');			
				Object record = parser.parseVehicleOrAxle(fields, currentVehicleRec, result);

				// Only new vehicles are added to the file. The parser has already stored an axle
				// strike on currentVehicleRec, so strike lines attach to the most recent vehicle
				// line.
				if(record instanceof TimeMarkVehicleRecord) {
					currentVehicleRec = (TimeMarkVehicleRecord)record;
					result.addVehicle(currentVehicleRec);
				}

				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
		
		return result;
	}
	
	/** alternative method to work with Timemark event or timetagged data; forwards each line as an axle strike record.
	 * 
	 * @param address
	 * @throws Exception
	 */
	public void doProduceFromEventTimeDataFile(String address) throws Exception {
		// No header is read here; every line from the first, such as "1,8/1/2010
		// 00:07:22.348,1,4", is parsed as an event record.
		LineNumberReader reader = new LineNumberReader( new FileReader(address) );

		try {
			// The date format must be set before any line is parsed.
			TMVehicleRecordFieldParser parser = new TMVehicleRecordFieldParser();
			parser.setDateFormat(DDMM_or_MMDD);
			
			String line = reader.readLine();
			while(line != null) {
				// Each strike is built and forwarded on its own, without being grouped into a
				// vehicle.
				TimeMarkVehicleRecord.TimeMarkAxleStrikeRecord strike = parser.parseEventTimeDataRec(line);
				super.forwardOther(strike);
				line = reader.readLine();
			}			
		} finally {
			reader.close();
		}
	}

	/** Will sent individual vehicle records as goodies, or send axle strikes which make up a vehicle record.
	 *
	 * @param veh
	 */
	private void sendForth(TimeMarkVehicleRecord veh, TimeMarkHeaderRecord header) throws Exception {
		if(veh == null) {
			return;
		}
		
		// True forwards one converted Vehicle per record. False forwards each of the record's axle
		// strikes in index order, so a record with no strikes forwards nothing.
		if(readVehiclesOrAxleStrikes) {
			Vehicle vehicle = veh.toVehicle();
			goForward(vehicle);
		} else {
			for(int i = 0; i < veh.numberOfStrikes(); i++) {
				TimeMarkVehicleRecord.TimeMarkAxleStrikeRecord atrec = veh.getAxleStrike(i);

				forwardOther(atrec);
			}
		}
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception
	{
		final TimeMarkHeaderRecord header = readHeader(file);
		return toStation(header);
	}
	
	public TrafficMonitoringStation toStation(TimeMarkHeaderRecord header)
	{
		// Road, description and region come from the three station labels that loadHeader stores
		// from the header description lines.
		TrafficMonitoringStation result = new TrafficMonitoringStation( 2 ); //  two channels

		result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		result.setClientID(header.siteCode);

		final String road = header.rtdheader.S.SL.getStationLabel(StationLabelElementField.pathname);
		result.setRoad(road);

		final String description = header.rtdheader.S.SL.getStationLabel(StationLabelElementField.description);
		result.setDescription(description);

		final String region = header.rtdheader.S.SL.getStationLabel(StationLabelElementField.regionname);
		result.setDefaultPrimaryRegion(region);

		return result;
	}

	private TimeMarkHeaderRecord readHeader(File filename) throws Exception
	{
		// Opens its own reader and closes it once the header is read, so the data lines are never
		// parsed here.
		LineNumberReader reader = new LineNumberReader( new FileReader(filename) );

		try {
			TimeMarkHeaderRecord result = new TimeMarkHeaderRecord();
			loadHeader(reader, result);
			return result;
		} finally {
			reader.close();
		}
	}

	/** Reads header details from the file and sets those details into 'result' object.
	 * @param reader
	 * @param result
	 * @throws Exception
	 */
	protected static void loadHeader(LineNumberReader reader, TimeMarkHeaderRecord result) throws Exception {
		TMRecordFormatting formatting = new TMRecordFormatting();
		// Header lines are read in a fixed order, and each readLine consumes one line, so the
		// sequence below must match the file's line layout.
		result.dataFile = formatting.toNameValuePair(reader.readLine()).value;
		result.siteCode = formatting.toNameValuePair(reader.readLine()).value;

		// Any exception while reading or parsing the date and time lines is discarded, and
		// startDate is then left as it was.
		try {
			TMRecordFormatting.NameValuePair date = formatting.toNameValuePair(reader.readLine());
			TMRecordFormatting.NameValuePair time = formatting.toNameValuePair(reader.readLine());

			result.startDate = formatting.getDateTimeFromHeader(date.value, time.value).getTimeInMillis();
		}catch(Exception e) {
		}

		result.sensorLayout = formatting.toNameValuePair(reader.readLine()).value;

		String ss = reader.readLine();
		// An empty spacing line is skipped without setting the sensor spacing.
		if(ss.length() > 0) {
			TMRecordFormatting.NameValuePair senssp = formatting.toNameValuePair(ss);
			result.setSensorSpacing(senssp.valueAsDouble());
		}

		TMRecordFormatting.NameValuePair desc1 = formatting.toNameValuePair(reader.readLine());
		TMRecordFormatting.NameValuePair desc2 = formatting.toNameValuePair(reader.readLine());
		TMRecordFormatting.NameValuePair desc3 = formatting.toNameValuePair(reader.readLine());

		result.rtdheader.S.SL.addStationLabel(StationLabelElementField.pathname,   desc1.value);
		result.rtdheader.S.SL.addStationLabel(StationLabelElementField.description, desc2.value);
		result.rtdheader.S.SL.addStationLabel(StationLabelElementField.regionname, desc3.value);

		// This line is read and discarded; the heading or channel line is the one after it.
		String nextLine = reader.readLine();

		nextLine = reader.readLine(); //  if first column of headings begins with the phrase 'Channel ', ...
		// A line starting with "Channel" holds the first channel, with the headings on the next
		// line. Otherwise this line is the headings, read as volume columns for sensor layout "11"
		// and as PVR columns for any other layout.
		if(nextLine.startsWith("Channel")) {
			result.firstChannelInCSFile = formatting.toNameValuePair(nextLine).value; // ...first channel in data file for this site...
			result.setPVRColumns(reader.readLine()); // ...and then the next line holds the column headings
		} else if("11".equals(result.sensorLayout)) {
			result.setVolColumns(nextLine);
		} else {
			result.setPVRColumns(nextLine);
		}
	}

	public String[] getTabularMetaDataHeader(String language) {
		String[] result = new String[10];
		result[0] = "SiteCode";
		result[1] = "From";
		result[2] = "Layout";
		result[3] = "Spacing";
		result[4] = "Lane";
		result[5] = "DirInfo";
		result[6] = "Description";
		result[7] = "Identifier";
		result[8] = "Datatype";
		result[9] = "Station";

		return result;
	}

	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
		TimeMarkHeaderRecord header = readHeader(session.getCurrentFile());

		// This method fills positions 1 to 6 from the header and sets nothing beyond them.
		MetaDataFieldList result = new MetaDataFieldList(header.siteCode, 1, 9);

		result.setField(1, header.startDate);
		result.setField(2, header.sensorLayout);
		result.setField(3, header.getSensorSpacingMeters());
		result.setField(4, header.rtdheader.S.SL.getStationLabel(StationLabelElementField.description));
		result.setField(5, header.rtdheader.S.SL.getStationLabel(StationLabelElementField.pathname));
		result.setField(6, header.rtdheader.S.SL.getStationLabel(StationLabelElementField.regionname));

		return result;
	}
}
