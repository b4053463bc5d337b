/*
 * Registers six length rows with the inherited classifier, matching the four-row version except
 * that motorcycles get their own row at the 1.8288 value that marks the error row there.
 */
package gov.pelrovia.traffic;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

public class Az5BinClassifier extends VehicleLengthClassifier
{
	public Az5BinClassifier() 
	{
		super.setNameDesc( 6, "Arizona 5 Length Classes", "Arizona 5 Length Classes");
		// The error row uses 1.2192, below the motorcycle row, so the length values still rise
		// with the index.
		super.add( 0, "Unclassified"                         , 1.2191999999999998d, VehicleClassificationSuperType.error, 2);
		super.add( 1, "Motorcycles"                          , 1.8288d, VehicleClassificationSuperType.motorcycles, 2);
		super.add( 2, "Cars, Pickups, Vans"                  , 6.065519999999999d, VehicleClassificationSuperType.passenger_cars, 2);
		super.add( 3, "Buses, Single-Unit Trucks"            , 12.771119999999998d, VehicleClassificationSuperType.single_unit_trucks, 3.2d);
		super.add( 4, "Single-Trailer Trucks"                , 22.219920000000002d,  VehicleClassificationSuperType.combination_trucks, 4.6d);
		super.add( 5, "Multi-Trailer Trucks"                 , 35.052d, VehicleClassificationSuperType.combination_trucks, 6.2d);
	}

	public String getID() 
	{
		// Must equal the key that CustomizationDriver registers for this class.
		return "azdotlength5";
	}

}
