/*
 * Writes each vehicle as a TMG weight (W) card line, passing only the vehicle classes enabled in
 * passVehClass. beforeOpen sets the filter and the formatter from process properties, so it must
 * run before doFilter.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.filters.VehicleConsumer;

public class FHWAC7Writer extends VehicleConsumer
{

	protected FHWAC4Formatter format;

	
	public FHWAC7Writer()
	{
		super(1, false);
	}

	
	private boolean paddingCharAsZero = false;

	
	public void setPaddingCharAsZero(boolean value)
	{
		paddingCharAsZero = value;
	}

	
	private boolean UseNonStandardTimeField = false;

	
	public void setUseNonStandardTimeField(boolean value)
	{
		UseNonStandardTimeField = value;
	}
	

	/**
	 * Indexed directly by class id, not id minus 1, for ids 0 to 19.
	 */
	private boolean[] passVehClass = new boolean[20];

	private int[] filteredVehClass = new int[20];

	private int[] okVehClass = new int[20];

	@Override
	public void beforeOpen()
			throws Exception
	{
		// Default
		for (int i = 0; i < passVehClass.length; i++)
		{
			passVehClass[i] = true;
		}

		format = new FHWAC4Formatter(new TMGSiteNavigator(getSite()));
		
		// Any tmgversion other than the default 2001 turns off both zero padding and the 2001
		// flag.
		boolean use_2001_or_2013 = getProcessProperty("tmgversion", 2001L) == 2001L;
		
		format.setPaddingCharAsZero(use_2001_or_2013); 
		format.use_2001_or_2013 = use_2001_or_2013; 
		
	
		try
		{
			FHWAClassifier fhwaclass = new FHWAClassifier();
			boolean addcars = getProcessProperty("addcars", false);
			if (!addcars)
			{
				// Drop every class that is not commercial
				for (int i = 0; i < passVehClass.length; i++)
				{
					VehicleClassification vc = fhwaclass.getVehicleClassRecord(i);
					if ((vc != null) && !vc.isError())
					{
						// A class the classifier has no record for, or marks as an error, keeps
						// its default true. An exception ends this step with only the entries set
						// so far.
						if (!vc.superType.isCommercial()) passVehClass[i] = false;
					}
				}
			}

		}
		catch (Exception ex)
		{
			;
		}

		// Set after the commercial filter, so classes 14 and 15 pass only when their properties
		// are true, whatever the classifier says.
		passVehClass[14] = getProcessProperty("addclass14", false);
		passVehClass[15] = getProcessProperty("addclass15", false);
	}

	
	public boolean doFilter(Vehicle vehicle)
			throws Exception
	{
		int vc = vehicle.getVehicleClass();
		try
		{
			if (!passVehClass[vc])
			{
				filteredVehClass[vc]++;
				return false;
			}
	
			println(format.formatC7(vehicle, true, UseNonStandardTimeField));
		
			okVehClass[vc]++;
		}
		catch (Exception ex)
		{
			// A class id outside 0 to 19 throws here, so the vehicle is neither written nor
			// counted, yet true is returned.
			; // Index out of bounds
		}

		return true;
	}

}
