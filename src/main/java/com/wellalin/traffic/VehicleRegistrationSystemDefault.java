/*
 * Fallback vehicle registration system that reports itself as not extended and looks nothing up.
 * Plate text is wrapped unchanged in a LicensePlate, a single registration query yields null and a
 * batch query yields an empty list.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.LicensePlate;
import com.wellalin.traffic.common.VehicleRegistrationInformation;

import java.util.ArrayList;
import java.util.List;

final class VehicleRegistrationSystemDefault implements CustomVehicleRegistrationSystem 
{
	@Override
	public final String getExtensionName() 
	{
		return "Vehicle Registration System";
	};

	@Override
	public final String getExtensionDescription() 
	{
		return "No Vehicle Registration System Defined";
	}
	
	@Override
	public boolean isExtended() 
	{
		return false;
	}

	@Override
	public void init(ApplicationCustomizationFactory factory) throws Exception 
	{
	}
	
	@Override
	public LicensePlate buildLicensePlate(String licenseNumberData) throws Exception 
	{
		return new LicensePlate(licenseNumberData);
	}
	
	/**
	 * Callers must handle null, since no registration is ever found here.
	 */
	@Override
	public VehicleRegistrationInformation getRegistration(LicensePlate license) throws Exception 
	{
		return null;
	}
	
	/**
	 * A new list is built on each call, so one caller's changes to it don't reach later calls.
	 */
	@Override
	public List<VehicleRegistrationInformation> getRegistrations(List<String> localAndNationals) throws Exception 
	{
		return new ArrayList<VehicleRegistrationInformation>();
	}
}
