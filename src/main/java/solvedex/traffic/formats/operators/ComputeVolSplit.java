package solvedex.traffic.formats.operators;

import java.util.EnumMap;
import java.util.Map;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Computes the directional split of traffic data: the part of the motorized volume that travels
 * in the busiest direction, e.g. 0.6 when 600 of 1000 vehicles go north. Volumes come from the
 * tallies, or from the vehicles when there are no tallies; channels without a direction are left
 * out.
 */
public class ComputeVolSplit implements RawTrafficDataOperator {

	private double result = 0;

	@Override
	public void operate(RawTrafficData data) {
		Map<ChannelDirEnum, Double> volumes = new EnumMap<ChannelDirEnum, Double>(ChannelDirEnum.class);
		// Vehicles are counted only when there are no tallies at all.
		if (data.numberOfTallies() > 0) {
			for (VehicleTallyRec t : data.tallies()) {
				Number n = TrafficMonitoringTallyFieldNamespace.motorized.get(t, null);
				if (n != null) {
					add(volumes, data, t.channelID, n.doubleValue());
				}
			}
		} else {
			for (VehicleRec v : data.observations()) {
				// Each vehicle counts as one.
				add(volumes, data, v.channelID, 1);
			}
		}
		double total = 0, max = 0;
		for (double v : volumes.values()) {
			total += v;
			max = Math.max(max, v);
		}
		// E.g. 600 north and 400 south give 0.6. A single direction gives 1.
		result = total > 0 ? max / total : 0;
	}

	private static void add(Map<ChannelDirEnum, Double> volumes, RawTrafficData data, int channelID, double volume) {
		ChannelData cd = data.header.getChannel(channelID);
		// Unknown and bidirectional channels are skipped; channels of the same direction add
		// together.
		if (cd == null || cd.toIsBidirectional()) {
			return;
		}
		Double old = volumes.get(cd.to1.getDir());
		volumes.put(cd.to1.getDir(), (old != null ? old : 0) + volume);
	}

	/**
	 * @return the split, 0 to 1; 0 before operate, or when there is no volume with a direction
	 */
	public double getResult() {
		return result;
	}
}
