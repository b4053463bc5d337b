package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;
import com.wellalin.traffic.report.util.VehicleListResult;

/**
 * This class is used to split concatenated vehicles.
 */
public class VehicleSplitter extends VehicleFilter
{
	private double CAR_POST_CONCATENATION_LENGTH = 8.0;
	protected double MAX_AXLESPACING = 10.0;
	private double ABSOLUTE_CUTOFF = 17.0;
	private double TWO_CAR_GVM=4.0;
	private double MAX_CAR_GVM=3.0;
	private double TWO_CAR_MIN_SEPARATION=5.4;
	private double CAR_SPACING=4.0; //Cars may have axle spacings as much as four meters
	private double MIN_SAFE_DRIVING_DISTANCE=4.0; 


	public void doInit()
	{
		try
		{
			// Overrides the default limit with the site's benchmark value; if the value cannot be
			// parsed as a number the default of 10.0 stays.
			MAX_AXLESPACING = QCBenchmarkParamEnum.maxaxlelength.getValue(getSite());
		}
		catch(java.lang.NumberFormatException nfex) {}
	}

	protected int vehicles_split=0;
	public int getVehiclesSplit(){
		return vehicles_split;
	}

	private VehicleFilter vehicleSplitObserver;

	protected void setSplitObserver(VehicleFilter observer)
	{
		this.vehicleSplitObserver=observer;
	}

	/**
	 * This function is used to find impossible axle spacings in a vehicle, i.e. spacings
	 * longer than ABSOLUTE_CUTOFF. Vehicles with such spacings will normally have to be split.
	 * @param vehicle the input Vehicle object
	 * @return the first axle which has a spacing greater than the ABSOLUTE_CUTOFF field, or 0 if none
	 */
	private int hasImpossibleSpacing(Vehicle vehicle){
		// Vehicles with two groups or fewer are never split here, however long their spacing.
		if (vehicle.numberOfGroups() > 2){
			int lastaxleid=vehicle.numberOfAxles();
			// Starts at axle 1 because the spacing of axle 0 is not compared; the returned index
			// is the number of front axles to split off.
			for (int i=1; i< lastaxleid; i++){
				double space = vehicle.getAxle(i).getSpacing();
				if( space > ABSOLUTE_CUTOFF){
					return i;
				}
			}
		}
		return 0;
	}



	/**
	 * This function scans a four axle vehicle to see if it is possibly two cars.
	 * @param vehicle An input Vehicle object.
	 * @return 2 if there is suspected to be a car between the second and third axle, 0 otherwise
	 */
	private int is2Cars(Vehicle vehicle){
		if ((vehicle.numberOfAxles()== 4)&&(vehicle.numberOfGroups()== 4))
		{
			// A gross mass of exactly zero means no weights were measured, so only spacings
			// decide: short wheelbases at both ends and a gap over 5.4 between them.
			if(vehicle.grossMass()==0)
			{
				if( ( (vehicle.getAxle(1).getSpacing()) < CAR_SPACING)&& ( (vehicle.getAxle(3).getSpacing()) <  CAR_SPACING) && ((vehicle.getAxle(2).getSpacing()) > TWO_CAR_MIN_SEPARATION))
				{
					return 2;
				}
			}
			else if( (vehicle.grossMass())<  TWO_CAR_GVM)
			{
				if( ( (vehicle.getAxle(1).getSpacing()) < CAR_SPACING)&& ( (vehicle.getAxle(3).getSpacing()) <  CAR_SPACING) && ((vehicle.getAxle(2).getSpacing()) > CAR_SPACING))
				{
					return 2;
				}    
			}
			else
			{
				double frontVehicleMass = vehicle.getAxle(0).getMass()+vehicle.getAxle(1).getMass();
				double rearVehicleMass =  vehicle.getAxle(2).getMass()+vehicle.getAxle(3).getMass();
				// Replacing a zero mass with 0.001 avoids division by zero; a front of 2.0 against
				// a rear of 0.0 gives a ratio of 2000, above 3.5.
				if(frontVehicleMass==0.0) frontVehicleMass=0.001;
				if(rearVehicleMass==0.0) rearVehicleMass=0.001;
				double ratio = 0.0;
				if(rearVehicleMass > frontVehicleMass)
					ratio = rearVehicleMass/frontVehicleMass;
				else
					ratio = frontVehicleMass/rearVehicleMass;
				if( ( (vehicle.getAxle(2).getSpacing()) > CAR_POST_CONCATENATION_LENGTH) && (ratio > 3.5) ) {
					return 2;
				}

			}
		}
		return 0;
	}

	/**
	 * Returns 2 so only the front car is split off; the loop in doFilter runs again on the
	 * remaining four axles.
	 */
	private int is3Cars(Vehicle vehicle) throws Exception {
		if ((vehicle.numberOfAxles()== 6)&&(vehicle.numberOfGroups()==6))
		{
			if( ((vehicle.getAxle(2).getSpacing()) > CAR_POST_CONCATENATION_LENGTH) && ((vehicle.getAxle(4).getSpacing()) > CAR_POST_CONCATENATION_LENGTH) )
			{
				if( ((vehicle.getAxle(1).getSpacing()) < CAR_SPACING ) &&  ((vehicle.getAxle(3).getSpacing()) < CAR_SPACING) )
				{
					return 2;
				}
			}
		}
		return 0;
	}




	private int isCarBeforeSemi(Vehicle vehicle)
	{
		int numGroups = vehicle.numberOfGroups();
		if(numGroups == 5 || numGroups == 6)
		{
			// A short first wheelbase followed by a gap longer than 8.0 marks a car ahead of a
			// larger vehicle.
			if(  ((vehicle.getAxle(1).getSpacing()) < CAR_SPACING) && ((vehicle.getAxle(2).getSpacing()) > CAR_POST_CONCATENATION_LENGTH)    )
			{
				return 2;
			}
		}

		return 0;
	}


	private int is2AxleFollowingTruck(Vehicle vehicle)
	{
		int numGroups = vehicle.numberOfGroups();
		if(numGroups >= 4 && numGroups <= 6)
		{    
			// The last two groups must each be a single axle, so the rear two axles can be split
			// away as a car.
			AxleGroup ag2 = vehicle.getGroup(numGroups-1);
			if(ag2.numberOfAxles() == 1 )
			{
				AxleGroup ag1 = vehicle.getGroup(numGroups-2);
				if( ag1.numberOfAxles() == 1)
				{
					double wbase_vehicle2=vehicle.getAxle(vehicle.numberOfAxles()-1).getSpacing();              
					if( wbase_vehicle2 < CAR_SPACING)    //if the second car has a small wheelbase of less than four metres             
					{
						// The mass check is used only when mass is positive; a total of zero falls
						// back to the gap test on spacings.
						double massOfTwoAxlesAtTheEndOfVehicle=ag1.getMass()+ag2.getMass();						       
						if(massOfTwoAxlesAtTheEndOfVehicle > 0.0)  //Mass has been calculated                      
						{
							if(massOfTwoAxlesAtTheEndOfVehicle < MAX_CAR_GVM)                             
							{
								return vehicle.numberOfAxles()-2;
								                  
							}
						}
						else
						{
							double wbase_car1=vehicle.getAxle(vehicle.numberOfAxles()-2).getSpacing();
							if(wbase_car1>MIN_SAFE_DRIVING_DISTANCE){ //If the distances between the two "cars" is over four meters when axleweights are missing
								return vehicle.numberOfAxles()-2;
							}                               
						}          
					}
					// Reached when the short rear wheelbase test fails or gives no split; a long
					// gap before the last two axles still splits them off.
					double car1_wbase=vehicle.getAxle(vehicle.numberOfAxles()-2).getSpacing();
					if(car1_wbase > CAR_POST_CONCATENATION_LENGTH){                                        
						return  vehicle.numberOfAxles()-2;
					}                                   
				}
			}    
		}
		return 0;

	}

	private int is2Semis(Vehicle vehicle) throws Exception {
		if( (vehicle.numberOfGroups()==6 || vehicle.numberOfGroups()==7) ){
			// Group 3 must be a single axle, which is read as the steer axle of the rear semi.
			if(vehicle.getGroup(3).numberOfAxles()!=1) return 0; //Middle group should be single

			if(vehicle.getGroup(2).numberOfAxles()>1 && vehicle.getGroup(4).numberOfAxles()==2){
				// Splits just after the last axle of group 2, so the front vehicle keeps groups 0
				// to 2.
				return vehicle.axleIndex(vehicle.getGroup(2).getLastAxle())+1;
			}
		}

		return 0;		
	}


	private int isBDoubleAndSemiOr2BDoubles(Vehicle vehicle) throws Exception {
		if(vehicle.numberOfGroups() > 6 && vehicle.getGroup(4).numberOfAxles() == 1 && 
				vehicle.getGroup(2).numberOfAxles()>1	){
			// Splits after group 3, so the front vehicle keeps groups 0 to 3 and group 4 begins
			// the rear vehicle.
			return vehicle.axleIndex(vehicle.getGroup(3).getLastAxle())+1;
		}
		return 0;
	}

	/**
	 * Inspects an input <code>Vehicle</code> object for concatenations and
	 * attempts to split it into sub vehicles.
	 *
	 * @param vehicle the input <code>vehicle</code> object
	 */
	public boolean doFilter(Vehicle vehicle) throws Exception
	{
		// A null vehicle is dropped; every other vehicle passes, whether or not it was split.
		if(vehicle == null)
			return false;

		// Ensure fresh classification
		if (vehicle.numberOfGroups() == 0)
			vehicle.reclassifyGroups();

		try
		{
			// Apply a series of patterns to find split
			int splitPoint = findSplit(vehicle);

			// forward the split vehicles
			while (splitPoint > 0)
			{
				Vehicle splitVeh = splitVehicle(vehicle, splitPoint);
				forward(splitVeh);
				// The original keeps its rear axles after each split and is checked again, so one
				// concatenation can give several vehicles; the loop stops when no pattern matches.
				splitPoint = findSplit(vehicle);// try splitting into even smaller pieces
			}

		}
		catch (Exception ex)
		{
			// Any failure ends the splitting but the vehicle is still passed on with the pieces
			// split so far.
			System.out.println(ex.getMessage());
		}

		return true;
	}

	private int findSplit(Vehicle vehicle) throws Exception
	{
		// The order of the checks is their priority; the first pattern that matches gives the
		// split point.
		int splitPoint = 0;

		splitPoint = hasImpossibleSpacing(vehicle);
		if (splitPoint > 0)
			return splitPoint;

		splitPoint = is2Cars(vehicle);
		if (splitPoint > 0)
			return splitPoint;

		splitPoint = is3Cars(vehicle);
		if (splitPoint > 0)
			return splitPoint;

		splitPoint = isCarBeforeSemi(vehicle);
		if (splitPoint > 0)
			return splitPoint;

		splitPoint = is2AxleFollowingTruck(vehicle);
		if (splitPoint > 0)
			return splitPoint;

		splitPoint = is2Semis(vehicle);
		if (splitPoint > 0)
			return splitPoint;

		splitPoint = isBDoubleAndSemiOr2BDoubles(vehicle);
		if (splitPoint > 0)
			return splitPoint;

		return 0;
	}

	protected Vehicle splitVehicle(Vehicle original, int frontAxles)
	{
		// Zero means no split; a split point at or past the last axle returns the vehicle
		// unchanged and nothing is counted.
		if (frontAxles == 0 )
			return null;
		else if (frontAxles >= original.numberOfAxles())
			return original;

		try
		{
			// split front axles off the original vehicle
			Vehicle result = original.splitFromFront(frontAxles);

			// reclass both sub vehicles
			original.reclassifyGroups();
			// Both halves are reclassified because their axle groups change once the axles are
			// split.
			result.reclassifyGroups();

			// output the split vehicle if required

			if (vehicleSplitObserver != null )
			{
				vehicleSplitObserver.doFilter(result);
			}

			// increment counter
			vehicles_split++;

			return result;
		}
		catch (Exception ex)
		{
			// A failed split returns null, which is then passed to forward.
			return null;
		}
	}

	public static void splitList(
			VehicleList source,
			VehicleList result,
			VehicleList splitOnly) throws Exception
	{
			// The split pieces go to result through join, and split pieces alone also go to
			// splitOnly through the observer.
			VehicleSplitter splitter = new VehicleSplitter();

			// If supplied, send output to result list
			if(result != null)
			{
				VehicleListResult result_out = new VehicleListResult();
				result_out.setData(result);
				splitter.join(result_out);

			}

			if(splitOnly != null)
			{
				VehicleListResult split_out = new VehicleListResult();
				split_out.setData(splitOnly);
				splitter.setSplitObserver(split_out);
			}

			for (int i = 0; i < source.size(); i++)
				splitter.consume(source.getVehicle(i));
	}	

}
