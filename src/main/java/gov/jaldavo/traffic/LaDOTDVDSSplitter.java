/*
 * Converts a VDS detector spreadsheet into raw traffic data files, one per device. loadHeader maps
 * the column names in row 1 onto VDSRecEnum setters. parseRec then fills one VDSRec per row from
 * row 2 until a row lacks a positive device_id. LaDOTDVDSDataFile groups the records by device and
 * LaDOTDVDSDevice groups them by detector. toRawTrafficData turns each device into one channel per
 * detector plus time-bucketed tallies of volume and speed, and toSOLVEDEX writes each result to a
 * file named from the device ID and earliest timestamp.
 */
package gov.jaldavo.traffic;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//######################################################################
//                              LaDOTDVDSSplitter
//######################################################################

public class LaDOTDVDSSplitter
extends MultiStationTrafficFileDecoder
{ 
	//----------------------------------
	//              Info
	//----------------------------------
	
	private final TrafficFileDecoderInfo info = 
		new TrafficFileDecoderInfo(this);
	
	//----------------------------------
	//          LaDOTDVDSSplitter
	//----------------------------------
	
	public LaDOTDVDSSplitter()
	{
		this.info.key         = "ladotvdsxls"; 
		this.info.description = "La DOTD VDS";
		this.info.setVendor(EquipmentVendor.JaldaVo);
		this.info.device      = "N/A";
		this.info.setFormatAsSpreadsheet();
		this.info.setChannel(1, 16);
		this.info.dataTypes.setClassVolumeStandardProperties();
		this.info.canExtractTabularMetaData = true;
	}
	
	@Override
	public TrafficFileDecoderInfo getInfo()
	{ 
		return this.info;
	}

	public boolean canInterpret(byte[] data)
	{    
		try {
			// Any failure to parse the bytes as a spreadsheet or to read its first sheet makes the
			// format unrecognised.
			Spreadsheet       ss = Spreadsheet.create(data);
			LaDOTDVDSHeader header = new LaDOTDVDSHeader();
			loadHeader(ss.getSheet(0), header);
			// Unrecognised column names still count because they become unknown, so any first
			// sheet with at least six non-empty cells in row 1 is accepted.
			return header.size() > 5;
		} catch (Exception e) {
			return false;
		}
	}
	
	//----------------------------------
	//              split
	//----------------------------------

	@Override
	public int split(
			File                 rawTrafficDataFile,
			File                 destinationFolder,
			WimnetProgressMeter.MeterCounter meter)
	throws Exception
	{
		List<File> files = splitFiles(rawTrafficDataFile, destinationFolder, meter);
		// The count equals the number of distinct device IDs found.
		return files.size();
	}
	
	public List<File> splitFiles(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter)
	throws Exception
	{
		WorkSheet ss                      = Spreadsheet.create(rawTrafficDataFile, true).getSheet(0);
		LaDOTDVDSDataFile         dataFile = new LaDOTDVDSDataFile(rawTrafficDataFile);
		loadHeader(ss, dataFile.header);
	
		// Row 1 holds the column names read by loadHeader, so data starts at row 2; reading stops
		// at the first row parseRec rejects, and rows after a blank or zero-device row are not
		// read.
		int row = 2;
		VDSRec    rec = parseRec(ss, row, dataFile.header);
		while (rec != null) {
			dataFile.add(rec);
			row++;
			rec = parseRec(ss, row, dataFile.header);
		}

		return toSOLVEDEX(dataFile, destinationFolder);
		
	}
	
	private List<File> toSOLVEDEX(LaDOTDVDSDataFile dataFile, File dir) 
	throws Exception {
		ArrayList<File> result = new ArrayList<File>();
		// Devices come in HashMap order, so files are written in no particular order relative to
		// the sheet.
		for (LaDOTDVDSDevice device : dataFile.devices.values()) {
			RawTrafficData rtd = toRawTrafficData(device, dataFile.sourceFile.getName());
			RawTrafficDataFilename fileName = new RawTrafficDataFilename();
			fileName.setStationID(device.id);
			// The start time read here is the device's earliest record time, which
			// toRawTrafficData sets before returning.
			fileName.setStartDate(RawFmtUtils.newGregorianCalendar(rtd.header.S.SR.getStartTime()));
			File gcFile = new File(dir, fileName.toString());
			result.add(gcFile);
			RawTrafficDataFileTXTEncoder.writeData(gcFile, rtd);
		}
		return result;
	}
	
	private RawTrafficData toRawTrafficData(LaDOTDVDSDevice device, String fileName) 
	throws Exception {
		final int vclassification_code = 15;
        RawTrafficData result = createWellalinPRNData(null, vclassification_code, fileName);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		VDSStation vds_station = device.getStation();
		// Labels and location come from the first record seen for this device; later rows with
		// other values do not change them.
		result.header.S.SL.addStationLabel(StationLabelElementField.description, vds_station.description);
		result.header.S.SL.addStationLabel(StationLabelElementField.pathname,     vds_station.primary_road);
		result.header.S.SL.addStationLabel(StationLabelElementField.urbanareaname, vds_station.city);
		result.header.S.SL.addStationLabel(StationLabelElementField.regionname,    vds_station.county);
		result.header.S.SG.setLatLng(new double[]{vds_station.latitude, vds_station.longitude});
		
		HashMap<Integer, Integer> detectorid_to_channel = new HashMap<Integer, Integer>();
		@SuppressWarnings("unchecked")
		HashMap<Long, VehicleTallyRec> recsInChannel[] = new HashMap[64];
		int channelID = 1;
		// One channel per distinct detector_id, numbered from 1 in the detector map's iteration
		// order.
		for (VDSDetector detector : device.detectors()) {
			ChannelData channel = result.header.S.addChannel(channelID);
			result.header.S.SL.addChannelLabel(channelID, 
					                           StationLabelElementField.description, "Detector " + Integer.toString(detector.detector_id));
			channel.to1.lane = ChannelLaneData.fromCode(detector.lane_number);
			try {
				// The direction text is lowercased and matched to a ChannelDirEnum constant; if
				// nothing matches or the text is null, the exception is swallowed and the
				// channel's direction is left unset.
				channel.to1.setDir(ChannelDirEnum.valueOf(detector.direction.toLowerCase()));
			} catch (Exception e) {}
			detectorid_to_channel.put(detector.detector_id, channelID);
			recsInChannel[channelID] = new HashMap<Long, VehicleTallyRec>();
			channelID++;
		}
		
		for (VDSDetector detector : device.detectors()) {
			channelID = detectorid_to_channel.get(detector.detector_id);
			for (VDSRec rec : device.detectorRecs(detector.detector_id)) {
				GregorianCalendar tallyTime = RawFmtUtils.newGregorianCalendar(rec.timestamp);
				int minute = tallyTime.get(Calendar.MINUTE);
				int period = 0; //Total Hr
				long tallyTimeMSecs = 0;
				// Sub-hour data is keyed by the hour start plus the offset of the sub-period. For
				// example, with 15-minute periods, if minute 37 falls in period 3, the key is hour
				// start + 2 * 15 minutes.
				if (result.header.T.TD.isSubHour()) {
					RawFmtUtils.trimHour(tallyTime);
					 period = result.header.T.TD.getHourlySubPeriod(minute);
					 tallyTimeMSecs = tallyTime.getTimeInMillis() + (period-1) * result.header.T.TD.getMSecs();
					 
				} else {
					// Hourly or longer: period stays 0 and the key is the trimmed time itself.
					result.header.T.TD.trim(tallyTime);
					 tallyTimeMSecs = tallyTime.getTimeInMillis();
				}
				// Read after trimming, so for sub-hour data this is the hour start while the key
				// also carries the sub-period offset; create gets the hour and period separately.
				long hourTimeMSecs = tallyTime.getTimeInMillis();
				VehicleTallyRec tally = recsInChannel[channelID].get(tallyTimeMSecs);
				// On the first record for a time key, a tally is created for every channel, so all
				// channels have a tally at every interval any detector reported, with zero counts
				// where a detector had no row; each one is stored under its own channel so later
				// records find it.
				if (tally == null) {
					for (ChannelData ch : result.header.getAllChannels()) {
						VehicleTallyRec newtally = result.header.T.create(ch.getChannelID(), period, hourTimeMSecs);
						result.addTally(newtally);
						recsInChannel[ch.getChannelID()].put(tallyTimeMSecs, newtally);
						if (ch.getChannelID() == channelID)
							tally = newtally;
					}
						
				}  
				addCountsToTally(rec, tally);
			}
		}
		// The minimum timestamp over all of this device's records; toSOLVEDEX reads it back to
		// name the file.
		result.header.S.SR.setStartTime(device.getEarliestTime());
		for (VehicleTallyRec tally : result.tallies()) {
			// Tallies with no motorized count are skipped, avoiding a division by zero and leaving
			// their average as created.
			if (tally.trafficmonitoring.totalMotorized > 0)
			tally.trafficmonitoring.speed.averageKph = tally.trafficmonitoring.speed.sumMotorizedKph / tally.trafficmonitoring.totalMotorized;
		}
		// Tallies were added in detector-then-record order, so they are sorted before the data is
		// returned.
		result.sortTallies();
		return result;
	}
	
	private void addCountsToTally(VDSRec rec, VehicleTallyRec result) 
	{
		// Several records that fall in the same interval add their volumes into one tally.
		result.trafficmonitoring.totalMotorized   += rec.volume;
		result.trafficmonitoring.speed.add(rec.volume, rec.speedKph); // TODO This is inaccurate because the intervals are not identical between different rec.volume. 
	}
	
	//----------------------------------
	//             loadHeader
	//----------------------------------
	
	private void loadHeader(WorkSheet ss, LaDOTDVDSHeader result)
	{
		// There is no fixed width: columns are read left to right until the first null or empty
		// cell in row 1, so a gap in the header hides every column after it.
		for (int col = 0; ; col++)
		{      
			// string representations are OK
			String fieldName = ss.asString(col, 1);
			if ((fieldName==null)||(fieldName.length() == 0)) break;

			else result.addField(fieldName);
		}
		
	}       

	//----------------------------------
	//              parseRec
	//----------------------------------

	private VDSRec parseRec(WorkSheet ss, int row, LaDOTDVDSHeader header) 
	throws Exception
	{
		VDSRec result = new VDSRec();
		int col = 0;
		// Column i is handed to the setter at header.fields[i], so the column order in the sheet
		// decides which field each cell fills; cells to the right of the header are never read.
		for(VDSRecEnum field : header.fields) {
			field.set(ss.asString(col, row), result);
			col++;
		}
		// A row with no positive device_id (blank, zero, or no device_id column at all) marks the
		// end of the data.
		if (result.hasData())
			return result;
		else   
			return null;
	}
	
	//----------------------------------
	//          readStations
	//----------------------------------
	
	@Override
	public StationList readStations(File rawTrafficDataFile) 
	throws Exception {
		// The file is opened, so unreadable input throws here, but no station list is built.
		Spreadsheet.create(rawTrafficDataFile, true);
		return null; 
	}
    
	//######################################################################
	//                                  VDSRec
	//######################################################################
	
	static class VDSDetector {
		public String direction;
		public int    detector_id;
		public int    lane_number;
		public String lane_type;
	}
	
	static class VDSStation{
		public int    device_id;
		public String agency;
		public String description;
		public double latitude;
		public double longitude;
		public double mile_marker;
		public String primary_road;
		public String cross_road;
		public String state;
		public String county;
		public String city; 
	}
	
	static class VDSRec {
		
		//-----Station-----
		public boolean hasData() {
			// device_id stays 0 unless the device_id column holds a value, so this is also false
			// for every row when the sheet lacks that column.
			return station.device_id > 0;
		}
		
		/**
		 * Each record has its own station and detector objects; LaDOTDVDSDevice keeps references
		 * to these objects rather than copies.
		 */
		public final VDSStation   station  = new VDSStation();
		public final VDSDetector  detector = new VDSDetector();

		public String data_type;
		public long   timestamp;
		public int    status;
		public int    volume, speedKph, occupancy, confidence;
		public int    motorcycle;
		public int    passenger;
		public int    two_axle;
		public int    bus;
		public int    two_axle_truck;
		public int    three_axle_truck;
		public int    four_axle_truck;
		public int    four_axle_trailer_truck;
		public int    five_axle_trailers_truck;
		public int    six_axle_trailers_truck;
		public int    seven_axle_trailers_truck;

		@Override
		public String toString() {
			return detector.detector_id + " " + timestamp + " " + volume;
		}
		
		
	}

	//######################################################################
	//                              VDSRecEnum
	//######################################################################
	enum VDSRecEnum {
		/**
		 * Every column name that matches no constant maps here, and its cells are dropped.
		 */
		unknown {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				//No known value for this column. Ignore. (Keeps it forwards compatible)
			}
		},
		device_id {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.device_id   = asInt(value);
			}
		},
		agency {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.agency      = asString(value);
			}
		},
		description {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.description = asString(value);
			}
		},
		latitude {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.latitude    = asDouble(value);
			}
		},
		longitude {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.longitude   = asDouble(value);
			}
		},
		mile_marker {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.mile_marker = asDouble(value);
			}
		},
		primary_road {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.primary_road= asString(value);
			}
		},
		cross_road {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.cross_road  = asString(value);
			}
		},
		direction {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.detector.direction  = asString(value);
			}
		},
		state      {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.state       = asString(value);
			}
		},
		county {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.county      = asString(value);
			}
		},
		city {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.station.city        = asString(value);
			}
		},
		detector_id {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.detector.detector_id= asInt(value);
			}
		},
		data_type  {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.data_type           = asString(value);
			}
		},
		lane_type  {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.detector.lane_type  = asString(value);
			}
		},
		lane_number {	
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.detector.lane_number= asInt(value);
			}
		},
		timestamp {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				// The cell is parsed as a spreadsheet serial date-time number and converted to
				// epoch milliseconds; text dates throw NumberFormatException, which propagates
				// through parseRec and splitFiles.
				double datetime      = Double.parseDouble(value.toString());
				Date   javatime      = TimeUtils.windowsDateTimeToDate(datetime);
				result.timestamp     = javatime.getTime();
			}
		},
		status        {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.status              = asInt(value);
			}
		},
		volume       {	                     
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.volume              = asInt(value);
			}
		},
		/**
		 * The column must be named "speed"; its value is stored as speedKph.
		 */
		speed        {	                     
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.speedKph            = asInt(value); // assumes kph.
			}
		},
		occupancy    {	                     
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.occupancy           = asInt(value);
			}
		},
		confidence   {	                     
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.confidence          = asInt(value);
			}
		},
		motorcycle {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.motorcycle          = asInt(value);
			}
		},
		passenger {	                     
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.passenger           = asInt(value);
			}
		},
		two_axle  {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.two_axle            = asInt(value);
			}
		},
		bus       {	                     
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.bus                 = asInt(value);
			}
		},
		two_axle_truck {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.two_axle_truck      = asInt(value);
			}
		},
		three_axle_truck {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.three_axle_truck    = asInt(value);
			}
		},
		four_axle_truck {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.four_axle_truck     = asInt(value);
			}
		},
		four_axle_trailer_truck {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.four_axle_trailer_truck= asInt(value);
			}
		},
		five_axle_trailers_truck {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.five_axle_trailers_truck= asInt(value);
			}
		},
		six_axle_trailers_truck {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.six_axle_trailers_truck= asInt(value);
			}
		},
		seven_axle_trailers_truck {
			@Override
			public void doSet(Object value, VDSRec result) throws Exception {
				result.seven_axle_trailers_truck= asInt(value);
			}
		}
		;
		
		protected int asInt(Object o) {
			// Parsed as a double and then truncated toward zero, so "12.9" gives 12 and "-3.5"
			// gives -3.
			return (int)Double.parseDouble(o.toString());
		}
		
		protected double asDouble(Object o) {
			return Double.parseDouble(o.toString());
		}
		
		protected String asString(Object o) {
			return o!= null? o.toString() : null;
		}
	
		public abstract void doSet(Object value, VDSRec result) throws Exception;
		
		public final void set(String value, VDSRec result) throws Exception {
			// Null or empty cells skip doSet, leaving the field at its default of 0, 0.0 or null.
			if (value != null && value.length() > 0) 
				doSet(value, result);
		}
	}

	//######################################################################
	//                            LaDOTDVDSHeader
	//######################################################################

	public static class LaDOTDVDSHeader 
	implements ExcelTrafficFileDecoder.SpreadsheetHeader
	{ 
		//-----Fields-----

		public final ArrayList<VDSRecEnum> fields = new ArrayList<VDSRecEnum>();
		/**
		 * Index of the device_id column (the last one if repeated), or -1 when there is none.
		 */
		private  int                       deviceIDField = -1;
		
		//-----Methods-----

		public int size() { return fields.size(); };

		public void addField(String fieldName) {
			VDSRecEnum   field = VDSRecEnum.unknown;
			try {
				// Names are trimmed and must match a constant exactly, including case; "Device_ID"
				// becomes unknown and its column is ignored.
				field = VDSRecEnum.valueOf(fieldName.trim());
			} catch (Exception e) {}
			fields.add(field);
			if (field == VDSRecEnum.device_id)
				deviceIDField = fields.size() - 1; // set to current index
		}
		
		//-----Interface methods-----

		@Override
		public String getStationID() {
			// Returns fixed values (no station ID, date 0, and true for the units flag); station
			// and time data are taken per row by parseRec instead.
			return null;
		}

		@Override
		public boolean isMetricOrUSC() {
			return true;
		}

		@Override
		public long getDate() {
			return 0;
		}
		
	}
	
	//######################################################################
	//                              VDSDataFile
	//######################################################################
	
	static class LaDOTDVDSDataFile {
		/**
		 * Keyed by device_id; HashMap iteration gives no order.
		 */
		public  Map<Integer, LaDOTDVDSDevice> devices = new HashMap<Integer, LaDOTDVDSDevice>();
		private final File                    sourceFile;
		
		private LaDOTDVDSDataFile(File source) {
			this.sourceFile = source;
		}
		
		//-----Methods-----
		
		public void add(VDSRec rec) {
			// A device is created when the first record with its ID arrives.
			LaDOTDVDSDevice device = devices.get(rec.station.device_id);
			if (device == null) {
				device = new LaDOTDVDSDevice(rec.station.device_id);
				devices.put(rec.station.device_id, device);
			}
			device.add(rec);
		}
		
		public final LaDOTDVDSHeader header = new LaDOTDVDSHeader();
	}
	
	//######################################################################
	//                               VDSDevice
	//######################################################################
	
	public static class LaDOTDVDSDevice {
		/**
		 * Starting at MAX_VALUE lets the first record's timestamp always replace it; a device is
		 * only created to hold a record, so it never keeps this value after add.
		 */
		private long                                   earliestTime     = Long.MAX_VALUE;
		private VDSStation                             firstStationRec;
		public  final  int                             id;
		private        HashMap<Integer, VDSDetector>      detectors             = new HashMap<Integer, VDSDetector>();
		private        HashMap<Integer, ArrayList<VDSRec>> recs_by_detectorid   = new HashMap<Integer, ArrayList<VDSRec>>();
		
		public LaDOTDVDSDevice(int device_id) {
			this.id = device_id;
		}
		
		public Iterable<VDSDetector> detectors() {
			return detectors.values();
		}
		
		public long getEarliestTime() {
			return earliestTime;
		}
		
		public VDSStation getStation() {
			return firstStationRec;
		}
		
		//-----Methods-----
		
		public void add(VDSRec rec) {
			// A later record for the same detector replaces the stored detector, so the last row's
			// direction and lane number are the ones used.
			detectors.put(rec.detector.detector_id, rec.detector);
			if (rec.timestamp < earliestTime) {
				earliestTime = rec.timestamp;
			} 
			
			// Station information is fixed by the first row for this device; later rows are not
			// compared.
			if (firstStationRec == null) {
				firstStationRec = rec.station;
			}
			
			ArrayList<VDSRec> recs = recs_by_detectorid.get(rec.detector.detector_id);
			if (recs == null) {
				recs = new ArrayList<VDSRec>();
				recs_by_detectorid.put(rec.detector.detector_id, recs);
			}
			recs.add(rec);
		}
		
		public Iterable<VDSRec> detectorRecs(int detector_id) {
			// Returns null for an ID that was never added; toRawTrafficData only passes IDs from
			// detectors(), and each of them has a list.
			return recs_by_detectorid.get(detector_id);
		}
	}
	
}
