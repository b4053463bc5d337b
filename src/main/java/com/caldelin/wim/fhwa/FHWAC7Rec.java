package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.Vehicle;

/**
 * Implements a W-Card
 */
public class FHWAC7Rec extends FHWACardRecord
{

	public int VehicleClass;

	/**
	 * Three characters kept blank in the record.
	 */
	public char[] Open = new char[3];

	/**
	 * The total vehicle weight
	 */
	public double TotalWeightOfVehicle;

	public int NumberOfAxles;

	/**
	 * Axle masses, one per axle.
	 */
	public double[] Masses = new double[40];

	/**
	 * Axle spacings, one per axle.
	 */
	public double[] Spacings = new double[40];

	/**
	 * The speed in KPH
	 */
	private double speedKPH;

	/**
	 * The speed is kept in km/h; mph is got by dividing by 1.60934, so 100 km/h gives 62 mph.
	 */
	public int Speed_MPH() { return (int)Math.rint(speedKPH / 1.60934); }
	public int Speed_KPH() { return (int)Math.rint(speedKPH); }
	public void setSpeedMPH(double mph) { speedKPH = mph * 1.60934; }
	public void setSpeedKPH(double kph) { speedKPH = kph; }


	/**
	 * The overall length of the vehicle in metres
	 */
	public double LengthM;

	/**
	 * The length is kept in metres; 12.34 m gives 123 dm.
	 */
	public int getLength_Decimeters() { return  (int)Math.rint(LengthM * 10.0); }
	public void setLength_Ft(double feet) { LengthM = feet * .3048; }
	public void setLength_Decimeters(int deciM) { LengthM = deciM / 10.0; }


	public FHWAC7Rec() {;}


	public FHWAC7Rec(int locid)
	{
		super(locid);
	}


	public char getCard() { return 'W'; }


	public void fromVehicle(Vehicle veh)
	{
		super.setLocId(veh.getLocId());
		super.setLane(veh.getChannel());
		setTime(veh.getTime());
		VehicleClass = veh.getVehicleClass();
		NumberOfAxles = veh.numberOfAxles();
		// The arrays are replaced by ones sized to this vehicle's axle count.
		Masses = new double[veh.numberOfAxles()];
		Spacings = new double[veh.numberOfAxles()];
		// The speed is cut to a whole number of km/h before it is stored.
		speedKPH = (int)veh.getSpeed();
		for (int i=0; i < veh.numberOfAxles(); i++)
		{
			// Each mass is scaled by 10, in the same units the metric toVehicle divides by. The
			// total adds to any value already held, so call this only on a new record.
			TotalWeightOfVehicle += veh.getAxle(i).getMass() * 10.0;
			Masses[i] = veh.getAxle(i).getMass() * 10.0;
			Spacings[i] = veh.getAxle(i).getSpacing() * 10.0;
		}
		LengthM = veh.getLength();
	}




	/**
	 * Converts passed FHWA W card values to a high level WimnetObject representation. <br>
	 * The standard is 100kg and 10cm.
	 */
	public Vehicle toVehicle(int locid, boolean isMetric)
	{

		Vehicle result = new Vehicle(NumberOfAxles);

		result.setLocId(locid);
		result.setChannel(getLane());
		result.setSpeed(speedKPH);
		result.setTime(getTime());
		result.setVehicleClass(VehicleClass);

		double massFactor = 10.0;
		double lengthFactor = 10.0;

		// Imperial records use mass units divided by 22 and spacings divided by 30.48, so 30.48
		// gives 1.
		if (!isMetric)
		{
			massFactor = 22.0;
			lengthFactor = 30.48;
		}

		for (int i=0; i < NumberOfAxles; i++)
		{
			result.getAxle(i).setMass(Masses[i]/massFactor);
			result.getAxle(i).setSpacing(Spacings[i]/lengthFactor);
		}

		result.setLength(LengthM);

		return result;

	}

}
