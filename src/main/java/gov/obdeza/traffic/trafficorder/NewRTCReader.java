/*
 * Decodes binary Trafficorder .RTC files into hourly or sub-hourly tally records and, in
 * speed-class modes, per-vehicle records. The static load reads the header (the first 128 bytes,
 * possibly followed by 64 or 128 more). When asked, it then reads the body as length-prefixed
 * brackets and appends them to an RTCFile. Body reading stops when the end-of-file check from the
 * file's bracket processor reports that all expected data has arrived. That same processor's
 * convertToTallies turns the brackets into tallies for goForward. Header-only loads serve the
 * station ID, station creation and tabular metadata lookups. The nested processors cover volume
 * counts, 13-bracket classification groups and a speed-class event stream, each in hourly or
 * sub-hour form; the day modes throw.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads in Trafficorder files (.RTC).
 */
public class NewRTCReader extends TrafficFileDecoder {
	
	/**
	 * Registers this decoder as a binary class/volume format on channels 1 and 2 that can extract
	 * tabular metadata, and adds the fuzzy direction switch read later in doProduce.
	 */
	public NewRTCReader() {
		super();
		
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "rtartc";
		super.getInfo().description = "Trafficorder RTC";
		super.getInfo().setVendor(EquipmentVendor.OBDEZA);
		super.getInfo().device = "Trafficorder";
		super.getInfo().setFormatAsBinary();
		super.getInfo().setChannel(1, 2);
		super.getInfo().canExtractTabularMetaData = true;
		
		super.addFuzzyDirectionMatchingSwitch();
	}
	

	
	/**
	 * Loads header and body, then lets the file's bracket processor fill the tally and vehicle
	 * lists; only the tallies are passed on. The fuzzy switch picks a looser direction binding for
	 * them.
	 */
	@Override
	public void doProduce(String address) throws Exception {
		
		final RTCFile rtcFile = load(new File(address), true);

		RTCBracketProcessor bracketP = rtcFile.getBracketProcessor();
		
		List<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		
		bracketP.convertToTallies(rtcFile, tallies, vehicles);
		
		goForward(tallies, standardSwitches.useFuzzyDirectionMatching ?
				LocationBindingMethod.DirLooseAndPurpose
				: LocationBindingMethod.DirAndPurpose);
	}

	/**
	 * Header-only load, so the body brackets are never read.
	 */
	@Override
	public String getStationId(File file) throws Exception {

		return load(file, false).header.getStationId();
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		return load(file, false).toStation();
	}
	
	/**
	 * Fifteen columns, indexes 0 to 14; getTabularMetaData fills them by the same indexes, so the
	 * two must change together.
	 */
	@Override
	public String[] getTabularMetaDataHeader(String language) {
		
		return new String[] {
				"Station ID", //0
				"UnitNo", 
				"Start Date", 
				"End Date", //3
				"Interval", 
				"Road", //5
				"Dir", 	
				"Oper", //7
				"OpMode Group",
				"DetType", //9
				"Hours", 
				"VehCount", //11 (key)
				"ADT", //12
				"ChkCount", //13
				"Mem Free"
		};
	}
	
	/**
	 * The key-field mapping ties serial number, road and vehicle count to columns 1, 5 and 11.
	 * Column 2 (Start Date) is the only one not set by index; it goes through setDateField.
	 */
	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
		final RTCHeader header = load(session.getCurrentFile(), false).header;

		MetaDataFieldList result = new MetaDataFieldList(header.getStationId(), 2, 14);
		
		result.getKeyFields().set(MetaDataKeyFieldEnum.serialNo, 1);
		result.getKeyFields().set(MetaDataKeyFieldEnum.road, 5);
		result.getKeyFields().set(MetaDataKeyFieldEnum.vehicleCount, 11);
		
		result.set(MetaDataKeyFieldEnum.serialNo, header.getUnitNumber());
		result.setDateField(header.getCountStartDate().getTimeInMillis());	
		result.setField(3, header.getLastRecordEndDate().getTime());
		result.setField(4, header.getCountInterval());
		result.set(MetaDataKeyFieldEnum.road, header.getRoadName());
		result.setField(6, header.getDirectionCode());
		result.setField(7, header.getOperatingModeEnum().ordinal());
		result.setField(8, header.getOperatingModeEnum().operationModeGroup);
		result.setField(9, header.getDetectorType());
		result.setField(10, header.getHoursActive());
		result.set(MetaDataKeyFieldEnum.vehicleCount, header.RVCNT.getTotal());
		result.setField(12, header.getADT());
		result.setField(13, header.RCHK.getTotal());
		result.setField(14, header.RFREE);

		return result;
	}
	
	/**
	 * Must run first on a freshly opened file: it leaves the file pointer at the first body byte,
	 * which loadBody relies on. The size flags come from the first 128 bytes, so those are parsed
	 * before deciding whether 64 or 128 more bytes belong to the header text.
	 */
	private void loadHeader(RandomAccessFile raf, RTCHeader header) throws Exception {
        byte[] byte0to128 = new byte[128];
        byte[] byte128To192 = new byte[64];
        byte[] byte128to256 = new byte[128];
        
        raf.read(byte0to128);
        header.read0to128(byte0to128);
        
        if (header.has192Bytes()) {
        	raf.read(byte128To192);
        	header.appendToText(byte128To192);
        } else if (header.has256Byte()) {
        	raf.read(byte128to256);
        	header.appendToText(byte128to256);
        }
	}
	
	/**
	 * Uses a throwaway reader instance to reach the private loaders. The finally block closes the
	 * file even when header or body parsing throws.
	 */
	public static RTCFile load(File rtcAddress, boolean loadBody) throws Exception {
		final RTCFile result = new RTCFile();
		final RandomAccessFile raf = new RandomAccessFile(rtcAddress, "r");
		try {
			final NewRTCReader reader = new NewRTCReader();
			
			reader.loadHeader(raf, result.header);			
			if (loadBody) {
				reader.loadBody(result, raf, rtcAddress);
			}
		} finally {
			raf.close();
		}
		return result;
	}
	
	/**
	 * Each bracket is one length byte followed by that many data bytes.
	 */
	private void loadBody(RTCFile file, RandomAccessFile raf, File reference) throws Exception {

		final InvalidDataChecker idChecker = new InvalidDataChecker();
		int errors = 0;
		final EndOfFileCheck endOfFile = file.getBracketProcessor().getEndOfFileChecker(file.header);

		while (raf.getFilePointer() < raf.length()) {
			int sizeOfBracketBytes = raf.read();
			
			// A length above 16 is treated as garbage. Before the halfway point of the file it is
			// fatal; after that it is taken as trailing junk and reading ends. Example: a length
			// of 20 read at byte 100 of 1000 gives 0.1 and throws, while the same length at byte
			// 900 gives 0.9 and stops quietly.
			if (sizeOfBracketBytes > 16) {
				double fractionComplete = ((double)raf.getFilePointer()) / raf.length();
				if (fractionComplete < 0.5) {
					throwFatalError(idChecker.brackets, reference, "Bracket length " + 
							sizeOfBracketBytes + ". File at " + raf.getFilePointer());
				} else {
					break;
				}
			}

			byte[] bracket;
			if (sizeOfBracketBytes > 0) {
				bracket = new byte[sizeOfBracketBytes];		
				raf.read(bracket);
			} else {
				// A zero length still yields a one-byte bracket, so append and the end-of-file
				// check see an entry for it.
				sizeOfBracketBytes = 1;	//placeholder in case of empty data
				bracket = new byte[1];		
			}
			boolean shouldExit = false;
			try {
				RTCBracket rtcBracket = file.append(bracket, idChecker);
				// True once the processor's check has seen enough data, which ends the loop before
				// any trailing bytes are read.
				shouldExit = endOfFile.push(rtcBracket);
			} catch (RTCCorruptDataException ex) {
				errors++;

				// Corrupt values in the range 0 to 1,000,000 only skip that bracket; anything
				// outside that range aborts the file.
				if (ex.invalidValue > 1000000 || ex.invalidValue < 0) {
					throwFatalError(idChecker.brackets, reference, ex, "Read value " + 
							ex.invalidValue + ". File at " + raf.getFilePointer());
				}
			}
			if (shouldExit) break;
		}
	}
	
//-----------------------------------------------------------------------------------------------------------
//----------------------------------HANDLE COUNTS (VOLUMES)--------------------------------------------------
//-----------------------------------------------------------------------------------------------------------

	public static class EndOfFileVolAndClassCheck extends EndOfFileCheck {
		
		/**
		 * Total number of values expected: class bins times intervals, or just intervals when the
		 * mode has no class bins. Example: 13 bins and 24 intervals give 312.
		 */
		public final long expectedNumberOfCounts;
		private int currentCounts = 0;
		
		private EndOfFileVolAndClassCheck(RTCHeader header) {
			expectedNumberOfCounts = (header.getOperatingModeEnum().getClassBins() > 0 ? 
					header.getOperatingModeEnum().getClassBins() : 1) * header.numberOfIntervals();
		}
		@Override
		public boolean push(RTCBracket bracket) {
			// Assumes eight values per bracket whatever the bracket holds, so 312 expected values
			// stop reading after the 39th bracket (39 × 8 = 312).
			currentCounts += 8;
			return currentCounts >= expectedNumberOfCounts;

		}
	}
	
	/**
	 * Shared base for the modes whose toCounts yields one RTCBracketCountData per interval.
	 * Subclasses choose hourly output through convertToHourlyTallies or sub-hour output through
	 * convertToSubTallies.
	 */
	public static abstract class RTCHourlyCountProcessor implements RTCBracketProcessor {	
		@Override
		public EndOfFileCheck getEndOfFileChecker(final RTCHeader header) {
			return new EndOfFileVolAndClassCheck(header);
		}
	
		protected final void convertToHourlyTallies(RTCFile file, List<HourlyTallyRecord> tallies) throws Exception {

			Compass compass = file.header.getDirectionCode().asCompass();
			// Positive compass directions go to channel 1 and the rest to channel 2, matching the
			// two channels set in the constructor.
			int CHANNEL = compass.positiveDirection() ? 1 : 2;
			
			ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
			int numTalliesReceived = 0;
			List<RTCBracketCountData> counts = this.toCounts(file);
			
			for (RTCBracketCountData cd: counts) {
				// The time comes from the count's position in the list, so counts must be in
				// interval order with no gaps.
				long time = file.header.computeCountTime(numTalliesReceived);
				final HourlyTallyRecord rec = new HourlyTallyRecord(time, CHANNEL, CHANNEL);
				rec.getHourlyChannelTally(CHANNEL).setDirection(compass.code(), -1, LanePurpose.mainlane);
				rec.getHourlyChannelTally(CHANNEL).setLane(1);
				numTalliesReceived++;
				this.setHourlyTotal(cd, rec.getHourlyChannelTally(CHANNEL));
				result.add(rec);
			}
			tallies.addAll(result);
		}
	
		
		
		/**
		 * Groups consecutive counts into one record per hour, each count filling the next
		 * sub-period. Example: with 15-minute intervals, counts at 0:00, 0:15, 0:30 and 0:45 fill
		 * sub-periods 0 to 3, and the count at 1:00 opens a new record.
		 */
		protected final void convertToSubTallies(RTCFile file, List<HourlyTallyRecord> result) throws Exception {
			
			Compass compass = file.header.getDirectionCode().asCompass();
			int CHANNEL = compass.positiveDirection() ? 1 : 2;
			
			int numTalliesReceived = 0;
			long lastHourTime = -1;
			int subPeriod = 0;
			// One-element holder for the record currently being filled; each new hour replaces its
			// contents.
			final HourlyTallyRecord[] mainHour = {null};
			List<RTCBracketCountData> counts = this.toCounts(file);
			
			for (RTCBracketCountData count: counts) {
				final GregorianCalendar gc = TimeUtils.newCalendar(file.header.computeCountTime(numTalliesReceived));
				long thisTime = gc.getTimeInMillis();
	
				// A new record starts once a count is at least an hour past the previous record's
				// start, so records begin at count times rather than on clock hours. Because
				// lastHourTime starts at -1, a real date always opens the first record.
				if (thisTime >= lastHourTime + TimeUtils.MSEC_IN_HOUR) {
					// The interval length in minutes is passed to the record, presumably as its
					// sub-period length.
					mainHour[0] = new HourlyTallyRecord(thisTime, CHANNEL, CHANNEL, file.header.getCountInterval().Minutes);
					mainHour[0].getHourlyChannelTally(CHANNEL).setDirection(compass.code(), -1, LanePurpose.mainlane);
					mainHour[0].getHourlyChannelTally(CHANNEL).setLane(1);	
					result.add(mainHour[0]);
					lastHourTime = thisTime;
					subPeriod = 0;
				}
				
				numTalliesReceived++;
	
				this.addSubperiod(count, subPeriod, mainHour[0].getHourlyChannelTally(CHANNEL));
				subPeriod++;
			}
		
		}
	
		
		/**
		 * Class counts start at index 0, so the counts array's indexes map directly onto the
		 * summary's class bins.
		 */
		protected final void setHourlyTotal(RTCBracketCountData count, HourlyTallyRecord.HourlyChannelTally result) {
			result.getHourlySummary().setVehCount(count.volume);
			if (count.hasClassCounts()) {
				result.getHourlySummary().addVehClassCounts(count.classCounts, 0);
			}
			
			if (count.hasSpeeds()) {
				setSpeedData(result.getHourlySummary(), count);
				result.getHourlySummary().setAvgSpeed(count.getAvgSpeed());
				final int[] countIn10kphBin = count.to10KphBins(15);
				result.getHourlySummary().setSpeedProperties(countIn10kphBin.length, 10.0, 0.0);
				for (int speedBin = 0; speedBin < countIn10kphBin.length; speedBin++) {
					result.getHourlySummary().addSpeedCount(speedBin, countIn10kphBin[speedBin]);
				}
			}
		}
		
		/**
		 * Each sub-period's volume and class counts are also added to the hour summary, so the
		 * hour totals are accumulated rather than set. Speeds go to the sub-period only.
		 */
		protected final void addSubperiod(RTCBracketCountData count, int subPeriod, HourlyTallyRecord.HourlyChannelTally result) {
			result.getSubperiod(subPeriod).setVehCount(count.volume);
			result.getHourlySummary().addVehCount(count.volume);		
			
			if (count.hasClassCounts()) {
				result.getSubperiod(subPeriod).addVehClassCounts(count.classCounts, 0);
				result.getHourlySummary().addVehClassCounts(count.classCounts, 0);
			}
			
			if (count.hasSpeeds()) {
				setSpeedData(result.getSubperiod(subPeriod), count);
			}
		}
		
		
		
		/**
		 * Copies the average speed and a 10 km/h binned speed histogram. The histogram is declared
		 * with its bin count and the same 10.0 width that to10KphBins uses.
		 */
		private void setSpeedData(WimnetTally result, RTCBracketCountData count) {
			result.setAvgSpeed(count.getAvgSpeed());
			final int[] countIn10kphBin = count.to10KphBins(15);
			result.setSpeedProperties(countIn10kphBin.length, 10.0, 0.0);
			for (int speedBin = 0; speedBin < countIn10kphBin.length; speedBin++) {
				result.addSpeedCount(speedBin, countIn10kphBin[speedBin]);
			}
		}
	}
	
	
	
	/**
	 * Volume-only mode: each value in each bracket is one interval's vehicle count, taken in file
	 * order.
	 */
	public static class Counting_Hour extends RTCHourlyCountProcessor {

		@Override
		public void convertToTallies(RTCFile file, List<HourlyTallyRecord> tallies, List<Vehicle> vehicles) throws Exception {

			super.convertToHourlyTallies(file, tallies);
		}
		@Override
		public List<RTCBracketCountData> toCounts(RTCFile file) {
			
			ArrayList<RTCBracketCountData> result = new ArrayList<RTCBracketCountData>();
			for (RTCBracket bracket: file) {
				for (int count: bracket.getDataArray()) {
					RTCBracketCountData cd = new RTCBracketCountData();
					cd.volume = count;
					result.add(cd);
				}
			}
			return result;
		}
	}
	
	/**
	 * Same flat counts as the hourly mode, but grouped into hour records with sub-periods.
	 */
	public static class Counting_SubHour extends Counting_Hour {
		@Override
		public void convertToTallies(RTCFile file, List<HourlyTallyRecord> tallies, List<Vehicle> vehicles) throws Exception {
			super.convertToSubTallies(file, tallies);
		}
	}

	/**
	 * Day mode: convertToTallies calls toCounts, which always throws, so any file in this mode
	 * fails conversion.
	 */
	public static class Counting_Day implements RTCBracketProcessor {

		@Override
		public void convertToTallies(RTCFile file, List<HourlyTallyRecord> tallies, List<Vehicle> vehicles) throws Exception {
			
			this.toCounts(file);
		}

		@Override
		public EndOfFileCheck getEndOfFileChecker(RTCHeader header) {
			return new EndOfFileVolAndClassCheck(header);
		}

		@Override
		public List<RTCBracketCountData> toCounts(RTCFile file) {
			throw new RuntimeException("Count Day mode not available");
		}
	}
	


	//-----------------------------------------------------------------------------------------------------------
	//---------------------------------HANDLE CLASSES (ALL OTHER METHODS)----------------------------------------
	//-----------------------------------------------------------------------------------------------------------
	

	public static class Classification extends RTCHourlyCountProcessor {

		/**
		 * Classification mode expects each group of 13 consecutive brackets to hold one class
		 * each, with eight interval values per bracket.
		 */
		@Override
		public void convertToTallies(RTCFile file, List<HourlyTallyRecord> tallies, List<Vehicle> vehicles) throws Exception {
			super.convertToHourlyTallies(file, tallies);
		}

		@Override
		public List<RTCBracketCountData> toCounts(RTCFile file) {
			int vClass = 0;
			ArrayList<RTCBracketCountData> result = new ArrayList<RTCBracketCountData>();
			// Rows are the eight intervals in a bracket group and columns are the 13 classes; each
			// bracket fills one column.
			int[][] eight_by_thirteen = new int[8][13];
			for (RTCBracket bracket8: file) {
				for (int hr = 0; hr < 8; hr++) {
					eight_by_thirteen[hr][vClass] = bracket8.getDataArray()[hr];
				}
				// After the 13th bracket, the group becomes eight count records with volume equal
				// to the row sum. A final group of fewer than 13 brackets is never emitted.
				// Example: if row 0 holds 5, 3 and then zeros, that interval gets class 1 = 5,
				// class 2 = 3 and volume 8.
				if (++vClass == 13) {
					for (int hr = 0; hr < 8; hr++) {
						RTCBracketCountData cd = new RTCBracketCountData();
						cd.setupClasses(eight_by_thirteen[hr].length);
						for (int c = 0; c < eight_by_thirteen[hr].length; c++) {
							cd.classCounts[c + 1] = eight_by_thirteen[hr][c]; //class bins in vehicle classes are numbered 1 to 12
						}
						cd.volume = sum(eight_by_thirteen[hr]);
						result.add(cd);
					}
					// The matrix is rebuilt rather than cleared, since the previous one's rows are
					// not reused.
					eight_by_thirteen = new int[8][13];
					vClass = 0;
				}

			}
			return result;
		}
		private int sum(int[] vclass) {
			int result = 0;
			for (int c: vclass) {
				result += c;
			}
			return result;
		}
		
	}
		
	public static class Classification_SubHour extends Classification {
		@Override
		public void convertToTallies(RTCFile file, List<HourlyTallyRecord> tallies, List<Vehicle> vehicles) throws Exception {
			super.convertToSubTallies(file, tallies);
		}
	}
	
	/**
	 * Like Counting_Day, this mode always fails in toCounts.
	 */
	public static class Classification_Day implements RTCBracketProcessor {

		@Override
		public void convertToTallies(RTCFile file, List<HourlyTallyRecord> tallies, List<Vehicle> vehicles) throws Exception {
			
			this.toCounts(file);
		}

		@Override
		public EndOfFileCheck getEndOfFileChecker(RTCHeader header) {

			return new EndOfFileVolAndClassCheck(header);
		}

		@Override
		public List<RTCBracketCountData> toCounts(RTCFile file) {
			throw new RuntimeException("Classification Day mode not available");
		}
		

	}
	
	//-----------------------------------------------------------------------------------------------------------
	//------------------------------------------HANDLE SPEED CLASSES---------------------------------------------
	//-----------------------------------------------------------------------------------------------------------
	
	private static class SpeedClassEndOfFileCheck extends EndOfFileCheck {
		
		/**
		 * Parses the speed-class stream as a state machine that spans brackets. A period opens
		 * with a reference value at bracket index 0. Events follow until a zero, then five trailer
		 * values z1 to z5. The rest of the bracket after z5 is skipped, so the next period starts
		 * in a new bracket.
		 */
		private final List<SpeedAggregatesForPeriod> periods = new ArrayList<SpeedAggregatesForPeriod>();
		/**
		 * Starting in the z5 state makes index 0 of the first bracket open the first period, so
		 * current_period is set before any event uses it.
		 */
		private DataItemType last_DIT = DataItemType.z5;
		private SpeedAggregatesForPeriod current_period = null;
		private final RTCHeader header;
		private SpeedClassEndOfFileCheck(RTCHeader h) {
			this.header = h;
		}

		@Override
		public boolean push(RTCBracket bracket8) {
			long expectedIntervals = this.header.numberOfIntervals();
			
			// Once more periods exist than the header expects, later brackets are ignored. This
			// guard bounds the list when getPeriods pushes every bracket.
			if (this.periods.size() > expectedIntervals) return true;
			
			boolean isPox = true;
			for (int i = 0; i < 8; i++) {
				if (bracket8.getDataArray()[i] > 0) isPox = false;
			}
			
			for (int i = 0; i < 8; i++) {
				
				switch (last_DIT) {
				
				// The reference, speed_class and following states are handled the same way: a zero
				// ends the event list, and any other value is decoded by the operating mode into
				// an event. The next state only records whether that event had followers.
				case reference:
					if (bracket8.getDataArray()[i] == 0) {
						last_DIT = DataItemType.end_of_period;
						continue;
					}
					SpeedClassEvent s = current_period.add(header.getOperatingModeEnum(), bracket8.getDataArray()[i]);
					last_DIT = s.f > 0 ? DataItemType.following : DataItemType.speed_class;
					break;
				case speed_class:
					if (bracket8.getDataArray()[i] == 0) {
						last_DIT = DataItemType.end_of_period;
						continue;
					}
					SpeedClassEvent s1 = current_period.add(header.getOperatingModeEnum(), bracket8.getDataArray()[i]);
					last_DIT = s1.f > 0 ? DataItemType.following : DataItemType.speed_class;
					break;
				case following:
					if (bracket8.getDataArray()[i] == 0) {
						last_DIT = DataItemType.end_of_period;
						continue;
					}
					SpeedClassEvent s2 = current_period.add(header.getOperatingModeEnum(), bracket8.getDataArray()[i]);
					last_DIT = s2.f > 0 ? DataItemType.following : DataItemType.speed_class;
					break;
				case end_of_period:
					current_period.z1 = bracket8.getDataArray()[i];
					last_DIT = DataItemType.z1;
					break;
				case z1:
					current_period.z2 = bracket8.getDataArray()[i];
					last_DIT = DataItemType.z2;
					break;
				case z2:
					current_period.z3 = bracket8.getDataArray()[i];
					last_DIT = DataItemType.z3;
					break;
				case z3:
					current_period.z4 = bracket8.getDataArray()[i];
					last_DIT = DataItemType.z4;
					break;
				case z4:
					current_period.z5 = bracket8.getDataArray()[i];
					last_DIT = DataItemType.z5;
					break;
				case z5:
					// Example: bracket [R, e1, e2, 0, a, b, c, d] opens a period from R, adds
					// events e1 and e2, ends at 0, then stores a to d as z1 to z4. The next
					// bracket's index 0 becomes z5, and the rest of that bracket is skipped.
					if (i == 0) { //bracket begins after period end.
						SpeedAggregatesForPeriod lastPeriod = current_period;
						current_period = new SpeedAggregatesForPeriod(lastPeriod, bracket8.getDataArray()[i]);
						periods.add(current_period);
						last_DIT = DataItemType.reference;
						break;
					} else { //ignore the rest of the data. 
						// Forces the for loop to end, leaving the state at z5 so the next bracket
						// opens a period.
						i = 8; 
					}
					break;
				default:
					break;
				}
				
			}
			// Signals the body loader to stop once the expected number of periods has been opened.
			return this.periods.size() >= expectedIntervals;
		}
		
	}

	/**
	 * Speed-class mode: each vehicle event carries speed v, class w and a count f of following
	 * vehicles. Followers are counted in class 1.
	 */
	public static class SpeedClass extends RTCHourlyCountProcessor {
		
		public final int FOLLOWING_CLASS = 1;

		@Override
		public EndOfFileCheck getEndOfFileChecker(RTCHeader header) {
			return new SpeedClassEndOfFileCheck(header);
		}
		
		@Override
		public void convertToTallies(RTCFile file, List<HourlyTallyRecord> tallies, List<Vehicle> resultVehicles) throws Exception {
			// The hourly tallies already run getPeriods through toCounts; the periods are parsed
			// again below to produce vehicles.
			super.convertToHourlyTallies(file, tallies);
			Compass compass = file.header.getDirectionCode().asCompass();
			int CHANNEL = compass.positiveDirection() ? 1 : 2;
			
			List<SpeedAggregatesForPeriod> periods = getPeriods(file);
			
			ArrayList<RTCBracketCountData> resultTallies = new ArrayList<RTCBracketCountData>();
			toCountData(file.header, periods, resultTallies);
			
			int numTallies = 0;
			
			for (RTCBracketCountData period: resultTallies) {
				int numVehiclesInTally = 0;
				for (SpeedClassEvent vehEvent: period.vehEvents) {
					
					VehicleSummary veh = new VehicleSummary();			
					
					veh.setChannel(CHANNEL);
					// Vehicles get synthetic times: the period's start plus one second per vehicle
					// in order. Example: an event with f = 2 in a period starting at t yields
					// vehicles at t, t+1 s and t+2 s.
					veh.setTime(file.header.computeCountTime(numTallies) + (numVehiclesInTally * 1000));
					veh.setSpeed(vehEvent.v);
					veh.setVehicleClass(vehEvent.w);
					resultVehicles.add(veh);
					numVehiclesInTally++;
					// Each follower becomes its own vehicle with the leader's speed and class 1.
					for (int f = 0; f < vehEvent.f; f++) {
						veh = new VehicleSummary();	
						veh.setChannel(CHANNEL);
						veh.setTime(file.header.computeCountTime(numTallies) + (numVehiclesInTally * 1000));
						veh.setSpeed(vehEvent.v);
						veh.setVehicleClass(FOLLOWING_CLASS);
						resultVehicles.add(veh);					
						numVehiclesInTally++;
					}
				}
				numTallies++;
			}
		}
		
		@Override
		public List<RTCBracketCountData> toCounts(RTCFile file) {
			
			List<SpeedAggregatesForPeriod> periods = getPeriods(file);
			ArrayList<RTCBracketCountData> resultTallies = new ArrayList<RTCBracketCountData>();			
			toCountData(file.header, periods, resultTallies);

			return resultTallies;
		}
		
		/**
		 * Re-parses all stored brackets with a fresh checker and ignores its stop signal; the
		 * checker's own guard limits how many periods are kept.
		 */
		public List<SpeedAggregatesForPeriod> getPeriods(RTCFile file) {
			final SpeedClassEndOfFileCheck speedClassEndOfFileChecker = new SpeedClassEndOfFileCheck(file.header);
			for (RTCBracket bracket8: file) {
				speedClassEndOfFileChecker.push(bracket8);
			}
			return speedClassEndOfFileChecker.periods;
		}
		
		/**
		 * Builds one count record per parsed period.
		 */
		private void toCountData(RTCHeader header, List<SpeedAggregatesForPeriod> periods, List<RTCBracketCountData> resultTallies) {
			int ERROR_CLASS = 0;
			int numberOfClasses = header.getOperatingModeEnum().getClassBins();
			// Twelve-bin schemes get a 13th class for the period's z1 residual. Every other
			// scheme, including three-bin ones, puts z1 in class 0.
			if (numberOfClasses == 12) {	//create extra class for errors and residual vehicles in 12-class schemes
				numberOfClasses++;
				ERROR_CLASS = 13;
			}
			if (numberOfClasses == 3) {
				ERROR_CLASS = 0;
			}
			for (SpeedAggregatesForPeriod period: periods) {
				RTCBracketCountData countData = new RTCBracketCountData();
				resultTallies.add(countData);
				countData.setupClasses(numberOfClasses);
				countData.vehEvents.addAll(period.events);
				if (header.getOperatingModeEnum().operationModeGroup.hasSpeeds) {					
					countData.setupSpeeds();
				}
				// Example: an event with w = 5, f = 2 and v = 60 adds 1 to class 5, 2 to class 1,
				// three speeds of 60 and 3 to the volume.
				for (SpeedClassEvent vehEvent: period.events) {
					int additionalVol = 1;
					try {
						countData.classCounts[vehEvent.w]++;
					} catch (ArrayIndexOutOfBoundsException e) {
						//class number greater than numberOfClasses
					}
					if (vehEvent.f > 0) {
						additionalVol += vehEvent.f;
						countData.classCounts[FOLLOWING_CLASS] += vehEvent.f;
					}
					if (vehEvent.v > 0) {
						countData.addSpeed(vehEvent.v, additionalVol);
					}
					countData.volume += additionalVol;
				}
				// The z1 trailer value counts toward volume and the error class but not toward
				// speeds.
				countData.volume += period.z1;
				countData.classCounts[ERROR_CLASS] += period.z1;
			}			
		}
		
	}
	

	/**
	 * Parser states of SpeedClassEndOfFileCheck, each naming the item just read: the period's
	 * reference value, an event without or with followers, the zero terminator, or one of the five
	 * trailer values.
	 */
	enum DataItemType {
		reference,
		speed_class,
		following,
		end_of_period,
		z1,
		z2,
		z3,
		z4,
		z5;
	}
	
	/**
	 * Sub-hour form of the speed-class mode; it produces tallies only and adds no vehicles.
	 */
	public static class SpeedClass_SubHour extends SpeedClass {
		@Override
		public void convertToTallies(RTCFile file, List<HourlyTallyRecord> tallies, List<Vehicle> vehicles) throws Exception {
			super.convertToSubTallies(file, tallies);
		}
	}
	
	/**
	 * Decoded exactly like SpeedClass, including its per-vehicle output.
	 */
	public static class Platoon extends SpeedClass {

	}
	
	/**
	 * Decoded exactly like SpeedClass_SubHour, with tallies only.
	 */
	public static class Platoon_SubHour extends SpeedClass_SubHour {		
	}

}
