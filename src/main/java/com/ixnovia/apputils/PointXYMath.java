package com.ixnovia.apputils;

/**
 * Creates plane points.
 */
public final class PointXYMath {

	private PointXYMath() {
	}

	public static PointXY newPointXY(double x, double y) {
		return new SimplePointXY(x, y);
	}

	private static final class SimplePointXY implements PointXY {
		private double x;
		private double y;

		SimplePointXY(double x, double y) {
			this.x = x;
			this.y = y;
		}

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
			return x + "," + y;
		}
	}
}
