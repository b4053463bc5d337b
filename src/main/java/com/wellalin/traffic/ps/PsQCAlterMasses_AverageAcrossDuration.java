/*
 * Adjusts the whole range in one pass, with the actual mass ramping linearly from startmass to
 * endmass toward a flat targetmass. The meter and the connection are closed in nested finally
 * blocks, even on failure.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.ixnovia.apputils.jdbc.PooledConnection;

public class PsQCAlterMasses_AverageAcrossDuration extends PsQCAlterMasses {
	public final double startmass; 
	public final double endmass;
	
	public PsQCAlterMasses_AverageAcrossDuration(User user, int locid, long fromDate, long toDate,
			double targetmass, double startmass, double endmass, StandardPsQuality parent) {
		super(user, locid, fromDate, toDate, targetmass, parent);
		this.startmass = startmass;
		this.endmass = endmass;
	}

	@Override
	public String getName() {
		return "Weight Adjustment";
	}
	
	@Override
	public void exec() throws Exception {
		PooledConnection mainDB = super.getVehicleDB();
		try {
			WimnetProgressMeter pm = super.newProgressMeter();
			try {
				// Day number 1 only labels the meter messages, since the whole range is handled as
				// one span.
				alterMasses(mainDB, _fromDate, _toDate, this.startmass, this.endmass, 1, pm);
			} finally {
				pm.completed();
			}
		} finally {
			super.release(mainDB);
		}
	}
}
