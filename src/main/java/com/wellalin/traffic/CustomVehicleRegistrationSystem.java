/*
 * Extension contract that is initialised with the application configuration, builds LicensePlate
 * objects from text, and returns registration details for one plate or for a list of plate
 * strings.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.LicensePlate;
import com.wellalin.traffic.common.VehicleRegistrationInformation;

import java.util.List;

/** VRS = Vehicle Registration System */
public interface CustomVehicleRegistrationSystem extends ExtensionFrameworkComponent
{
	public void init(final ApplicationCustomizationFactory applicationConfiguration) throws Exception;
	
	public LicensePlate buildLicensePlate(String lp) throws Exception;
	
	public VehicleRegistrationInformation getRegistration(LicensePlate lp) throws Exception;

	public List<VehicleRegistrationInformation> getRegistrations(final List<String> plates) throws Exception;

}
