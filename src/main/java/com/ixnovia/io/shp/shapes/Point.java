package com.ixnovia.io.shp.shapes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.ixnovia.io.shp.ShapefileRecord;

/**
 * A Point shape (type 1): x is the longitude and y the latitude.
 */
public class Point extends ShapefileRecord {

	private static final int SHAPE_TYPE = 1;

	public double x;
	public double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	protected int getShapeType() {
		return SHAPE_TYPE;
	}

	/** Shape type (4 bytes) and X and Y (8 bytes each). */
	@Override
	protected int getContentLength() {
		// 4 bytes for the type plus 8 + 8 for X and Y gives 20.
		return 20;
	}

	@Override
	protected void writeContent(ByteBuffer out) {
		// This also changes the caller's buffer, which stays little endian after this returns.
		out.order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(SHAPE_TYPE);
		out.putDouble(x);
		out.putDouble(y);
	}

	@Override
	protected double[] getBounds() {
		// A point's box has no size: both corners are the point itself.
		return new double[] { x, y, x, y };
	}
}
