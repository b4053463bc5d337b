/*
 * Registers five length rows with the inherited classifier, an error row 0 and four vehicle rows
 * whose length values rise with the row index, and returns a fixed id for it.
 */
package gov.pelrovia.traffic;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

public class Az4BinClassifier extends VehicleLengthClassifier
{
	public Az4BinClassifier() 
	{
		super.setNameDesc( 5, "Arizona 4 Length Classes", "Arizona 4 Length Classes");
		// Row 0 takes the error super type, and row 1 keeps motorcycles together with cars; the
		// five-row classifier splits them at this same 1.8288 value.
		super.add( 0, "Unclassified"                         , 1.8288d, VehicleClassificationSuperType.error, 2);
		super.add( 1, "Motorcycles, Cars, Pickups, Vans"     , 6.065519999999999d, VehicleClassificationSuperType.passenger_cars, 2);
		super.add( 2, "Buses, Single-Unit Trucks"            , 12.771119999999998d, VehicleClassificationSuperType.single_unit_trucks, 3.2d);
		super.add( 3, "Single-Trailer Trucks"                , 22.219920000000002d, VehicleClassificationSuperType.combination_trucks, 4.6d);
		super.add( 4, "Multi-Trailer Trucks"                 , 35.052d , VehicleClassificationSuperType.combination_trucks, 6.2d);
	}

	public String getID() 
	{
		// Must equal the key that CustomizationDriver registers for this class.
		return "azdotlength4";
	}

}
