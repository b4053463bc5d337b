/*
 * Decodes a binary traffic-counter file into station setup data and a list of per-record objects,
 * then converts those into hourly tallies and vehicles that it passes to the base decoder.
 * doProduce calls load, which drives loadAll; loadAll reads one marker byte per record through
 * readRec until an END_OF_FILE record or the end of the bytes. When a file header flags the
 * timestamp variant, loadAll instead reads timestamp-format entries until an End_of_Data marker.
 * The header-only queries (createStation, getStationId, getDate, the tabular metadata and
 * getLocIDs) use the private loadHeader, which stops at the first setup record. The constructor
 * registers two switches, 'H' (which picks an optional header reader class by name) and 'F' (which
 * folds lanes into lane 1), and both are read back through getDecoderConfigurationData.
 */
package com.caldelin.wim.ird;

import com.caldelin.wim.ird.ubf.BinnedAxleClassData;
import com.caldelin.wim.ird.ubf.BinnedCountData;
import com.caldelin.wim.ird.ubf.BinnedGapClassData;
import com.caldelin.wim.ird.ubf.BinnedHeadwayClassData;
import com.caldelin.wim.ird.ubf.BinnedLengthClassData;
import com.caldelin.wim.ird.ubf.BinnedSpeedByAxleClassData;
import com.caldelin.wim.ird.ubf.BinnedSpeedClassData;
import com.caldelin.wim.ird.ubf.BinnedSpeedLengthClassData;
import com.caldelin.wim.ird.ubf.CompressedSpeedLengthClassData;
import com.caldelin.wim.ird.ubf.EndOfFile;
import com.caldelin.wim.ird.ubf.EnumOtherDataRecordType;
import com.caldelin.wim.ird.ubf.EnumRecordType;
import com.caldelin.wim.ird.ubf.EnumTypeOfActivation;
import com.caldelin.wim.ird.ubf.LaneConfiguration;
import com.caldelin.wim.ird.ubf.LaneErrorSnMis;
import com.caldelin.wim.ird.ubf.LaneSensorPulse;
import com.caldelin.wim.ird.ubf.NewRecordInterval;
import com.caldelin.wim.ird.ubf.NewTimeAndDate;
import com.caldelin.wim.ird.ubf.OtherDataSystemSetup;
import com.caldelin.wim.ird.ubf.RawVehicle;
import com.caldelin.wim.ird.ubf.RawVehicleApolloAndArgosEnhanced;
import com.caldelin.wim.ird.ubf.RawVehicleEnhanced;
import com.caldelin.wim.ird.ubf.RawVehicleEnhancedWithBinsAndWIMVehicleRecord;
import com.caldelin.wim.ird.ubf.RawVehicleWithBins;
import com.caldelin.wim.ird.ubf.SnMisErrorBin;
import com.caldelin.wim.ird.ubf.TCCStationHeader;
import com.caldelin.wim.ird.ubf.TimestampSensorActivation;
import com.caldelin.wim.ird.ubf.UBFFileData;
import com.caldelin.wim.ird.ubf.UniversalBinRecord;
import com.caldelin.wim.ird.ubf.UniversalBinRecordList;
import com.caldelin.wim.ird.ubf.UniversalTallyRecord;
import com.caldelin.wim.ird.ubf.UniversalTrafficDataRecord;
import com.caldelin.wim.ird.ubf.UniversalVehicleRecord;
import com.caldelin.wim.ird.ubf.WIMPiezoChannelAutoCalSetting;
import com.caldelin.wim.ird.ubf.WIMPiezoChannelSetup;
import com.caldelin.wim.ird.ubf.WIMTemperatureData;
import com.caldelin.wim.ird.ubf.timestamp.AD_InputSignature;
import com.caldelin.wim.ird.ubf.timestamp.BluetootAddress;
import com.caldelin.wim.ird.ubf.timestamp.CurrentDate;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MataDataLaneInfo;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class IRDTCCBinaryReader extends TrafficFileDecoder implements TrafficFileDecoder.IsTreatable {

    /**
     * Describes the decoder to the base class and registers both switches, so the switch values
     * can be looked up later from getDecoderConfigurationData when a file is decoded.
     */
    public IRDTCCBinaryReader() {
	super.getInfo().dataTypes.setWIMStandardProperties(true);
	super.getInfo().key = "ird_tcc_bin";
	super.getInfo().description = "Universal Binary Storage";
	super.getInfo().setVendor(EquipmentVendor.DiamondTraffic);
	super.getInfo().device = "Various";
	super.getInfo().setFormatAsBinary();
	super.getInfo().setChannel(1, 8);
	super.getInfo().canExtractTabularMetaData = true;

	// The choices offered are the enum constant names from toIDs, and newHeaderReader maps the
	// chosen name back with EnumDecoderConfig.fromID.
	DecoderConfigurationSwitch s = DecoderConfigurationSwitch.createAsEnumerated('H', EnumDecoderConfig.toIDs(), null);
	s.heading = "Specialized header interpretation";
	s.description = "Some implementations of the decoder rely on special interpretations of the fields, such as the station ID";
	super.getInfo().addDecoderSwitch(s);

	// Defaults to false, and putAllDataIntoFirstLane reads it back. readRec applies it only to
	// lane numbers above the header's active lane count.
	DecoderConfigurationSwitch s1 = DecoderConfigurationSwitch.createAsBoolean("F", false);
	s1.heading = "Put all data into the first lane";
	s1.description = "If the header indicates that there is one lane, put all of the data into lane 1, regardless of what the file contains";
	super.getInfo().addDecoderSwitch(s1);
    }

    /**
     * Maps each 'H' switch value to the fully qualified name of a UBFHeaderReader implementation,
     * which is loaded by reflection only when createHeaderReader is called.
     */
    private enum EnumDecoderConfig {
	wv("gov.miteza.traffic.WvDOTUBFHeaderReader"),
	mdt("gov.renvorio.traffic.MDTUBFHeaderReader"),
	nh("gov.selvator.traffic.NHUBFHeaderReader");

	private String className;

	EnumDecoderConfig(String className) {
	    this.className = className;
	}

	/**
	 * Loads the class by name and instantiates it through its no-argument constructor. A missing
	 * class, a failing constructor or a class of the wrong type makes this throw, and
	 * newHeaderReader turns any of these into null.
	 */
	public UBFHeaderReader createHeaderReader() throws Exception {
	    return (UBFHeaderReader) Class.forName(className).newInstance();
	}

	/**
	 * Returns null instead of throwing for a null or unknown id, because valueOf throws for names
	 * not in the enum. Since valueOf is case-sensitive, "wv" gives wv but "WV" gives null.
	 */
	public static EnumDecoderConfig fromID(String id) {
	    if (id == null) {
		return null;
	    }
	    try {
		return valueOf(id);
	    } catch (Exception ex) {
		return null;
	    }
	}

	/**
	 * Returns the constant names in declaration order, for use as the choices of the 'H' switch.
	 */
	public static String[] toIDs() {
	    EnumDecoderConfig[] v = values();
	    String[] result = new String[v.length];
	    for (int i = 0; i < v.length; i++) {
		result[i] = v[i].name();
	    }
	    return result;
	}
    }

    /**
     * Holds the output of convertToTalliesAndVehicles, with hourly tallies in the order they were
     * created and vehicles in period order. As a non-static inner class, it needs an enclosing
     * reader instance to be created.
     */
    public class UBFFileDataConvertedToTrafficServer {

        /**
         * The header's from-date, as passed in by convertToTalliesAndVehicles.
         */
        public final long time;

        public final List<HourlyTallyRecord> hourlyTallyList = new ArrayList<>();

        public UBFFileDataConvertedToTrafficServer(long fromDate) {
            this.time = fromDate;
        }

        /**
         * Returns the most recently added tally. It throws on an empty list, so callers check
         * hasTallies first, as the hour-start test in convertToTalliesAndVehicles does.
         */
        public HourlyTallyRecord getCurrentTally() {
            return hourlyTallyList.get(hourlyTallyList.size() - 1);
        }
        
        
        public final VehicleList vehList = new VehicleList();

        public boolean hasTallies() {
            return hourlyTallyList.size() > 0;
        }

        public boolean hasVehicles() {
            return vehList.size() > 0;
        }
    }
    
    /**
     * Interprets the header in a site-specific way and is chosen by the 'H' switch. createStation
     * calls getChannelIds with idx -1 and a null station. When getStationId returns null,
     * getStationID falls back to the header's own station ID.
     */
    public static interface UBFHeaderReader{
        
        public abstract String getStationId(TCCStationHeader stationHeader) throws Exception;

        public abstract  int[] getChannelIds(TCCStationHeader stationSetup, int idx, TrafficMonitoringStation result) throws Exception;
        
        public abstract String[] getCustomMetaDataFieldHeaders();
        
        public abstract Object[] getCustomMetaDataFields(TCCStationHeader stationSetup);
        
    }

    @Override
    public void doProduce(String rawFile) throws Exception {
	File f = new File(rawFile);
	UBFFileData wholeShebang = load(f, putAllDataIntoFirstLane());
	if (wholeShebang.error != null) {
	    forward(wholeShebang.error);
	}

	// When the setup reports this mode, the produced data is marked as axle counts rather than
	// vehicle counts.
	if (wholeShebang.ubfSetup.countOnlyDivideBy2()) {
	    producedDataResult.dataStorageType = TrafficMonitoringStation.DataStorageType.axles;
	}

	UBFFileDataConvertedToTrafficServer converted = convertToTalliesAndVehicles(wholeShebang.ubfSetup, wholeShebang.ubfRecords);

	if (converted.hasTallies()) {
	    // Tallies are bound to locations by channel only.
	    super.goForward(converted.hourlyTallyList, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
	}

	if (converted.hasVehicles()) {
	    super.goForward(converted.vehList);
	}
    }

    /**
     * Sets breakAfterHeader, which returns early only for timestamp-variant headers; other files
     * are still read to the end. Unlike load, this method lets loadAll's exceptions propagate.
     */
    public UBFFileData loadHeader(File f) throws Exception {
	UBFFileData result = new UBFFileData();
	loadAll(f, false, true, result);
	result.setStationID(getStationId(result.ubfSetup));
	return result;
    }

    /**
     * Exceptions from loadAll are stored in result.error rather than thrown, so the result keeps
     * every record read before the failure. The station ID is still derived from whatever setup
     * was read, and that step can itself throw.
     */
    public UBFFileData load(File f, boolean putAllDataIntoFirstLane) throws Exception {
	UBFFileData result = new UBFFileData();
	try {
	    loadAll(f, putAllDataIntoFirstLane, false, result);
	} catch (Exception ex) {
	    result.error = ex;
	}
	
	result.setStationID(getStationId(result.ubfSetup));

	return result;
    }

    /**
     * Returns the number of marker records read, where the first record is number 1. Reading ends
     * after an END_OF_FILE record, or earlier when the file pointer reaches the end of the file,
     * even if no END_OF_FILE record was seen.
     */
    private int loadAll(File rawFile, boolean putAllDataIntoFirstLane, boolean breakAfterHeader, UBFFileData result) throws Exception {

	RandomAccessFile raf = new RandomAccessFile(rawFile, "r");
	// Starts as a non-null value so that the inner while condition holds on its first test.
	Object o = "";
	try {
	    int recNumber = 0;
	    EnumRecordType recType;
	    do {
		if (raf.getFilePointer() >= raf.length()) {
		    return recNumber;
		}
		recNumber++;

		recType = this.readRec(recNumber, rawFile, raf, putAllDataIntoFirstLane, result.ubfSetup, result.ubfRecords);

		// For a timestamp-variant header, every entry after the header is a timestamp entry read
		// until End_of_Data. Control then returns to the marker loop, which ends at the next
		// pointer check if the padding ran to the end of the file.
		if (recType == EnumRecordType.FILE_HEADER) {
		    if (result.ubfSetup.header.unitType.uses0xF3_Variant) {
			// Returning here stops loadHeader(File) right after the header of a timestamp-variant
			// file, so none of its sensor activations are read.
			if (breakAfterHeader) {
			    return recNumber;
			}

			o = "";
			while (o != null && o != EnumOtherDataRecordType.End_of_Data) {
			    o = loadTimeStampBinaryStorageFormat(rawFile, recNumber, raf, result);
			}
		    }
		}
	    } while (recType != EnumRecordType.END_OF_FILE);

	    return recNumber;
	} finally {
	    o.toString();
	    raf.close();
	}

    }

    /**
     * Reads one entry of the timestamp binary storage format: either an
     * "other data" record or a sensor activation.
     *
     * @param rawFile the current file
     * @param recNumber current record
     * @param raf
     * @param result
     * @return the other data record type or the sensor activation read
     * @throws Exception
     */
    private Object loadTimeStampBinaryStorageFormat(File rawFile, int recNumber, RandomAccessFile raf, UBFFileData result) throws Exception {
	int firstByte = raf.read();
	int secondByte = 0;

	// A first byte whose high nibble is all ones marks an other-data entry, and any other value is
	// the first byte of a sensor activation. For example, 0xF5 goes to the other-data branch and
	// 0x3A to an activation.
	boolean isOtherData = (firstByte & 0xf0) == 0xf0;

	if (isOtherData) {
	    final EnumOtherDataRecordType e;
	    // Some first codes do not identify the type on their own. For those, the type is looked up
	    // from the second byte alone.
	    if (EnumOtherDataRecordType.needsSecondCode(firstByte)) {
		secondByte = raf.read();
		e = EnumOtherDataRecordType.fromSecondCode(secondByte);
	    } else {
		e = EnumOtherDataRecordType.fromFirstCode(firstByte);
	    }
	    if (e == null) {
		throwFatalError(recNumber, rawFile, "Unknown other data code " + firstByte);
	    }

	    // Reading the payload moves the pointer to the next entry. Returning e lets the loop in
	    // loadAll stop at End_of_Data.
	    addTimestampBinaryStorageOtherData(raf, e, result);
	    return e;
	} else {
	    // The cast keeps the low 8 bits of the value read, and that byte becomes the first byte of
	    // the activation.
	    return addTimestampSensorActivation((byte) firstByte, raf, result);

	}

    }

    /**
     *
     * @param e
     * @param result
     * @param raf
     * @throws Exception
     */
    private void addTimestampBinaryStorageOtherData(RandomAccessFile raf, EnumOtherDataRecordType e, UBFFileData result) throws Exception {
	// Consumes the payload of one other-data entry. Some types (A/D signature, Bluetooth address,
	// text block, study variables) are read only to move past them. Types with no reader throw
	// NoSuchMethodException, which ends loadAll and, in load, ends up in result.error. The default
	// case reads no payload bytes.
	switch (e) {

	    case A_D_Input_Signature:
		AD_InputSignature ad = new AD_InputSignature();
		ad.read(raf);
		break;
	    case Bluetooth_Address:
		BluetootAddress ba = new BluetootAddress();
		ba.read(raf);
		break;

	    case Current_Date:
		CurrentDate cd = new CurrentDate();
		cd.read(raf);
                
		result.setCurrentDate(cd);
                
		break;
	    case Current_Environment:
		throw new NoSuchMethodException(e.toString());
	    case Current_GPS_Location:
		throw new NoSuchMethodException(e.toString());
	    case Current_GPS_Location_Time:
		throw new NoSuchMethodException(e.toString());
	    case Current_Time:
		// Java evaluates arguments left to right, so the first byte read becomes the first
		// argument.
		result.addOtherDataCurrentTime(raf.read(), raf.read());
		break;
	    case End_of_Data:
		// skip the padding after the end of data marker
		int b = raf.read();
		// The loop stops on the first byte that is neither 0xFF nor 0x00, which has already been
		// consumed, or at the end of the file. For example, after the marker the bytes FF FF 00 07
		// are all read, and the pointer ends just past 07.
		while ((b == 0xFF || b == 0x00) && raf.getFilePointer() < raf.length()) {
		    b = raf.read();
		}
		return;
	    case Generic_Block_Text_Module:
		raf.read(); //read user population level

                //[Size_of_Text][Characters of Text]
		byte[] Size_of_Text_Bytes = new byte[4];
		raf.read(Size_of_Text_Bytes);
		// The size is a 4-byte little-endian value. It is checked against the bytes left in the
		// file, so a corrupt size fails with IOException before an array is allocated; for
		// example, a size of 200 with 10 bytes left throws.
		long sizeOfTextValue = ByteUtils.bytesToLongLittleEndian(Size_of_Text_Bytes, 0, 4);
		if (sizeOfTextValue < 0 || sizeOfTextValue > raf.length() - raf.getFilePointer()) {
		    throw new IOException("Invalid text block size " + sizeOfTextValue);
		}
		int Size_of_Text = (int) sizeOfTextValue;

		byte[] textBytes = new byte[Size_of_Text];
		raf.read(textBytes);

		UniversalBinRecord.readBlockAsString(textBytes, 0, textBytes.length, false);

		break;
	    case Last_Study_Variables:
		// This payload has a fixed size of 80 bytes and is skipped.
		byte[] data = new byte[80];
		raf.read(data);
		break;
	    case Last_Study_Variables_Bike:
		throw new NoSuchMethodException(e.toString());
	    case SYSTEM_SETUP:
                // Replaces any earlier system setup. The read receives ubfSetup so it can use
                // setup fields read before it.
                result.ubfSetup.otherDataSystemSetup = new OtherDataSystemSetup();
		result.ubfSetup.otherDataSystemSetup.read(raf, result.ubfSetup);
		break;
	    case SMS_Message_Sent:
		throw new NoSuchMethodException(e.toString());
	    case Titan_II_Study_Setup:
		throw new NoSuchMethodException(e.toString());
	    default:
		break;
	}
    }

    /**
     * An activation is 3 bytes, or 5 when the header's advancedTimestampFormat is set, so the
     * advanced format reads 4 more bytes after the byte already consumed. This method depends on
     * the header having been read, which holds because loadAll enters this path only after a
     * FILE_HEADER record. from3Bytes decodes both sizes.
     */
    private TimestampSensorActivation addTimestampSensorActivation(byte b, RandomAccessFile raf, UBFFileData result) throws IOException {
	byte[] f = null;
	if (result.ubfSetup.header.advancedTimestampFormat) {
	    f = new byte[5];
	} else {
	    f = new byte[3];
	}
	f[0] = b;
	raf.read(f, 1, f.length - 1);
	TimestampSensorActivation sa = new TimestampSensorActivation();
	sa.from3Bytes(f);
	result.addTimestampSensorActivation(sa);
	return sa;
    }

    /**
     * The type of the last marker that decoded successfully. It is kept on the instance across
     * reads and used only in the message for an unknown marker.
     */
    private EnumRecordType lastGoodRecordType = null;

    /**
     * Reads one marker byte, decodes the record type and lane from it, and dispatches on the type.
     * Setup records fill stationSetup, while data records are built, read and appended to
     * uniBinRecords in file order. Several types throw through throwRecordNotSupported. The type
     * is returned so callers can detect FILE_HEADER and END_OF_FILE.
     */
    private EnumRecordType readRec(int recNumber, File rawFile, RandomAccessFile raf, boolean putAllDataIntoFirstLane, TCCStationHeader stationSetup, UniversalBinRecordList uniBinRecords) throws Exception {
	// readByte throws EOFException at the end of the file, which is why both callers check the
	// file pointer before calling this method.
	byte b = raf.readByte();

	EnumRecordType t = EnumRecordType.decode(b);

	if (t == null) {
	    throwFatalError(recNumber, rawFile, "Marker byte: " + b + ". Last read type: " + lastGoodRecordType);
	}

	lastGoodRecordType = t;

	int laneNum = EnumRecordType.getLane(b);

	// Folds a lane only when the switch is on and the lane is above the active lane count. With
	// one active lane, marker lane 3 becomes 1 and lane 1 is left unchanged.
	if (putAllDataIntoFirstLane && laneNum > stationSetup.header.numberOfActiveLanes) {
	    laneNum = 1;
	}
	
	// laneNum is applied only to LANE_SENSOR_PULSE and APOLLO_AND_ARGOS_ENHANCED_RAW_VEHICLE
	// records. The vehicle types take the raw marker byte b in their constructor, so the 'F'
	// switch does not change them.
	switch (t) {
	    case FILE_HEADER:
		stationSetup.header.read(raf);
		break;
	    case COUNTER_SERIAL_NUMBER:
		stationSetup.counterSerialNumber.read(raf);
		break;
	    case BINNED_DATA_SETUP:
		stationSetup.bds.read(raf);
		break;
	    case LOOP_CLASS_TABLE_CONFIGURATION:
		throwRecordNotSupported(t, rawFile);
		break;

	    case LANE_CONFIGURATION:
		// The lane configuration is registered on stationSetup from the marker byte and is not
		// added to the record list.
		LaneConfiguration rec = stationSetup.newLaneConfiguration(b);
		rec.read(raf);
		break;

	    case RAW_VEHICLE: {
		RawVehicle rawVehicle = new RawVehicle(b);
		rawVehicle.read(raf, stationSetup);
		uniBinRecords.add(rawVehicle);
		break;
	    }
	    case ENHANCED_RAW_VEHICLE: {
		RawVehicleEnhanced ev = new RawVehicleEnhanced(b);
		ev.read(raf, stationSetup);
		uniBinRecords.add(ev);
		break;
	    }
	    case RAW_VEHICLE_WITHBINS: {
		RawVehicleWithBins binsVeh = new RawVehicleWithBins(b);
		binsVeh.read(raf, stationSetup);
		uniBinRecords.add(binsVeh);
		break;
	    }
	    case ENHANCED_RAW_VEHICLE_WITH_BINS_AND_WIM_VEHICLE_RECORD:
		RawVehicleEnhancedWithBinsAndWIMVehicleRecord eBinsVeh = new RawVehicleEnhancedWithBinsAndWIMVehicleRecord(b);
		eBinsVeh.read(raf, stationSetup);
		uniBinRecords.add(eBinsVeh);
		break;
	    case LANE_SENSOR_PULSE:
		LaneSensorPulse lsp = new LaneSensorPulse();
		lsp.read(raf, stationSetup);
		lsp.setLaneNumber(laneNum);
		uniBinRecords.add(lsp);
		break;
	    case ALTERNATE_LANE_SENSOR_PULSE:
		throwRecordNotSupported(t, rawFile);
		break;
	    case ENHANCED_RAW_VEHICLE_WITH_BINS_AND_BASIC_LOOP_CLASS_DATA:

		throwRecordNotSupported(t, rawFile);
		break;

	    case ENHANCED_RAW_VEHICLE_WITH_BINS_AMD_ADVANCED_LOOP_CLASS_DATA:
		RawVehicleEnhancedWithBinsAndAdvancedLoopClassData eVehWithBinsAndAdvLoopClassData = new RawVehicleEnhancedWithBinsAndAdvancedLoopClassData();
		throwRecordNotSupported(t, rawFile);
		break;

	    case APOLLO_AND_ARGOS_ENHANCED_RAW_VEHICLE:
		RawVehicleApolloAndArgosEnhanced apolloEnhancedVeh = new RawVehicleApolloAndArgosEnhanced();
		apolloEnhancedVeh.read(raf, stationSetup);
		apolloEnhancedVeh.setLaneNumber(laneNum);
		uniBinRecords.add(apolloEnhancedVeh);
		break;
	    case WIM_PIEZO_CHANNEL_SETUP:
		// Both WIM piezo record types are kept in stationSetup through its factory method and are
		// also appended to the record list.
		WIMPiezoChannelSetup wimChannelSetup = stationSetup.newWIMPiezoChannelSetup();
		wimChannelSetup.read(raf);
		uniBinRecords.add(wimChannelSetup);
		break;
	    case WIM_PIEZO_CHANNEL_AUTO_CAL_SETTING:

		WIMPiezoChannelAutoCalSetting wimChannelAutoCal = stationSetup.newWIMPiezoChannelAutoCalSetting();
		wimChannelAutoCal.read(raf);
		uniBinRecords.add(wimChannelAutoCal);
		break;

	    case LANE_ERROR_SNMIS:
		LaneErrorSnMis errorSnMis = new LaneErrorSnMis();
		errorSnMis.read(raf, stationSetup);
		uniBinRecords.add(errorSnMis);
		break;
	    case COUNT_DATA:
		BinnedCountData binnedCount = new BinnedCountData();
		binnedCount.read(raf, stationSetup);
		uniBinRecords.add(binnedCount);
		break;

	    case BINNED_AXLE_CLASS_DATA:
		BinnedAxleClassData binnedAxle = new BinnedAxleClassData();
		binnedAxle.read(raf, stationSetup);
		uniBinRecords.add(binnedAxle);
		break;
	    case BINNED_SPEED_CLASS_DATA: {
		BinnedSpeedClassData binnedSpeed = new BinnedSpeedClassData();
		binnedSpeed.read(raf, stationSetup);
		uniBinRecords.add(binnedSpeed);
		break;
	    }
	    case BINNED_LENGTH_CLASS_DATA:
		BinnedLengthClassData binnedLength = new BinnedLengthClassData();
		binnedLength.read(raf, stationSetup);
		uniBinRecords.add(binnedLength);
		break;
	    case BINNED_GAP_CLASS_DATA:
		BinnedGapClassData binnedGap = new BinnedGapClassData();
		binnedGap.read(raf, stationSetup);
		uniBinRecords.add(binnedGap);
		break;
	    case BINNED_HEADWAY_CLASS_DATA:
		BinnedHeadwayClassData binnedHeadway = new BinnedHeadwayClassData();
		binnedHeadway.read(raf, stationSetup);
		uniBinRecords.add(binnedHeadway);
		break;
	    case BINNED_SPEED_BYLENGTH_CLASS_DATA:
		BinnedSpeedLengthClassData binnedSpeedLength = new BinnedSpeedLengthClassData();
		binnedSpeedLength.read(raf, stationSetup);
		uniBinRecords.add(binnedSpeedLength);
		break;
	    case BINNED_SPEED_BY_AXLE_CLASS_DATA:
		BinnedSpeedByAxleClassData binnedSpeedAxle = new BinnedSpeedByAxleClassData();
		binnedSpeedAxle.read(raf, stationSetup);
		uniBinRecords.add(binnedSpeedAxle);
		break;
	    case COMPRESSED_SPEED_BY_LENGTH_CLASS_DATA:
		CompressedSpeedLengthClassData cSLCData = new CompressedSpeedLengthClassData();
		cSLCData.read(raf, stationSetup);
		uniBinRecords.add(cSLCData);
		break;
	    case COMPRESSED_SPEED_BY_AXLE_CLASS_DATA:
		throwRecordNotSupported(t, rawFile);
		break;
	    case SNMIS_ERROR_BINS:
		SnMisErrorBin snmis = new SnMisErrorBin();
		snmis.read(raf, stationSetup);
		uniBinRecords.add(snmis);
		break;
	    case NEW_TIME_AND_DATE:
		NewTimeAndDate timeDate = new NewTimeAndDate();
		timeDate.read(raf, stationSetup);
		uniBinRecords.add(timeDate);
		break;
	    case NEW_RECORD_INTERVAL:
		NewRecordInterval newRecInter = new NewRecordInterval();
		newRecInter.read(raf, stationSetup);
		uniBinRecords.add(newRecInter);
		break;
	    case CURRENT_ENVIRONMENT_DATA:
		throwRecordNotSupported(t, rawFile);
		break;
	    case WIM_TEMPERATURE_DATA:
		WIMTemperatureData wimTempData = new WIMTemperatureData();
		wimTempData.read(raf, stationSetup);
		uniBinRecords.add(wimTempData);
		break;
	    case GENERIC_BLOCK_TEXT_MODULE:

		throwRecordNotSupported(t, rawFile);
		break;
	    case END_OF_FILE:
		EndOfFile eof = new EndOfFile();
		eof.read(raf, stationSetup);
		uniBinRecords.add(eof);
		break;
	    default:
		// Any type not handled above is reported as an unreadable file, with the marker byte in
		// the message.
		ThrowWimnetException.fileWasUnreadable(rawFile, new Exception("Unknown Record block " + b));
	}
	return t;

    }

    /**
     * Creates a TrafficMonitoringStation from the file header. The client ID
     * is set to the station id.
     */
    @Override
    public TrafficMonitoringStation createStation(File file) throws Exception {
	boolean putAllDataIntoFirstLane = putAllDataIntoFirstLane();
	// Uses the private loadHeader, which reads only up to the first setup record and keeps no data
	// records.
	TCCStationHeader header = loadHeader(file, putAllDataIntoFirstLane);
	if (header == null) {
	    return null;
	}

	TrafficMonitoringStation result = null;

	UBFHeaderReader headerReader = newHeaderReader();

	if (headerReader != null) {
	    // Builds one logging position per channel id returned by the reader, giving each position
	    // the id at the same index as its direction; for example, {4, 7} gives two positions with
	    // directions 4 and 7. With no reader, or a null array, the active lane count sets the
	    // number of positions instead.
	    int[] ch = headerReader.getChannelIds(header, -1, null);

	    if (ch != null) {
		result = new TrafficMonitoringStation(ch.length);
		for (int idx = 0; idx < result.getLoggingPositions().size(); idx++) {
		    result.getLoggingPositions().getPosition(idx).setDirectionTo(ch[idx]);
		}
	    }
	}

	if (result == null) {
	    result = new TrafficMonitoringStation(header.header.numberOfActiveLanes);
	}

	if (header.header.storageMode.isVBV()) {
	    result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
	}

	String headerStationID = getStationID(headerReader, header);

	// The client ID is the value from getStationID, truncated at its first unsupported character.
	result.setClientID(headerStationID);
	header.setStationProps(result);

	return result;
    }

    private void throwRecordNotSupported(EnumRecordType t, File rawFile) throws Exception {
	// The file path is null when no file is given, as in the calls from
	// convertToTalliesAndVehicles.
	ThrowWimnetException.fileReaderParseException(new Exception("Record type not supported: " + t.name()), rawFile != null ? rawFile.getAbsolutePath() : null);
    }

    /**
     * Returns null when there is no configuration data, no 'H' value, an unknown id, or a class
     * that cannot be created. Callers treat null as "use the file header's own values".
     */
    private UBFHeaderReader newHeaderReader() {
	if (super.getDecoderConfigurationData() == null) {
	    return null;
	}
	String ensw = super.getDecoderConfigurationData().getEnumeratedSwitch('H',null);
	EnumDecoderConfig hrt = EnumDecoderConfig.fromID(ensw);
	if (hrt != null) {
	    try {
		return hrt.createHeaderReader();
	    } catch (Exception e) {
		return null;
	    }
	}
	return null;
    }

    /**
     * Reads the file with its own record list, which is then discarded. It returns once readRec
     * reports a type whose isSetupRecord is true, an END_OF_FILE record, or the end of the bytes.
     * Timestamp-variant entries get no special handling here.
     */
    private TCCStationHeader loadHeader(File file, boolean putAllDataIntoFirstLane) throws Exception {
	RandomAccessFile raf = new RandomAccessFile(file, "r");
	UniversalBinRecordList uniBinRecords = new UniversalBinRecordList();
	TCCStationHeader stationSetup = new TCCStationHeader();
	try {

	    int recNumber = 1;
	    for (EnumRecordType recType; raf.getFilePointer() < raf.length();) {
		recType = readRec(recNumber, file, raf, putAllDataIntoFirstLane, stationSetup, uniBinRecords);
		if (recType.isSetupRecord() || recType == EnumRecordType.END_OF_FILE) {
		    return stationSetup;
		}
		recNumber++;
	    }
	    return stationSetup;
	} finally {
	    raf.close();
	}

    }

    private long getDate(UBFHeaderReader headerReader, TCCStationHeader stationSetup) throws Exception {
	// Returns the header's from-date.
	return stationSetup.header.getFromDate();
    }

    /**
     * Takes the reader's station ID if it gives one, otherwise the header's, and keeps only the
     * part before the first character that is not a letter, digit, '.' or '-'. For example,
     * "ST-12.A/3" becomes "ST-12.A", " X" becomes the empty string, and null stays null.
     */
    public static String getStationID(UBFHeaderReader headerReader, TCCStationHeader stationSetup) throws Exception {
	String result = null;
	if (headerReader != null) {
	    result = headerReader.getStationId(stationSetup);
	}
	if (result == null) {
	    result = stationSetup.header.getStationID();
	}
	if (result == null) {
	    return result;
	}
	for (int i = 0; i < result.length(); i++) {
	    if (!Character.isLetterOrDigit(result.charAt(i)) && result.charAt(i) != '.' && result.charAt(i) != '-') {
		return result.substring(0, i);
	    }
	}
	return result;
    }

    @Override
    public final String getStationId(File file) throws Exception {

	TCCStationHeader stationSetup = loadHeader(file,putAllDataIntoFirstLane());
	return getStationId(stationSetup);
    }
    
    /**
     * Creates a new header reader on each call, so changes to the 'H' switch take effect
     * immediately.
     */
    public String getStationId(TCCStationHeader stationSetup) throws Exception{
	UBFHeaderReader headerReader = newHeaderReader();
	return getStationID(headerReader, stationSetup);
    }

    /**
     * Returns false when no configuration data has been set.
     */
    private boolean putAllDataIntoFirstLane() {
	DecoderConfigurationData dcd = super.getDecoderConfigurationData();

	return dcd != null ? dcd.getSimpleBooleanSwitch('F', false) : false;
    }

    @Override
    public long getDate(File file) throws Exception {
	TCCStationHeader stationSetup = loadHeader(file,putAllDataIntoFirstLane());
	UBFHeaderReader headerReader = newHeaderReader();
	return getDate(headerReader, stationSetup);
    }

    @Override
    public String[] getTabularMetaDataHeader(String language) {
	String[] customFieldNames = null;
	int numberOfCustomFields = 0;
	try {
	    UBFHeaderReader headerReader = newHeaderReader();
	    if (headerReader != null) {
		customFieldNames = headerReader.getCustomMetaDataFieldHeaders();
	    }

	    numberOfCustomFields = customFieldNames != null ? customFieldNames.length : 0;
	} catch (Exception e) {
	}
	
	final String[] result = new String[13 + numberOfCustomFields];
	int i = 0;
	result[i++] = LanguageLabel.getMessage(293, null);
	result[i++] = LanguageLabel.getMessage(463, null);
	result[i++] = LanguageLabel.getMessage(464, null);
	result[i++] = "Num Ch";
	result[i++] = "Device Type";
	result[i++] = "Serial No.";
	result[i++] = "Binning";
	result[i++] = "Info 1";
	result[i++] = "Desc 1";
	result[i++] = "Desc 2";
	result[i++] = "Units";
	result[i++] = "Storage";
	result[i++] = "Weather";
	if (numberOfCustomFields > 0) {
	    for (int x = 0; x < numberOfCustomFields; x++) {
		result[i++] = customFieldNames[x];
	    }
	}
	return result;
    }

    @Override
    public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {

	TCCStationHeader stationSetup = loadHeader(session.getCurrentFile(),putAllDataIntoFirstLane());

	UBFHeaderReader headerReader = newHeaderReader();
	Object[] customFields = null;
	if (headerReader != null) {
	    customFields = headerReader.getCustomMetaDataFields(stationSetup);
	}
	// The list is sized as 12 plus the number of custom fields. Fixed fields are written at
	// indices 1 through 12 and custom fields follow from 13, in the same order as the custom
	// titles in getTabularMetaDataHeader.
	final MetaDataFieldList result = new MetaDataFieldList(getStationID(headerReader, stationSetup), 1, 12 + (customFields != null ? customFields.length : 0));
	int i = 1;
	result.setField(i++, new Date(stationSetup.header.getFromDate()));
	result.setField(i++, TimeUtils.formatDateTime(stationSetup.header.getToDate()));
	result.setField(i++, stationSetup.header.numberOfActiveLanes);
	result.setField(i++, stationSetup.header.unitType);
	result.setField(i++, stationSetup.counterSerialNumber.serialValue);
	result.setField(i++, stationSetup.bds.toString());
	result.setField(i++, stationSetup.header.expandedSiteInfo.infoLine1);
	result.setField(i++, stationSetup.header.description1);
	result.setField(i++, stationSetup.header.description2);
	result.setField(i++, stationSetup.header.numberFormat);
	result.setField(i++, stationSetup.header.storageMode);
	result.setField(i++, stationSetup.header.expandedSiteInfo.weather);
	// Adds one lane entry per active lane, numbered by its 0-based index.
	for (int idx = 0; idx < stationSetup.header.numberOfActiveLanes; idx++) {
	    MataDataLaneInfo e = new MataDataLaneInfo();
	    e.channelId = idx;
	    result.addLaneInfo(e);
	}

	if (customFields != null) {
	    for (int x = 0; x < customFields.length; x++) {
		result.setField(i++, customFields[x]);
	    }
	}
	return result;
    }

    @Override
    public int[] getLocIDs(File rawFile, TrafficMonitoringStation stn) throws Exception {
	// Returns one id per active lane, taken from the station's logging positions in order, so the
	// station needs at least that many positions.
	TCCStationHeader stationSetup = loadHeader(rawFile,putAllDataIntoFirstLane());
	int[] result = new int[stationSetup.header.numberOfActiveLanes];
	for (int idx = 0; idx < result.length; idx++) {
	    result[idx] = stn.getLoggingPositions().getPosition(idx).getId();
	}
	return result;
    }

    /**
     * A protected hook that returns true here. A subclass can override it to skip building tallies
     * while still collecting vehicles.
     */
    protected boolean producesTallies() {
	return true;
    }

    /**
     * Recomputes the record periods from the header's from-date, then walks each period: its
     * binned records fill hourly tallies and its vehicle records become vehicles, both in period
     * order.
     */
    public UBFFileDataConvertedToTrafficServer convertToTalliesAndVehicles(TCCStationHeader stationSetup, UniversalBinRecordList list) throws Exception {

	UBFFileDataConvertedToTrafficServer result = new UBFFileDataConvertedToTrafficServer(stationSetup.header.getFromDate());

	list.recomputeTrafficDataPeriods(stationSetup.header.fromDate);

	for (UniversalBinRecordList.ByPeriod period : list.getByPeriod()) {

	    if (producesTallies()) {

		GregorianCalendar gc = period.getCalendar();
		final HourlyTallyRecord hourlyTally;
		// a new hourly tally starts at the top of each hour, or at the first period
		if (gc.get(GregorianCalendar.MINUTE) == 0 || !result.hasTallies()) {
		    // With 15-minute periods, 10:00, 10:15, 10:30 and 10:45 share one tally and 11:00
		    // starts a new one. A file whose first period is 10:30 gets its first tally at 10:30,
		    // and that tally also collects 10:45.
		    hourlyTally = new HourlyTallyRecord(period.intervalTime, 1, stationSetup.header.numberOfActiveLanes, period.recordIntervalMins);
		    result.hourlyTallyList.add(hourlyTally);
		} else {
		    hourlyTally = result.getCurrentTally();
		}

		for (UniversalBinRecordList.BySetInPeriod set : period.binRecords) {

		    for (UniversalTallyRecord ubr : set) {
			// Only count, axle-class and speed-class records add to tallies. Other binned types
			// such as length, gap and headway are skipped here.
			switch (ubr.getRecordType()) {

			    case COUNT_DATA:
			    case BINNED_AXLE_CLASS_DATA:
			    case BINNED_SPEED_CLASS_DATA:
				ubr.toTally(stationSetup, hourlyTally, gc, period.recordIntervalMins);
				break;
			    default:
				break;
			}
		    }

		}
	    }

	    // Each vehicle is converted with a new calendar set to its period's interval time. Pulse
	    // records and the loop-class vehicle types throw, so a file containing any of them fails
	    // conversion.
	    for (UniversalVehicleRecord rv : period.vehRecords) {
		switch (rv.getRecordType()) {

		    case RAW_VEHICLE:
			result.vehList.add(rv.toVehicle(TimeUtils.newCalendar(period.intervalTime), stationSetup));
			break;
		    case ENHANCED_RAW_VEHICLE:
			result.vehList.add(rv.toVehicle(TimeUtils.newCalendar(period.intervalTime), stationSetup));
			break;
		    case RAW_VEHICLE_WITHBINS:
			result.vehList.add(rv.toVehicle(TimeUtils.newCalendar(period.intervalTime), stationSetup));
			break;
		    case ENHANCED_RAW_VEHICLE_WITH_BINS_AND_WIM_VEHICLE_RECORD:
			result.vehList.add(rv.toVehicle(TimeUtils.newCalendar(period.intervalTime), stationSetup));
			break;

		    case LANE_SENSOR_PULSE:
			throwRecordNotSupported(rv.getRecordType(), null);
			break;
		    case ALTERNATE_LANE_SENSOR_PULSE:
			throwRecordNotSupported(rv.getRecordType(), null);
			break;

		    case ENHANCED_RAW_VEHICLE_WITH_BINS_AND_BASIC_LOOP_CLASS_DATA:
			throwRecordNotSupported(rv.getRecordType(), null);
			break;
		    case ENHANCED_RAW_VEHICLE_WITH_BINS_AMD_ADVANCED_LOOP_CLASS_DATA:
			throwRecordNotSupported(rv.getRecordType(), null);
			break;

		    case APOLLO_AND_ARGOS_ENHANCED_RAW_VEHICLE:
			RawVehicleApolloAndArgosEnhanced apolloVehicle = (RawVehicleApolloAndArgosEnhanced) rv;
			result.vehList.add(apolloVehicle.toVehicle(TimeUtils.newCalendar(period.intervalTime), stationSetup));
			break;
		    default:
			break;

		}
	    }

	}

	return result;
    }

    private static class AlternateLaneSensorPulse extends UniversalTrafficDataRecord {

	private EnumTypeOfActivation typeOfActivation;
	private boolean laneShifter;

	public AlternateLaneSensorPulse() {
	    super(EnumRecordType.ALTERNATE_LANE_SENSOR_PULSE);
	}

	@Override
	public void read(RandomAccessFile raf, TCCStationHeader stationHeader) throws Exception {
	    byte[] data = new byte[5];
	    int pointer = 0;
	    this.time = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 3);
	    pointer = 3;
	    TimeUtils.newCalendar(time);

	    int int2 = (int) ByteUtils.bytesToLongBigEndian(data, pointer, 2);
	    pointer = 2;

	    readSubBitsAsInt(int2, 16, 11);
	}

	private void setLaneShift(int value) {
	    this.laneShifter = readSubBitsAsInt(value, 8, 1) == 1;
	}

	private void setTypeOfActivation(int value) {
	    this.typeOfActivation = EnumTypeOfActivation.decode(readSubBitsAsInt(value, 7, 7));
	}

    }

    private static class RawVehicleEnhancedWithBinsAndBasicLoopClassData extends UniversalVehicleRecord {

	private boolean pairedLoops;
	private int axleBinClassNumber;
	private int speedBinClassNumber;
	private int lengthBinClassNumber;
	private int gapBinClassNumber;
	private int headwayBinClassNumber;

	public RawVehicleEnhancedWithBinsAndBasicLoopClassData() {
	    super(EnumRecordType.ENHANCED_RAW_VEHICLE_WITH_BINS_AND_BASIC_LOOP_CLASS_DATA);
	}

	@Override
	public void read(RandomAccessFile raf, TCCStationHeader stationHeader) throws Exception {
	    // The first byte is used both for the time and for sub-bit fields holding the lane shift
	    // flag, the paired-loop flag and the axle count.
	    int first = raf.read();
	    this.time = readTimeWithHund(first);
	    this.laneShifter = readSubBitsAsInt(first, 7, 1) == 1;
	    this.pairedLoops = readSubBitsAsInt(first, 6, 1) == 1;
	    this.numAxles = readSubBitsAsInt(first, 4, 4);
	    // readShort reads two bytes big-endian, and readByte returns a signed value from -128 to
	    // 127.
	    speed = raf.readShort();
	    length = raf.readShort();
	    axleBinClassNumber = raf.readByte();
	    speedBinClassNumber = raf.readByte();
	    lengthBinClassNumber = raf.readByte();
	    gapBinClassNumber = raf.readByte();
	    headwayBinClassNumber = raf.readByte();
	}

	@Override
	public Vehicle toVehicle(GregorianCalendar gc, TCCStationHeader header) {
	    return null;
	}
    }

    private static class RawVehicleEnhancedWithBinsAndAdvancedLoopClassData extends UniversalVehicleRecord {

	public RawVehicleEnhancedWithBinsAndAdvancedLoopClassData() {
	    super(EnumRecordType.ENHANCED_RAW_VEHICLE_WITH_BINS_AMD_ADVANCED_LOOP_CLASS_DATA);
	}

	@Override
	public void read(RandomAccessFile raf, TCCStationHeader stationHeader) throws Exception {
	}

	@Override
	public Vehicle toVehicle(GregorianCalendar gc, TCCStationHeader header) {
	    return null;
	}

    }

    private static class CurrentEnvironmentData extends UniversalTrafficDataRecord {

	public CurrentEnvironmentData() {
	    super(EnumRecordType.CURRENT_ENVIRONMENT_DATA);
	}

	@Override
	public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
	}

    }

    private static class GenericBlockTextModule extends UniversalTrafficDataRecord {

	public GenericBlockTextModule() {
	    super(EnumRecordType.GENERIC_BLOCK_TEXT_MODULE);
	}

	@Override
	public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
	}
    }

    private enum EnumWIMStorageMode {
	STORE_ALL_VEHICLES, STORE_ONLY_CLASS_4_AND_ABOVE
    }

    private enum EnumLCCountStorage {
	AXLE_SENSOR, PRES_SENSOR
    }

    private enum EnumLCSensorStorage {
	AXLE_SENSOR, PRES_SENSOR, AXLE_AND_PRES_SENSOR
    }
}
