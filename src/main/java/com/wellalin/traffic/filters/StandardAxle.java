package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.Vehicle;

public class StandardAxle extends VehicleFilter implements NameDescriptionInterface{
	/**
	 * Converts mass in kg to newtons; reference loads below are in kN, hence mass*9.81/kN gives a
	 * ratio in thousands.
	 */
	private static double GRAVITY=9.81;
    private static double SAST_FACTOR = 2.1d;
    /**
     * ESA uses the fourth power; the other exponents rate cemented, asphalt and subgrade layers.
     */
    public static double ESA_FACTOR = 4.0d;
    public static double SA_FACTOR_CEMENTED = 12.0d;
    public static double SA_FACTOR_ASPHALT = 5.0d;
    public static double SA_FACTOR_SUBGRADE = 7.0d;

	/**
	 * Reference load of a single axle, also used for groups of five or more axles.
	 */
	public static double SINGLE_ESA_FACTOR = 80.0d;

    @Override
    public String getDescription(){
        return "Australian ESA";
    }

    @Override
    public String getId(){
        return "esalaus";
    }

    /**
     * Calculates the ESA of the vehicle and stores the value on each of its axle groups.
     * @param vehicle
     * @return SA for this vehicle
     */
    public double calculateESA(Vehicle vehicle){
		return calculateSA(vehicle, ESA_FACTOR, true);
	}
    /**
     * modifyGroupESA is true only for the ESA exponent, so the groups keep the ESA value, not the
     * layer values.
     */
    public static double calculateSA(Vehicle vehicle, double exponent, boolean modifyGroupESA){
        double result = 0;
        for (int i=0; i<vehicle.numberOfGroups(); i++){
            double grpESAL = calculateSAValue(vehicle.getGroup(i), exponent);
			if (modifyGroupESA){
				vehicle.getGroup(i).setESA(grpESAL);
			}
            result += grpESAL;
        }
        return result;
    }

	public static double calculateESAValue(AxleGroup axlegroup){
		return calculateSAValue(axlegroup, ESA_FACTOR);
	}

	/**
     * Calculates the Standard Axle value of an <CODE>AxleGroup</CODE> for a given axle series exponent.
     *
     * @param exponent A <CODE>double</CODE> representig the exponent used for this series (eg pavement structure).
     * @return the SA of this axlegroup
     */
    public static double calculateSAValue(AxleGroup axlegroup, double exponent){
       return calculateSAValue(axlegroup.getAxleGroupType(), axlegroup.numberOfAxles(), axlegroup.getMass(), exponent);
    }
    /**
	 * @param grouptype
	 * @param numAxles
	 * @param groupweight
	 * @param exponent
	 * @return a standard axle value for a given group
	 */
	public static double calculateSAValueKn(int grouptype, int numAxles, double groupweight, double exponent){
		// Weight in newtons is divided by gravity to reuse the mass-based calculation.
		return calculateSAValue(grouptype, numAxles, groupweight/GRAVITY, exponent);
	}
    /**
     * @param grouptype
     * @param numAxles
     * @param groupmass
     * @param exponent
     * @return an SA value for a given group
     */
    public static double calculateSAValue(int grouptype, int numAxles, double groupmass, double exponent){

        // Groups up to four axles are rated against one reference load for the whole group, e.g.
        // mass 8155 on a single axle type 121 gives (9.81*8155/80)^4, about 1.0.
        if (numAxles < 5){
			double factorNewtons = getFactor_Newtons(grouptype, numAxles);
			return Math.pow(GRAVITY*groupmass/factorNewtons, exponent);
        } else {

			// the group mass is spread evenly over the axles; each axle is rated
			// as a single axle and the results are summed
			double averageAxleMass = groupmass/numAxles;
			double averageESA = Math.pow(GRAVITY*averageAxleMass / SINGLE_ESA_FACTOR, exponent);
			// Five or more axles: e.g. 5 axles at 40000 total give 5*(9.81*8000/80)^4.
			return numAxles * averageESA;

        }
    }

	private static double getFactor_Newtons(int grouptype, int numAxles){

		switch (grouptype){
			case 110:
				return 53.0d;
			case 111:
				return 53.0d;
			case 121:
                return SINGLE_ESA_FACTOR;
			case 210:
				return 90.0d;
			case 211:
				return 135.0d;
			case 221:
				return 135.0d;
			case 311:
				return 181.0d;
			case 321:
				return 181.0d;
			case 411:
				return 221.0d;
			case 421:
				return 221.0d;
			default:
				// Unlisted group types fall back to a curve on axle count alone.
				return getFactorUsingInterpolationMethod(numAxles);
		}
	}

	private static double getFactorUsingInterpolationMethod(int numAxles){
		// The curve is only used up to 11 axles; above that a fixed 400 is used.
		if(numAxles <= 11){
			// quartic curve:
			//M_i = -0.0209{n}^4 + 0.5552{n}^3 - 7.0916{n}^2 + 72.447{n} + 14.606

			//  where n=number of axles in the group
    		return (-0.0209 * Math.pow(numAxles,4.0d) + 0.5552 * Math.pow(numAxles,3.0d) - 7.0916 * Math.pow(numAxles,2.0d) + 72.447 * numAxles + 14.606);
  		}else{
    		return 400.0d;
  		}
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception{
		// ensure axles are calculated and set
		vehicle.setSA(calculateESA(vehicle),
			calculateSA(vehicle, SA_FACTOR_CEMENTED, false),
			calculateSA(vehicle, SA_FACTOR_ASPHALT, false),
			calculateSA(vehicle, SA_FACTOR_SUBGRADE, false));
		// Always passes the vehicle on; setting its SA values is a side effect.
		return true;
	}
}
