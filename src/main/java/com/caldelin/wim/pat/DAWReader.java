/*
 * Decodes a binary DAW traffic file into vehicles and hourly tallies, reading it as blocks of a
 * 32-byte header plus 224 data bytes. The constructor registers the L, T and U switches, and
 * configSet copies their values into the fields that the reading code checks. createStation uses
 * the type 1 station block and the first type 2 block that has lanes. doProduce has cache walk
 * every block, forwards the vehicles, then turns the merged type 2 blocks into hourly tallies
 * through convert2_ and convert. Subclasses supply convertToVehicle to decode single records from
 * type 7 blocks.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class DAWReader extends TrafficFileDecoder {
	/**
	 * True means metric; it starts from the constructor argument, is the default for the U switch,
	 * and configSet may replace it.
	 */
	private boolean isMetricOrUSUnits;

	public DAWReader(String key, boolean metricOrUSCUnits, String device, String desc) {
		isMetricOrUSUnits = metricOrUSCUnits;
		super.getInfo().dataTypes.setWIMStandardProperties(true);
		super.getInfo().setVendor(EquipmentVendor.IRD);
		super.getInfo().key = key;
		super.getInfo().description = desc;
		super.getInfo().device = device;
		super.getInfo().setFormatAsBinary();
		super.getInfo().dataTypes.hasVolume = true;
		super.getInfo().dataTypes.hasClass = true;
		super.getInfo().dataTypes.hasWeight = true;
		super.getInfo().setChannel(1, 10);
		super.getInfo().canExtractTabularMetaData = true;

		DecoderConfigurationSwitch s = DecoderConfigurationSwitch.createAsBoolean("L", false);
		s.heading = "Ensure recorded vehicle lengths are greater than or equal to recorded wheelbase.";
		s.description = "Vehicle lengths are often recorded by loops, wheelbase by the axle detectors. The margin for error in the loops is much greater than axle detectors, so its possible for length readings to sometimes be less than the wheelbase. This switch can correct for that.";
		s.algorithm = "When set to true, if a vehicle has a length recorded, the length is compared against the wheelbase. If the length is less than the wheelbase, it is reset to equal the wheelbase.";
		super.getInfo().addDecoderSwitch(s);

		s = DecoderConfigurationSwitch.createAsBoolean("T", true);
		s.heading = "Include sub-hourly tally records";
		s.description = "If set, this will store any sub-hourly tallies present in the file";
		s.algorithm = "N/A";
		super.getInfo().addDecoderSwitch(s);

		// The U switch default follows the constructor argument, so each subclass picks its own
		// starting units.
		DecoderConfigurationSwitch u = DecoderConfigurationSwitch.createAsBoolean("U", isMetricOrUSUnits);
		u.heading = "Metric or US Customary units";
		u.description = "Data from this device can be recorded in two units: metric or US Customary.";
		u.algorithm = "When set to true, data in the files is interpreted using metric units. If false, the data is interpreted with US Customary units.";
		super.getInfo().addDecoderSwitch(u);
	}

	/**
	 * These flags keep their field defaults until configSet overwrites them from the switches.
	 */
	private boolean FORCE_LENGTH_GTE_THAN_WBASE = false;
	private boolean ADD_SUB_TALLIES = false;
	/**
	 * Position id for channel index 0 to 15, refilled from the site at the start of each cache
	 * call; convert looks lanes up here by lane number.
	 */
	private int[] locIds = new int[16];
	private int CHANNEL_NOT_DEFINED = -1;

	/**
	 * Expects the first block to be the type 1 station record. It then reads blocks until a type 2
	 * block reports a non-zero lane count, or until readBlock returns null, in which case the
	 * station gets zero lanes. The client id is taken from the file name only when the name
	 * matches the D pattern.
	 */
	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			DAWBinaryBlock block = readBlock(raf);
			DAWBinaryBlockType1 stationRecord = (DAWBinaryBlockType1) block;
			int numLanes = 0;
			while (block != null && numLanes == 0) {
				block = readBlock(raf);
				if (block != null && block.blockType() == 2) {
					DAWBinaryBlockType2 nextBlock2 = convertToBlock2(block);
					nextBlock2.doInit();
					numLanes = nextBlock2.numberOfLanes();
				}
			}
			TrafficMonitoringStation result = stationRecord.toSite(numLanes);
			DFileNameRec f = new DFileNameRec(file);
			if (f.isValid()) {
				result.setClientID(f.stationID);
			}

			result.setVolClassWIM(true, getInfo().dataTypes.hasVolume, getInfo().dataTypes.hasClass, getInfo().dataTypes.hasWeight);
			return result;
		} finally {
			raf.close();
		}
	}

	/**
	 * Each lookup passes the field's current value as the fallback.
	 */
	@Override
	public void configSet(DecoderConfigurationData value) throws Exception {
		FORCE_LENGTH_GTE_THAN_WBASE = value.getSimpleBooleanSwitch('L', FORCE_LENGTH_GTE_THAN_WBASE);
		ADD_SUB_TALLIES = value.getSimpleBooleanSwitch('T', ADD_SUB_TALLIES);
		isMetricOrUSUnits = value.getSimpleBooleanSwitch('U', isMetricOrUSUnits);
	}

	/**
	 * cache returns a mixed list, and only Vehicle and DAWBinaryBlockType2 entries are kept, so
	 * stored exceptions and a null final block fall through both checks. Vehicles go forward
	 * before tallies, and tallies are built only when the info says the format has them.
	 */
	@Override
	public void doProduce(String filename) throws Exception {
		List<Object> list = cache(filename);
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		List<DAWBinaryBlockType2> blocks = new ArrayList<DAWBinaryBlockType2>();
		for (Object o : list) {
			if (o instanceof Vehicle) {
				vehicles.add((Vehicle) o);
			} else if (o instanceof DAWBinaryBlockType2) {
				blocks.add((DAWBinaryBlockType2) o);
			}
		}
		super.goForward(vehicles);
		if (getInfo().dataTypes.hasTallies) {
			List<HourlyTallyRecord> tallies = convert2_(blocks);
			super.goForward(tallies, LocationBindingMethod.ChannelOnly);
		}
	}

	private List<Object> cache(String filename) throws Exception {
		// A channel lookup that throws marks that channel undefined instead of aborting the read.
		for (int ch = 0; ch < locIds.length; ch++) {
			try {
				locIds[ch] = getSite().getPositionIdFromChannel(ch);
			} catch (Exception ex) {
				locIds[ch] = CHANNEL_NOT_DEFINED;
			}
		}
		List<Object> allRecords = new ArrayList<Object>();
		RandomAccessFile raf = new RandomAccessFile(filename, "r");
		DAWBinaryBlockType2 currentBlock2 = null;
		try {
			DAWBinaryBlock block = readBlock(raf);
			DAWBinaryBlockType1 stationRecord = null;

			// A null block, from end of file or an unrecognized block type, ends the loop.
			while (block != null) {
				try {
					switch (block.blockType()) {
					case 1:
						stationRecord = (DAWBinaryBlockType1) block;
						break;
					case 2:
						DAWBinaryBlockType2 nextBlock2 = convertToBlock2(block);
						nextBlock2.doInit();
						// Consecutive type 2 blocks that compare equal are merged with add; a
						// different block closes the current run and starts a new one, so the list
						// holds merged runs in file order.
						if (currentBlock2 == null) {
							currentBlock2 = nextBlock2;
						} else if (currentBlock2.equals(nextBlock2)) {
							currentBlock2.add(nextBlock2);
						} else {
							allRecords.add(currentBlock2);
							currentBlock2 = nextBlock2;
						}
						break;
					case 7:
						List<DAWVehicleRecord> records = convertBlock7(block);
						if (getInfo().dataTypes.hasVBV()) {
							for (int i = 0; i < records.size(); i++) {
								DAWVehicleRecord dawveh = records.get(i);
								Vehicle veh2 = dawveh.toVehicle();
								// With switch L on, a non-zero length below the wheelbase is
								// raised to it, e.g. 4.1 with wheelbase 4.5 becomes 4.5; a zero
								// length stays zero.
								if (FORCE_LENGTH_GTE_THAN_WBASE && veh2.getLength() != 0 && veh2.getLength() < veh2.wheelBase()) {
									veh2.setLength(veh2.wheelBase()); // make veh length equal to its wheelbase if its not zero
								}
								allRecords.add(veh2);
							}
						}
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					allRecords.add(ex);
				}
				block = readBlock(raf);
			}
			// The last run is never pushed inside the loop, so it is added here; it is null when
			// the file had no type 2 block.
			allRecords.add(currentBlock2);
		} finally {
			raf.close();
		}
		return allRecords;
	}

	/**
	 * Returns null at end of file before a header, and also for any type other than 0, 1, 2, 7 or
	 * 9, which ends the callers' read loops. Types 2, 7 and 9 stay generic for callers to convert.
	 */
	private DAWBinaryBlock readBlock(RandomAccessFile raf) throws Exception {
		byte[] header = new byte[32];
		byte[] data = new byte[224];
		int read = raf.read(header);
		if (read == -1) {
			return null;
		}
		read += raf.read(data);
		switch (DAWBinaryBlock.blockType(header)) {
		case 0:
			return new DAWBinaryBlockType0(header, data);
		case 1:
			return new DAWBinaryBlockType1(header, data);
		case 2:
			return new DAWBinaryBlock(header, data);
		case 7:
			return new DAWBinaryBlock(header, data);
		case 9:
			return new DAWBinaryBlock(header, data);
		default:
			return null;
		}
	}

	/**
	 * Builds 24 hourly records from midnight of the first block's day and files each merged block
	 * into one of them. The period length comes from the block count per day: 96 blocks give 60 /
	 * (96 / 24) = 15 minutes, and 24 blocks give 60.
	 */
	private List<HourlyTallyRecord> convert2_(List<DAWBinaryBlockType2> blocks) throws Exception {
		if (blocks.isEmpty()) {
			return new ArrayList<HourlyTallyRecord>();
		}
		DAWBinaryBlockType2 firstValue = blocks.get(0);
		int periodMins = (int) Math.rint(60d / (blocks.size() / 24d));
		GregorianCalendar gc = TimeUtils.newCalendar(firstValue.getDate().getTime());
		// The records are indexed by hour of day below, so they start at midnight.
		TimeUtils.resetMidnight(gc);
		ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
		for (int hr = 0; hr < 24; hr++) {
			HourlyTallyRecord htr = new HourlyTallyRecord(gc.getTimeInMillis(), 1, firstValue.numberOfLanes(), periodMins);
			result.add(htr);
			gc.add(Calendar.HOUR_OF_DAY, 1);
		}
		for (DAWBinaryBlockType2 block : blocks) {
			GregorianCalendar gc2 = TimeUtils.newCalendar(block.getDate().getTime());
			// Block times are taken as period ends, so one period is subtracted: 10:15 with
			// 15-minute periods maps to hour 10, sub-period 0, and 00:00 maps to 23:45, hour 23.
			// Only the hour of day picks the record, so blocks from other days land on the first
			// day's records.
			gc2.add(Calendar.MINUTE, -periodMins);
			HourlyTallyRecord htr = result.get(gc2.get(Calendar.HOUR_OF_DAY));
			for (int lane = 1; lane < block.numberOfLanes() + 1; lane++) {
				int periodIndex = gc2.get(Calendar.MINUTE) / periodMins;
				// Hourly periods and a disabled T switch both give -1, and convert then updates
				// only the hourly summary.
				if (periodMins >= 60 || !ADD_SUB_TALLIES) {
					periodIndex = -1;
				}
				convert(block, lane, periodIndex, htr.getHourlyChannelTally(lane));
			}
		}
		return result;
	}

	/**
	 * Splits the data bytes into records, each ended by two consecutive -1 (0xFF) bytes. A zero
	 * byte where a record should start ends the scan, and so does running off the end of the data.
	 * For a,b,-1,-1,c,-1,-1,0 the records are [a,b] and [c].
	 */
	protected List<DAWVehicleRecord> convertBlock7(DAWBinaryBlock block) throws Exception {
		List<DAWVehicleRecord> result = new ArrayList<DAWVehicleRecord>();
		int endPos = 0;
		int startPos = 0;
		boolean foundEnd = false;
		while (block.data[startPos] != 0) {
			while (!foundEnd) {
				while (block.data[endPos] != -1) {
					endPos++;
					if (endPos == block.data.length) {
						return result;
					}
				}
				// A lone -1 belongs to the record, so scanning continues past it.
				if (block.data[endPos + 1] == -1) {
					foundEnd = true;
				} else {
					endPos++;
				}
			}
			// The copy leaves out the two marker bytes, and the next record starts right after
			// them.
			byte[] vehData = new byte[endPos - startPos];
			System.arraycopy(block.data, startPos, vehData, 0, vehData.length);
			DAWVehicleRecord veh = convertToVehicle(vehData, block);
			result.add(veh);
			startPos = endPos + 2;
			if (startPos >= block.data.length) {
				return result;
			}
			endPos = startPos;
			foundEnd = false;
		}
		return result;
	}

	protected abstract DAWVehicleRecord convertToVehicle(byte[] data, DAWBinaryBlock block) throws Exception;

	/**
	 * Hook for subclasses that need another type 2 block class; callers run doInit on the result
	 * before reading lanes.
	 */
	protected DAWBinaryBlockType2 convertToBlock2(DAWBinaryBlock toconvert) throws Exception {
		return new DAWBinaryBlockType2(toconvert);
	}

	/**
	 * Final, so subclasses read the same units flag that configSet updates.
	 */
	protected final boolean isMetricUnits() {
		return isMetricOrUSUnits;
	}

	/**
	 * Lane numbers index locIds directly, so lane 1 uses channel index 1. Classes are 1-based and
	 * stored at index class - 1. The hourly summary adds each block's counts because several
	 * sub-period blocks fall into one hour, while each sub-period is set from its own block alone.
	 */
	private void convert(DAWBinaryBlockType2 block2, int lane, int periodIndex, HourlyTallyRecord.HourlyChannelTally hct) throws Exception {
		int locid = locIds[lane];
		if (locid == CHANNEL_NOT_DEFINED) {
			return;
		}
		int[] classVolumes = new int[block2.numberOfClasses()];
		for (int vehclass = 1; vehclass < block2.numberOfClasses() + 1; vehclass++) {
			classVolumes[vehclass - 1] = block2.getNumvehsInClass(lane, vehclass);
		}
		WimnetTally total = hct.getHourlySummary();
		total.setLocId(locid);
		total.addVehCount(block2.getNumvehsFromClassBins(lane));
		total.addVehClassCounts(classVolumes, 1);
		block2.addOtherPropertiesToTally(total, lane);
		if (periodIndex >= 0) {
			WimnetTally period = hct.getSubperiod(periodIndex);
			period.setVehCount(block2.getNumvehsFromClassBins(lane));
			period.setVehClassCounts(classVolumes, 1);
			period.setLocId(locid);
			block2.addOtherPropertiesToTally(period, lane);
		}
	}

	/**
	 * Returns the first block only if it is the type 1 station record, otherwise null.
	 */
	private DAWBinaryBlockType1 readHeader(File file) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			DAWBinaryBlock block = readBlock(raf);
			return block instanceof DAWBinaryBlockType1 ? (DAWBinaryBlockType1) block : null;
		} finally {
			raf.close();
		}
	}

	/**
	 * Names outside the D pattern, or files whose first block is not a station record, get a list
	 * with an empty key and -1.
	 */
	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
		DFileNameRec f = new DFileNameRec(session.getCurrentFile());
		if (!f.isValid()) {
			return new MetaDataFieldList("", -1, metaHeader.length - 1);
		}
		DAWBinaryBlockType1 header = readHeader(session.getCurrentFile());
		if (header == null) {
			return new MetaDataFieldList("", -1, metaHeader.length - 1);
		}
		// Station code 1 is the key, and the fields below fill columns from 1 in metaHeader order,
		// so key columns 8 and 9 are Region and Road.
		MetaDataFieldList result = new MetaDataFieldList(Integer.toString(header.getStationCode1()), 2, metaHeader.length - 1);
		result.getKeyFields().set(MetaDataKeyFieldEnum.description, 8);
		result.getKeyFields().set(MetaDataKeyFieldEnum.road, 9);
		int i = 1;
		result.setField(i++, header.getStationCode2());
		result.setField(i++, new Date(f.getDate()));
		result.setField(i++, header.getDate());
		// Hour and minute are joined without padding, so 9 and 5 show as 9:5.
		result.setField(i++, header.getHour() + ":" + header.getMinute());
		result.setField(i++, header.getEquipmentCode());
		result.setField(i++, header.getCustomerCode());
		result.setField(i++, header.getFormat());
		result.setField(i++, header.getRegion());
		result.setField(i++, header.getRoad());
		result.setField(i++, header.getSpeed());
		result.setField(i++, header.sequenceNumber());
		result.setField(i++, header.getNumberOfRecords());
		// i - 1 is the Num Recs column, the last one set.
		if (header.getNumberOfRecords() % 24 != 0) {
			// only records with size divisible by 24 are valid daw files
			result.addFieldIssue(i - 1, 2, true);
		}
		return result;
	}

	/**
	 * The column order must match the setField sequence, with column 0 holding the key.
	 */
	private String[] metaHeader = { "Site Code 1", "Site Code 2", "Date", "DL Date", "DL Time", "Eqp Cd", "Cust Cd", "Fmt", "Region", "Road", "Speed", "Seq ID", "Num Recs" };

	@Override
	public String[] getTabularMetaDataHeader(String language) {
		return metaHeader;
	}

	protected void debug(Object value, boolean newline) {
		System.out.print(value);
		if (newline) {
			System.out.println();
		}
	}
}
