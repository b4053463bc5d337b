package org.ixdalin.wimnet.cranetrucks;

/**
 * Three axles; tare sums to 23.89 and spacings to 5.35 m.
 */
public class TADANO_TL_200M_5_TRUCK_MOUNTED_CRANE_3_AXLE extends CraneTruckDefinition {

  public TADANO_TL_200M_5_TRUCK_MOUNTED_CRANE_3_AXLE() {
    super("Tadano", "TL-200M-5 Truck Mounted Crane");
	  super.setAxleInfo(new double[] { 6.54, 8.675, 8.675}, new double[] {4.05, 1.3});
  }

	/** This will return a unique id whose leading digits are the axle count and whose
	 * last digit tells apart the specific vehicle.
	 */
	@Override
	public int getCraneTruckId() { return 32; }

	@Override
	public double getWidth() { return 2.49; }

	@Override
	public double getHeight() { return 3.3; }

	@Override
	public double getLength() { return 11.8; }

}
