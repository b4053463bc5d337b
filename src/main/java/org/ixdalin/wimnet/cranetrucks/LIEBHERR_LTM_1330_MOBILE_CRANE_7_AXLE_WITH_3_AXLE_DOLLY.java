package org.ixdalin.wimnet.cranetrucks;

/**
 * Ten axles counting the dolly, so the nine spacings include the 6.15 m gap between crane and
 * dolly.
 */
public class LIEBHERR_LTM_1330_MOBILE_CRANE_7_AXLE_WITH_3_AXLE_DOLLY extends CraneTruckDefinition {
  public LIEBHERR_LTM_1330_MOBILE_CRANE_7_AXLE_WITH_3_AXLE_DOLLY() {
	  super("Liebherr", "LTM 1330 Mobile Crane");
	  super.setAxleInfo(
        new double[] { 8.97,8.63,8.67, 10.27,10.31,10.01,10.09, 9.6,9.6,9.6 }, 
        new double[] {1.85, 2.75, 1.65,1.65, 2.0, 1.6,6.15, 1.51,1.51 }
	  );
  }
	
	/** This will return a unique id whose leading digits are the axle count and whose
	 * last digit tells apart the specific vehicle.
	 */
	@Override
	public int getCraneTruckId() { return 101; }

	@Override
	public double getWidth() { return 3; }

	@Override
	public double getHeight() { return 4; }

	@Override
	public double getLength() { return 27; }
}
