/*
 * Records which columns a delimited vehicle record row holds and which character separates them.
 * setFromConfig takes either a preset name (az, set1 to set4) or a custom string of the form
 * "delimCode,code,code,...". Both routes end in setFromDelim, which picks the separator from the
 * leading number, clears every flag and then sets one flag per listed code through DELIMS. If no
 * config is ever applied, the field initialisers give the default layout. After a config is
 * applied, the has* flags and token hold the result.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.ThrowWimnetException;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class HiTracRecordStructure {

	/**
	 * Column separator for a record row. It starts as a single space and is overwritten by every
	 * setFromDelim call.
	 */
	String 	 token = " ";
	
	boolean hasSiteId 		= false;
	boolean hasSerialNumber = false;
	boolean hasSiteNumber 	= false;
	
	/**
	 * These initial values are the layout used when setFromConfig is never called or gets null or
	 * blank text. Any config that reaches setFromDelim replaces all of them.
	 */
	boolean hasDateTimeAus		= true;
	boolean hasDateTimeUSA		= true;
	boolean hasDateTimeUSAOther	= false;
	
	/**
	 * True if any of the three date-time variants is present. With the initial values it is true,
	 * because two of them start true.
	 */
	public boolean hasDateTime(){
		return hasDateTimeAus || hasDateTimeUSA || hasDateTimeUSAOther;
	}
	
	boolean hasLaneId 		 	= true;
	boolean hasDirectionName 	= false;
	boolean hasDirectionId 		= false;
	boolean hasLaneName 	 	= false;
	boolean hasValidity 	 	= true;
	boolean hasStraddle			= false;
	boolean hasOverloaded	 	= false;
	boolean hasClassIndex	 	= false;
	
	boolean hasChassisCode		= false;
	boolean hasChassisProfile	= false;
	boolean hasLegalStatus		= false;
	boolean hasGap				= false;
	boolean hasUNKNOWN_INT_5	= false;
	boolean hasUNKNOWN_INT_6	= false;
	boolean hasHeadway			= false;
	boolean hasSpeedKPH		 	= true;
	boolean hasSpeedMPH		 	= true;
	boolean hasClassName	 	= false;
	boolean hasAxleCount 	 	= true;
	boolean hasGrossWeight 	 	= false;
	boolean hasLength		 	= false;
	boolean hasTemperature 	 	= false;
	
	boolean hasAxleWeight		= true;
	boolean hasAxleName		 	= false;
	boolean hasWheelbase	 	= false;
	boolean hasAxleSpacing		= true;
	
	/**
	 * Stays 0 unless the az preset is applied, which sets it to 15. setFromDelim never resets it,
	 * so applying another config after az keeps 15.
	 */
	public int default_value_for_unclassified = 0;
	
	/**
	 * Writes every has* flag but leaves token and default_value_for_unclassified alone.
	 * setFromDelim calls it with false so that only the listed codes end up true.
	 */
	public void setAll(boolean value) {
		hasSiteId 			= value;
		hasSerialNumber 	= value;
		hasSiteNumber 		= value;
		hasDateTimeAus		= value;
		hasDateTimeUSA 		= value;
		hasDateTimeUSAOther	= value;
		hasLaneId 		 	= value;
		hasDirectionName 	= value;
		hasDirectionId 		= value;
		hasLaneName 	 	= value;
		hasValidity 	 	= value;
		hasStraddle		 	= value;
		hasOverloaded	 	= value;
	 	hasClassIndex	 	= value;
		hasChassisCode	 	= value;
		hasChassisProfile	= value;
		hasLegalStatus	 	= value;
		hasUNKNOWN_INT_5 	= value;
		hasUNKNOWN_INT_6 	= value;
		hasHeadway		 	= value;
		hasGap		 		= value;
		hasSpeedKPH		 	= value;
		hasSpeedMPH		 	= value;
		hasClassName	 	= value;
		hasAxleCount 	 	= value;
		hasGrossWeight	 	= value;
		hasLength			= value;
		hasTemperature 	 	= value;
		hasAxleWeight		= value;
		hasAxleName		 	= value;
		hasWheelbase	 	= value;
		hasAxleSpacing	 	= value;
	}
	
	/**
	 * Null or blank input returns early and keeps the current layout. Preset names are matched
	 * after trimming and without regard to case. Each preset gets its delimiter code prepended: 3
	 * for comma, 4 for space.
	 */
	public void setFromConfig(String config) throws Exception {
		if(config == null) {
			return;
		}
		config = config.trim();
		if(config.length() == 0) {
			return;
		}
		// For example, "AZ" becomes "3,sid,vid,...,axs": token becomes a comma and only the flags
		// for those codes are set.
		if(config.equalsIgnoreCase(ConfigSetEnum.az.name())) {
			setFromDelim("3," + ConfigSetEnum.az.fields);
			default_value_for_unclassified = 15;
			return;
		} 
		if(config.equalsIgnoreCase(ConfigSetEnum.set3.name())) {
			setFromDelim("3," + ConfigSetEnum.set3.fields);
			return;
		}
		if(config.equalsIgnoreCase(ConfigSetEnum.set2.name())) {
			setFromDelim("4," + ConfigSetEnum.set2.fields);
			return;
		}
		if(config.equalsIgnoreCase(ConfigSetEnum.set1.name())) {
			setFromDelim("4," + ConfigSetEnum.set1.fields);
			return;
		}
		if(config.equalsIgnoreCase(ConfigSetEnum.set4.name())) {
			setFromDelim("3," + ConfigSetEnum.set4.fields);
			return;
		}
		// otherwise, check is this a delimiter + fields definition
		assertValidDelimConfig(config);
		setFromDelim(config);
	}
	
	/**
	 * Each fields string lists comma-separated codes that must match DELIMS constant names
	 * exactly. The delimiter code is not stored here; setFromConfig adds it. set1 and set2 use "s"
	 * (the km/h flag), while az uses "sm" (the mph flag).
	 */
	enum ConfigSetEnum {					// row format enumeration
		az 	 ("sid,vid,sidn,dtu,lnid,dirn,lnn,va,ov,vci,sc,ls,he,sm,vc,na,gw,l,t,axm,axn,wb,axs"), //  {comma}
		set1 ("dt,lnid,va,s,na,axm,axs"),				// { space}  
		set2 ("vid,dt,lnid,va,s,na,l,t,axm,axs"), 		// { space}
		set3 ("sid,vid,sidn,dt,lnid,dirn,dirid,lnn,va,ov,vci,ls,N5,N6,he,s,vc,na,gw,l,t,axm,axn,wb,axs"), // {comma}
		set4 ("sid,vid,sidn,dtuo,lnid,dirn,dirid,lnn,va,ov,vci,ls,N5,N6,he,s,vc,na,gw,l,t,axm,axn,wb,axs");  	// {comma}
		
		final String fields;
		
		ConfigSetEnum(String fieldNames) {
			fields = fieldNames;
		}
	}
	
	/**
	 * The only check on a custom config is its length: under 12 characters, it is handed to
	 * formatNotRecognized. For example, "3,dt,lnid" (9 characters) is rejected, while
	 * "3,dt,lnid,va" (12) passes.
	 */
	private void assertValidDelimConfig(String config) throws Exception {
		if(config.length() < 12) {
			ThrowWimnetException.formatNotRecognized(config);
		}
	}
	
	/**
	 * Codes accepted as the first token of a config string. Any other number falls through to
	 * space.
	 */
	private final int DELIM_SEMICOLON = 1;
	private final int DELIM_COLON = 2;
	private final int DELIM_COMMA = 3;
	private final int DELIM_SPACE = 4;
	private final int DELIM_TAB = 5; 
	 
	/**
	 * The first token must parse as an int, or parseInt throws NumberFormatException before any
	 * flag changes.
	 */
	private void setFromDelim(String config) throws Exception { // format delim,field2,field3,...
		StringTokenizer tokenizer = new StringTokenizer(config, ",");
		String field  = tokenizer.nextToken();
		int delimType = Integer.parseInt(field);
		// For example, a leading "5" gives a tab and "7" hits default, giving a space.
		switch(delimType) {
			case DELIM_COMMA:
				token = ","; 
				break;
			case DELIM_SEMICOLON:
				token = ";"; 
				break;
			case DELIM_COLON:
				token = ":"; 
				break;
			case DELIM_TAB:
				token = "\t";
				break;
			case DELIM_SPACE:
			default:
				token = " "; 
				break;
		}
		int currentIndex = 1;
		// Clearing happens after the separator is chosen and before codes are read. It turns off
		// defaults such as hasLaneId unless they are listed again.
		setAll(false);
		ArrayList<DELIMS> delims = new ArrayList<DELIMS>();
		// StringTokenizer skips empty pieces between commas, and the trim drops pieces that are
		// only spaces. Codes are case-sensitive: "SID" is unknown and goes to formatNotRecognized.
		while( tokenizer.hasMoreTokens()) {
			field = tokenizer.nextToken();
			if(field != null) {
				field = field.trim();
				if(field.length() > 0) {
					currentIndex++;
					try {
						delims.add(DELIMS.valueOf(field));
					} catch(Exception ex) {
						ThrowWimnetException.formatNotRecognized(field);
					}				
				}
			}
		}
		// Flags are applied only after the whole list is read, so if formatNotRecognized throws,
		// no code from this config is turned on. Only presence is recorded: the order of codes and
		// any duplicates do not affect the result.
		for(DELIMS d : delims) {
			d.set(this, true);
		}
	}
	
	/**
	 * Toggles one flag by its code. Enum.valueOf throws IllegalArgumentException for an unknown
	 * name and NullPointerException for null.
	 */
	public void set(String delim, boolean value) {
		DELIMS.valueOf(delim).set(this, value);
	}
	
	/**
	 * Each constant's name is a config code, and its set writes exactly one flag on the given
	 * structure. For example, vid writes hasSerialNumber, s writes hasSpeedKPH and sm writes
	 * hasSpeedMPH.
	 */
	enum DELIMS {
		sid{
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasSiteId = value;
			}
		}, 
		vid {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasSerialNumber = value;
			}
		},
		sidn{
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasSiteNumber = value;
			}
		}, 
		dt {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasDateTimeAus = value;
			}
		},
		dtu {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasDateTimeUSA = value;
			}
		},
		dtuo {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasDateTimeUSAOther = value;
			}
		},
		lnid {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasLaneId = value;
			}
		},
		dirn {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasDirectionName = value;
			}
		},
		dirid {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasDirectionId = value;
			}
		},
		lnn{
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasLaneName = value;
			}
		}, 
		va {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasValidity = value;
			}
		},
		st {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasStraddle = value;
			}
		},
		ov {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasOverloaded = value;
			}
		},
		vci {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasClassIndex = value;
			}
		},
		sc {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasChassisCode = value;
			}
		},
		sp {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasChassisProfile = value;
			}
		},
		ls {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasLegalStatus = value;
			}
		},
		N5 {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasUNKNOWN_INT_5 = value;
			}
		},
		N6 {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasUNKNOWN_INT_6 = value;
			}
		},
		he {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasHeadway = value;
			}
		},
		gp {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasGap = value;
			}
		},
		s {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasSpeedKPH = value;
			}
		},
		sm {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasSpeedMPH = value;
			}
		},
		vc {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasClassName = value;
			}
		},
		na {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasAxleCount = value;
			}
		},
		gw {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasGrossWeight = value;
			}
		},
		l {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasLength = value;
			}
		},
		t {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasTemperature = value;
			}
		},
		axm {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasAxleWeight = value;
			}
		},
		axn {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasAxleName = value;
			}
		},
		wb {
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasWheelbase = value;
			}
		},
		axs{
			public void set(HiTracRecordStructure result, boolean value) {
				result.hasAxleSpacing = value;
			}
		};

		abstract public void set(HiTracRecordStructure result, boolean value);
	}
}
