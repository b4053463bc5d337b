/*
 * Decodes an integer store code into the boolean flags of a ConvertDataType. Each constant owns
 * one bit and overrides set to write its own field, and setAll walks every constant so one call
 * rewrites all the flags together. The enum holds no mutable state, so callers only need a store
 * code and a result object.
 */
package com.caldelin.wim.hitrac;

public enum StoreCodeType {
	Store_temperature_mask(1) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.temperature = value;
		}
	},Store_space_mask(2) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.space = value;
		}
	},Store_weight_mask(4) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.weights = value;
		}
	},Store_length_mask(8) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.length = value;
		}
	},Store_gaplength_mask(16) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.gapLength = value;
		}
	},Store_speed_mask(32) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.speed = value;
		}
	},Store_car_space(64) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.carSpaces = value;
		}
	},Store_car_weight(128) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.carWeights = value;
		}
	},Store_chassis_profile(256) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.chassisProfile = value;
		}
	},Axle_space_resolution(512) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.spaceResolution = value;
		}
	},Store_loop_time(1024) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.loopTime = value;
		}
	},Store_legal_status(2048) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.legalStatus = value;
		}
	},Store_chassis_code(4096) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.chassisCode = value;
		}
	},Store_noise_mask(8192) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.noiseLevel = value;
		}
	},Store_weather_mask(16384) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.weather = value;
		}
	},Store_high_resolution_mask(32768) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.highResolution = value;
		}
	},Sensor_weight_mask(65536) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.sensorWeight = value;
		}	
	},Store_position_mask(131072) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.position = value;
		}
	},Wheel_weight_mask(262144) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.wheelWeight = value;
		}
	},Store_last_axle_speed_mask(524288) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.lastAxleSpeed = value;
		}
	},Store_extended_validity_code_mask(1048576) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.extendedValidity = value;
		}
	},Store_air_temperature_mask(2097152) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.airTempMask = value;
		}
	},Store_AI_mask(4194304) {
		@Override
		public void set(ConvertDataType result, boolean value) {
			result.aiMask = value;
		}
	};
	
	/**
	 * Single-bit mask. The constants use the distinct powers of two from 1 up to 4194304 (bits 0
	 * through 22), so no two constants test the same bit.
	 */
	public final int maskValue;
	
	private StoreCodeType(int maskValue) {
		this.maskValue = maskValue;
	}

	/**
	 * Each constant writes exactly one ConvertDataType field, so a new constant needs both a new
	 * field and its own override.
	 */
	public abstract void set(ConvertDataType result, boolean value);
	
	/**
	 * A negative store code has high bits set in two's complement, so -1 turns every flag true.
	 */
	public static void setAll(ConvertDataType result, int storeCode) {
		for(StoreCodeType sct:values()) {
			// Every flag is assigned true or false, so nothing from an earlier call survives. For
			// store code 5 (1 + 4), temperature and weights become true and all others false; bits
			// above bit 22 are ignored.
			sct.set(result, (sct.maskValue & storeCode) == sct.maskValue);
		}		
	}
}
