package solvedex.traffic.formats.operators;

import java.util.List;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Recounts the class counts of the tallies of traffic data from its vehicles: each vehicle counts
 * in the class of the file's TC system in the tally of its channel and period. Vehicles outside
 * every tally are not counted. Does nothing when the header has no vehicle classes.
 */
public class RebuildClassesFromVehicles implements RawTrafficDataOperator {

	public static class RebuildClassesOptions {
		/**
		 * also recount the motorized vehicles of each tally, and record them
		 */
		public boolean recomputeMotorized = false;
	}

	public final RebuildClassesOptions options = new RebuildClassesOptions();

	@Override
	public void operate(RawTrafficData data) {
		// Returns before anything is cleared, so the tallies keep their class counts when the
		// header has no classes.
		if (!data.header.T.TC.isRecording()) {
			return;
		}
		for (VehicleTallyRec t : data.tallies()) {
			// Every class count is zeroed first, so the new counts are not added to the old ones.
			for (int i = 0; i < t.countsVehType.length; i++) {
				t.countsVehType.set(i, 0);
			}
			if (options.recomputeMotorized) {
				t.trafficmonitoring.totalMotorized = 0;
			}
		}
		if (options.recomputeMotorized) {
			// Adds the motorized field so that the recounted totals are recorded with the tallies.
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		}
		// The list runs parallel to observations(): entry i is the tally of vehicle i, null when
		// no tally holds it.
		List<VehicleTallyRec> tallies = RebuildTalliesFromVehicles.tallyOfEachVehicle(data);
		for (int i = 0; i < tallies.size(); i++) {
			VehicleTallyRec t = tallies.get(i);
			if (t == null) {
				continue;
			}
			// Same index as in the list, because tallyOfEachVehicle walks the observations in
			// order.
			VehicleRec v = data.observations().get(i);
			t.addVehType(v.getTCValue(), 1);
			if (options.recomputeMotorized) {
				t.trafficmonitoring.totalMotorized++;
			}
		}
	}
}
