/*
 * Holds state gathered during one transaction: previous coordinates, whether sites changed, and
 * which features updated.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.ApplicationFeature;

import java.util.ArrayList;

class TxnStatus
{
	double[] previousLatLng;
	boolean updatedSites = false;
	ArrayList<ApplicationFeature.AFStationManagement> featuresThatUpdated = new ArrayList<ApplicationFeature.AFStationManagement>();
}
