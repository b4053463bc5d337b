package solvedex.traffic.formats.operators;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;

/**
 * Replaces the tallies of traffic data by 15 minute tallies counted from its vehicles. See
 * RebuildTalliesFromVehicles for what a tally counts.
 */
public class Rebuild15mTalliesFromVehicles extends RebuildTalliesFromVehicles implements RawTrafficDataOperator {

	public static class Rebuild15mOptions {
		/**
		 * true to count over the header's recording period (SR), or the vehicles' when it is not
		 * set; false to count over the periods from the first vehicle to the last
		 */
		public boolean useSRFromHeaderOrVehicles = false;
	}

	public final Rebuild15mOptions options = new Rebuild15mOptions();

	@Override
	public void operate(RawTrafficData data) {
		// Fixes the duration at 15 minutes; only the choice of counting period comes from the
		// options.
		rebuild(data, TallyDurationEnum.m15, options.useSRFromHeaderOrVehicles);
	}
}
