package solvedex.traffic.formats.operators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Combines the tallies of a channel that cover the same period into one, so that traffic data
 * holds one tally per channel and period. Counts (vehicles, axles, pedestrians, bicycles and the
 * class, speed and length bins) are added, the average speed is weighted by the vehicles, and
 * any other value is kept from the first tally that has it.
 */
public class CombineTallies implements RawTrafficDataOperator {

	@Override
	public void operate(RawTrafficData data) {
		// The first tally of each key becomes the target; later tallies with that key are folded
		// into it and dropped.
		Map<String, VehicleTallyRec> first = new HashMap<String, VehicleTallyRec>();
		List<VehicleTallyRec> result = new ArrayList<VehicleTallyRec>();
		for (VehicleTallyRec t : data.tallies()) {
			String key = TallyBins.key(t);
			VehicleTallyRec target = first.get(key);
			if (target == null) {
				first.put(key, t);
				result.add(t);
			} else {
				combine(data, target, t);
			}
		}
		// The kept tallies stay in the order of their first appearance.
		data.tallies().clear();
		data.tallies().addAll(result);
	}

	private static void combine(RawTrafficData data, VehicleTallyRec target, VehicleTallyRec other) {
		// Read before the fields are combined, so the weighting below uses each tally's own speed
		// and vehicles.
		Number speedT = TrafficMonitoringTallyFieldNamespace.speeda.get(target, null);
		Number speedO = TrafficMonitoringTallyFieldNamespace.speeda.get(other, null);
		long vehT = target.trafficmonitoring.totalMotorized;
		long vehO = other.trafficmonitoring.totalMotorized;
		for (TallyCountField f : data.header.T.TF) {
			// Average speed is not summed; it is weighted by vehicles below.
			if (f == TrafficMonitoringTallyFieldNamespace.speeda) {
				continue;
			}
			Number value = f.get(other, null);
			if (value == null) {
				continue;
			}
			if (isCount(f)) {
				f.add(value, target);
			} else if (f.get(target, null) == null) {
				f.set(value, null, target);
			}
		}
		// E.g. 50 over 100 vehicles and 60 over 300 give (5000 + 18000) / 400 = 57.5. A speed of 0
		// or less counts as none.
		if (speedO != null && speedO.doubleValue() > 0) {
			if (speedT == null || speedT.doubleValue() <= 0) {
				TrafficMonitoringTallyFieldNamespace.speeda.set(speedO, null, target);
			} else if (vehT + vehO > 0) {
				double avg = (speedT.doubleValue() * vehT + speedO.doubleValue() * vehO) / (vehT + vehO);
				TrafficMonitoringTallyFieldNamespace.speeda.set(avg, null, target);
			}
		}
		for (int i = 0; i < other.countsVehType.length; i++) {
			target.countsVehType.add(i, other.countsVehType.getDouble(i));
		}
		for (int i = 0; i < other.countsSpeed.length; i++) {
			target.addVehSpeed(i, other.countsSpeed[i]);
		}
		for (int i = 0; i < other.countsLength.length; i++) {
			target.addVehLength(i, other.countsLength[i]);
		}
	}

	private static boolean isCount(TallyCountField f) {
		return f == TrafficMonitoringTallyFieldNamespace.motorized || f == TrafficMonitoringTallyFieldNamespace.axles
				|| f == TrafficMonitoringTallyFieldNamespace.peds || f == TrafficMonitoringTallyFieldNamespace.bike;
	}
}
