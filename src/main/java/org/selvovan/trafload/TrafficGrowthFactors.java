/*
 * Holds one factor per vehicle class 4 to 13 in a ten-slot array indexed by class minus 4, plus
 * two growth rates; reset zeroes all twelve values.
 */
package org.selvovan.trafload;

/**
 * ddf files
 * 
 */
public class TrafficGrowthFactors {

    private double[] data = new double[10];

    public void reset() 
    {
        carGrowthRate = 0;
        allClassGrowthrate = 0;
        
        for (int vehclass = 4; vehclass < 14; vehclass++) {
            setFactor(vehclass, 0.0);
        }
        
    }

    public double getFactor(int vehclass) {
        return data[vehclass - 4];
    }

    public void setFactor(int vehclass, double value) {
        data[vehclass - 4] = value;
    }

    public double carGrowthRate = 0; 
    public double allClassGrowthrate = 0; 
}
