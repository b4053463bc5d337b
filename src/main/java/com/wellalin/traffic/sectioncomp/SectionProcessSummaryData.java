package com.wellalin.traffic.sectioncomp;

/**
 * Summarizes the status of the segments on the network.
 *
 */
public class SectionProcessSummaryData {
	public final int year;
	public SectionProcessSummaryData(final int year) {
		this.year = year;
	}
	private SectionProcessSummaryDataRec onSys = new SectionProcessSummaryDataRec("On System");
	private SectionProcessSummaryDataRec offSys = new SectionProcessSummaryDataRec("Off System");
	public SectionProcessSummaryDataRec getOnSystem() {
		return onSys;
	}
	public SectionProcessSummaryDataRec getOffSystem() {
		return offSys;
	}
	/**
	 * Builds a new record on each call by summing the on-system and off-system records; changing
	 * the result does not change either of them.
	 */
	public SectionProcessSummaryDataRec getTotalSystem() {
		final SectionProcessSummaryDataRec result = new SectionProcessSummaryDataRec("Reportable Network");
		result.add(onSys);
		result.add(offSys);
		return result;
	}
	
	public static enum StationPubDataOnNetworkType {
		nonunique, unique, none;
	}
	/** the number of reportable segments that have no computed AADT for the given computation type */
	public final int[] segments_with_nomethod = new int[VCW.values().length];
	public static enum ErrorCondition {
		zero_length, null_hwy, null_region;
	}
	public class SectionProcessSummaryDataRec {
		private SectionProcessSummaryDataRec(final String systemName) {
			this.systemName = systemName;
		}
		
		public void setError(final ErrorCondition ec, final int count) {
			this.errors[ec.ordinal()] = count;
		}

		public final String systemName;
		/** the total length of the data, may be more than what is reportable but not that is available to use as a denominator for a reportable percents */
		public double lengthKm;
		/** the number of segments */
		public int segments;
		/** the number of segments that where altered for the first time this year (in the internal segments table) */
		public int segments_Changed;
		/** the number of segments left to add to the internal segments table */
		public int segments_Missing;
		/** the number of segments that can be computed or left un-computed on purpose */
		public int segments_Reportable;
		/** the segment length associated with the change or the missing values */
		public double segments_distanceKm;
		/** count items in the segment table */
		public final int[] errors = new int[ErrorCondition.values().length];
		/** for each category, the number of segments that can be assigned to any computation type */
		public int[] segments_with_datatype = new int[VCW.values().length];
		public void setSegmentsWithDataType(final VCW vcw, final int count) {
			this.segments_with_datatype[vcw.ordinal()] = count;
		}
		private int[][] compTypes = new int[ComputeSectionAlgorithmEnum.values().length][VCW.values().length];
		/**
		 * The ignored count is not stored. It is derived as the segments left over after all other
		 * methods, for example 100 segments with 70 assigned give 30.
		 */
		public int countSegmentComputationMethod(final ComputeSectionAlgorithmEnum alg, final VCW vcw) {
			if (alg == ComputeSectionAlgorithmEnum.ignored) {
				return this.getSegmentsWithNoComputationMethod(vcw);
			} else {
				return compTypes[alg.ordinal()][vcw.ordinal()];
			}
		}
		/**
		 * Calls countSegmentComputationMethod only for methods other than ignored, so the two
		 * methods cannot recurse into each other.
		 */
		private int getSegmentsWithNoComputationMethod(final VCW vcw) {
			int totalNotIncludingIgnored = 0;
			for (ComputeSectionAlgorithmEnum alg:ComputeSectionAlgorithmEnum.values()) {
				if (alg != ComputeSectionAlgorithmEnum.ignored) {
					totalNotIncludingIgnored += this.countSegmentComputationMethod(alg, vcw);
				}
			}
			return this.segments - totalNotIncludingIgnored;
		}

		/**
		 * Get the total number of segments assigned to any computation method for the given category.
		 */
		public int countSegmentComputationMethodTotal(final VCW vcw) {
			int result = 0;
			for (ComputeSectionAlgorithmEnum alg:ComputeSectionAlgorithmEnum.values()) {
				// This includes whatever count is stored for ignored, which can differ from the
				// derived value returned by countSegmentComputationMethod.
				result += this.compTypes[alg.ordinal()][vcw.ordinal()];
			}
			return result;
		}

		public void setSegmentComputationMethod(final ComputeSectionAlgorithmEnum alg, final VCW cat, final int number) {
			this.compTypes[alg.ordinal()][cat.ordinal()] = number;
		}
		/**
		 * Adds every counter and array element-wise into this record; used only to build the total
		 * record.
		 */
		private void add(final SectionProcessSummaryDataRec other) {
			lengthKm += other.lengthKm;
			segments += other.segments;
			segments_Changed += other.segments_Changed;
			segments_Reportable += other.segments_Reportable;
			segments_Missing += other.segments_Missing;
			for (ComputeSectionAlgorithmEnum t:ComputeSectionAlgorithmEnum.values()) {
				for (VCW vcw:VCW.values()) {
					this.compTypes[t.ordinal()][vcw.ordinal()] += other.compTypes[t.ordinal()][vcw.ordinal()];
				}
			}
			for (VCW vcw:VCW.values()) {
				this.segments_with_datatype[vcw.ordinal()] += other.segments_with_datatype[vcw.ordinal()];
			}
			segments_distanceKm += other.segments_distanceKm;
			for (final ErrorCondition e:ErrorCondition.values()) {
				errors[e.ordinal()] += other.errors[e.ordinal()];
			}
		}
	}
	/** the station counts of every category in both rows, summed */
	public int totalStations() {
		int result = 0;
		for (int i=0;i<2;i++){
			for (VCW vcw:VCW.values()) {
				result += this.stations_with_datatype[i][vcw.ordinal()];
			}
		}
		return result;
	}
	
	/** total number of stations that have unique or non-unique publications, so these are stations that could be used to compute an AADT value */
	public final int[][] stations_with_datatype = new int[2][VCW.values().length];
}
