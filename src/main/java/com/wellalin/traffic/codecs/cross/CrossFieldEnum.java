/*
 * Maps each known column name of the export to the CrossClassVehRec field it fills. Constant names
 * must equal the header text, since CrossClassDecoder looks them up with valueOf, and Unknown
 * takes any other column and ignores its value. Numeric columns go through Integer.parseInt, so an
 * empty or decimal value throws and stops the load.
 */
package com.wellalin.traffic.codecs.cross;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;

public enum CrossFieldEnum {	
	Unknown {
		@Override
		public void set(CrossClassVehRec result, String value) {
		}
	},
	Id {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.id = Integer.parseInt(value);
		}
	},
	CounterId {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.counterID = Integer.parseInt(value);
		}
	},
	Timestamp {
		// One formatter per constant, shared by every Timestamp value parsed.
		final SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		@Override
		public void set(CrossClassVehRec result, String value) throws Exception {
			// The pattern is 23 characters long, so trailing text such as extra fraction digits is
			// cut off, and a shorter value throws.
			String s = value.substring(0, 23);
			result.time = sdf.parse(s).getTime();
		}
	},
	Lane {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.lane = Integer.parseInt(value);	
		}
	},
	Direction {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.direction = value;
		}
	},
	Gap {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.gap = Integer.parseInt(value);
		}
	},
	Busy {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.busy = Integer.parseInt(value);
		}
	},
	Speed {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.speedKPH = Integer.parseInt(value);			
		}
	},
	Length {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.lengthMM = Integer.parseInt(value);			
		}
	},
	Status {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.status = Integer.parseInt(value);
		}
	},
	Class {
		@Override
		public void set(CrossClassVehRec result, String value) {
			result.vClass = Integer.parseInt(value);
		}
	};
    
    /**
     * Each constant writes value into its own field of result.
     */
    public abstract void set(CrossClassVehRec result, String value) throws Exception;
}
