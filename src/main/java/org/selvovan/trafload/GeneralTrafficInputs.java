package org.selvovan.trafload;

/**
 * Default traffic inputs; the values below are starting points that callers overwrite.
 */
public class GeneralTrafficInputs
{
	public void reset()
	{
		// Nothing here. Other classes have a reset method.
	}

	//   General Traffic Inputs
	//   ----------------------

	//   * Number of Recorded Hours
	public int NUMBER_OF_RECORDED_HOURS= 0;	// TODO implausible initial value. Constrain?

	//   * First Year Two-Way Truck AADTT (Initial 2-Way AADTT)
	public int Initial2WayAADTT = 1000;

	//   * % Trucks in Design Direction
	public double PercentTruckDesignDirection = 50;

	//   * % Trucks in Design Lane
	public double PercentTruckDesignLane = 95;

	//   * 1st year 2-Way cars AADT
	public double Initial2WayCars = 0;

	//   * Number of Lanes in the Design Direction
	public int NumberOfLanesInDesignDirection = 2;

	//   * Operational Speed (mph)
	public int OperationalSpeedMPH = 60;

	//   * Average Axle Width (ft)
	public double AverageAxleWidthFt = 8.5;

	//   * Dual Tire Spacing (in)
	public double DualTireSpacingIn = 12;

	//   * Tire Pressure Single (psi)
	public double TirePressureSinglePSI = 120;

	//   * Tire Pressure Dual (psi)
	public double TirePressureDualPSI = 120;

	//   * Axle Spacing Tandem (in)
	public double AxleSpacingTandemIn = 51.6;

	//   * Axle Spacing Tridem (in)
	public double AxleSpacingTridemIn = 49.2;

	//   * Axle Spacing Quad (in)
	public double AxleSpacingQuadIn = 49.2;

	//   * Mean Wheel Location (in)
	public double MeanWheelLocationIn = 18;

	//   * Traffic Wander Standard Deviation (in)
	public double TrafficWanderStandardDeviationIn = 10;

	//   * Design Lane Width (ft)
	public double DesignLaneWidthFt = 12;

	//   .Truck Distribution
	//   --------------------

	public class TruckSummaryTypeData
	{
		public double WheelBaseFt;
		public double Percent;

		/**
		 * Private, so instances exist only as the three fixed categories below.
		 */
		private TruckSummaryTypeData(double wbF, double pct)
		{
			WheelBaseFt = wbF;
			Percent = pct;
		}
	}

		//              Wheelbase (ft)
		//              --------------
	public final TruckSummaryTypeData Short = new TruckSummaryTypeData(12,33);
	public final TruckSummaryTypeData Medium = new TruckSummaryTypeData(15,33);
	public final TruckSummaryTypeData Long = new TruckSummaryTypeData(18,34);

}
