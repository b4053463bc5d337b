/*
 * Lets code that takes a DoublePredicate drive a WimnetProgressMeter. The constructor sets the
 * target to 100 and keeps updates out of history. A false result from test tells the caller the
 * meter was interrupted.
 */
package com.wellalin.trafficserver;

import com.wellalin.traffic.WimnetProgressMeter;

import java.util.function.DoublePredicate;

/**
 * Reports fractional progress (0..1) to a WimnetProgressMeter as a percentage
 */
public class CallbackProgressMeter implements DoublePredicate, AutoCloseable {
	
	
	final WimnetProgressMeter mc;

	CallbackProgressMeter(WimnetProgressMeter pm) {
		mc = pm;
		mc.setProgressTarget(100L);
		mc.setAddProgressUpdatesToHistory(false);
	}
	@Override
	public boolean test(double value) {
		try {
			// The fraction is truncated, so 0.375 reports 37.
			mc.progress((int)(value*100));
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	@Override
	public void close() throws Exception {
		mc.close();
	}
}
