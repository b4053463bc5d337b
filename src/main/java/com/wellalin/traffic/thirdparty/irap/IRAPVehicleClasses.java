package com.wellalin.traffic.thirdparty.irap;

/**
* irap_VehicleClasses
*

typedef struct {
   int car;
   int motorcycle;
   int bicycle;
   int pedestrian;
} irap_VehicleClasses ;

*/

public enum IRAPVehicleClasses {
	/**
	 * Constant order follows the field order of irap_VehicleClasses.
	 */
	car,motorcycle,bicycle,pedestrian
}
