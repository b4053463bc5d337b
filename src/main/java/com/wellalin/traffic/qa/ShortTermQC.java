/*
 * Runs the quality checks on one short-term survey analysis and collects their levels in a
 * ShortTermQCChecklist. The constructor first chooses the growth bands in the shared benchmarks
 * according to the configured option. computeQC then applies the ShortTermQCRule checks in a fixed
 * order through analyzeRule, which records only non-ok levels, and overrides some entries with its
 * own duration and year checks. An error on whether data was filed ends the run early, and some
 * later rules run only if an earlier one did not fail.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.processor.ShortTermSurveyAnalysis;
import com.wellalin.traffic.ps.PsBands;

public class ShortTermQC
{
	public class ShortTermQCParameters {
		public int[] MinMaxHistoricVolume = new int[] {-1, -1};
		public int[] MinMaxCurrentVolume = new int[] {-1, -1};
	}

	private ShortTermQCBenchmarks benchmarks;

    public ShortTermQC(ShortTermQCBenchmarks benchmarks, PsBands psBands) throws Exception
    {
        // The benchmarks object is changed in place, so its growth bands change for any other
        // holder of it too. The cast throws ClassCastException if the named group set is of
        // another type.
        this.benchmarks = benchmarks;
        
        /* Select the growth bands for the configured option */
        switch (benchmarks.growthCheckUsesOption) {
            case ixnoro:
                benchmarks.growthBands = (ShortTermGrowthWarningBandSet) psBands.getVolumeGroupSet("_mndotstqc");
                break;
            case garrotix:
                benchmarks.growthBands = (ShortTermGrowthWarningBandSet) psBands.getVolumeGroupSet("_ncdotstqc");
                break;
            default:
                // keep the growth bands already in the benchmarks
                break;
        }
    }

	/**
	 * Returns -1 when too few hours were counted, 1 when more than the scheduled hours plus the
	 * maxhourstol tolerance, and 0 otherwise. With 48 scheduled and a tolerance of 4, 47 gives -1,
	 * 52 gives 0 and 53 gives 1.
	 */
	public int checkSurveyDuration(int hoursCounted, int scheduledHours)
    {
        if (hoursCounted < scheduledHours) return -1;

        if (hoursCounted > (scheduledHours + ShortTermQCParamData.maxhourstol.asInt(benchmarks))) return 1;

        return 0;
    }

	/**
	 * Inverts the year check, so true means the check failed.
	 */
	public boolean correctYearForEstimate_Error(boolean correctYearForEstimate) {
		return ! correctYearForEstimate;
	}

    /**
     *
     * @param vol_hours the survey analysis to check
     * @return
     */
    public ShortTermQCChecklist computeQC(ShortTermSurveyAnalysis vol_hours)
    {
        ShortTermQCChecklist result = new ShortTermQCChecklist();
        analyzeRule(ShortTermQCRule.FieldTechComment, vol_hours, result);

        EnumQCErrorLevel err = analyzeRule(ShortTermQCRule.DataFiledReturned, vol_hours, result);

        // Without returned data the later rules are not run, so the checklist holds only the
        // comment and filing results.
        if (err == EnumQCErrorLevel.error) return result;

        analyzeRule(ShortTermQCRule.DataTimeliness, vol_hours, result);
        // check if hours exist
        err = analyzeRule(ShortTermQCRule.BelowMinHours, vol_hours, result);

        // The duration check runs only if BelowMinHours did not fail and a survey exists. Its
        // result overrides whatever analyzeRule stored for BelowMinHours.
        if ((err != EnumQCErrorLevel.error) && (vol_hours.hasSurvey())) {
            int durationStatus = checkSurveyDuration(vol_hours.getHours(), vol_hours.getSurvey().getDurationHours());

            switch (durationStatus) {
                case -1:
                    result.set(ShortTermQCRule.BelowMinHours, EnumQCErrorLevel.error);
                    break;

                case 0: // success
                    // Both hour rules are set to ok explicitly, replacing any warning
                    // BelowMinHours recorded.
                    result.set(ShortTermQCRule.BelowMinHours, EnumQCErrorLevel.ok);
                    result.set(ShortTermQCRule.AboveMaxHours, EnumQCErrorLevel.ok);
                    break;

                case 1:
                    result.set(ShortTermQCRule.AboveMaxHours, EnumQCErrorLevel.error);
                    break;
            }
        }

        analyzeRule(ShortTermQCRule.BelowMinAADT, vol_hours, result);
        err = analyzeRule(ShortTermQCRule.FileAndStationDirsDontMatch, vol_hours, result);

        // DirSplitAllVehicles runs only when the direction-match rule did not report an error.
        if (err != EnumQCErrorLevel.error) analyzeRule(ShortTermQCRule.DirSplitAllVehicles, vol_hours, result);

        // A year of 0 or less is taken as no previous AADT, so the year-correction and change
        // checks are skipped.
        if (vol_hours.previousAADT.AADTYear > 0) {
            boolean correctYearForEstimate_Error = correctYearForEstimate_Error(vol_hours.correctYearForEstimate());

            if (correctYearForEstimate_Error) result.set(ShortTermQCRule.CorrectYearForEstimate, EnumQCErrorLevel.error);

            analyzeRule(ShortTermQCRule.PreviousAADTChange, vol_hours, result);
        }

        analyzeRule(ShortTermQCRule.MaxTruckFraction, vol_hours, result);
        analyzeRule(ShortTermQCRule.AboveMaxErrorClass, vol_hours, result);
        analyzeRule(ShortTermQCRule.DirSplitTrucks, vol_hours, result);
        analyzeRule(ShortTermQCRule.PreviousTruckChange, vol_hours, result);

        analyzeRule(ShortTermQCRule.ProhibitedDay, vol_hours, result);
        analyzeRule(ShortTermQCRule.ZeroDuringDay, vol_hours, result);

        return result;
    }

    /**
     * Carry out the calculation (and ignore 'ok' results).
     * @param rule
     * @param inputs
     * @param result
     * @return 
     */
    private EnumQCErrorLevel analyzeRule(ShortTermQCRule rule, ShortTermSurveyAnalysis inputs, ShortTermQCChecklist result)
    {
        // Levels whose ID is 0 or less are not stored, so a rule absent from the checklist stands
        // for that level. The level is still returned so computeQC can branch on it.
        EnumQCErrorLevel qcResult = rule.analyze(inputs, benchmarks);

        if (qcResult.getID() > 0) result.set(rule, qcResult);

        return qcResult;
    }
}
