package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** All vehicle registration information from external services. */
public class VehicleRegistrationInformation {
	/** plate of the vehicle */
	public LicensePlate licensePlate;
	/** VIN of the vehicle */
	public String VIN;
	/** company DOT number _if it is available_ */
	public String USDOTNumber;

	public enum VehicleRegistrationFlag {
    	/** Vehicle has been reported as stolen. */
    	stolen, 
    	/** Vehicle has been reported as missing under amber alert warning. */
    	amberalert, 
    	/** Vehicle has been deregistered from the state. */
    	deregistered
    	};
	
    /**
     * Final reference, so the list can be filled or cleared but never replaced.
     */
    public final List<VehicleRegistrationFlag> flags = new ArrayList<VehicleRegistrationFlag>();
	/** empty string if unavailable. Represents entity registered
	 * by alphanumeric code, DOT number or whatever is required by service
	 * provider.*/
    public String registeredEntity;

	/** if NULL, date is not available */
	public Date dateOfEntry;
	
    public String vehicleType;
    public String vehicleMake;
    public String vehicleModel;
	/** Set it to really high value in case it does not fit into range. */
	public int vehicleYear;

	/** Legal limit for the vehicle, kg. Set it to 0 in case information is unavailable */
	public double permitLoadLimit;		
	
}
