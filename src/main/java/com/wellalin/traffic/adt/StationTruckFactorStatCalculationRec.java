/*
 * Accumulates one station's published annual totals over repeated addData calls and reports them
 * either as raw sums or as shares of the summed AADT. getVehicleClass lets a caller pick one of
 * those values with a ClassFactorValue constant instead of calling a specific getter.
 */
package com.wellalin.traffic.adt;

class StationTruckFactorStatCalculationRec {
    public int rfc;
    public String stationId;
    private double aadt;
    private double num_axles;
    private double aadtt;

    private double motorcycles;
    private double short_trucks;
    private double combination_trucks;

    public StationTruckFactorStatCalculationRec(int rfc, String stationId) {
        this.rfc = rfc;
        this.stationId = stationId;
    }

    public double getAADT() {
        return aadt;
    }

    /**
     * num_axles holds AADT times axles per vehicle, so this is an AADT-weighted mean. Adding (1000
     * AADT, 2.0 axles) and then (3000 AADT, 3.0 axles) gives 11000 / 4000 = 2.75. Each ratio
     * getter returns 0 until a positive AADT has been added.
     */
    public double getAvgAxles() {
        if (aadt>0)
            return num_axles/aadt;
        else
            return 0;
    }

    public double getTrucks() {
        return aadtt;
    }

    public double getFractionTrucks() {
        if (aadt>0)
            return aadtt/aadt;
        else
            return 0;
    }

    public void addData(double _aadt,
            double _aadtt,
            double axlesPerVeh,
            double mcycles,
            double _short_trucks,
            double _long_trucks) {
        // Every field is a running sum, so a second record for the same station is added to the
        // first rather than replacing it.
        aadt += _aadt;
        num_axles += (_aadt*axlesPerVeh);
        aadtt += _aadtt;
        motorcycles += mcycles;
        short_trucks += _short_trucks;
        combination_trucks += _long_trucks;
    }

    public double getMCycles() {
        return motorcycles;
    }

    public double getFractionMCycles() {
        if (aadt>0)
            return motorcycles/aadt;
        else
            return 0;
    }

    public double getShortTrucks() {
        return short_trucks;
    }

    public double getFractionShortTrucks() {
        if (aadt>0)
            return short_trucks/aadt;
        else
            return 0;
    }

    public double getCombinationTrucks() {
        return combination_trucks;
    }

    public double getFractionCombinationTrucks() {
        if (aadt>0)
            return combination_trucks/aadt;
        else
            return 0;
    }

    public double getVehicleClass(ClassFactorValue vehClass) {
        switch (vehClass) {
            case aadt:
                return getAADT();
            case avg_axles:
                return getAvgAxles();
            case fraction_trucks:
                return getFractionTrucks();
            case fraction_mcycles:
                return getFractionMCycles();
            case fraction_short_trucks:
                return getFractionShortTrucks();
            case fraction_combination_trucks:
                return getFractionCombinationTrucks();
        }
        // A constant with no case above yields 0.
        return 0;
    }
}
