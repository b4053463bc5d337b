package solvedex.formats.reports.numeric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import solvedex.formats.reports.AxisNumericData;
import solvedex.formats.reports.DimensionScale;
import solvedex.formats.reports.FragmentComputationOptions;
import solvedex.formats.reports.NumericReportData;
import solvedex.formats.units.EnumMassUnit;
import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleGroupRec;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.ObservationClassifier;

/**
 * The load spectrum of one type of axle group, by channel: how many axle groups of that number of
 * axles weighed in each 1 tonne (or, in US customary units, 1 kip) bin from 0 to 50, and key
 * statistics of the spectrum for quality control. A group's load is its recorded mass, else the
 * sum of its axles' masses; a vehicle with no recorded groups is grouped by its axle spacings.
 */
public class channel_count_agroupmass {

	public static final String FRAGMENT_ID = "channel_count_agroupmass";
	/** the number of mass bins, each one unit (tonne or kip) wide */
	public static final int NUMBER_OF_BINS = 50;
	/** axles closer than this, in meters, are one group */
	private static final double GROUP_SPACING_METERS = 2.5;

	public static class Options {
		/** classifies vehicles that have no class yet; none when null */
		public ObservationClassifier classifier;
		/** the number of axles of the groups counted, e.g. 2 for tandems */
		public int groupTypeID = 1;
		/**
		 * Empty means every class; useAllClasses empties it.
		 */
		private final Set<Integer> classIDs = new HashSet<Integer>();
		/**
		 * kg bins in tonnes; lb bins in kips.
		 */
		private EnumMassUnit unit = EnumMassUnit.kg;

		/**
		 * Counts the groups of vehicles of every class.
		 */
		public void useAllClasses() {
			classIDs.clear();
		}

		/**
		 * Bins in kips (1000 lb) and takes the thresholds of the statistics in pounds.
		 */
		public void setUSCustomary() {
			unit = EnumMassUnit.lb;
		}

		boolean includes(int classID) {
			return classIDs.isEmpty() || classIDs.contains(classID);
		}
	}

	/**
	 * Key statistics of the spectrum of one channel. Percentages are of the groups counted, and
	 * the thresholds are those of the units the spectrum was made in: light loads below 2.5 tonnes
	 * or 5 kips, heavy loads above 10 tonnes or 20 kips.
	 */
	public static class KeyQCStats_ChannelX {
		public final int channelID;
		private final boolean metric;
		private final int[] bins = new int[NUMBER_OF_BINS];
		private int count;
		private int light;
		private int heavy;
		/**
		 * Kept in kg whatever the unit, so averageKg needs no conversion.
		 */
		private double sumKg;

		KeyQCStats_ChannelX(int channelID, boolean metric) {
			this.channelID = channelID;
			this.metric = metric;
		}

		void add(double massKg) {
			// e.g. 12,345 kg is 12.345 tonnes, or 27.2 kips in US units.
			double inUnits = (metric ? massKg : EnumMassUnit.lb.toNative(massKg)) / 1000.0;
			// The floor gives the bin, and loads of 50 units or more go into the last bin. Masses
			// are always positive, so the index is never negative.
			bins[Math.min(NUMBER_OF_BINS - 1, (int) Math.floor(inUnits))]++;
			count++;
			sumKg += massKg;
			// Both thresholds are strict: exactly 2.5 t is not light, and exactly 10 t is not
			// heavy.
			if (inUnits < (metric ? 2.5 : 5)) {
				light++;
			}
			if (inUnits > (metric ? 10 : 20)) {
				heavy++;
			}
		}

		/** @return percent of the loads below 2.5 tonnes or 5 kips */
		public Number pctMin() {
			return pct(light);
		}

		/** @return percent of the loads above 10 tonnes or 20 kips */
		public Number pctMax() {
			return pct(heavy);
		}

		/** @return the bin with the most loads, which is also its lower end in tonnes or kips */
		public Number getPeakLoadBin() {
			int peak = 0;
			// Ties go to the lowest bin; with no loads, the peak is bin 0.
			for (int i = 1; i < bins.length; i++) {
				if (bins[i] > bins[peak]) {
					peak = i;
				}
			}
			return peak;
		}

		/** @return percent of the loads in the peak bin */
		public Number getPeakLoadPct() {
			return pct(bins[getPeakLoadBin().intValue()]);
		}

		/** @return the average load in kg */
		public Number averageKg() {
			return count > 0 ? sumKg / count : 0.0;
		}

		/** @return the average load in pounds */
		public Number averageLb() {
			return EnumMassUnit.lb.toNative(averageKg().doubleValue());
		}

		private Number pct(int n) {
			// Without loads, percentages are 0 rather than NaN.
			return count > 0 ? 100.0 * n / count : 0.0;
		}
	}

	public final Options options = new Options();
	/** the statistics of each channel, made by doCreate */
	public final List<KeyQCStats_ChannelX> keyStats = new ArrayList<KeyQCStats_ChannelX>();
	private FragmentComputationOptions computationOptions;

	/**
	 * @return true when the data has vehicles with axle masses, so the report can be made
	 */
	public boolean doInit(RawTrafficDataFilename fileName, RawTrafficData data, FragmentComputationOptions computationOptions) {
		this.computationOptions = computationOptions;
		// Needs vehicles and the amass axle field in the header.
		return data.numberOfObservations() > 0 && data.header.VA.contains(AxleFieldsEnum.amass);
	}

	/**
	 * @return the spectra, one series per channel keyed "sc_" and the channel ID
	 */
	public NumericReportData doCreate(RawTrafficDataFilename fileName, RawTrafficData data) {
		boolean metric = options.unit == EnumMassUnit.kg;
		// The TreeMap keeps channels in ascending ID order, which sets the order of keyStats and
		// of the series.
		TreeMap<Integer, KeyQCStats_ChannelX> byChannel = new TreeMap<Integer, KeyQCStats_ChannelX>();
		for (VehicleRec v : data.observations()) {
			// Only vehicles without a class (0 or less) are classified; the classifier changes the
			// record itself.
			if (options.classifier != null && v.getTCValue() <= 0) {
				options.classifier.apply(v);
			}
			// Vehicles with no axles create no channel. Any other vehicle of an included class
			// does, even if none of its groups match, which gives a series of zeros.
			if (!options.includes(v.getTCValue()) || v.axles.isEmpty()) {
				continue;
			}
			KeyQCStats_ChannelX stats = byChannel.get(v.channelID);
			if (stats == null) {
				stats = new KeyQCStats_ChannelX(v.channelID, metric);
				byChannel.put(v.channelID, stats);
			}
			for (double massKg : groupMasses(v, options.groupTypeID)) {
				stats.add(massKg);
			}
		}
		// keyStats holds only the channels of the latest doCreate.
		keyStats.clear();
		keyStats.addAll(byChannel.values());

		String[] keys = new String[keyStats.size()];
		String[] descriptions = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			int channelID = keyStats.get(i).channelID;
			keys[i] = "sc_" + channelID;
			ChannelData cd = data.header.getChannel(channelID);
			// A channel missing from the header is described by its ID.
			descriptions[i] = cd != null ? cd.to1.getDir() + " lane " + cd.to1.lane : "channel " + channelID;
		}
		AxisNumericData x = new AxisNumericData(metric ? "Axle group mass (t)" : "Axle group mass (kips)", 0, NUMBER_OF_BINS, 1,
				WKAxisFieldEnum.mass.scale);
		// The report ID comes from the options given to doInit, else FRAGMENT_ID.
		String reportID = computationOptions != null ? computationOptions.fragmentID : FRAGMENT_ID;
		NumericReportData result = new NumericReportData(reportID, fileName.getStationID(), x, DimensionScale.Nominal, keys, descriptions);
		for (int i = 0; i < keys.length; i++) {
			int[] bins = keyStats.get(i).bins;
			for (int b = 0; b < bins.length; b++) {
				// Every bin is set, so an empty bin is 0, not a missing value.
				result.setValue(i, b, bins[b]);
			}
		}
		return result;
	}

	/**
	 * @return the loads of the vehicle's groups of that many axles
	 */
	private static List<Double> groupMasses(VehicleRec v, int axlesInGroup) {
		List<int[]> groups = new ArrayList<int[]>();
		// Recorded groups are added one for one and in order, so index g below matches axleGroups.
		if (v.axleGroups != null && !v.axleGroups.isEmpty()) {
			for (AxleGroupRec g : v.axleGroups) {
				groups.add(new int[] { g.firstAxle, g.lastAxle });
			}
		} else {
			int first = 0;
			// Runs up to axles.size() to close the last group. A spacing of 2.5 m or more on axle
			// i starts a new group there: spacings -, 4.0, 1.3 give a single axle, then a tandem.
			for (int i = 1; i <= v.axles.size(); i++) {
				if (i == v.axles.size() || v.axles.get(i).aspaceMeters >= GROUP_SPACING_METERS) {
					groups.add(new int[] { first, i - 1 });
					first = i;
				}
			}
		}
		List<Double> result = new ArrayList<Double>();
		for (int g = 0; g < groups.size(); g++) {
			int[] axles = groups.get(g);
			// Groups of another size, or groups reaching past the recorded axles, are skipped.
			if (axles[1] - axles[0] + 1 != axlesInGroup || axles[1] >= v.axles.size()) {
				continue;
			}
			double mass = v.axleGroups != null && !v.axleGroups.isEmpty() ? v.axleGroups.get(g).massKg() : 0;
			// A recorded group mass of 0 or less, and every group made from spacings, falls back
			// to the sum of its axle masses.
			if (mass <= 0) {
				for (int a = axles[0]; a <= axles[1]; a++) {
					mass += v.axles.get(a).amassKg;
				}
			}
			// Groups with no positive load are not counted at all.
			if (mass > 0) {
				result.add(mass);
			}
		}
		return result;
	}
}
