/*
 * Acts as a vehicle filter that fills in tare mass for commercial vehicles that have none, using a
 * Culway legal-load calculator. The calculator is picked for the site in doInit unless one was set
 * beforehand. doFilter returns true on every path, so it only enriches vehicles and never drops
 * them. calculateFreight then derives payload from gross mass and that tare.
 */
package com.wellalin.traffic.common;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleFilter;

import org.solrinix.cal44.CRPCALUtils;

/**
 * A simple calculation of the load (verified mass).
 * 
 *
 */

public class FreightCalculator extends VehicleFilter implements NameDescriptionInterface  {
    
    private CulwayLegalLoadCalculator llc = null;
    
    
    public void setLegalLoadCalculator( EnforcementFilter value ){
        // The cast throws ClassCastException if the filter is not a CulwayLegalLoadCalculator.
        llc = (CulwayLegalLoadCalculator)value;
    }
    
    
    @Override
    public void doInit() throws Exception {
        if(llc == null){
            setLegalLoadCalculator(CRPCALUtils.getCalculator(getSite()));
        }
    }
    

    @Override
    public final boolean doFilter(Vehicle vehicle) throws Exception {
        // A tare already above 0 is kept. Non-commercial vehicles and those without axle data are
        // passed through with their tare left unset.
        if( vehicle.getTareMass() > 0 ){
            return true;                        
        }else
        if(vehicle.isCommercial()){
            if(vehicle.numberOfAxles() == 0 || !vehicle.hasAxleInfo()){
                return true;
            }else{
                if(vehicle.numberOfGroups() == 0){
                    // Make sure the axle groups are set before calculating tare
                    AxleGroupClassifier.getDefault().reGroup(vehicle);
                }
                double tare = calculateTare(vehicle);
                vehicle.setTareMass(tare);
                return true;
            }
        }else{
            return true;
        }
    }

    
    
    
    /**
     * Sums the calculator's unloaded mass for each axle group, passing the group's index and the
     * group count, so a group's mass can depend on its position.
     */
    public double calculateTare(Vehicle vehicle){
        double result = 0;
        for(int i=0;i<vehicle.numberOfGroups();i++){
            result += this.llc.getUnloadedGroupMass(vehicle.getGroup(i), i, vehicle.numberOfGroups());
        }
        return result;
    }
    
    
    
    
    public double calculateFreight(Vehicle vehicle){
        // Clamped at zero: gross 30000 with tare 32000 gives 0, not -2000.
        double result = vehicle.grossMass() - vehicle.getTareMass();
        if(result < 0) return 0;
        return result;
    }
    

    @Override
    public String getDescription() {
        return "Wellalin default freight calculator";
    }


    @Override
    public String getId() {
        return "freightstd";
    }

}
