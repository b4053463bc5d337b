package org.sellerio.wimnet;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.StandardAxle;

/**
 * Filter that sets each vehicle's ESA using the equation chosen by calculationMode; it defaults to
 * 3, the flexible pavement equation.
 */
public class ESALCalculator extends StandardAxle
{
	private int calculationMode = 3;
	
	public final double PT_FLEXIBLE = 2.5;
	public final double PT_RIGID = 2.5;
	public final double SN_FLEXIBLE = 5.0;
	public final double RIGID_PAVEMENT_THICKNESS = 9.0;
	
	/**
	 * Shared across all instances; it holds no state, so one instance serves every call.
	 */
	private static Flexible_ESAL_Equation FLEXIBLE_ESAL = new Flexible_ESAL_Equation();
	
	@Override
	public boolean doFilter(Vehicle veh) 
	{
		// Always returns true, so this filter annotates vehicles but never drops them.
		veh.setESA(calculateESA(veh));
		return true;
	}

	@Override
	public String getDescription() 
	{
		return "SELLERIO ESAL";
	}

	@Override
	public final String getId() {
		return "esalaashto";
	}
	
	@Override
	public double calculateESA(Vehicle vehicle)
	{
		// Modes 3 and 4 use the fixed PT, SN and slab thickness fields above, not per-request
		// values.
		switch(calculationMode)
		{
		case 1: 	return calculateGeneral_SELLERIO_Formula_1986(vehicle);
		case 2: 	return calculateGeneralizedFourthPowerESAL(vehicle);
		case 3: 	return calculateFlexibleESAL(vehicle, PT_FLEXIBLE, SN_FLEXIBLE);
		case 4:		return calculateRigidESAL(vehicle,PT_RIGID, RIGID_PAVEMENT_THICKNESS);
		default:	return 0.0;
		}
	}
	
	/**
	 * Selects the ESAL calculation used by calculateESA:
	 * 1. Calculate ESAL based on General SELLERIO Formula (1986)
	 * 2. Calculate ESAL based on the generalized fourth power relation
	 * 3. Calculate ESAL based on flexible pavement design
	 * 4. Calculate ESAL based on rigid pavement design
	 * Any other value yields 0.
	 * @param value Calculation Mode
	 */
	public void setCalculationMode(int value)
	{
		this.calculationMode = value;
	}
	
	/**
	 * Generalized fourth power relation, summed over the axle groups.
	 */
	public static double calculateGeneralizedFourthPowerESAL(Vehicle veh)
	{
		
		double result = 0;
		// A vehicle with no axle groups yields 0; groups must be formed before calling.
		for(int i = 0; i < veh.numberOfGroups(); i++)
		{
			AxleGroup grp = veh.getGroup(i);
			
			//grp.getMass returns kg but for this eqn., need lbs so we use the conversion on the next line
			double grpMass = grp.getMass()* 2.205;
			// Each group load is divided by 18 and raised to the fourth power, so a group at twice
			// the reference load counts 16 times.
			result += Math.pow(grpMass/18,4.0);
		}
		
		return result;
	}
	
	/**
	 * Flexible pavement load equivalency factors, summed over the axle groups.
	 * @param Pt terminal serviceability
	 * @param SN structural number
	 */
	public static double calculateFlexibleESAL(Vehicle veh, double Pt, double SN)
	{
		double result=0;
		
		for(int i = 0; i < veh.numberOfGroups(); i++)
		{
			AxleGroup ag = veh.getGroup(i);
			
			//grp.getMass returns kg but for this eqn., need lbs so we use the conversion on the next line
			double lx = ag.getMass()*2.205;
			double L2x=ag.numberOfAxles();
			// The axle count is passed as the axle type code L2x, so a group's load is treated as
			// a single, tandem or tridem load by its axle count.
			result+=FLEXIBLE_ESAL.LEF(lx, (int)L2x, Pt, SN);
			}
		
		return result;
	}
	
	/**
	 * Rigid pavement load equivalency factors, summed over the axle groups.
	 * @param Pt terminal serviceability
	 * @param D slab thickness
	 */
	public static double calculateRigidESAL(Vehicle veh, double Pt, double D)
	{
		double result = 0;
		
		// Added to both the standard and group beta terms.
		double	center = 1.0;
		
		for(int i = 0; i < veh.numberOfGroups(); i++)
		{
			AxleGroup ag = veh.getGroup(i);
			double StandardAxleLoad=18;
			double StandardAxleGroup= 1;
			//ag.getMass returns kg but for this eqn., need lbs so we use the conversion on the next line
			double q=ag.getMass()*2.205;
			double grpLength=ag.numberOfAxles();
			
			// Log base 10 of (4.5 - Pt) / 3; with Pt 2.5 that is log10(2/3), about -0.176, so Gt
			// is negative for any Pt above 1.5.
			double Gt=Math.log((4.5-Pt)/3)/Math.log(10);
			//figure g_18, centered on single axles
			double b18=center+3.63*Math.pow(StandardAxleLoad+StandardAxleGroup,5.2)/(Math.pow(D+1, 8.46)*Math.pow(StandardAxleGroup,3.52));
			
			//figure g_18.L2x centered on multiple axles
			double gL2x=center+3.63*Math.pow(q+grpLength,5.2)/(Math.pow(D+1, 8.46)*Math.pow(grpLength,3.52));
			
			// Same sum q + axle count as gL2x; 19.0 below is the matching reference sum 18 + 1.
			double p1=Math.pow(q+ag.numberOfAxles(), 4.62);
			double p2=Math.pow(19.0, 4.62);
			
			double p3=Math.pow(10.0, (Gt/b18));
			double p4=Math.pow(10, (Gt/gL2x))*Math.pow(grpLength, 3.28);
			
			result+=(p1/p2)*(p3/p4);
		
		}
		
		return result;
	
	}

	
	/**
	 * General SELLERIO formula (1986), summed over the individual axles.
	 */
	public double calculateGeneral_SELLERIO_Formula_1986(Vehicle veh) 
	{
		double A = 0.1194;
		double B = 0.064;
		double C = 4.0;
		double D = 0.907;
		
		double result = 0;
		
		// Summed per axle, not per group; axles with zero or negative mass are skipped, which also
		// avoids dividing by zero in the exponent.
		for(int i = 0; i < veh.numberOfAxles(); i++)
		{
			double Lk = veh.getAxle(i).getMass();
			
			if(Lk > 0)
			{
				double nom2 = C + (D / Lk);
				result += Math.pow(A*Lk + B, nom2);
			}
		}
		
		return result;
	}

}
