/*
 * Decodes a binary stream of tagged records into a ViperBinary2FileData. Each record starts with a
 * 16-bit type marker, and load dispatches on it to a reader that fills the matching part of the
 * result. The loop stops at the first marker that matches no ViperTypes constant. Reading past the
 * end raises EndOfViperFile, which the File and InputStream overloads absorb, so a stream that
 * simply runs out still yields everything decoded before it. Every reader consumes its fields in a
 * fixed order and width, so any mismatch shifts all later reads and corrupts every record after
 * it.
 */
package com.caldelin.wim.viper.decoder2;

import com.caldelin.wim.viper.ViperRandomAccessFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ViperBinary2NativeDecoder {
	
	/**
	 * Convenience form that allocates the result; because the File overload swallows
	 * EndOfViperFile, a file that ends mid-record still returns the records completed before it.
	 */
	public ViperBinary2FileData load(File f, boolean readVehData) throws Exception {
		ViperBinary2FileData result = new ViperBinary2FileData();
		load(f, readVehData, result);
		return result;		
	}
	/**
	 * The wrapper is closed in finally, so the file is released on normal end, on end of file, and
	 * on any other exception, which is rethrown.
	 */
	public void load(File f, boolean readVehData, ViperBinary2FileData result) throws Exception {
		ViperRandomAccessFile fis = new ViperRandomAccessFile(new FileInputStream(f));
		try {
			load(fis, readVehData, result);
		} catch (ViperRandomAccessFile.EndOfViperFile eof) {
			// we have reach the end
		} finally {
			fis.close();
		}
	}
	/**
	 * Unlike the File overload, this does not close the stream, so the caller keeps ownership of
	 * it.
	 */
	public void load(InputStream is, boolean readVehData, ViperBinary2FileData result) throws Exception {
		ViperRandomAccessFile fis = new ViperRandomAccessFile(is);
		try {
			load(fis, readVehData, result);
		} catch (ViperRandomAccessFile.EndOfViperFile eof) {
			// we have reach the end
		}
	}	
	/**
	 * Core loop that assumes the stream is positioned at a record marker; exceptions other than
	 * end of file propagate to the caller.
	 */
	public void load(ViperRandomAccessFile fis, boolean readVehData, ViperBinary2FileData result) throws Exception {
		int recID = fis.readInt16();
		// A marker known to ViperTypes but without a case below, such as BaseVehicleVersion, reads
		// no body, and the loop goes straight to the next marker.
		ViperTypes vt = ViperTypes.fromID(recID);
		while (vt != null) {
			switch (vt) {
			case Header:
				readHeader(fis, result.header);
				break;
			case LaneVBV:
				// Lane records are appended in stream order; most other cases write into fixed
				// parts of result, so a repeated header or storage record overwrites the earlier
				// values.
				result.laneVehicles.add(readLaneVBV(fis));
				break;				
			case ClassTable:
				readClassTable(fis, result.classTable);
				break;
			case LaneSettingsV1:
				readLaneSettings(fis, result, 1);
				break;
			case LaneSettingsV2:
				readLaneSettings(fis, result, 2);
				break;
			case Array_Settings:
				readArraySettings(fis, result.arraySettings);
				break;
			case SensorSettings:
				readSensorSettings(fis, result);
				break;
			case StorageSettings:
				readStorageSettings(fis, result.storageSettings);
				break;
			}			
					
			// Valid only because each reader above consumed exactly its record's bytes and left
			// the stream on the next marker.
			recID = fis.readInt16();
			vt = ViperTypes.fromID(recID);
		}
		
	}

	/*
		 		Prints the raw bytes read from the binary ViperFile.
	 */
	private void printDebug(ViperRandomAccessFile fis, int countBytes) throws Exception {
		// Consumes the bytes it prints, so calling it inside a reader moves the stream forward and
		// shifts every later field.
		for (int i=0; i<countBytes; i++)
			System.out.println( fis.readInt8() );
	}
		
	//
	// header
	//
	private void readHeader(ViperRandomAccessFile fis, ViperBinary2FileData.VBV2Header result) throws Exception {
		// Header layout: 64-bit site number, string reference, then a date-time.
		result.Site_Number = fis.readInt64();
		result.Site_Reference = fis.readString2();
		result.Time_of_Creation = fis.readDateTime();
	}
	
	//
	// class table
	//
	private void readClassTable(ViperRandomAccessFile fis, ViperBinary2FileData.VBV2ClassTable result) throws Exception {
		// Layout: name, the unclassified entry, an 8-bit count, then that many entries; setCount
		// must size OtherClasses to the count, because the loop runs over the array length.
		result.Name = fis.readString2();
		readClassTableItem(fis, result.UnclassifiedClass);
		result.setCount(fis.readInt8());
		for (int i=0; i<result.OtherClasses.length; i++) 
			readClassTableItem( fis, result.OtherClasses[i] );
	}

	/**
	 * One class entry; the fields are read strictly in this order, with the weight and speed
	 * limits as consecutive 16-bit values and the axle numbers as an array.
	 */
	private void readClassTableItem(ViperRandomAccessFile fis, ViperBinary2FileData.VBV2ClassTableItem result) throws Exception {
		result.SubIndex = fis.readInt8();
		result.Index = fis.readInt8();
		result.Description = fis.readString2();
		result.MaximumAxleGroupWeights = fis.readIntArray(2);
		result.MaximumDoubleAxleWeight = fis.readInt16(); 
		result.MaximumGrossWeight = fis.readInt16();
		result.MaximumMotorwaySpeed = fis.readInt16();
		result.MaximumNonMotorwaySpeed = fis.readInt16();
		result.MaximumSingleAxleWeight = fis.readInt16();
		result.MaximumTripleAxleWeight = fis.readInt16();
		result.MaximumQuadAxleWeight = fis.readInt16();
		result.MaximumQuinAxleWeight = fis.readInt16();
		result.MaximumSexAxleWeight = fis.readInt16();
		result.MaximumSeptAxleWeight = fis.readInt16();
		result.MaximumOctAxleWeight = fis.readInt16();
		result.MaximumNonAxleWeight = fis.readInt16();
		result.MaximumdecAxleWeight = fis.readInt16();
		result.AxleGroupAxleNumbers = fis.readIntArray(1);
	}
	
	//
	// lane settings
	//
	private void readLaneSettings(ViperRandomAccessFile fis, ViperBinary2FileData result, int Version) throws Exception {
		// Always ten lanes of five 8-bit values; version 2 adds a string after each lane's five
		// values, so a version 1 body is exactly 50 readInt8 values while a version 2 body varies
		// in length with its strings.
		result.laneSettings.typeID = Version;
		for (int idx=0; idx<10; idx++) {
			int[] arrayData5 = new int[5];
			for (int i=0; i<5; i++) arrayData5[i] = fis.readInt8(); 
			ViperBinary2FileData.LaneSettingData localLaneSettingData = result.laneSettings.addData(idx, arrayData5);
			if (Version == 2)
				localLaneSettingData.LaneDirection = fis.readString2();
		}
	}
	
	//
	// array settings
	//
	private void readArraySettings(ViperRandomAccessFile fis, ViperBinary2FileData.VBV2ArraySettings result) throws Exception {
		// Values are interleaved per lane (piezo0, A, B for lane 0, then for lane 1, and so on),
		// 30 in all, so each target array needs at least ten slots.
		for (int i=0; i<10; i++) {
			result.piezo0[i] = fis.readInt8(); 
			result.piezoA[i] = fis.readInt8();
			result.piezoB[i] = fis.readInt8();
		}
	}
	
	//
	// sensor settings
	//
	private void readSensorSettings(ViperRandomAccessFile fis, ViperBinary2FileData result) throws Exception {
		// Always 16 sensor blocks; each block is registered through addSensorSettings before its
		// fields are filled.
		for (int i=0; i<16; i++) {
			ViperBinary2FileData.VBV2SensorSettings sensor = result.addSensorSettings();
			sensor.AutoTNLEnabled = fis.readInt8();
			sensor.TNLClassIndex = fis.readInt8();
			sensor.MaximumFrontAxleWeight = fis.readInt16();
			sensor.MinimumFrontAxleWeight = fis.readInt16();
			sensor.TargetFrontAxleWeight = fis.readInt16();
			sensor.UseSubClass = fis.readBoolean(1);
			sensor.TNLValidityCodeCheck = fis.readInt32();
		}
	}
	
	//
	// storage settings
	//
	private void readStorageSettings(ViperRandomAccessFile fis, ViperBinary2FileData.VBV2StorageSettings result) throws Exception {
		result.StoreBinaryDayFiles = fis.readBoolean(1);
		result.StoreBinaryHourFiles = fis.readBoolean(1);
		result.StoretextDayFiles = fis.readBoolean(1);
		result.StoreTextHourFiles = fis.readBoolean(1);
		result.StoreUnclassifiedVehicleWaveforms = fis.readBoolean(1);
		result.StoreWaveforms = fis.readBoolean(1);
		// The one 16-bit field sits between the flag fields, so its position in this order
		// matters.
		result.StoreWaveformsGrossVehicleWeight = fis.readInt16();
		result.StoreArrayVBVs = fis.readBoolean(1);
	}
	
	//
	// V2BaseVehicle
	//
	private ViperBinary2BaseVehicle readV2BaseVehicle(ViperRandomAccessFile fis) throws Exception {
		// Shared layout for the vehicle embedded in each lane record and in each array-vehicle
		// entry.
		ViperBinary2BaseVehicle veh = new ViperBinary2BaseVehicle();
		veh.Time = fis.readDateTime();
		veh.SerialNumber = fis.readInt32();
		veh.AxleOverloads = fis.readInt32();
		veh.AxleWeights = fis.readIntArray(2);
		veh.AxleSpacings = fis.readIntArray(2);
		veh.GrossWeight = fis.readInt32();
		veh.ChassisLength = fis.readInt16();
		veh.Wheelbase = fis.readInt16(); 
		veh.Speed = fis.readInt16();
		veh.FrontOverhang = fis.readInt16();
		veh.RearOverhang = fis.readInt16();		
		veh.TimeGap = fis.readInt16();
		veh.Headway = fis.readInt16();
		veh.LoopOnTime = fis.readInt16();
		veh.Temperature = fis.readInt16();
		veh.ValidityCode = fis.readInt32();
		veh.ClassSubIndex = fis.readInt8();
		veh.ClassIndex = fis.readInt8();
		veh.ClassDescription = fis.readString2();
		veh.LoopMax = fis.readInt8();
		veh.LoopMean = fis.readInt8();
		veh.LoopMin = fis.readInt8();
		veh.LoopPeaks = fis.readInt8();
		// LoopThreshold must already hold at least five slots, since only the indexes are written
		// here.
		veh.LoopThreshold[0] = fis.readInt8();
		veh.LoopThreshold[1] = fis.readInt8();
		veh.LoopThreshold[2] = fis.readInt8();
		veh.LoopThreshold[3] = fis.readInt8();
		veh.LoopThreshold[4] = fis.readInt8();
		veh.LoopTroughs = fis.readInt8();
		return veh;
	}
	
	
	//
	// LaneVBV
	//
	private LaneVBV readLaneVBV(ViperRandomAccessFile fis) throws Exception {
		// Layout: sub-version, lane, validity codes, a version marker that must equal 0x0150, the
		// base vehicle, a flags byte, then optional per-sensor blocks.
		LaneVBV result = new LaneVBV();
		result.subVersion = fis.readInt16();
		result.Lane = fis.readInt8();
		result.LaneValidityCodes = fis.readInt32();
		result.BaseVehicleVersion = fis.readInt16();
		// A wrong marker throws a plain Exception rather than EndOfViperFile, so it aborts the
		// whole load, even through the File and InputStream overloads.
		if (result.BaseVehicleVersion != ViperTypes.BaseVehicleVersion.markerID)
			throwViperException("Unexpected base vehicle version", result.BaseVehicleVersion);
		
		result.baseVehicle = readV2BaseVehicle(fis);
		
		// ArrayVehicles
		result.ArrayVehicleFlags = fis.readInt8();
		// there can be 0, 1, or more 
		int shift1 = 1;
		// Bits 1, 2, 4 and 8 flag an array-vehicle block for sensors 0 to 3, and bits 16, 32, 64
		// and 128 flag a waveform block; for example, flags 0x21 means an array vehicle for sensor
		// 0 and a waveform for sensor 1.
		int shift2 = 16;
		for (int i=0; i<4; i++) {
			// For the same sensor index, the array-vehicle block is read before the waveform
			// block, matching the stream order.
			if ((shift1 & result.ArrayVehicleFlags) > 0 ) { // Does the vehicle contain a ViperArrayVehicle for Sensor i? 
				ArrayVehicleWaveform avw = new ArrayVehicleWaveform();
				avw.subVersion = fis.readInt16(); 
				avw.arrayOfV = fis.readInt8();

				avw.endtime = fis.readDateTime();
				avw.AxleWeightsSensorA = fis.readIntArray(2);
				avw.AxleWeightsSensorB = fis.readIntArray(2);
				avw.AxleWeightsSensorC = fis.readIntArray(2);
				avw.AxleWeightsSensorD = fis.readIntArray(2);
				avw.LoopAOnTime = fis.readInt32();
				avw.LoopBOnTime = fis.readInt32();
				
				// Each array-vehicle entry repeats the 0x0150 version marker before its embedded
				// base vehicle.
				int baseVV = fis.readInt16();
				if (baseVV != ViperTypes.BaseVehicleVersion.markerID)
					throwViperException("Unexpected base vehicle version in ArrayVehicleWaveform", baseVV);
				
				ViperBinary2BaseVehicle bv = readV2BaseVehicle(fis);
				result.arrayVehicles.add(bv);				
			}
			
			if ((shift2 & result.ArrayVehicleFlags) > 0 ) { // Does the vehicle contain A..D waveform entry for Sensor i? 
				ArrayVehicleWaveform avw = new ArrayVehicleWaveform();
				int wfPiezo = fis.readInt16(); 
				// Each waveform block must start with the 16-bit marker 0x160.
				if (wfPiezo != 0x160) throwViperException("Unexpected Waveform in ArrayVehicleWaveform", wfPiezo);
				
				// Ten count-prefixed lists follow: four piezo lists, loop on times for A and B,
				// loop off times for A and B, then A and B profiles.
				avw.piezoA = readPiezo(fis);
				avw.piezoB = readPiezo(fis);
				avw.piezoC = readPiezo(fis);
				avw.piezoD = readPiezo(fis);
				avw.loopAOns = readLoop(fis);
				avw.loopBOns = readLoop(fis);
				avw.loopAOffs = readLoop(fis);
				avw.loopBOffs = readLoop(fis);
				avw.loopAProfiles = readLoopProfile(fis);
				avw.loopBProfiles = readLoopProfile(fis);
			}
			
			// Both masks move up one bit together, so iteration i tests bit i and bit i+4.
			shift1 <<= 1;
			shift2 <<= 1;
		}
		
		return result;
	}

	/**
	 * Always throws, with a message of the form "comment: value"; callers use it as a plain
	 * statement.
	 */
	private void throwViperException(String comment, Object value) throws Exception {
		throw new Exception(comment+": "+value);
	}
	//
	// ArrayVehicleWaveform
	//
	public class ArrayVehicleWaveform {
		public int subVersion;
		public int arrayOfV;
		public long endtime;
		public int[] AxleWeightsSensorA;
		public int[] AxleWeightsSensorB;
		public int[] AxleWeightsSensorC;
		public int[] AxleWeightsSensorD;
		public int LoopAOnTime;
		public int LoopBOnTime;
		
		public ViperBinary2BaseVehicle[] vehicles;
		
		public PiezoRecord[] piezoA;
		public PiezoRecord[] piezoB;
		public PiezoRecord[] piezoC;
		public PiezoRecord[] piezoD;
		public Loop[] loopAOns;
		public Loop[] loopBOns;
		public Loop[] loopAOffs;
		public Loop[] loopBOffs;
		
		public LoopProfile[] loopAProfiles;
		public LoopProfile[] loopBProfiles;
	}
	
	/**
	 * One piezo event; the fields are declared in the same order readPiezo reads them from the
	 * stream.
	 */
	public class PiezoRecord {
		public int BoardTicks;
		public int InitialBoardTicks;
		public int InitialValue;
		public int LastPointBoardTicks;
		public int LastPointValue;
		public  int[] LiveValues;
		public int MStoPrevious;
		public int Peaks;
		public int Piezo;
		public int PostArea;
		public int PostPulseLowBoardTicks;
		public int PostPulseLowValue;
		public int PreArea;
		public int PrePulseLowBoardTicks;
		public int PrePulseLowValue;
		public int V16thMSOffset;
		public int PulseBoardTicks;
		public int PulseValue;
		public Boolean Straddling;
		public long Time;
		public int TotalArea;
	}
	/**
	 * A 16-bit count followed by that many fixed-order records; a count of zero yields an empty
	 * array without reading any records.
	 */
	private PiezoRecord[] readPiezo(ViperRandomAccessFile fis) throws Exception {
		int cnt = fis.readInt16();
		PiezoRecord[] result = new PiezoRecord[cnt];
		for (int i=0; i<cnt; i++) {
			result[i] = new PiezoRecord();
			result[i].BoardTicks = fis.readInt32();
			result[i].InitialBoardTicks = fis.readInt16(); 
			result[i].InitialValue = fis.readInt16();
			result[i].LastPointBoardTicks = fis.readInt16();
			result[i].LastPointValue = fis.readInt16();
			result[i].LiveValues = fis.readIntArray(2);
			result[i].MStoPrevious = fis.readInt32();
			result[i].Peaks = fis.readInt16(); 
			result[i].Piezo = fis.readInt16();
			result[i].PostArea = fis.readInt32();
			result[i].PostPulseLowBoardTicks = fis.readInt16();
			result[i].PostPulseLowValue = fis.readInt16();
			result[i].PreArea = fis.readInt32();
			result[i].PrePulseLowBoardTicks = fis.readInt16();
			result[i].PrePulseLowValue = fis.readInt16();
			result[i].V16thMSOffset = fis.readInt8();
			result[i].PulseBoardTicks = fis.readInt16();
			result[i].PulseValue = fis.readInt16();
			result[i].Straddling = fis.readBoolean(1);
			result[i].Time = fis.readDateTime();
			result[i].TotalArea = fis.readInt32();
		}
		
		return result;
	}
	
	/**
	 * One loop on or off event as read by readLoop.
	 */
	public class Loop {
		public int BoardTicks;
		public Boolean IsSensitive;
		public int loop; 
		public int MSToPrevious;
		public Boolean Straddling;
		public long time;
	}	
	/**
	 * Count-prefixed like readPiezo: a 16-bit count, then per entry 32-bit ticks, a flag, an 8-bit
	 * loop number, a 32-bit interval, a flag and a date-time.
	 */
	private Loop[] readLoop(ViperRandomAccessFile fis) throws Exception {
		int cnt = fis.readInt16();
		Loop[] result = new Loop[cnt];
		for (int i=0; i<cnt; i++) {
			result[i] = new Loop();
			result[i].BoardTicks = fis.readInt32();
			result[i].IsSensitive = fis.readBoolean(1);
			result[i].loop = fis.readInt8();
			result[i].MSToPrevious = fis.readInt32();
			result[i].Straddling = fis.readBoolean(1);
			result[i].time = fis.readDateTime();
		}
		return result;
	}
	
	public class LoopProfile {
		public int loop; 
		public int[] profile;
	}	
	/**
	 * A 16-bit count, then per entry an 8-bit loop number followed by its profile array.
	 */
	private LoopProfile[] readLoopProfile(ViperRandomAccessFile fis) throws Exception {
		int cnt = fis.readInt16();
		LoopProfile[] result = new LoopProfile[cnt];
		for (int i=0; i<cnt; i++) {
			result[i] = new LoopProfile();
			result[i].loop = fis.readInt8();
			result[i].profile = fis.readIntArray(1);
		}
		return result;
	}
	
	
}
