package com.ixnovia.io.shp;

import java.nio.ByteBuffer;

/**
 * One shape of a shapefile with its row of attribute values for the .dbf table.
 */
public abstract class ShapefileRecord {

	/**
	 * -1 until setNumber is called; 0 is a valid record number, so 0 cannot serve as the unset
	 * mark.
	 */
	private int number = -1;
	/**
	 * Null until setDBFData is called. The array is kept as given, so later changes to it show in
	 * this record.
	 */
	private Object[] dbfData;

	/**
	 * Sets the record number from 0; the .shp record header holds it plus one, since shapefile
	 * record numbers begin at 1. A record whose number was never set is numbered by its
	 * position in the list.
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	int getNumber() {
		return number;
	}

	/** The attribute values, in the order of the table's fields. */
	public void setDBFData(Object[] dbfData) {
		this.dbfData = dbfData;
	}

	Object[] getDBFData() {
		return dbfData;
	}

	/** The shape type code of the ESRI specification, e.g. 1 for Point. */
	protected abstract int getShapeType();

	/** Length of the record contents in bytes, the shape type included. */
	protected abstract int getContentLength();

	/** Writes the record contents, the shape type first, little endian. */
	protected abstract void writeContent(ByteBuffer out);

	/** {xMin, yMin, xMax, yMax} of the shape. */
	protected abstract double[] getBounds();
}
