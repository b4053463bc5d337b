/*
 * Counts vehicles into a one-sheet grid whose rows are bins of a mass or speed value and whose
 * columns are vehicle classes. The constructor passes its arguments through
 * checkDimensionsFromResult, which here only stores the row start, bin count, class start, class
 * count and bin width. addVehicle uses those stored fields to find a cell, then hands a count of
 * one and the vehicle id to the parent's add and addVehicleId.
 */
package com.wellalin.traffic.report.util;

public class MassSpeedReportResult extends ThreeDimArrayReportResult {

	private int class_start=0;
	private int classBins=0;

	private double _start;
	private int bins;
	private double binWidth=1;
	
	public MassSpeedReportResult() {
	
	}
	
	public MassSpeedReportResult(int vehClassRowsMin,int vehClassRowsMax,
			double massOrSpeedBinStart, double massOrSpeedBinWidth, int massOrSpeedBins,int maxVehCaptureLimit) throws Exception {
		
		// The column count covers both class limits, so classes 3 to 7 give 7-3+1 = 5 columns.
		checkDimensionsFromResult(1,massOrSpeedBins,vehClassRowsMax-vehClassRowsMin+1,0,massOrSpeedBinStart,vehClassRowsMin,1.0,massOrSpeedBinWidth,1.0);
		init();
		
		if(maxVehCaptureLimit>0) {
			super.setVehicleCapture(maxVehCaptureLimit);
		}
		
	}



	@Override
	public int getRows() {
		return bins;
	}

	@Override
	public int getCols() {
		return classBins;
	}

	@Override
	public double getRowStart() {
		return _start;
	}

	@Override
	public double getColStart() {
		return class_start;
	}

    @Override
    public double getRowWidth() {
        return binWidth;
    }

	
	public void addVehicle(long vehid,int vehclass,double value) throws Exception {
		
		if(value<_start) return;
		if(vehclass<class_start || vehclass>=class_start+classBins) return;
		int col=vehclass-class_start;
		// For example, with a start of 10 and a width of 5, the value 23 gives floor(13/5) = 2, so
		// row 2; values below the start have already returned, and rows past the last bin return
		// next.
		int row=(int)Math.round(Math.floor((value-_start)/binWidth));
		if(row>bins-1) return;
		super.add(0, row, col, 1.0);
		super.addVehicleId(row, vehid);
		
	}
	
	public double getBinWidth() {
		return binWidth;
	}

	
    @Override
    protected void checkDimensionsFromResult(int sheets,int rows,int cols,double sheetstart,double rowstart,
    		double colstart,double sheetwidth, double rowwidth, double colwidth) throws Exception {
    
    		_start=rowstart;
    		bins=rows;
    		class_start=(int)colstart;
    		classBins=cols;
    		binWidth=rowwidth;

    }	

}
