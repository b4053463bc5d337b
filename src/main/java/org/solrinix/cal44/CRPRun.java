/*
 * Holds one parsed calibration run: vehicle ID, run time in milliseconds, weights per group and
 * gross totals.
 */
package org.solrinix.cal44;

public class CRPRun {
	
	public final long dateTime;
	public final int vehId;
	
	public CRPRun(int vehId, long dateTime) {
		
		this.vehId = vehId;
		this.dateTime = dateTime;
		
		// The array initializer runs before this loop, so all five slots get an entry with zero
		// weights, even for four-group runs.
		for (int i = 0; i < groupWeight.length; i++) {
			groupWeight[i] = new CRPGrpWeight();
		}
	}
	
	// Room for up to five groups, as in the newer run format
	public final CRPGrpWeight[] groupWeight = new CRPGrpWeight[5];
	
	public class CRPGrpWeight {
		public double CWt;
		public double SWt;
		public double Err;
		
		public double getRatioCW_SW() {
			return CWt / SWt;
		}
	}
	
    public double CWt_gross;
    public double SWt_gross;
    public double Err_gross;
    public double Err_t;
    
    public double getGVMRatioCW_SW() {
		return CWt_gross / SWt_gross;
	}
}
