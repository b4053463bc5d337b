package org.ec.wimnet;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

import org.ixdalin.wimnet.IxdalinClassifier;

/**
 * A classifier for vehicles.
 * Based on the Euro 6 classification scheme.
 *
 */
public class Euro6Classifier extends VehicleClassifier
{
	/**
	 * Ixdalin class ids from this helper drive every Euro 6 class returned by getVehicleClass.
	 */
	private IxdalinClassifier auclass = new IxdalinClassifier();
	public static final double MOTORCYCLE_DIST=2.5;
  
  public Euro6Classifier()
  {
    super.setNameDescription(7, "Euro 6", "European 6 classifier");
    vehClasses[0] = createVC("Unclassified", VehicleClassificationSuperType.error, 0.0, 0, 100, 0.0, 100.0);
    vehClasses[1] = createVC("Motorcycle", VehicleClassificationSuperType.motorcycles, 2.0, 2, 2, 0.0, 100.0);
    vehClasses[2] = createVC("Car", VehicleClassificationSuperType.passenger_cars, 2.0, 2, 3, 0.0, 100.0);
    vehClasses[3] = createVC("Car and trailer", VehicleClassificationSuperType.passenger_cars, auclass.axlesPerVehicle(2), 2, 4, 0.0, 100.0);
    vehClasses[4] = createVC("Rigid", VehicleClassificationSuperType.single_unit_trucks, 2.1, 2, 4, 0.0, 100.0);
    vehClasses[5] = createVC("Articulated", VehicleClassificationSuperType.combination_trucks, 6.2, 3, 12, 0.0, 100.0);
    vehClasses[6] = createVC("Bus", VehicleClassificationSuperType.buses, auclass.axlesPerVehicle(4), 2, 6, 0.0, 100.0);
  }
  
  public int getNumberOfClasses()
  {
    return vehClasses.length;
  }
  
  public int getMinimum()
  {
	  return 0;
  }
  
  public int getMaximum()
  {
	  return vehClasses.length-1;
  }
  
  public Object getVehicleClassProperty(int vehClass, VehicleClassification.VehClassSchemeProperty property)
  {
    // Negative class numbers are not guarded and throw ArrayIndexOutOfBoundsException; numbers at
    // or past the array length give null.
    if( vehClass < vehClasses.length )
      return vehClasses[vehClass].get(property);
    
    return null;
  }
  
  public int getVehicleClass(Vehicle aVehicle)
    throws Exception
  {
    int auclassid = auclass.getVehicleClass(aVehicle);
    
    if( auclassid == 1 )
    {
    	// Ixdalin class 1 is split by wheelbase: up to 2.5 inclusive is a motorcycle (1),
    	// anything longer is a car (2).
    	if( aVehicle.wheelBase() <= MOTORCYCLE_DIST )
    		return 1;
    	else
    		return 2;
    }
    else if( auclassid == 2 )
    {
    	return 3;
    }
    else if( auclassid == 4 )
    {
    	// Ixdalin 4 maps to Bus (6), and 3 or 5 map to Rigid (4); every other id, including
    	// unknown ones, falls through to Articulated (5).
    	return 6;
    }
    else if( auclassid == 3 || auclassid == 5 )
    {
    	return 4;
    }
    else
    	return 5;
  }
  
  
  public String getVehicleDescription(int vehClass)
  {
    // No bounds check; an out-of-range class throws rather than returning a name.
    return vehClasses[vehClass].getName();
  }
  
}
