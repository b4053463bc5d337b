package org.ixdalin.wimnet.cranetrucks;

/**
 * Five axles of 12 each, giving a tare of 60 and a 9.19 m spacing sum.
 */
public class LIEBHERR_MK_100_MOBILE_CRANE_5_AXLE extends CraneTruckDefinition {

  public LIEBHERR_MK_100_MOBILE_CRANE_5_AXLE() {
    super("Liebherr", "MK-100 Mobile Crane");
    super.setAxleInfo(new double[] { 12,12,12,12,12 }, new double[] {3.5, 2.04, 2.0, 1.65});
  }

	/** This will return a unique id whose leading digits are the axle count and whose
	 * last digit tells apart the specific vehicle.
	 */
	@Override
	public int getCraneTruckId() { return 51; }

	@Override
	public String getImgUrl() {
		return "http://www.miniature-construction-world.co.uk/gallery/liebherr/mk100/IMG_7335.jpg";
	}

	@Override
	public double getWidth() { return 3.1; }

	@Override
	public double getHeight() { return 4.0; }

	@Override
	public double getLength() { return 16.65; }
}
