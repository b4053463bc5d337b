/*
 * Collects the quality checks for short-term traffic surveys as enum constants. Each constant maps
 * a ShortTermSurveyAnalysis and a ShortTermQCBenchmarks to an EnumQCErrorLevel through analyze.
 * Constants that override nothing fall back to the base methods at the end of the enum, which
 * report unknown, a null affected-data category, null parameters and availability true. Thresholds
 * are read from ShortTermQCParamData entries against the benchmarks, and getParams names the
 * entries a rule reads. Many rules return unknown rather than ok when their condition is not met,
 * so unknown does not only mean the rule was skipped.
 */
package com.wellalin.traffic.qa;

import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.DayHour;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.processor.ShortTermSurveyAnalysis;

/**
 * getIndex returns the ordinal and getId returns the constant name, so reordering constants shifts
 * indexes and renaming them changes ids.
 */
public enum ShortTermQCRule implements NameDescriptionInterface {

    FieldTechComment("Field technician comment") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // Any technician comment raises a warning; without one the rule stays unknown rather
            // than ok.
            if (vol_hours.getComments().hasComment()) {
                return EnumQCErrorLevel.warning;
            }
            return EnumQCErrorLevel.unknown;
        }
    },

    DataFiledReturned("No files returned") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // Errors only when both file counts are zero; a survey whose files all failed to load
            // still gets unknown here.
            if ((vol_hours.countLoadedFiles()==0) && (vol_hours.countNotLoadedFiles()==0)) {
                return EnumQCErrorLevel.error;
            }
            return EnumQCErrorLevel.unknown;
        }
    },

    DataTimeliness("Data not returned in specified period") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // Without a survey there is no month to compare, so the result is unknown.
            if (!vol_hours.hasSurvey()) { return EnumQCErrorLevel.unknown; }
            int monthDiff = vol_hours.calcMonthDiff();
            // Error tests run before the warning test, so an error always wins. The datasource
            // test alone makes it an error whenever the benchmark rules reject the survey's year
            // and month, whatever monthDiff is.
            if (checkDataTimeliness_Error(monthDiff, benchmarks)
                    || checkDataMatchesDatasource_Error(benchmarks.rules, vol_hours.getCurrentYear(), vol_hours.getCurrentMonth(), benchmarks.expectedYear)) {
                return EnumQCErrorLevel.error;
            }
            // Example with MAX_MONTH_DIFF {2, 4}: a monthDiff of -3 becomes 3, which is above 2
            // but not above 4, so the result is warning.
            if (checkDataTimeliness_Warning(monthDiff, benchmarks)) {
                return EnumQCErrorLevel.warning;
            }
            return EnumQCErrorLevel.ok;
        }

        public boolean checkDataTimeliness_Error(int monthDiff, ShortTermQCBenchmarks benchmarks) {
            // Index 1 holds the error limit and index 0 the warning limit; the absolute value
            // treats early and late surveys alike, and a difference equal to the limit passes.
            return Math.abs(monthDiff) > benchmarks.MAX_MONTH_DIFF[1];
        }

        public boolean checkDataTimeliness_Warning(int monthDiff, ShortTermQCBenchmarks benchmarks) {
            return Math.abs(monthDiff) > benchmarks.MAX_MONTH_DIFF[0];
        }

        public boolean checkDataMatchesDatasource_Error(AnnualStationStatisticsYearHistory.AnnualProcessRules rule, int yearOfData, int monthOfData, int yearOfDatasource) {
            // True means the annual process rules reject the survey's year and month.
            return !rule.getIsValid(yearOfData, monthOfData);
        }
    },

    BelowMinHours("Survey duration is too short") {

        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // Hours are converted to a DayHour and its total compared with minhours; a duration
            // equal to the minimum passes.
            DayHour daysHours = vol_hours.convertHoursToDayHours();
            if (daysHours.totalHours() < ShortTermQCParamData.minhours.asInt(benchmarks) ) {
                return EnumQCErrorLevel.error;
            }
            return EnumQCErrorLevel.unknown;
        }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.minhours };
        }

    },

    /**
     * No analyze override, so this rule always reports unknown; it only supplies its affected data
     * and the maxhourstol parameter.
     */
    AboveMaxHours("Duration is too long") {

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.maxhourstol };
        }

    },

    BelowMinAADT("AADT is below absolute minimum") {

        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // Only AADT strictly below min_aadt is an error; otherwise unknown, never ok.
            if (vol_hours.getAADT() < ShortTermQCParamData.min_aadt.asInt(benchmarks)) {
                return EnumQCErrorLevel.error;
            }
            return EnumQCErrorLevel.unknown;
        }

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.min_aadt };
        }

    },

    FileAndStationDirsDontMatch("File and station directions dont match") {

        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            if (!vol_hours.fileAndStationDirectionsMatch()) {
                return EnumQCErrorLevel.error;
            }
            return EnumQCErrorLevel.unknown;
        }

    },

    DirSplitAllVehicles("Directional volumes") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // A split is only computed with exactly two file directions; any other count yields
            // unknown.
            if (vol_hours.getNumberOfFileDirections() != 2) {
                return EnumQCErrorLevel.unknown;
            }
            double laneSplit = vol_hours.getLaneSplit();
            // Deviation from an even 0.5 split counts in both directions. Example with
            // max_spl_warn 0.1 and max_spl_err 0.2: a split of 0.62 deviates by 0.12, giving
            // warning; 0.25 deviates by 0.25, giving error.
            if (checkDirSplitAllVehicles_Error(laneSplit, benchmarks)) {
                return EnumQCErrorLevel.error;
            } else if (checkDirSplitAllVehicles_Warning(laneSplit, benchmarks)) {
                return EnumQCErrorLevel.warning;
            }
            return EnumQCErrorLevel.ok;
        }

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }

        public boolean checkDirSplitAllVehicles_Error(double dirSplit, ShortTermQCBenchmarks benchmarks) {
            return Math.abs(dirSplit - 0.5) > ShortTermQCParamData.max_spl_err.asDouble(benchmarks);
        }

        public boolean checkDirSplitAllVehicles_Warning(double dirSplit, ShortTermQCBenchmarks benchmarks) {
            return Math.abs(dirSplit - 0.5) > ShortTermQCParamData.max_spl_warn.asDouble(benchmarks);
        }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.max_spl_warn, ShortTermQCParamData.max_spl_err };
        }

    },

    DirSplitTrucks("Directional truck volumes") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // Runs only when trucks were present; a zero truck fraction yields unknown. This rule
            // has an error level only, no warning.
            if (vol_hours.getFractionTrucks() > 0) {
                double laneSplitTrucks = vol_hours.getLaneSplitTrucks();
                if (checkDirSplitTrucks_Error(laneSplitTrucks, benchmarks)) {
                    return EnumQCErrorLevel.error;
                }
            }
            return EnumQCErrorLevel.unknown;
        }

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.CLASS; }

        public boolean checkDirSplitTrucks_Error(double dirSplit, ShortTermQCBenchmarks benchmarks) {
            return Math.abs(dirSplit - 0.5) > ShortTermQCParamData.max_spl_trk_err.asDouble(benchmarks);
        }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.max_spl_trk_err };
        }

    },
    
    /**
     * Empty body, so analyze falls back to the base method and always returns unknown.
     */
    CorrectYearForEstimate("Data has already been computed for this year") {


    },

    PreviousAADTChange("Change from previous volume") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // The previous survey's AADT selects the growth band, while growthFactorVolume
            // supplies the change being judged.
            double aadt = vol_hours.previousAADT.AADT;
            double growthFactorVolume = vol_hours.growthFactorVolume();
            // With growth bands configured, the band for the previous AADT decides the level
            // itself, and an AADT that falls in no band is a warning. Without bands, fixed
            // thresholds apply instead.
            if (benchmarks.growthBands != null) {
                ShortTermGrowthWarningBandSet.GrowthWarningBand gwb = benchmarks.growthBands.getWarningBand(aadt);
                if (gwb != null) {
                    return gwb.getErrorLevel(growthFactorVolume);
                } else {
                    return EnumQCErrorLevel.warning;
                }
            } else {
                // Taking the absolute value treats growth and decline alike. Example with
                // max_chg_warn 0.2 and max_chg_err 0.5: a factor of -0.3 becomes 0.3, giving
                // warning.
                growthFactorVolume = Math.abs(growthFactorVolume);
                if (growthFactorVolume > ShortTermQCParamData.max_chg_err.asDouble(benchmarks)) {
                    return EnumQCErrorLevel.error;
                } else if (growthFactorVolume > ShortTermQCParamData.max_chg_warn.asDouble(benchmarks)) {
                    return EnumQCErrorLevel.warning;
                }
                return EnumQCErrorLevel.ok;
            }
        }

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.usefixedvals, ShortTermQCParamData.max_chg_warn, ShortTermQCParamData.max_chg_err };
        }

    },

    PreviousTruckChange("Change from previous truck volume") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // Needs a positive previous year and a positive previous truck AADT, otherwise
            // unknown; this rule raises a warning at most.
            if ((vol_hours.previousAADT.AADTYear > 0) && (vol_hours.previousAADT.AADTT > 0)) {
                if (maxGrowthTrucks_Warning( 
                        vol_hours.getAADTT(), vol_hours.growthFactorTrucks(),  benchmarks)) {
                    return EnumQCErrorLevel.warning;
                }
                return EnumQCErrorLevel.ok;
            }
            return EnumQCErrorLevel.unknown;
        }

        public boolean maxGrowthTrucks_Warning(double aadtt, double growthFactorVolume, ShortTermQCBenchmarks benchmarks) {                         
            return Math.abs(growthFactorVolume) > ShortTermQCParamData.max_chg_trk_warn.asDouble(benchmarks);
        }

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.CLASS; }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.max_chg_trk_warn };
        }

    },

    MaxTruckFraction("Unusual truck percentages") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            if (vol_hours.getFractionTrucks() > ShortTermQCParamData.max_frac_trk_warn.asDouble(benchmarks)) {
                // Returns the level stored on the max_frac_trk_warn parameter rather than a fixed
                // level, so the parameter data sets the severity.
                return ShortTermQCParamData.max_frac_trk_warn.errorType;
            }
            return EnumQCErrorLevel.ok;
        }

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.CLASS; }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.max_frac_trk_warn };
        }
    },

    AboveMaxErrorClass("Too many classified errors") {
        @Override
        public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis vol_hours, ShortTermQCBenchmarks benchmarks) {
            // A fraction above max_err_frac_warn gives warning; otherwise unknown.
            if (vol_hours.getFractionUnclassified() > ShortTermQCParamData.max_err_frac_warn.asDouble(benchmarks)) {
                return EnumQCErrorLevel.warning;
            }
            return EnumQCErrorLevel.unknown;
        }

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.CLASS; }

        @Override
        public ShortTermQCParamData[] getParams() {
            return new ShortTermQCParamData[] { ShortTermQCParamData.max_err_frac_warn };
        }

    },

    MidnightNoonRatio("Midnight to noon volume ratio") {

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }

    	// Marked unavailable, and with no analyze override it would only report unknown.
    	@Override
    	public boolean isAvailable() { return false; }
    
    },

    MaximumHourlyVolume("Maximum hourly volume exceeded") {

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }

    	@Override
    	public boolean isAvailable() { return false; }
    
    },

    ProhibitedDay("Count made on a weekend or other prohibited day") {

        @Override
    	public boolean isAvailable() { return false; }
    
    },

    ZeroDuringDay("Hour with zero volume during the day") {

        @Override
        public AlertAffectedData getAffectedData() { return AlertAffectedData.VOLUME; }

        @Override
    	public boolean isAvailable() { return false; }
    
    },


;

// enum members------------------------------------
    private String desc;

    @Override
    public String getId() { return this.name(); }

    @Override
    public String getDescription() { return desc; }

    public int getIndex() { return ordinal(); }

    ShortTermQCRule(String desc) {
        this.desc = desc;
    }

    /**
     * Default for constants without their own check: always unknown.
     */
    public EnumQCErrorLevel analyze(ShortTermSurveyAnalysis inputs, ShortTermQCBenchmarks benchmarks) {
        return EnumQCErrorLevel.unknown;
    }

    /**
     * Returns null, not a category, for rules that don't override it.
     */
    public AlertAffectedData getAffectedData() { return null; }

    /**
     * Returns null, not an empty array, for rules that don't override it.
     */
    public ShortTermQCParamData[] getParams() { return null; }

    public boolean isAvailable() { return true; }

}
