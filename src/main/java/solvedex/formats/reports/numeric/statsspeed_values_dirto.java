package solvedex.formats.reports.numeric;

import solvedex.formats.io.RawTrafficDataFileDecoderCallback;
import solvedex.formats.reports.FragmentComputationOptions;
import solvedex.formats.reports.algorithms.FullSpeedDistribution;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Speed statistics of the vehicles of a station by direction of travel: the full speed
 * distribution of all vehicles, of those going north or east (north west, north, north east,
 * east) and of those going south or west (south east, south, south west, west). Vehicles are
 * read record by record through the receiver this report makes.
 */
public class statsspeed_values_dirto {

	public static final String FRAGMENT_ID = "statsspeed_values_dirto";

	/**
	 * The distributions of all vehicles (NSEW) and of each way.
	 */
	public static class SpeedDistributionsByDirection {
		public final FullSpeedDistribution NSEW = new FullSpeedDistribution();
		public final FullSpeedDistribution N_E = new FullSpeedDistribution();
		public final FullSpeedDistribution S_W = new FullSpeedDistribution();
	}

	/**
	 * Receives the vehicles and puts their speeds in the distributions. The speed limit is the
	 * station's speedlimit label, or for one way the label of its first channel that has one.
	 */
	public static class FullSpeedResults implements RawTrafficDataFileDecoderCallback {
		public final SpeedDistributionsByDirection distribution = new SpeedDistributionsByDirection();
		private RawTrafficDataHeader header;

		@Override
		public boolean onHeader(RawTrafficDataHeader value) {
			// Set before the labels are read, as speedLimitKph takes the file's units from it.
			header = value;
			double station = speedLimitKph(header.S.SL.getStationLabel(StationLabelElementField.speedlimit));
			distribution.NSEW.speedLimitKph = station;
			distribution.N_E.speedLimitKph = station;
			distribution.S_W.speedLimitKph = station;
			// Marks which way already has a channel limit, so only the first channel with one
			// counts.
			boolean[] set = new boolean[2];
			for (ChannelData cd : header.getAllChannels()) {
				int way = way(cd.to1.getDir());
				double limit = speedLimitKph(header.S.SL.getChannelLabel(cd.getChannelID(), StationLabelElementField.speedlimit));
				// Channels with no positive limit or no defined direction leave the station limit
				// in place; NSEW always keeps it.
				if (way >= 0 && !set[way] && limit > 0) {
					(way == 0 ? distribution.N_E : distribution.S_W).speedLimitKph = limit;
					set[way] = true;
				}
			}
			return true;
		}

		@Override
		public RawTrafficDataHeader getHeader() {
			return header;
		}

		@Override
		public boolean addTally(VehicleTallyRec tly) {
			return true;
		}

		@Override
		public boolean addObservation(VehicleRec obs) {
			// Vehicles without a positive speed are left out of every distribution.
			if (obs.speedKph <= 0) {
				return true;
			}
			distribution.NSEW.add(obs.speedKph);
			ChannelData cd = header.getChannel(obs.channelID);
			// A channel missing from the header, or one with an undefined direction, counts only
			// in NSEW.
			int way = cd != null ? way(cd.to1.getDir()) : -1;
			if (way == 0) {
				distribution.N_E.add(obs.speedKph);
			} else if (way == 1) {
				distribution.S_W.add(obs.speedKph);
			}
			return true;
		}

		@Override
		public boolean addMonitoringEvent(MonitoringEventRec evt) {
			return true;
		}

		@Override
		public void close() {
		}

		/**
		 * @param label the limit in the file's speed unit, or null
		 */
		private double speedLimitKph(String label) {
			// 0 means no limit, so the over-limit fractions read 0; a label that is not a number
			// is treated the same way.
			if (label == null || label.trim().isEmpty()) {
				return 0;
			}
			try {
				return StationLabelElementField.speedlimit.getUnitConverter(header.F.FU).toMetric(Double.parseDouble(label.trim()));
			} catch (NumberFormatException ex) {
				return 0;
			}
		}

		/**
		 * @return 0 north or east, 1 south or west, -1 undefined
		 */
		private static int way(ChannelDirEnum dir) {
			// North west counts with north or east, and south east with south or west.
			switch (dir) {
			case nw:
			case n:
			case ne:
			case e:
				return 0;
			case se:
			case s:
			case sw:
			case w:
				return 1;
			default:
				return -1;
			}
		}
	}

	public FragmentComputationOptions createComputationOptions() {
		return new FragmentComputationOptions(FRAGMENT_ID);
	}

	/**
	 * @param fileName the name of the data the receiver will read
	 * @param options the options from createComputationOptions; this report has no settings
	 * @return a receiver that computes the statistics of the vehicles it receives
	 */
	public RawTrafficDataFileDecoderCallback newReceiver(RawTrafficDataFilename fileName, FragmentComputationOptions options) {
		// A new receiver for each call, so every file gets fresh distributions; options are not
		// used.
		return new FullSpeedResults();
	}
}
