/*
 * Counts vehicles in a three-dimensional array indexed by vehicle class as sheet (14 sheets),
 * gross-mass bin as row, and month as column (12). doFilter reads the month from the vehicle time
 * through the shared calendar, and addGVM maps the mass to a bin. When dimensions are read from a
 * stored result, the bin width and bin count are replaced.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.util.GregorianCalendar;

public class MassByMonthReportResult extends ThreeDimArrayReportResult {
	private final GregorianCalendar gc = TimeUtils.newCalendar();

	public int numberOfBins;
    private double _massBinWidth;

    /**
     * Width and bin count are set before init is called. The no-argument constructor leaves them
     * at zero until checkDimensionsFromResult sets them.
     */
    public MassByMonthReportResult(double binWidth, int bins) throws Exception {
    	_massBinWidth = binWidth;
    	numberOfBins = bins;
    	super.init();
    }

    //count[vehclass][vehbin][month]
    public MassByMonthReportResult() {
    }

    public double getBinKg() {
    	return _massBinWidth;
    }

    public int getSheets() {
    	return 14; // All vehicle classes plus the '0s class'
    }

    public int getCols() {
    	return 12; // months of the year
    }

    public int getRows() {
    	return numberOfBins;
    }

    public double getRowWidth() {
    	return _massBinWidth;
    }

	public int[] getCountsForMonth(int vehClass, int month) {
        int[] result = new int[numberOfBins];
		
		for (int bin = 0; bin < result.length; bin++) {
			result[bin] = (int) getValue(vehClass, bin, month);
		}
        

        return result;
    }

    /**
     * Divides each bin by the month total, so counts 1 and 3 give 0.25 and 0.75. A zero total
     * returns all zeros.
     */
    public double[] getMonthNormalized(int vehClass, int month) {
        int[] countsInMonth = getCountsForMonth(vehClass, month);
        double total = 0;
        for (int binCount : countsInMonth)
        	total += binCount;

        double[] result = new double[countsInMonth.length];
        if (total == 0) return result;

        for (int bin = 0; bin < result.length; bin++) {
            result[bin] = countsInMonth[bin] / total;
        }
        return result;

    }

	protected void checkDimensionsFromResult(int sheets, int rows, int cols, double sheetstart,double rowstart, double colstart, double sheetwidth, double rowwidth, double colwidth) throws Exception 
	{
		_massBinWidth = rowwidth;
		numberOfBins = rows;
	}
	
	public int getNumberOfVehicles(int vehClass, int month, int bin){
	    return (int)super.getValue(vehClass, bin, month);
	}
	
	public boolean doFilter(Vehicle v) throws Exception {
		gc.setTimeInMillis(v.getTime());
		// GregorianCalendar.MONTH is 0 to 11, which matches the 12 columns.
		addGVM(gc.get(GregorianCalendar.MONTH), v.getVehicleClass(), v.grossMass());
		return true;
	}

	public void addGVM(int month, int vehClass, double gvm) {
	    // The bin is the floor of mass over width, so 2500 kg with a width of 1000 goes to row 2.
	    // Any exception from add is ignored, and that vehicle is not counted.
	    int row =  (int)Math.round(Math.floor(gvm/_massBinWidth));
	    try {
	    	super.add(vehClass, row, month, 1.0);
	    } catch (Exception e) {}
	}

}
