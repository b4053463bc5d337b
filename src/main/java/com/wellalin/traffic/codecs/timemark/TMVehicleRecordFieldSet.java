/*
 * Each constant fills a TMVehicleRecordFieldParser's column index with one field type per file
 * column, in column order, so the parser maps column n of a data line to index[n]. getPVRType
 * picks the constant from the text of the column heading line. The decoder calls setup once on a
 * fresh parser before parsing data lines.
 */
package com.wellalin.traffic.codecs.timemark;

/**
 *  Different PVR file types are identified, and various different formatting depending on the file type considered.
 *  This code will determine the PVR type,
 *  then parse the PVR formatting etc. in various individual ways, depending on the PVR type.
 *
 *
 */
public enum TMVehicleRecordFieldSet {
	tmdefault {
		public void setup(TMVehicleRecordFieldParser parser) {
			// The array is sized to exactly the fields added below, while addField counts on from
			// the parser's own counter. setup must therefore run only once per parser, or later
			// fields would fall outside this array.
			parser.index = new int[10];
			parser.addField(parser.VEHICLE_ID);
			parser.addField(parser.VEHICLE_AB);
			parser.addField(parser.VEHICLE_DATETIME);
			parser.addField(parser.VEHICLE_NUMAXLES);
			parser.addField(parser.VEHICLE_RULE);
			parser.addField(parser.VEHICLE_CLASS);
			parser.addField(parser.VEHICLE_SPEED);
			parser.addField(parser.VEHICLE_GAP);
			// VEHICLE_HEADWAY has no case in the parser's vehicle switch, so this column is read
			// but not stored.
			parser.addField(parser.VEHICLE_HEADWAY);
			parser.addField(parser.VEHICLE_ACCELERATION);
		}
	},
	tmdetail {
		
		public void setup(TMVehicleRecordFieldParser parser) {
			parser.index = new int[16];
			parser.addField(parser.VEHICLE_ID);
			parser.addField(parser.VEHICLE_AB);
			parser.addField(parser.VEHICLE_DATETIME);
			parser.addField(parser.VEHICLE_NUMAXLES);
			parser.addField(parser.VEHICLE_RULE);
			parser.addField(parser.VEHICLE_CLASS);
			parser.addField(parser.VEHICLE_SPEED);
			parser.addField(parser.VEHICLE_GAP);
			parser.addField(parser.VEHICLE_HEADWAY);
			// These field types sit above the parser's axle offset, so their columns fill a strike
			// record added to the previous vehicle instead of a new vehicle.
			parser.addField(parser.AXLE_ASTRIKE);
			parser.addField(parser.AXLE_BSTRIKE);
			parser.addField(parser.AXLE_CSTRIKE);
			parser.addField(parser.AXLE_DSTRIKE);
			parser.addField(parser.AXLE_TRAVELTIME);
			parser.addField(parser.AXLE_TIMEBETWEENAXLES);
			parser.addField(parser.VEHICLE_ACCELERATION);
		}
		
	},
	tmwin {
		
		public void setup(TMVehicleRecordFieldParser parser) {
			parser.index = new int[10];
			parser.addField(parser.VEHICLE_ID);
			parser.addField(parser.VEHICLE_AB);
			parser.addField(parser.VEHICLE_DATE);
			parser.addField(parser.VEHICLE_TIME);
			parser.addField(parser.VEHICLE_NUMAXLES);
			parser.addField(parser.VEHICLE_AXLE_SPACINGS);
			parser.addField(parser.VEHICLE_RULE);
			parser.addField(parser.VEHICLE_CLASS);
			parser.addField(parser.VEHICLE_SPEED_10KMHR);
			parser.addField(parser.VEHICLE_GAP);
		}
		
	},
	tmtotals {
		
		// Adds no fields, so no column maps to a field type.
		public void setup(TMVehicleRecordFieldParser parser) {
		}
		
	};
	
	
	
	
	public abstract void setup(TMVehicleRecordFieldParser parser);
	
	/** Will determine the PVR type by literal text search of keywords.
	 */
	public static TMVehicleRecordFieldSet getPVRType(String cols) {
		// The checks run in this order and are case-sensitive, so a heading line holding both
		// "Direction" and "strike" yields tmwin.
		if(cols.indexOf("Direction") > -1) { 
			return tmwin;
		} else if(cols.indexOf("strike") > -1) {
			return tmdetail;
		} else if(cols.indexOf("Total") > -1) {
			return tmtotals;
		}
		return tmdefault;		
	}
}
