package org.ixdalin.wimnet.cranetrucks;

/**
 * Four axles; tare sums to 47.7 and spacings to 5.43 m.
 */
public class DEMAG_AC_80_2_ALL_TERRAIN_MOBILE_CRANE_4_AXLE extends CraneTruckDefinition {

  public DEMAG_AC_80_2_ALL_TERRAIN_MOBILE_CRANE_4_AXLE() {
	  super("Demag", "AC 80-2 All Terrain Mobile Crane");
	  super.setAxleInfo(new double[] { 11.9, 12.0, 11.8, 12.0 }, new double[] {1.68, 2.1, 1.65});
  }

	/** This will return a unique id whose leading digits are the axle count and whose
	 * last digit tells apart the specific vehicle.
	 */
	@Override
	public int getCraneTruckId() { return 41; }

	@Override
	public double getWidth() { return 2.9; }

	@Override
	public double getHeight() { return 4; }

	@Override
	public double getLength() { return 13.2; }

}
