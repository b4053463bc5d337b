/*
 * Holds one value per year over an inclusive year range and computes growth for a year against the
 * first year's value.
 */
package com.wellalin.traffic.common;

/**
 * Interface or Object Holding structure for strategies for extrapolating from x to y.
 * 
 */

public class GrowthMatrix {
    
    
    /**
     * Only first_year_basis_exp yields a number; any other method makes getValueFromYear return
     * NaN.
     */
    private GrowthMatrix.CalculationMethod calcMethod = GrowthMatrix.CalculationMethod.first_year_basis_exp;
    
    private double[] values;
    private boolean[] hasValue;
    
    private int fromYear;

    
    
    /**
     * The range is inclusive: 2010 to 2020 gives 11 slots, with 2010 at index 0. Years outside the
     * range throw ArrayIndexOutOfBoundsException in the accessors.
     */
    public GrowthMatrix(int fromYear, int toYear) throws Exception{
        this.fromYear = fromYear;
        values = new double[toYear-fromYear + 1];
        hasValue = new boolean[values.length];
    }
    
    
    public int numberOfYears(){
        return values.length;
    }
    
    
    public void setValue(int year, double value){
        this.values[year-fromYear] = value;
    }
    
    
    public double getValueOfYear(int year){
        return this.values[year-fromYear];
    }
    
    
    /**
     * Passes the year's own value, the year, the fromYear value and fromYear to
     * TrafficMath.calculateGrowth.
     */
    public double getValueFromYear(int currentYear){
        if(calcMethod == GrowthMatrix.CalculationMethod.first_year_basis_exp){
            return TrafficMath.calculateGrowth(this.getValueOfYear(currentYear),currentYear,values[0],fromYear);            
        }else{
            return Double.NaN;
        }
    }    

    
    

    public static enum CalculationMethod {
        
        first_year_basis_exp,
        
        average        
        
    }
    
    
}
