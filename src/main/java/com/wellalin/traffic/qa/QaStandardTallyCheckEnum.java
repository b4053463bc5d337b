/*
 * Defines four tally QA tests, each keyed by the result property name it reports under. Each
 * constant's passed method compares observed input properties, and for time sequence the weekday
 * rules of the clock, against benchmark limits.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.TimeUtils;

public enum QaStandardTallyCheckEnum {

	TLY_SPEED("wimnet.qa.test.numtlyspeederrors.result") {
		public boolean passed(RecognisedInputProperties in, HumanActivityClock hac, RecognisedBenchmarkProperties comp) {
			int speederrors = in.numberOverSpeedThreshTly() + in.numberUnderSpeedThreshTly();
			// fraction of hours with speed errors
			return ((double) speederrors / in.numberHours()) <= comp.getFractionSpeedErrorsTly();
		}
	},

	TLY_TIME_SEQUENCE("wimnet.qa.test.numtlytimeerrors.result") {
		public boolean passed(RecognisedInputProperties in, HumanActivityClock hac, RecognisedBenchmarkProperties comp) {
			int peakHourErrors = getPeakHourError(in, hac);
			// Any single bounds, sequence or peak-hour error fails the test.
			int tly_timeerrors = in.timeBoundsTly() + in.timeSeqTly() + peakHourErrors;
			return tly_timeerrors < 1;
		}

		private int getPeakHourError(RecognisedInputProperties in, HumanActivityClock hac) {
			final int MIN_DAY_VOL = 0;
			int peakHourErrors = 0;
			int[] dowValues = in.peakHourDOW();
			for (int i = 1; i <= 7; i++) {
				// Days run 1 to 7 against array slots 0 to 6; only weekdays with a positive value
				// are judged against the allowed peak-hour range.
				if (hac.isWeekday(i) && dowValues[i - 1] > MIN_DAY_VOL) {
					boolean dayPasses = dowValues[i - 1] >= in.peakHourRangeMin()
							&& dowValues[i - 1] <= in.peakHourRangeMax();
					if (!dayPasses) {
						peakHourErrors++;
					}
				}
			}
			return peakHourErrors;
		}
	},

	TLY_GAPS("wimnet.qa.test.timegap.result") {
		public boolean passed(RecognisedInputProperties in, HumanActivityClock hac, RecognisedBenchmarkProperties comp) {
			double longestAllowedGapHrs = comp.getLongestGapTimeTlyHrs();
			// A zero limit turns this check off.
			if (longestAllowedGapHrs == 0) {
				return true; // check always passes.
			}
			long longestGapMSecs = in.longestGap();
			// The hour limit is converted to milliseconds to match the gap's unit.
			return longestGapMSecs <= longestAllowedGapHrs * TimeUtils.MSEC_IN_HOUR;
		}
	},

	OVERLAP("wimnet.qa.test.overlap.result") {
		public boolean passed(RecognisedInputProperties in, HumanActivityClock hac, RecognisedBenchmarkProperties comp) {
			return in.overlappingRecords() == 0;
		}
	};

    abstract public boolean passed(RecognisedInputProperties in, HumanActivityClock hac, RecognisedBenchmarkProperties comp);
    public final String resultString;

    private QaStandardTallyCheckEnum(String resultStr) {
        this.resultString = resultStr;
    }

}
