/*
 * Passes only vehicles and tallies whose vendor status equals one integer code, which comes from
 * the constructor or from the process property vendorcodefilter.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;

public class VendorCodeFilter extends VehicleFilter {
	private int code;

	public VendorCodeFilter() {
	}

	public VendorCodeFilter(int code) {
		this.code = code;
	}

	@Override
	protected void doInit() throws Exception {
		// A missing or non-numeric property makes parsing fail silently, which keeps the
		// constructor's code (0 for the no-argument constructor).
		try {
			this.code = Integer.parseInt(super.getProcessProperty("vendorcodefilter"));
		} catch (Exception ex) {
		}
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		return doFilter((WimnetObject) vehicle);
	}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		return doFilter((WimnetObject) tally);
	}
	
	private boolean doFilter(WimnetObject object) throws Exception {
		return object.getVendorstatus() == code;
	}
	@Override
	public String getDescription() {
		return "Vendor code filter";
	}
}
