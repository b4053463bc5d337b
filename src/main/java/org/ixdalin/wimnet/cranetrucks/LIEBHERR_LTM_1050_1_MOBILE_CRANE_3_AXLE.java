package org.ixdalin.wimnet.cranetrucks;

/**
 * Three axles; tare sums to 36 and spacings to 4.55 m.
 */
public class LIEBHERR_LTM_1050_1_MOBILE_CRANE_3_AXLE extends CraneTruckDefinition {

  public LIEBHERR_LTM_1050_1_MOBILE_CRANE_3_AXLE() {
    super("Liebherr", "LTM 1050/1 Mobile Crane");
	  super.setAxleInfo(new double[] { 12, 12, 12 }, new double[] {1.65, 2.9});
  }

	/** This will return a unique id whose leading digits are the axle count and whose
	 * last digit tells apart the specific vehicle.
	 */
	@Override
	public int getCraneTruckId() { return 31; }

	@Override
	public double getWidth() { return 2.8; }

	@Override
	public double getHeight() { return 3.7; }

	@Override
	public double getLength() { return 12.6; }

}
