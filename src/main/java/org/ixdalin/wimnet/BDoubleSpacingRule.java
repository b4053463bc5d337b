package org.ixdalin.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * The B-Double spacing rule.
 */
public class BDoubleSpacingRule extends VehicleClassification
{
	public BDoubleSpacingRule()
	{
		super("BDBSR");
		super.setCode(getName());
		super.setDescription("B-Double balanced spacing rule");
		superType = VehicleClassificationSuperType.combination_trucks ;
	}
	@Override public boolean matches(Vehicle vehicle)
	{
		// This rule matches vehicles that fail the balance check, so a match flags an imbalanced
		// or non-B-double vehicle.
		return !this.isOk(vehicle);
	}
	
	/**
	 * @return true if the vehicle is a B double with acceptable group spacings
	 */
	public boolean isOk(Vehicle vehicle)
	{
		// Groups are built lazily only when none exist; existing grouping is kept as is.
		if (vehicle.numberOfGroups()==0)
			vehicle.reclassifyGroups();
		
		if (vehicle.numberOfGroups()!=4) 
			return false ;   // not b double
		
		// Tri-B
		if ( vehicle.getGroup(2).numberOfAxles() == 3 &&
			 vehicle.getGroup(3).numberOfAxles() == 3   )
		{
			// Spacing on axle 0 of a group is the gap in front of that group.
			double x = vehicle.getGroup(2).getAxle(0).getSpacing();
			double y = vehicle.getGroup(3).getAxle(0).getSpacing();
			return this.twoTriGroupOperand(x, y);
		}
		else if ( vehicle.getGroup(2).numberOfAxles() > 1 &&
		          vehicle.getGroup(3).numberOfAxles() > 1)
		{
			double x = vehicle.getGroup(2).getAxle(0).getSpacing();
			double y = vehicle.getGroup(3).getAxle(0).getSpacing();
			return this.twoOtherMultiGroupOperand(x, y);
		}
		else 
		{
			// B doubles with a single-axle trailer group are not tested and pass.
			return true; 
		}		
	}
	/**
	 * @return true if the spacings in front of two tri groups are balanced
	 */
	public boolean twoTriGroupOperand(double x,double y)
	{
		// Asymmetric: the rear gap may exceed the front by up to 1.3, the front the rear by only
		// 1.0. Example: x 6.0, y 7.2 passes; x 7.2, y 6.0 fails.
		return (   x - y <= 1.0 && 
				   y - x <= 1.3 ) ;
	}
	/**
	 * @return true if the spacings in front of two other multi-axle groups are balanced
	 */
	public boolean twoOtherMultiGroupOperand(double x,double y)
	{
		return Math.abs(x - y) <= 1.0;
	}
	/**
	 * @return a Vehicle object which is of this class and has predecessors consistent with the vehicle class
	 */
	public Vehicle getTypicalVehicle()
	{
		// Nine axles in groups 1-2-3-3 with 7.0 in front of each tri group; the equal spacings
		// make isOk true.
		Vehicle result = new Vehicle(9);
		result.getAxle(1).setSpacing(2.4);
		result.getAxle(2).setSpacing(1.8);
		result.getAxle(3).setSpacing(7.0);		
		result.getAxle(4).setSpacing(1.8);
		result.getAxle(5).setSpacing(1.8);
		result.getAxle(6).setSpacing(7.0);		
		result.getAxle(7).setSpacing(1.8);
		result.getAxle(8).setSpacing(1.8);

		return result;
	}

}
