/*
 * Multiplies every vehicle and axle mass in the range by a fixed factor, which is stored in the
 * inherited targetmass. It always calls alterMasses_NonFB directly, so the stored-procedure path
 * is never used here.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.ixnovia.apputils.jdbc.PooledConnection;

public class PsQCAlterMasses_FactorOneDay extends PsQCAlterMasses {
	private final double multiplyFactor() {
		return this.targetmass;
	}

	public PsQCAlterMasses_FactorOneDay(User user, int locid, long fromDate, long toDate, double multiplyFactor, StandardPsQuality p) {
		super(user, locid, fromDate, toDate, multiplyFactor, p);
	}

	@Override
	public String getName() {
		return "Adjust One Day";
	}

	@Override
	public void exec() throws Exception {
		PooledConnection m_Connection = this.getVehicleDB();
		try{
			WimnetProgressMeter progressMeter = super.newProgressMeter();
			try{
		        // createFixedAdjustment makes the delta equal the factor for every vehicle time in
		        // the range.
		        WeightAdjustmentAlgorithm adjustmentAlg = WeightAdjustmentAlgorithm.createFixedAdjustment(_fromDate, _toDate, this.multiplyFactor());
		        alterMasses_NonFB(user, m_Connection, adjustmentAlg, 1, progressMeter);
			}finally{
				progressMeter.close();
			}
		}finally{
			this.release(m_Connection);
		}
	}
}
