package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import java.sql.Types;

/** Represents a column in the database table used to store segment processing fields and segment information (including traffic).
 * <p>The value accessors in this class return empty results; a field here only describes the SQL nature of the column.
 */
public class SegmentDBField {
	public static enum DBFieldType {
		_double, 
		_int, 
		_string;
	}
	
	public final String fieldName;
	public String description;
	public int dbSQLType;
	public int fieldLength = -1;
	public SegmentDBField(String name) {
		this.fieldName = name;
	}
	/** This is how data is mapped between this kind of field, and the JDBC driver.
	 */
	public DBFieldType getType() {
		// Only FLOAT, DOUBLE and VARCHAR are recognised; every other SQL type, including an unset
		// 0, maps to int.
		if (this.dbSQLType == Types.FLOAT || this.dbSQLType == Types.DOUBLE)
			return DBFieldType._double;
		else if (this.dbSQLType == Types.VARCHAR)
			return DBFieldType._string;
		else
			return DBFieldType._int;
	}
	/**
	 * Defaults return NaN, 0 and null; subclasses that hold values override these.
	 */
	public double asDouble(SectionAnnualStats segment) throws Exception {
		return Double.NaN;
	}
	public int asInt(SectionAnnualStats segment) throws Exception {
		return 0;
	}
	public String asString(SectionAnnualStats segment) throws Exception {
		return null;
	}
	@Override
	public final String toString() {
		return fieldName;
	}
}
