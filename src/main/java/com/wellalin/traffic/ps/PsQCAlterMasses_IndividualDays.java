/*
 * Adjusts each day separately, using that day's average steer mass for the target vehicle as the
 * actual mass.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.TimeSeries;

/**
 * Handles the day by day adjustments, using each day's average steer mass.
 */
public class PsQCAlterMasses_IndividualDays extends PsQCAlterMasses {
	public final TargetSteerAxleVehicle targetvehicle;
	boolean excludeTaggedVehicles = false;
	
	public PsQCAlterMasses_IndividualDays(User user, int locid, long fromDate, long toDate,
			double targetmass, TargetSteerAxleVehicle targetvehicle, StandardPsQuality parent) {
		super(user, locid, fromDate, toDate, targetmass, parent);
		this.targetvehicle = targetvehicle;
	}

	@Override
	public String getName() {
		return "Extreme Weight Adjustment";
	}

	@Override
	public void exec() throws Exception {
        TimeSeries ts = this.parent.getAverageSteers(this.locid, this._fromDate, this._toDate, 1, this.targetvehicle, 0, true, this.excludeTaggedVehicles);
		// An empty series ends the run before any connection or meter is created.
		if (ts.size() == 0)
			return;

		PooledConnection m_Connection = this.getVehicleDB();
		try {
			// The outer counter advances once per day, while each day also gets its own meter
			// labelled with its zero-based index.
			WimnetProgressMeter.MeterCounter meter = this.newProgressMeter().createCounter(1);
			meter.setProgressTarget(ts.size());
			try {
				for (int day = 0; day < ts.size(); day++) {
					Histogram h = ts.getCategory(day);
					WimnetProgressMeter m = this.newProgressMeter(day);
					try {
						// Passing the average as both start and end gives a constant factor of
						// targetmass over the average for the day; for example, an average of 5000
						// with a target of 5500 gives 1.1.
						super.alterMasses(m_Connection, h.getPeriodFrom(), h.getPeriodTo(), h.getAverage(), h.getAverage(), day + 1, m);
					} finally {
						m.close();
					}
					meter.add();
				}
			} finally {
				meter.getMeter().completed();
			}
		} finally {
			this.release(m_Connection);
		}
	}
}
