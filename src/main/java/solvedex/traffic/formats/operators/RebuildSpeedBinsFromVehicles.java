package solvedex.traffic.formats.operators;

import java.util.List;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

/**
 * Recounts the speed bins of the tallies of traffic data from its vehicles: each vehicle with a
 * speed counts in the speed bin of the tally of its channel and period. The bins are those of
 * the header's TS record, set first from the binning option when it is given.
 */
public class RebuildSpeedBinsFromVehicles implements RawTrafficDataOperator {

	public static class RebuildSpeedBinsOptions {
		/**
		 * a speed binning, such as _5mph, to set on the header; null to keep the header's
		 */
		public WKClassificationSystemName binning = null;
	}

	public final RebuildSpeedBinsOptions options = new RebuildSpeedBinsOptions();

	@Override
	public void operate(RawTrafficData data) {
		if (options.binning != null) {
			// The binning is set before TS is checked, so this option can turn speed bins on.
			options.binning.set(data.header.T);
		}
		if (!data.header.T.TS.isRecording()) {
			return;
		}
		int bins = data.header.T.TS.numberOfBins;
		for (VehicleTallyRec t : data.tallies()) {
			// New arrays of the header's bin count drop the old counts and fit a changed number of
			// bins.
			t.countsSpeed = new int[bins];
		}
		List<VehicleTallyRec> tallies = RebuildTalliesFromVehicles.tallyOfEachVehicle(data);
		for (int i = 0; i < tallies.size(); i++) {
			VehicleTallyRec t = tallies.get(i);
			VehicleRec v = data.observations().get(i);
			// A speed of 0 or less means no speed, and such a vehicle counts in no bin.
			if (t != null && v.speedKph > 0) {
				t.addVehSpeed(TallyBins.speedBin(data.header.T.TS, v.speedKph), 1);
			}
		}
	}
}
