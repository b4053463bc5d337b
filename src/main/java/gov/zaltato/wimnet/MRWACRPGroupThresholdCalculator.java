/*
 * Derives a CRP's overload thresholds from group-ratio statistics of its heaviest vehicle, using
 * the mean plus two standard deviations as the ratio. The gross-mass ratio first sets the GVM
 * overload tolerance as ratio minus 1. Steer groups 1–2, drive groups 1–4 and trailer groups 1–4
 * each get site max load times their own ratio. With cutoffs on, each of these is raised to at
 * least the CRP's legal max load. All results are written into crp.getLoadFactors().
 */
package gov.zaltato.wimnet;

import com.caldelin.wim.culway.CRPGroupThresholdCalculator;
import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.Vehicle;

import org.solrinix.cal44.CRPFile;

/**
 * A class to calculate the group axle thresholds for a CRP.
 */

public class MRWACRPGroupThresholdCalculator extends NameDescriptionInterfaceImpl
		implements CRPGroupThresholdCalculator {

	public MRWACRPGroupThresholdCalculator() {
		super("mrwacrp", "MRWA Method");
	}
	
	@Override
	public void calculate(CRPFile crp, CulwayLocationLoadFactors siteLoadFactors, boolean applyCutoffs) {
		
		Vehicle heaviestVehicle = crp.getHeaviestVehicle();
		// Returns [mean, stddev]; the -1 selector feeds the gross tolerance, and selectors 0, 1
		// and 2 feed the steer, drive and trailer loops below.
		double[] avg_stddev = crp.getAverageStdDevGroupRatioCW_SW(heaviestVehicle.getId(), -1);

		// Example: mean 0.95 and stddev 0.04 give 1.03, so the tolerance becomes 0.03.
		double groupThresh = avg_stddev[0] + (2 * avg_stddev[1]);

		// Cutoffs lift a ratio such as 0.9 to 1.0, so the tolerance written below is never
		// negative in that mode.
		if (applyCutoffs && (groupThresh < 1.0)) {
			groupThresh = 1.0;
		}

		crp.getLoadFactors().setGVMOverloadTolerance(groupThresh - 1.0);

		avg_stddev = crp.getAverageStdDevGroupRatioCW_SW(heaviestVehicle.getId(), 0);

		// Only steer group indices 1 and 2 are set; index 0 is never touched.
		for (int i = 1; i < 3; ++i) {
			// Example: site max load 6.0 with a ratio of 1.03 gives a threshold of 6.18.
			groupThresh = siteLoadFactors.getSteerGroup().getMaxLoad(i) * (avg_stddev[0] + (2 * avg_stddev[1]));

			if (applyCutoffs) {
				double legalLoad = crp.getLoadFactors().getSteerGroup().getMaxLoad(i);
				// The cutoff only raises the threshold to the legal load and never lowers a higher
				// one.
				if (groupThresh < legalLoad) {
					groupThresh = legalLoad;
				}
			}
			crp.getLoadFactors().getSteerGroup().setThreshold(i, groupThresh);
		}

		avg_stddev = crp.getAverageStdDevGroupRatioCW_SW(heaviestVehicle.getId(), 1);

		// Drive and trailer groups cover indices 1 through 4.
		for (int i = 1; i < 5; ++i) {
			groupThresh = siteLoadFactors.getDriveGroup().getMaxLoad(i) * (avg_stddev[0] + (2 * avg_stddev[1]));

			if (applyCutoffs) {
				double legalLoad = crp.getLoadFactors().getDriveGroup().getMaxLoad(i);
				if (groupThresh < legalLoad) {
					groupThresh = legalLoad;
				}
			}
			crp.getLoadFactors().getDriveGroup().setThreshold(i, groupThresh);
		}
		
		avg_stddev = crp.getAverageStdDevGroupRatioCW_SW(heaviestVehicle.getId(), 2);

		for (int i = 1; i < 5; ++i) {
			groupThresh = siteLoadFactors.getTrailerGroup().getMaxLoad(i) * (avg_stddev[0] + (2 * avg_stddev[1]));

			if (applyCutoffs) {
				double legalLoad = crp.getLoadFactors().getTrailerGroup().getMaxLoad(i);
				if (groupThresh < legalLoad) {
					groupThresh = legalLoad;
				}
			}
			crp.getLoadFactors().getTrailerGroup().setThreshold(i, groupThresh);
		}		
	}
}
