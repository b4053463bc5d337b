package org.ixdalin.wimnet.cranetrucks;

/**
 * Four axles; tare sums to 46.55 and spacings to 5.7 m.
 */
public class LIEBHERR_LTM_1090_4_1_MOBILE_CRANE_4_AXLE extends CraneTruckDefinition {

  public LIEBHERR_LTM_1090_4_1_MOBILE_CRANE_4_AXLE() {
	  super("Liebherr", "LTM 1090-4.1 Mobile Crane");
	  super.setAxleInfo(new double[] { 11.2, 11.85, 11.5, 12.0 }, new double[] {1.65, 2.4, 1.65});
  }

	/** This will return a unique id whose leading digits are the axle count and whose
	 * last digit tells apart the specific vehicle.
	 */
	@Override
	public int getCraneTruckId() { return 42; }

	@Override
	public double getWidth() { return 2.98; }

	@Override
	public double getHeight() { return 4; }

	@Override
	public double getLength() { return 13.3; }

}
