package com.wellalin.traffic.common;

/**
 * Refer to http://www.geic.or.jp/co2-cal/
 * 
 *
 */

class GEIC_Calculator extends CarbonEmissionCalculator {
    
    private FuelEfficiencyCalculator efficiency = new FuelEfficiencyCalculator(); 
    private double FACTOR_1 = 22;
    

    @Override
    public String getId() {
        return "Global Environment Information Centre";
    }

    @Override
    public String getDescription() {
        return "http://www.geic.or.jp/co2-cal/";
    }

    
    
    
    /**
     * The output is the assumed or calculated tonnes per km driven.
     * @param tare (not used)
     * @param freight (not used)
     */

    @Override
    public double tonnesPerKm(int vehClass, boolean isCommercial, double tare, double freight){
        // Kilograms for one km, turned into tonnes; e.g. at 4 km/l, 22/4 = 5.5 kg gives 0.0055 t.
        return kgEmissions(efficiency.calculateKmPerLiter(vehClass,isCommercial),1)/1000d;
    }
    
    
    
    public double kgEmissions( double km_per_litre, double length_km ){
        return (FACTOR_1 * length_km / km_per_litre);
    }





    
    
}
