package com.ixnovia.io.shp;

import java.util.ArrayList;

/**
 * The shapes of one shapefile, in file order.
 */
public class ShapefileRecordList extends ArrayList<ShapefileRecord> {

	/**
	 * ArrayList is Serializable; this class adds no fields, so the id can stay 1.
	 */
	private static final long serialVersionUID = 1L;
}
