/*
 * Extends the vehicle filter with only a counter and a leading-vehicle field.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

public class CulwayDataCleanser extends VehicleFilter
{
	private int count = 0;
	private Vehicle leadingVeh;

}
