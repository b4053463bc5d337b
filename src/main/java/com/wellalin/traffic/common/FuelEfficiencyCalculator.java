package com.wellalin.traffic.common;

/**
 * Fuel efficiency calculations for vehicles.  This should be changed
 * for the specific country, if needed (e.g. country, freeway, city).
 * 
 *
 */

class FuelEfficiencyCalculator{
    
    public double calculateKmPerLiter(Vehicle veh){
        return calculateKmPerLiter(veh.getVehicleClass(),veh.isCommercial());
    }
    
    

    /**
     * The output is the assumed counted kilometers per liter.
     * The vehicle class is currently not used.
     */

    public double calculateKmPerLiter(int vehClass, boolean isCommercial){
        
        // Simplified values ...
        
        if(isCommercial){
            return 4.0;
        }else{
            return 9.0;
        }
        
    }
    
    
    
    public double calculateMilesPerGallon(int vehClass, boolean isCommercial){
        return convertToMPG(calculateKmPerLiter(vehClass,isCommercial));
    }


    public double convertToMPG(double kpl){
        // Km to miles, then litres to US gallons; e.g. 9 km/l is about 21.2 mpg.
        return ((kpl / 1.609344) * 3.78541178);
    }



    
    
}
