package org.ixdalin.wimnet.cranetrucks;

/**
 * Two axles with one 4.75 m spacing; tare sums to 23.9.
 */
public class TEREX_FRANNA_MAC_25_MOBILE_CRANE_2_AXLE extends CraneTruckDefinition {

  public TEREX_FRANNA_MAC_25_MOBILE_CRANE_2_AXLE() {
    super("Terex/Franna", "MAC 25 Mobile Crane");
	  super.setAxleInfo(new double[] { 11.9,12 }, new double[] {4.75});
  }

	/** This will return a unique id whose leading digits are the axle count and whose
	 * last digit tells apart the specific vehicle.
	 */
	@Override
	public int getCraneTruckId() { return 21; }

	@Override
	public double getWidth() { return 2.8; }

	@Override
	public double getHeight() { return 3.1; }

	@Override
	public double getLength() { return 9.9; }

}
