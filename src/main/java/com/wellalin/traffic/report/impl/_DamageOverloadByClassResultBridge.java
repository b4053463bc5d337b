package com.wellalin.traffic.report.impl;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.StandardAxle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.util.DamageOverloadByClassReportResult;

/**
 * End-of-chain filter that records every tally and vehicle into a
 * DamageOverloadByClassReportResult. Each vehicle is stored with its per-group excess ESA. Both
 * doFilter methods return false, so nothing is passed on further. kludgeFindLegalLoadCalculator
 * must be called before the first vehicle, because the excess calculation reads cllc for every
 * group.
 */
class _DamageOverloadByClassResultBridge extends VehicleFilter {
	private DamageOverloadByClassReportResult result = new DamageOverloadByClassReportResult();
	private CulwayLegalLoadCalculator cllc;

	/**
	 * baseMass is accepted but not stored or used.
	 */
	public _DamageOverloadByClassResultBridge(double baseMass) throws Exception {
		// nothing to do
	}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		this.result.add(tally);
		return false;
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		this.result.add(vehicle, this.getExcessESA_ByGroup(vehicle));
		return false;
	}

	private double[] getExcessESA_ByGroup(Vehicle vehicle) throws Exception {
		// One slot per axle group; groups at or under their legal mass keep 0.0.
		double[] result = new double[vehicle.numberOfGroups()];
		
		for (int i = 0; i < vehicle.numberOfGroups(); i++) {
			
			// get legal group weight
			double legalGroupWeight = this.cllc.getLegalGroupMass(vehicle, i);
			
			AxleGroup ag = vehicle.getGroup(i);
			// For example, a group of mass 10 with a legal mass of 9 is overloaded. Its ESA at 10
			// minus the SA value of the same group type and axle count at 9 (with ESA_FACTOR) is
			// the excess. Only a positive difference is stored.
			if (ag.getMass() > legalGroupWeight) {
				// overloaded group -- record the ESA in excess of the ESA at the legal group mass
				double totalESA = StandardAxle.calculateESAValue(ag);
				double legalESA = StandardAxle.calculateSAValue(ag.getAxleGroupType(), 
						ag.size(), legalGroupWeight, StandardAxle.ESA_FACTOR);

				double excess = totalESA - legalESA;
				if (excess > 0) {
					result[i] = excess;
				}
				
			}
		}
		return result;
	}

	/**
	 * Sets the legal load calculator that gets used for this report 
	 * @param cllc
	 */
	protected void kludgeFindLegalLoadCalculator(CulwayLegalLoadCalculator cllc) {
		this.cllc = cllc;
	}

	public DamageOverloadByClassReportResult getResult() throws Exception {
		return result;
	}
}
