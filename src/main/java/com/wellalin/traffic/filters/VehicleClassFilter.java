package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.ixnovia.io.StringTool;

/**
 * A class filter that only allows certain types of vehicles through.
 * See VehicleCarFilter.
 */
public class VehicleClassFilter extends VehicleFilter {
	
    private int[] okClasses = new int[0];
	
    @Override
    public void doInit() throws Exception{
        // The allowed classes come from the process property as a space-separated list, such as "4
        // 5 6".
        setPassClasses(getProcessProperty("allowedclasses"));
    }
	
    public void setPassClass(int value){
        setPassClasses(new int[]{value});
    }
	
    public void setPassClasses(String allowedclasses){
        setPassClasses(StringTool.splitInt(allowedclasses, " "));
    }
	
    public void setPassClasses(int[] value){
        // The array is stored as given, not copied.
        okClasses = value;
    }
	
    /**
     * If the vehicle does not fit a pattern in the list then it is
     * removed from the complete stream.
     */
    public boolean doFilter(Vehicle vehicle) throws Exception{
        try{
            for(int i=0;i<okClasses.length;i++){
                if(vehicle.getVehicleClass()==okClasses[i]) return true;
            }
            return false;
        }catch(Exception ex){
        }
        return false;
    }

    @Override
    public String getDescription() {return "Filters vehicles by classification";}
}
