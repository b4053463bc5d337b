package com.ixnovia.io.dbf;

/**
 * The dBase field types, with the type letter stored in the field descriptor. A numeric (N)
 * field reads as INTEGER when it has no decimals and as DOUBLE otherwise; F is always DOUBLE.
 */
public enum EnumDBFFieldTypes {
	STRING('C'),
	INTEGER('N'),
	/**
	 * INTEGER and DOUBLE share the letter N, so getCode cannot tell them apart. fromCode decides
	 * between them by the decimal count.
	 */
	DOUBLE('N'),
	BOOLEAN('L'),
	DATE('D'),
	/** A memo field: the value is the block number of the memo text in the .dbt file. */
	M('M');

	private final char code;

	EnumDBFFieldTypes(char code) {
		this.code = code;
	}

	/** The type letter of the field descriptor. */
	char getCode() {
		return code;
	}

	/**
	 * The type of a field descriptor.
	 * @throws IllegalArgumentException for a type letter that is not supported
	 */
	static EnumDBFFieldTypes fromCode(char code, int decimalCount) {
		// Lower-case type letters are accepted too, so 'c' reads as STRING.
		switch (Character.toUpperCase(code)) {
			case 'C':
				return STRING;
			case 'N':
				// A decimal count of zero or below gives INTEGER.
				return decimalCount > 0 ? DOUBLE : INTEGER;
			case 'F':
				return DOUBLE;
			case 'L':
				return BOOLEAN;
			case 'D':
				return DATE;
			case 'M':
				return M;
			default:
				throw new IllegalArgumentException("Unsupported dBase field type: " + code);
		}
	}
}
