/*
 * Identifies the record that a type byte introduces and whether it is a setup record. Each
 * constant keeps a start and an end byte: an end of 0xFF marks a single-code type, and any other
 * end marks a range whose upper nibble carries a lane. decode matches bytes against these in
 * declared order, getLane takes the same upper nibble, and constants that override isSetupRecord
 * flag setup records. The ranges reach upper nibble 8 at most, so they never overlap the 0x9_ and
 * 0xF_ exact codes.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumRecordType implements EnumRecordSuperType{

	FILE_HEADER(0X01) {
		@Override
		public boolean isSetupRecord() {
			return true;
		}
	},
	BINNED_DATA_SETUP(0X02) {
		@Override
		public boolean isSetupRecord() {
			return true;
		}
	},
	COUNTER_SERIAL_NUMBER(0X03) {
		@Override
		public boolean isSetupRecord() {
			return true;
		}
	},
	LOOP_CLASS_TABLE_CONFIGURATION(0X04) {
		@Override
		public boolean isSetupRecord() {
			return true;
		}
	},	
	LANE_CONFIGURATION(0X10,0X80) {
		@Override
		public boolean isSetupRecord() {
			return true;
		}
	},
	RAW_VEHICLE(0X11,0X81),
	ENHANCED_RAW_VEHICLE(0X12,0X82),
	RAW_VEHICLE_WITHBINS(0X13,0X83),	
	ENHANCED_RAW_VEHICLE_WITH_BINS_AND_WIM_VEHICLE_RECORD(0X14,0X84),
	LANE_SENSOR_PULSE(0X15,0X85),
	/**
	 * Record type 6, next after LANE_SENSOR_PULSE.
	 */
	ALTERNATE_LANE_SENSOR_PULSE(0X16,0X86),
	ENHANCED_RAW_VEHICLE_WITH_BINS_AND_BASIC_LOOP_CLASS_DATA(0X17,0X87) ,
	ENHANCED_RAW_VEHICLE_WITH_BINS_AMD_ADVANCED_LOOP_CLASS_DATA(0X18,0X88),
	/**
	 * The end 'J' is 0x4A, so this range spans upper nibbles 1 to 4 with low nibble A.
	 */
	APOLLO_AND_ARGOS_ENHANCED_RAW_VEHICLE(0X1A,'J'),
	WIM_PIEZO_CHANNEL_SETUP(0X1B,0X8B){
		@Override
		public boolean isSetupRecord() {
			return true;
		}
	},
	/**
	 * Shares end 0x8B with the entry above, but its low nibble C, taken from start, keeps the two
	 * apart because only the end's upper nibble is compared.
	 */
	WIM_PIEZO_CHANNEL_AUTO_CAL_SETTING(0X1C,0X8B),
	LANE_ERROR_SNMIS(0X1F,0X8F),	
	COUNT_DATA(0X90),
	BINNED_AXLE_CLASS_DATA(0X91),
	BINNED_SPEED_CLASS_DATA(0X92),
	BINNED_LENGTH_CLASS_DATA(0X93),
	BINNED_GAP_CLASS_DATA(0X94),
	BINNED_HEADWAY_CLASS_DATA(0X95),
	BINNED_SPEED_BYLENGTH_CLASS_DATA(0X96),
	BINNED_SPEED_BY_AXLE_CLASS_DATA(0X97),
	COMPRESSED_SPEED_BY_LENGTH_CLASS_DATA(0X98),
	COMPRESSED_SPEED_BY_AXLE_CLASS_DATA(0X99),
	SNMIS_ERROR_BINS(0X9F),
	NEW_TIME_AND_DATE(0XF0),
	NEW_RECORD_INTERVAL(0XF1),
	CURRENT_ENVIRONMENT_DATA(0XF2),
	WIM_TEMPERATURE_DATA(0XF3),
	GENERIC_BLOCK_TEXT_MODULE(0XFC),
	END_OF_FILE(0xFF);
	public final byte start;	
	private  byte end;

	/**
	 * The 0xFF end is the marker decode tests for an exact single-code match.
	 */
	private EnumRecordType(int start) {
		this.start = (byte)start;
		this.end  = (byte)0xFF;
	}

	private EnumRecordType(int start, int end) {
		this(start);
		this.end = (byte)end;
	}

	public boolean isSetupRecord() {
		return false;
	}

	public static EnumRecordType decode(byte value) {
		@SuppressWarnings("unused")
		int v = toUnsignedInt(value);

		for (EnumRecordType type : EnumRecordType.values()) {
			if (type.end == (byte)0xff) {
				if (type.start == value) {
					return type;
				}
			}
			else { // if we have a range, like 0X80 to 0X8F
				byte valLeft = (byte)((value & 0XF0) >> 4) ; // lane, 0 to F
				byte valRight = (byte)(value & 0X0F); // record type
				
				byte tELeft = (byte)((type.end & 0XF0) >> 4);
				byte tSLeft = (byte)((type.start & 0XF0) >> 4);
				byte tSlRight = (byte)(type.start & 0X0F);
				
				// Example: 0x35 has upper nibble 3 and low nibble 5, so it matches
				// LANE_SENSOR_PULSE (0x15 to 0x85); 0x95 has upper nibble 9, is outside every
				// range, and falls through to BINNED_HEADWAY_CLASS_DATA.
				if ((valRight == tSlRight) &&
					(valLeft >= tSLeft) && (valLeft <= tELeft) )
						return type;
			}
			}	
		// Unmatched bytes give null, e.g. 0x05 (upper nibble 0 is below every range start) or
		// 0x9A.
		return null;
	}
	
	/**
	 * Returns 0 to 15; e.g. 0x83 gives 8, because the & 0xF0 clears the sign bits that come from
	 * promoting a negative byte.
	 */
	public static int getLane(byte value) {
			return (byte)((value & 0XF0) >> 4);
	}

	protected static int toUnsignedInt(byte b)
	{
		return (b & 0xFF) << 8;
	}
}
