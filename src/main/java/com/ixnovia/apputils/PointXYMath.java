package com.ixnovia.apputils;

/**
 * Creates plane points.
 */
public final class PointXYMath {

	private PointXYMath() {
	}

	public static PointXY newPointXY(double x, double y) {
		// Always a SimplePointXY, assigned through set() so both coordinates are set together.
		SimplePointXY result = new SimplePointXY();
		result.set(x, y);
		return result;
	}

	/**
	 * A point that holds its two coordinates; the points of drawings extend it.
	 */
	public static class SimplePointXY implements PointXY {
		private double x;
		private double y;

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}

		@Override
		public void set(double x, double y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public String toString() {
			// x 3 and y 4.5 give "3.0,4.5".
			return x + "," + y;
		}
	}
}
