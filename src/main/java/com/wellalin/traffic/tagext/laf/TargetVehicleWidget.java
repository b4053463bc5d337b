/*
 * Builds a drop-down for choosing a target vehicle for steer-axle weight checks. The initial
 * choice is the caller's current parameter value, falling back to the steer weight class in the
 * program options. Options are added in this order: steer-check entries that have no vehicle
 * class, a no-selection marker, classes 9 and 10, and classes 15 to 17 when the RSA license
 * feature is present.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TargetSteerAxleVehicle;

/**
 * targetVehicleWidget widget. 
 * 
 *   General purpose widget for selecting target vehicle from standard class list.
 * 
 */
public class TargetVehicleWidget {

   /**
    * Set currentParamValue before calling toSelect, so the current choice is selected.
    */
   public final TargetVehicleWidgetOptions options = new TargetVehicleWidgetOptions() ;  
	
   public static class TargetVehicleWidgetOptions { 
		public int defaultClassifierSteerWeightCheckClass = 0 ; // .. eg 9
		public String currentParamValue ;
   }
   private String NO_SELECTION = "-999" ;
   
	/**
	 * Returns the parameter value unless it is null or equals the no-selection marker, in which
	 * case the name of the configured steer weight class is returned.
	 */
	private String getSelectedValue(String currentParamValue, Configuration_ProgramOptions options) {
		String checkUsed = NO_SELECTION ;
		try {  
			checkUsed = currentParamValue ;
		} catch (Exception e) {
		}
		  
		if (checkUsed != null && !checkUsed.equals(NO_SELECTION)) {
			return checkUsed ;
		} 
		else  {   // fall back to the program option
			 return options.getSteerWeightClass().name() ;  
		}
	}
	
	
	public HTMLSelect toSelect(String selectName) throws Exception {
			
		String selectedValue = getSelectedValue(options.currentParamValue, WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions()) ;
		HTMLSelect select = new HTMLSelect(selectName) ;
		for (TargetSteerAxleVehicle tv : TargetSteerAxleVehicle.values()) 
		{
				// This loop adds only entries without a vehicle class; class-based entries are
				// added explicitly below, so none appear twice.
				if (!tv.hasVehicleClass()) {  // Steer Axle Check Enum only
					addTarget(tv, selectedValue, select);
		   }
		}
		
		// The marker item carries no label text.
		select.addItem(NO_SELECTION, null, selectedValue == NO_SELECTION) ;
		addTarget(TargetSteerAxleVehicle.Class09, selectedValue, select) ;
		addTarget(TargetSteerAxleVehicle.Class10, selectedValue, select) ;
		
		if (WimnetWebHelper.getWimnetService().getLicense().hasRSA()) {
			addTarget(TargetSteerAxleVehicle.Class15, selectedValue, select) ;
			addTarget(TargetSteerAxleVehicle.Class16, selectedValue, select) ;
			addTarget(TargetSteerAxleVehicle.Class17, selectedValue, select) ;
		}
		return select ;
	}
	
	private void addTarget(TargetSteerAxleVehicle veh, String selectedValue, HTMLSelect select) {
		// Class entries are labelled with their class name and the others with their picture;
		// every entry gets the class name as its tooltip.
		HTMLSelect.HTMLSelectItem item = select.addItem(veh.name(), veh.hasVehicleClass() ?  veh.getClassName() : veh.getPicture(), 
														selectedValue.equals(veh.name()));
		item.setTitle(veh.getClassName());
	}
	

}
