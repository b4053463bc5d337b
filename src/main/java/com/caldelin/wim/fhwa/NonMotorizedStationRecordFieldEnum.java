/*
 * Describes a fixed-width station record. Each constant gives a start position and length within a
 * char array, an option type whose PADDING is the fill character, and a critical flag. The
 * accessors slice values out of the array, parse them as integers, or write them into the array
 * right-aligned. Field ids are ordinals plus one, and fromCode reverses that mapping.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * 
 * FHWA record structure
 * 
 */
public enum NonMotorizedStationRecordFieldEnum implements NameDescriptionInterface{
/**
 * The fields are contiguous: each start equals the previous start plus its length, for example
 * 2+2=4 for FIPS_COUNTY_CODE. The last field ends at 190+50=240. Order also sets the field id.
 */
RECORD_TYPE(1, 1, TMG_FieldOptionType.enumCharCode, true),
FIPS_STATE_CODE(2, 2, TMG_FieldOptionType.enumInt, true),
FIPS_COUNTY_CODE(4, 3, TMG_FieldOptionType.enumInt, true),
STATION_ID(7, 6, TMG_FieldOptionType.string, true),
FUNCTIONAL_CLASS(13, 1, TMG_FieldOptionType.enumCharChar, true),
DIRECTION_OF_ROUTE(14, 1, TMG_FieldOptionType.enumCharChar, true),
LOCATION_OF_COUNT_RELATIVE_TO_ROADWAY_ORIENTATION(15, 1, TMG_FieldOptionType.enumCharChar, true),
DIRECTION_OF_TRAVEL(16, 1, TMG_FieldOptionType.enumCharChar, true),
CROSSWALK_SIDEWALK_OR_EXCLUSIVE_FACILITY(17, 1, TMG_FieldOptionType.enumCharChar, true),
INTERSECTION(18, 1, TMG_FieldOptionType.string),
TYPE_OF_COUNT(19, 1, TMG_FieldOptionType.enumCharChar, true),
METHODS_OF_COUNTING(20, 2, TMG_FieldOptionType.enumCharChar, true),
TYPE_OF_SENSOR(22, 2, TMG_FieldOptionType.enumCharChar),
YEAR_OF_DATA(24, 4, TMG_FieldOptionType.enumInt, true),
FACTOR_GROUP1(28, 1, TMG_FieldOptionType.enumInt),
FACTOR_GROUP2(29, 1, TMG_FieldOptionType.enumInt),
FACTOR_GROUP3(30,1, TMG_FieldOptionType.enumInt),
FACTOR_GROUP4(31, 1, TMG_FieldOptionType.enumInt),
FACTOR_GROUP5(32, 1, TMG_FieldOptionType.enumInt),
PRIMARY_COUNT_PURPOSE(33, 1, TMG_FieldOptionType.enumCharChar),
POSTED_SPEED_LIMIT(34, 2, TMG_FieldOptionType.enumInt),
YEAR_ESTABLISHED(36, 4, TMG_FieldOptionType.enumInt),
YEAR_DISCONTINUED(40, 4, TMG_FieldOptionType.enumInt),
NATIONAL_HIGHWAY_SYSTEM(44, 1, TMG_FieldOptionType.enumCharChar),
LATITUDE(45, 8, TMG_FieldOptionType.enumInt),
LONGITUDE(53, 9, TMG_FieldOptionType.enumInt),
POSTED_ROUTE_SIGNING(62, 2, TMG_FieldOptionType.enumCharChar),
POSTED_SIGNED_ROUTE_NUMBER(64, 8, TMG_FieldOptionType.enumInt),
LRS_IDENTIFICATION(72, 60, TMG_FieldOptionType.string),
LRS_LOCATION_POINT(132, 8, TMG_FieldOptionType.enumInt),
STATION_NOTES(140, 50, TMG_FieldOptionType.string),
OTHER_NOTES(190, 50, TMG_FieldOptionType.string)
;
	private TMG_FieldOptionType ot;
	private final int startPos;
	private final int len;
	private final char padding;
	private final boolean flushDir;
	private final boolean isCritical;
	
	/**
	 * Fields built with this constructor are not critical. Both shorter constructors pass true for
	 * flushDir.
	 */
	private NonMotorizedStationRecordFieldEnum(int startPos, int len, TMG_FieldOptionType ot) {
		this(startPos, len ,ot,true,false);
	}
	private NonMotorizedStationRecordFieldEnum(int startPos, int len, TMG_FieldOptionType ot,boolean isCritical)
	{
		this(startPos, len,ot,true,isCritical);
	}
	
	private NonMotorizedStationRecordFieldEnum(int startPos, int len, TMG_FieldOptionType ot, boolean flushDir, boolean isCritical)
	{
		this.startPos = startPos;
		this.len = len;
		this.padding = ot.PADDING;
		this.ot = ot;
		this.flushDir = flushDir;
		this.isCritical = isCritical;
	}
	
	public TMG_FieldOptionType getOptionType() { return ot;}
	public int length() { return len; }
	public int getStartPos() {return startPos;}
	/**
	 * The end position is exclusive. For example, LONGITUDE ends at 53+9=62, which is where
	 * POSTED_ROUTE_SIGNING starts.
	 */
	public int getEndPos() {return startPos+length(); }
	
	@Override
	public String getId() {
		return name();
	}
	
	@Override
	public String getDescription(){
		// For example, FIPS_STATE_CODE is described as "FIPS STATE CODE".
		return name().replace('_', ' ');
	}
	
	public int getFieldID(){		return ordinal()+1;	}
	public String getValue(char[] TMG_field) {
		// startPos is used directly as the array offset, and the array must hold at least
		// getEndPos() characters.
		return new String(TMG_field,getStartPos(),length());
	}
	public char[] getValueC(char[] fhwa_value) {
		char[] result = new char[length()]; 
		System.arraycopy( fhwa_value,getStartPos(), result,0,length() );
		return result;
	}
	public int getValueI(char[] TMG_field) {
		// Blanks become zeros before parsing, so "  5" gives 5 and an all-blank field gives 0.
		// However, " -5" becomes "0-5" and throws NumberFormatException.
		return Integer.parseInt(getValue(TMG_field).replace(' ', '0'));
	}
	public void setValue(String value, char[] TMG_field) {
		// The value is right-aligned. Writing "42" into a 4-character field sets positions
		// startPos+2 and startPos+3 and leaves the first two positions as they were.
		int offSet = length()-value.length();
		for(int i=0;i<value.length();i++)
			TMG_field[getStartPos()+offSet+i] =value.charAt(i);
	}
	
	public String getDefaultValueAsString() {
		StringBuilder result = new StringBuilder();
		for(int i=0;i<length();i++)
			result.append(ot.PADDING);
		// trim strips characters up to a space, so whitespace padding yields an empty string.
		// Other padding characters yield len copies of that character.
		return result.toString().trim();
	}
	
	public static NonMotorizedStationRecordFieldEnum fromCode(int column) {
		// The valid codes are 1 to 32. For example, fromCode(1) gives RECORD_TYPE, and 0 or 33
		// throws ArrayIndexOutOfBoundsException.
		return values()[column-1];
	}
	
}
