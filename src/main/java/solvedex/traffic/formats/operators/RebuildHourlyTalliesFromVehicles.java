package solvedex.traffic.formats.operators;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;

/**
 * Replaces the tallies of traffic data by hourly tallies counted from its vehicles, over the
 * header's recording period when it is set, else over the hours of the vehicles. See
 * RebuildTalliesFromVehicles for what a tally counts.
 */
public class RebuildHourlyTalliesFromVehicles extends RebuildTalliesFromVehicles implements RawTrafficDataOperator {

	@Override
	public void operate(RawTrafficData data) {
		// true: counts over the header's recording period when it is set, else over the hours of
		// the vehicles.
		rebuild(data, TallyDurationEnum.hr, true);
	}
}
