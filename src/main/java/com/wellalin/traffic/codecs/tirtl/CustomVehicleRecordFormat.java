/*
 * Turns a printf-style custom record format string into a TirtlFileSchema. The string is cut into
 * vehicle, per-axle and between-axle field specs. Each spec is scanned for flag characters and for
 * a field character or a {name} literal. Every spec that resolved to a field is then added to the
 * schema index in vehicle, axle, inter-axle order. The flag and vehicle-list character tables
 * describe the characters a spec may carry.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.ixnovia.io.StringTool;

import java.util.ArrayList;

public class CustomVehicleRecordFormat {
	/**
	 * Holds the parsed specs of the three parts of a format string, each in its written order.
	 */
	static class FieldStrings {
		public final ArrayList<FormatField> VehicleFields = new ArrayList<CustomVehicleRecordFormat.FormatField>();
		public final ArrayList<FormatField> AxleFields = new ArrayList<CustomVehicleRecordFormat.FormatField>();
		public final ArrayList<FormatField> InterAxleFields = new ArrayList<CustomVehicleRecordFormat.FormatField>();		
	}	
	
	private static FieldStrings split(String fmtStr) {
		FieldStrings result = new FieldStrings();
		// The axle list begins at the first "%'" and everything before it is vehicle fields. The
		// first bracketed group after it is the per-axle spec and the second is the between-axle
		// spec. So in "%a%b%'[%c][%d]" the vehicle part is "%a%b", the axle part "%c" and the
		// between part "%d". Text after the second closing bracket is not read.
		int startOfAxle = fmtStr.indexOf("%'");
		String []vehFields = null;
		if (startOfAxle>-1) {
			vehFields = StringTool.split(fmtStr.substring(0, startOfAxle), '%');
			int startOf_A = fmtStr.indexOf('[', startOfAxle);
			int endOf_A = fmtStr.indexOf(']', startOf_A);
			int startOf_B = fmtStr.indexOf('[', endOf_A);
			int endOf_B = fmtStr.indexOf(']', startOf_B);
			String []axleFields = StringTool.split(fmtStr.substring(startOf_A+1, endOf_A), '%');			
			String []interAxleFields = StringTool.split(fmtStr.substring(startOf_B+1, endOf_B), '%');
			for( String fieldStr : axleFields )
				if (fieldStr!=null)
					result.AxleFields.add(new FormatField(fieldStr));
			for( String fieldStr : interAxleFields )
				if (fieldStr!=null)
					result.InterAxleFields.add(new FormatField(fieldStr));			
		} else
			vehFields = StringTool.split(fmtStr, '%');
		for( String fieldStr : vehFields )
			if (fieldStr!=null)
				result.VehicleFields.add(new FormatField(fieldStr));
		return result;
	}
	
	public static TirtlFileSchema createFromFormatStrings(String fmtStr) {
		FieldStrings fieldStrings = split(fmtStr);
		
		for( FormatField vehField : fieldStrings.VehicleFields) {
			matchFlagsAndField(vehField);
		}
		for( FormatField axlField : fieldStrings.AxleFields) {
			matchFlagsAndField(axlField);
		}
		for( FormatField iaxlField : fieldStrings.InterAxleFields) {
			matchFlagsAndField(iaxlField);
		}
		
		// The second vehicle spec is read unconditionally, so the format must hold at least two
		// vehicle specs. A sub-second field in that position is dropped before indexing.
		if( fieldStrings.VehicleFields.get(1).field == TirtlFileField.FIELD_TV_SUBSEC )
			fieldStrings.VehicleFields.remove(1); //the sub-second field is not indexed

		// Specs whose characters matched no field are skipped, so index positions follow only the
		// resolved fields.
		TirtlFileSchema result = new TirtlFileSchema();
		for( FormatField f : fieldStrings.VehicleFields)
			if (f.field!=null)
				result.addToIndex(f.field);
		for( FormatField f : fieldStrings.AxleFields)
			if (f.field!=null)
				result.addToIndex(f.field);
		for( FormatField f : fieldStrings.InterAxleFields)
			if (f.field!=null)
				result.addToIndex(f.field);		
		
		return result;
	}

	/**
	 * A later matching character overrides an earlier one, and a {name} literal overrides them
	 * all. Characters that are neither a flag nor a field are ignored.
	 */
	private static void matchFlagsAndField(FormatField f) {
		if( f.literalFieldName != null ) {
			f.field = TirtlFileField.match(f.literalFieldName);
		}
		for( int i=0; i<f.data.length(); i++ ) {

			char C = f.data.charAt(i);
			
			// Flags are tested first, so a character that is both a flag and a field character
			// counts only as a flag.
			Flag_Character fg = Flag_Character.match(C);
			if( fg!=null ) {
				f.flags.add(fg);
				continue;
			}
			
			TirtlFileField tff = TirtlFileField.match(C);
			if( tff!=null && f.literalFieldName == null ) {
				f.field = tff;
				continue;
			}
		}		
	}	

	public interface CustomFormatChar {
		public char getChar();
		public String getDescription();
	}
	
	public enum Flag_Character implements CustomFormatChar {
		zp('0', "Zero pad the field type is numeric"),
		lj('-', "Left justify the field. If not specified it will be right justified"),
		sn('+', "Show + or – on numeric fields"),
		tc('$', "Truncate field to specified width"),
		av('@', "Take absolute value of numeric fields"),
		ab(' ', "A blank should be left before a positive number (or empty string) produced by a signed conversion"),
		rd('!', "Round numeric fields down"),
		pa('\'', "Print axle list. If this flag is present it must be the ONLY flag present and must be followed by the two format specifiers listed in square brackets. E.g. %‘[a][b] where a is the format specifier indicating what to print for each axle and b is what to print between each axle");
		
		private final char c;
		private final String d;
		Flag_Character(char c, String desc) { this.c=c; this.d=desc; }
		@Override
		public char getChar() { return c; }
		@Override
		public String getDescription() { return d; }
		
		/**
		 * Linear search over the flag table; null means the character is not a flag.
		 */
		public static Flag_Character match(char c) {
			for( Flag_Character fg : values() )
				if( fg.c == c )
					return fg;
			return null;
		}		
	}
	
	public enum VehListChar implements CustomFormatChar {
		_D( Integer.class,	"Day of month 1-31" ),
		_F( Float.class,	"Wheel base inches" ),
		_g( Float.class,	"Wheel base. Inches left over from feet. E.g. A wheelbase of 4'5, this would return 5." ),
		_h( Integer.class,	"Hours. 12 hr format" ),
		_H( Integer.class,	"Hours. 24 hr format" ),
		_i( Integer.class,	"Vehicle tag" ),
		_j( Integer.class,	"OBSOLETED (was Hundredths, rounded to nearest integer)" ),
		_m( Integer.class,	"Minutes" ),
		_M( Integer.class,	"Month 1-12" ),
		_o( String.class,	"Full weekday name. Eg Thursday" ),
		_O( String.class,	"Full name of month. Eg January" ),
		_p( String.class,	"Direction indicator. > for right, < for left" ),
		_P( Integer.class,	"Vehicle tag (%i)*" ),
		_s( Integer.class,	"Seconds" ),
		_T( Integer.class, 	"Time in seconds since 1/1/1970" ), 
		_y( Integer.class,	"Year. 2 digit format" ),
		_z( Integer.class,	"Microseconds since 1/1/1970" ); 
		
		private final String d;
		VehListChar(Class cz, String d) { this.d=d; }
		@Override
		public char getChar() { return name().charAt(1); }
		@Override
		public String getDescription() { return d; }
	}

	
	public static class FormatField {
		private String data;
		public String literalFieldName = null;
		public TirtlFileField field;
		
		/**
		 * Cuts the first {name} out of the spec, braces included, so "08{speed}x" gives literal
		 * "speed" and data "08x". An unclosed brace leaves the spec unchanged and sets no literal.
		 */
		public FormatField(String d) {
			data = d;
			int posL1 = d.indexOf('{');
			if( posL1 > -1 ) {
				int posL2 = d.indexOf('}', posL1);
				if( posL2 > -1 ) {
					literalFieldName = d.substring(posL1+1, posL2);
					data = d.substring(0, posL1) + d.substring(posL2+1);
				}
			}
		}
		
		
		
		public final ArrayList<Flag_Character> flags = new ArrayList<Flag_Character>();
		
		@Override
		public String toString() {
			return field.toString();
		}
	}

	
}
