package com.ixnovia.io.dbf;

/**
 * A dBase III field descriptor: name (at most 10 characters), type, length and decimal count.
 */
public class DBFField {

	/** Longest field name a descriptor can hold. */
	static final int MAX_NAME_LENGTH = 10;
	/** Longest character field. */
	static final int MAX_STRING_LENGTH = 254;
	/** Width of an int field: ten digits and a sign. */
	static final int INT_LENGTH = 11;
	/** Width and decimals of a double field. */
	static final int DOUBLE_LENGTH = 19;
	static final int DOUBLE_DECIMALS = 6;

	private final String name;
	private final EnumDBFFieldTypes type;
	private final int length;
	private final int decimalCount;

	DBFField(String name, EnumDBFFieldTypes type, int length, int decimalCount) {
		// A name is cut to 10 characters so that it always leaves a zero byte in the 11-byte name
		// slot of the descriptor.
		this.name = name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
		this.type = type;
		this.length = length;
		this.decimalCount = decimalCount;
	}

	/**
	 * A character field of the given width; widths are kept within 1 to 254, and longer
	 * names are cut to 10 characters.
	 */
	public static DBFField createStringField(String name, int length) {
		// The length is stored in a single byte, so it is clamped to 1..254: 300 gives 254, and 0
		// gives 1.
		return new DBFField(name, EnumDBFFieldTypes.STRING, Math.max(1, Math.min(MAX_STRING_LENGTH, length)), 0);
	}

	/** A numeric field of 11 digits without decimals. */
	public static DBFField createIntField(String name) {
		return new DBFField(name, EnumDBFFieldTypes.INTEGER, INT_LENGTH, 0);
	}

	/** A numeric field 19 wide with 6 decimals. */
	public static DBFField createDoubleField(String name) {
		return new DBFField(name, EnumDBFFieldTypes.DOUBLE, DOUBLE_LENGTH, DOUBLE_DECIMALS);
	}

	/** A date field, stored as YYYYMMDD. */
	public static DBFField createDateField(String name) {
		// Eight bytes: four for the year, then two each for the month and the day.
		return new DBFField(name, EnumDBFFieldTypes.DATE, 8, 0);
	}

	/** A logical field, stored as T or F. */
	public static DBFField createBooleanField(String name) {
		return new DBFField(name, EnumDBFFieldTypes.BOOLEAN, 1, 0);
	}

	public String getName() {
		return name;
	}

	public EnumDBFFieldTypes getDataType() {
		return type;
	}

	int getLength() {
		return length;
	}

	int getDecimalCount() {
		return decimalCount;
	}
}
