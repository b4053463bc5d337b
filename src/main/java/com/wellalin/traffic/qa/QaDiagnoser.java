package com.wellalin.traffic.qa;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.queries.FileReadersQuery;

import java.util.Properties;

/**
 * Diagnoses vehicle and tally data.
 *
 * Diagnosis is done by comparing observed input values with benchmark values
 * for the station, falling back to defaults for the device type.
 *
 */
public class QaDiagnoser {

    // Diagnosis result constants
    public static final String DIAGNOSIS_PASSED = "ok";
    /**
     * Every check result property holds either this value or DIAGNOSIS_PASSED, through format().
     */
    public static final String DIAGNOSIS_FAILED = "failed";

    // Standard observation properties...
    public static final String OBS_STRING = "qa.obs.";
    /**
     * Prefix for all diagnosis result keys. getVENDOR_CODE relies on it to parse vendor code keys.
     */
    public static final String DIAGNOSTICS_STRING = "wimnet.qa.test.";

// Time-based attributes...
    public static final String TIME_BOUNDS_TLY = OBS_STRING + "timeboundstly";
    //TIME_BOUNDS - indicate allowable tally time error as % of counts
    public static final String TIME_SEQ_TLY = OBS_STRING + "timeseqtly";
    //TIME_SEQ - indicate allowable tally time sequencing error as % of counts
    public static final String TIME_OVERLAP = OBS_STRING + "overlap";
    // Maximum allowable time overlap (s)
    public static final String PEAK_HOUR_MIN = OBS_STRING + "phmin";
    //Minimum possible hour for diurnal peak
    public static final String PEAK_HOUR_MAX = OBS_STRING + "phmax";
    //Maximum possible hour for diurnal peak
    public static final String LONGEST_GAP_TLY = OBS_STRING + "tlylongestgap";
    // Maximum allowable time gap (s)
    // Tally speed attributes...
    public static final String UNDER_SPEED_TLY = OBS_STRING + "underspeedthreshtly";
    // Minimum allowable tally vehicle speed threshold MINSPEED
    public static final String OVER_SPEED_TLY = OBS_STRING + "overspeedthreshtly";
    // Maximum allowable tally vehicle speed threshold MAXSPEED
    public static final String IGNORE_SPEED_TLY = OBS_STRING + "tlyignorespeed";
    // Vehicles with tally speed <= this are ignored IGNORESPEED
    public static final String EXCLUDE_DUPLICATES_TLY = OBS_STRING + "tlyexcludeduplicates";
    // Ignore duplicate tally EXCLUDESPLITS
    public static final String EXCLUDE_FAILS_TLY = OBS_STRING + "tlyexcludefailures";
    // Ignore tally on vendor codes EXCLUDEFAILS
// Time-based attributes...
    public static final String TIME_BOUNDS_VEH = OBS_STRING + "timebounds";
    //TIME_BOUNDS - indicate allowable veh time error as % of counts
    public static final String TIME_SEQ_VEH = OBS_STRING + "timeseq";
    //TIME_SEQ - indicate allowable veh time sequencing error as % of counts
// Vehicle mass attributes...
    public static final String IGNORE_MASS_VEH = OBS_STRING + "ignoremass";
    // Ignore Vehicles with mass < this IGNOREMASS
    public static final String UNDER_MASS = OBS_STRING + "undermassthresh";
    //Minimum allowable vehicle mass threshold MINMASS
    public static final String OVER_MASS = OBS_STRING + "overmassthresh";
    //Maximum allowable vehicle mass threshold MAXMASS
// Vehicle speed attributes...
    public static final String UNDER_SPEED = OBS_STRING + "underspeedthresh";
    // Minimum allowable vehicle speed threshold MINSPEED
    public static final String OVER_SPEED = OBS_STRING + "overspeedthresh";
    // Maximum allowable vehicle speed threshold MAXSPEED
    public static final String IGNORE_SPEED_VEH = OBS_STRING + "ignorespeed";
    // Vehicles with speed <= this are ignored IGNORESPEED
    public static final String EXCLUDE_FAILS_VEH = OBS_STRING + "excludefailures";
    // Vehicles with these vendor codes will be ignored EXCLUDEFAILS
// Vehicle classification attributes...
    public static final String UNDER_LENGTH = OBS_STRING + "underlengththresh";
    // Minimum allowable axle length MINLENGTH
    public static final String OVER_LENGTH = OBS_STRING + "overlengththresh";
    // Maximum allowable axle length MAXLENGTH
    public static final String UNDER_LENGTH_WBASE =
            OBS_STRING + "underwbasethresh";
    // Minimum allowable wheelbase length MINWBASE
    public static final String OVER_LENGTH_WBASE =
            OBS_STRING + "overwbasethresh";
    // Maximum allowable wheelbase length MAXWBASE
    public static final String MIN_AXLES = OBS_STRING + "minaxles";
    // Minimum number of axles. MINAXLES
    public static final String MAX_AXLES = OBS_STRING + "maxaxles";
    // Maximum number of axles. MAXAXLES
    public static final String CONCAT = OBS_STRING + "concat";
    // Measure concatenation MEASCONCAT
    public static final String DECONCAT = OBS_STRING + "deconcat";
    // Measure Deconcatenation MEASDECONCAT
    public static final String SHRINK = OBS_STRING + "shrink";
    // Measure shrinkage MEASSHRINK

    public static final String NONZERO_STATUS = OBS_STRING + "numnonzerostatus";
    // Number of non-zero status
    public static final String ERRORCLASS = OBS_STRING + "errorclass";
    // Error class
    /*
    * Diagnosis test results --- the results of QA analysis --- are identified in
    * this list.
    * 
     */
    public static final String TIME_GAP_RESULT = DIAGNOSTICS_STRING +
            "timegap.result";
    // "ok", "failed" - maximum time gap acceptable?
    public static final String TIME_OVERLAP_RESULT =
            DIAGNOSTICS_STRING + "overlap.result"; // "ok", "failed" - overlap
    /**
     * Each result constant is a key in the Properties returned by evaluate(). A key is absent when
     * its check threw.
     */
    public static final String TIME_TLY_RESULT =
            DIAGNOSTICS_STRING + "numtlytimeerrors.result";
// "ok", "failed" - total tally time error acceptable?
    public static final String SPEED_ERROR_TLY_RESULT =
            DIAGNOSTICS_STRING + "numtlyspeederrors.result";
// "ok", "failed" - tally speed error acceptable?
    public static final String TIME_VEH_RESULT =
            DIAGNOSTICS_STRING + "numvehtimeerrors.result";
// "ok", "failed" - total veh time error acceptable?
    public static final String MASS_ERROR_RESULT =
            DIAGNOSTICS_STRING + "nummasserrors.result";
// "ok", "failed" - mass error acceptable?
    public static final String SPEED_ERROR_RESULT =
            DIAGNOSTICS_STRING + "numspeederrors.result";
// "ok", "failed" - speed error acceptable?
    public static final String CLASSIFICATION_ERROR_RESULT =
            DIAGNOSTICS_STRING + "numlengtherrors.result";
    // "ok", "failed" - classification error acceptable? lengtherr

    /*
    * CRDs in particular have some special attributes.
    */
    public static final String CRD_DETECTORFAULTS_RESULT = DIAGNOSTICS_STRING +
            "crd.detfaults.result"; // "ok", "failed" frac det faults allowed?
    public static final String CRD_A2D_RESULT = DIAGNOSTICS_STRING +
            "crd.a2d.result"; // "ok", "failed" a2d ranges over limit allowed?
    public static final String CRD_SENSORS_RESULT =
            DIAGNOSTICS_STRING + "crd.sensorcheck.result"; // "ok", "failed"

    public static final String CRD_STORAGE_ERROR_RESULT =
            DIAGNOSTICS_STRING + "crd.loggerstorage.result"; // "ok", "failed"

    public static final String CRD_TALLY_ERROR_RESULT =
            DIAGNOSTICS_STRING + "crd.tallyerrors.result"; // "ok", "failed"

    public static final String CRD_NONBASE64_ERROR_RESULT =
            DIAGNOSTICS_STRING + "crd.nonbase64errors.result"; // "ok", "failed"


// special result for HITRAC device
    public static final String HITRAC_NONZERO_VALIDITY_RESULT =
            DIAGNOSTICS_STRING + "hitrac.test.fracnonzerovalid.result"; // "ok", "failed" fraction of nonzero validity < allowed?


// special result for TIRTL device
    public static final String TIRTL_POOR_AXLE_RESULT =
            DIAGNOSTICS_STRING + "tirtl.pooraxle.result"; // "ok", "failed" fraction of poor axle percentage < allowed ?

// special result for MC text device
    public static final String MC_RHO_FAIL_RESULT =
            DIAGNOSTICS_STRING + "metro_text.rhofail.result"; // "ok", "failed" fraction of rho fails < allowed ?

    /**
     * A null property throws NullPointerException. Only keys under "qa.obs." count as
     * observations.
     */
    public static boolean isObservation(String property) {
        return property.startsWith(OBS_STRING);
    }

    /**
     * The day number is appended verbatim, e.g. dow 3 gives "qa.obs.peakhour_3".
     */
    public static final String PEAK_HOURS_TLY(int dow) {
        return OBS_STRING + "peakhour_" + dow;

    }

    /**
     * Same scheme as PEAK_HOURS_TLY, e.g. dow 3 gives "qa.obs.peakhourvol_3".
     */
    public static final String PEAK_HOURS_VOL_TLY(int dow) {
        return OBS_STRING + "peakhourvol_" + dow;

    }

    // Vendor code result properties
    private static String VCODE = DIAGNOSTICS_STRING + "vcode.";

    public static final String FRAC_VBV_CLASS_ERROR = "fraclengtherr";
    public static final String FRAC_VBV_SPEED_ERROR = "fracspeederr";
    public static final String FRAC_VBV_MASS_ERROR = "fracmasserr";
    public static final String FRAC_TLY_SPEED_ERROR = "fracspeederrtly";
    public static final String MAX_TIME_GAP_ERROR = "tlylongestgaphr";
    public static final String NUM_VBV_TIME_SEQ_ERROR = "numtimeseqveh";
    public static final String SHORTEST_TIME_GAP_VBV = "worsttimegap";
    public static final String DELIMITER = ",";

    /**
     * Built from the code's bit, e.g. bit 4 gives "wimnet.qa.test.vcode.4.result". getVENDOR_CODE
     * reverses this format.
     */
    public static final String VENDOR_CODE_RESULT(VehicleStatusRecordEnum vcode) {
        return VCODE + vcode.getBit() + ".result"; // "ok", "failed" fraction of vendor code events < allowed ?
    }

    /**
     * Observation key for a vendor code, e.g. bit 4 gives "qa.obs.vcode.4".
     */
    public static final String VENDOR_CODE_OBS(VehicleStatusRecordEnum vcode) {
        return OBS_STRING + "vcode." + vcode.getBit();
    }

    /**
     * Inverse of VENDOR_CODE_RESULT. Returns -1 when the key lacks the vendor prefix or ".result"
     * suffix, or when the middle part is not an integer.
     */
    public static final int getVENDOR_CODE(String vcodeResultStr) {
        if (vcodeResultStr.startsWith(VCODE) && vcodeResultStr.endsWith(".result")) {
            try {
                // Strips both the prefix and the suffix, e.g. "wimnet.qa.test.vcode.4.result"
                // gives "4".
                String vcodeID =
                        vcodeResultStr.substring(VCODE.length(), vcodeResultStr.length() - ".result".length());
                return Integer.parseInt(vcodeID);
            } catch (Exception ex) {
                return -1;
            }
        }

        return -1;
    }

    // device-specific checks, selected by the station's file format reader
    enum EvaluateSystemType {

        /**
         * evaluates the QA tests for the CRD file format
         */
        crd {
            @Override
            public boolean evaluate(RecognisedInputProperties in,
                RecognisedBenchmarkProperties comp, Properties result) throws
                    Exception {
                // Each check sits in its own try block. A check whose input or benchmark throws is
                // skipped: no result property is written and the overall diagnosis is unaffected.
                boolean diagnosis = true;

                // maximum allowable storage errors...   
                try {
                    boolean test = in.numberCRDStorageErrors() <=
                            comp.getMaxStorageErrors();
                    diagnosis &= test;
                    result.setProperty(CRD_STORAGE_ERROR_RESULT,
                            QaDiagnoser.format(test));
                } catch (Exception ex) {
                }
                // maximum allowable non-base64 errors...   
                try {
                    boolean test = in.numberNonBase64Errors() <=
                            comp.getMaxNonBase64Errors();
                    diagnosis &= test;
                    result.setProperty(CRD_NONBASE64_ERROR_RESULT,
                            QaDiagnoser.format(test));
                } catch (Exception ex) {
                }

                // maximum allowable A2D errors...   
                try {
                    // The count of A2D over-range readings must not exceed the benchmark maximum.
                    boolean test = in.A2DOverRange() <= comp.getMaxA2D();
                    diagnosis &= test;
                    result.setProperty(CRD_A2D_RESULT, QaDiagnoser.format(test));
                } catch (Exception ex) {
                }
                // maximum allowable detector fault fraction...        
                try {
                    boolean test = in.numberDetectorFaults() / in.numberVehicles()
                            <= comp.getFractionDetectorFaults();
                    diagnosis &= test;
                    result.setProperty(CRD_DETECTORFAULTS_RESULT,
                            QaDiagnoser.format(test));
                } catch (Exception ex) {
                }
                // minimum sensor peak...
                try {
                    // A strict comparison, so a minimum peak equal to the benchmark fails.
                    boolean test = in.sensorsMinPeak() > comp.getMinPeakStrainDumpVariance();
                    diagnosis &= test;
                    result.setProperty(CRD_SENSORS_RESULT, QaDiagnoser.format(test));
                } catch (Exception ex) {
                }

                // any tally errors?
                try {
                    // Any tally error at all fails this check. There is no benchmark threshold for
                    // it.
                    boolean test = in.numberTallyErrors() == 0;
                    diagnosis &= test;
                    result.setProperty(CRD_TALLY_ERROR_RESULT,
                            QaDiagnoser.format(test));
                } catch (Exception ex) {
                }

                // True only if every check that completed passed.
                return diagnosis;
            }
        },
        /**
         * Special QA for Hitrac device
         */
        hitrac100 {
            @Override
            public boolean evaluate(RecognisedInputProperties in,
                RecognisedBenchmarkProperties comp, Properties result) throws
                    Exception {
                // If anything throws here, the device check counts as passed and no HITRAC result
                // property is written.
                try {
                    // fraction of non-zero validities allowed
                    double nonZeroValidity =
                            in.numberHitracNonZeroValidity();
                    double fraction = nonZeroValidity / in.numberVehicles();
                    double allowedFraction = comp.getFractionHitracNonZeroValidity();

                    // A strict less-than, so a fraction exactly at the allowed value fails, unlike
                    // the <= used by the other fraction checks.
                    boolean test = fraction < allowedFraction;
                    result.setProperty(HITRAC_NONZERO_VALIDITY_RESULT,
                            QaDiagnoser.format(test));
                    return test;
                } catch (Exception ex) {
                    return true;
                }
            }
        },
        hitrac88 {
            @Override
            public boolean evaluate(RecognisedInputProperties in,
                RecognisedBenchmarkProperties comp, Properties result) throws
                    Exception {
                // hitrac88 reuses the hitrac100 check and writes the same result key.
                return hitrac100.evaluate(in, comp, result);
            }
        },
        /**
         * Special QA for Tirtl device
         */
        tirtl {
            @Override
            public boolean evaluate(RecognisedInputProperties in,
                RecognisedBenchmarkProperties comp, Properties result) throws
                    Exception {
                // As with hitrac100, an exception makes this check pass silently with no result
                // property written.
                try {
                    int poorAxles = in.numberTirtlPoorAxles();
                    double vehicles = in.numberVehicles();

                    double allowedPoorFraction = comp.getFractionTirtlPoorAxles();

                    boolean test = poorAxles / vehicles <= allowedPoorFraction;
                    result.setProperty(TIRTL_POOR_AXLE_RESULT, QaDiagnoser.format(test));
                    return test;
                } catch (Exception ex) {
                    return true;
                }
            }
        },
        /**
         * Special QA for MC Text
         */
        metro_text {
            @Override
            public boolean evaluate(RecognisedInputProperties in,
                RecognisedBenchmarkProperties comp, Properties result) throws
                    Exception {
                // An exception makes the MC check pass with no result property written.
                try {
                    int poorVehicles = in.numberMCRhoFails();
                    double vehicles = in.numberVehicles();

                    double allowedFraction = comp.getFractionMCRhoFails();
                    boolean test = poorVehicles / vehicles <= allowedFraction;

                    result.setProperty(MC_RHO_FAIL_RESULT, QaDiagnoser.format(test));
                    return test;
                } catch (Exception ex) {
                    return true;
                }
            }
        };

        /**
         * Each constant's name is matched case-insensitively against the station's file format
         * reader name in evaluate(). Renaming a constant changes which stations it applies to.
         */
        public abstract boolean evaluate(RecognisedInputProperties in,
            RecognisedBenchmarkProperties comp, Properties result) throws
                Exception;
    }
    /*
    * Access to resources and external service points required to complete
    * services start here.
    * 
     */
    private FileReadersQuery fileDecoders =
            WimnetWebHelper.getWimnetService().getFileReaders();
    /**
     * Passed to each standard tally check, which may use it to judge time-of-day activity.
     */
    private final HumanActivityClock hac =
            WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getHumanActivityClock();

    /*
    * Analysis sub-methods
    * 
     */
    /**
     * Gets the standard test results (defined in the enum
     * QaStandardTallyCheckEnum) for this Device type.
     */
    private boolean evaluateStandardTly(RecognisedInputProperties in,
            RecognisedBenchmarkProperties comp, Properties result) throws Exception {

        // Starts true, so if every check throws, the tally diagnosis is still passed.
        boolean diagnosis = true;

        // evaluate all the checks in the enum...
        for (QaStandardTallyCheckEnum check : QaStandardTallyCheckEnum.values()) {
            // A check that throws is left out of both the result properties and the combined
            // diagnosis.
            try {
                // try doing the test...
                boolean test = check.passed(in, hac, comp);
                // ...and save result...
                result.setProperty(check.resultString, format(test));
                // ...and combine all the checks...
                diagnosis &= test;
            } catch (Exception ex) {
                // ignore it
            }
        }

        return diagnosis;
    }

    /**
     * Does the standard test on vehicle submissions and set the result strings
     * results for this Device type.
     */
    private boolean evaluateStandardVeh(RecognisedInputProperties in,
            RecognisedBenchmarkProperties comp, Properties result) throws Exception {
        boolean diagnosis = true;

        // max time errors exceeded?
        try {
            // Bounds and sequence errors are summed. The comparison is strict, so a total equal to
            // the benchmark fails.
            int veh_timeerrors = in.timeBoundsVeh() + in.timeSeqVeh();
            boolean test = veh_timeerrors <
                    comp.getNumberOfVehTimeErrors();
            diagnosis &= test;
            result.setProperty(TIME_VEH_RESULT, format(test));
        } catch (Exception ex) {
        }


        // max speed errors exceeded?
        try {
            // Over-speed and under-speed counts are summed before being compared with the allowed
            // fraction.
            int speederrors = in.numberOverSpeedThresh() + in.numberUnderSpeedThresh();
            boolean test = speederrors / in.storedVehicles() <=
                    comp.getFractionSpeedErrors();
            diagnosis &= test;
            result.setProperty(SPEED_ERROR_RESULT, format(test));
        } catch (Exception ex) {
        }

        // max mass errors exceeded?
        try {
            int masserrors = in.numberOverGroupMassThresh() + in.numberUnderGroupMassThresh();
            boolean test = masserrors / in.storedVehicles() <=
                    comp.getFractionMassErrors();
            diagnosis &= test;
            result.setProperty(MASS_ERROR_RESULT, format(test));
        } catch (Exception ex) {
        }

        // max classification errors exceeded?
        try {
            // All nine axle, wheelbase, concatenation and shrink counts are added into one
            // classification error total.
            int classerrors = in.numberOverAxleLengthThresh() + in.numberUnderAxleLengthThresh() +
                    in.numberMinAxles() + in.numberMaxAxles() + in.numberShrink() + in.numberConcat() +
                    in.numberDeConcat() + in.numberUnderLengthWBaseThresh() + in.numberOverLengthWBaseThresh();
            boolean test = classerrors / in.storedVehicles() <=
                    comp.getFractionClassErrors();
            diagnosis &= test;

            String res = format(test);
            result.setProperty(CLASSIFICATION_ERROR_RESULT, res);
        } catch (Exception ex) {
        }

        return diagnosis;
    }

    /**
     * For each vendor code reported for the logger type that the benchmarks
     * ask to analyze, compares the fraction of vehicles carrying the code
     * with the allowed fraction and records the result.
     *
     * @return diagnosis of the vendor codes as ok or failed
     * @throws Exception
     * @see FileReadersQuery
     */
    private boolean evaluateVendorCodes(String loggerid,
            RecognisedInputProperties in, RecognisedBenchmarkProperties comp, Properties result)
            throws Exception {
        boolean diagnosis = true;

        // Only the vendor codes listed for this logger type are considered. If the lookup returns
        // null, no vendor code checks run and the diagnosis stays true.
        VehicleStatusRecordEnum[] codes =
                fileDecoders.doQueryLoggerSiteVendorCodes(loggerid);
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                // Codes the benchmarks do not ask to analyze are skipped and get no result
                // property.
                if (comp.shouldAnalyzeVendorCode(codes[i])) {
                    // Unlike the device checks, this loop has no try block. An exception here
                    // propagates out of evaluate().
                    int numberOfVendorCodeEvents = in.numberVehiclesWithVendorCode(codes[i]);

                    double fractionAllowedEvents = comp.getFractionVendorCodeFails(codes[i]);
                    double fractionOfEvents = numberOfVendorCodeEvents / in.numberVehicles();

                    boolean test = fractionOfEvents <= fractionAllowedEvents;
                    diagnosis &= test;
                    result.setProperty(VENDOR_CODE_RESULT(codes[i]),
                            QaDiagnoser.format(test));

                }
            }
        }

        return diagnosis;
    }

    /**
     * Produces a set of diagnoses of this vehicle data on the specified 
     * benchmark output values and observed input values.
     * 
     * @param inputs observed input values
     * @param benchmarks station whose benchmarks are compared with the inputs
     * @return diagnosis results according to the checks that are available,
     * with the overall diagnosis under "result".
     */
    public Properties evaluate(Properties inputs,
            TrafficMonitoringStation benchmarks) throws Exception {

        // determine the logger site type
        String loggerid = benchmarks.getFileFormatReader();

        // Collects every check result, plus the overall diagnosis under "result".
        Properties result = new Properties();
        RecognisedInputProperties in = new RecognisedInputProperties(inputs);

        // apply default benchmarks
        Properties defaults = new Properties();
        // Standard VBV parameters are loaded first, and the logger-type parameters are then
        // applied to the same defaults object. Together they form the fallback when the station
        // has no benchmark of its own.
        defaults.putAll(fileDecoders.doQueryStandardSiteVBVQAParams(null));
        // Does not depend on loggerid being non-null, so a station without a file format reader
        // still gets the standard defaults.
        fileDecoders.doQueryLoggerSiteQAParams(loggerid, null, defaults);

        /*
         * merge the defaults with siteqa internally
         */
        RecognisedBenchmarkProperties comp = new RecognisedBenchmarkProperties(benchmarks, defaults);

        boolean diagnosis = true;

        // The &= operator does not short-circuit, so the vehicle checks still run and record
        // results after a tally failure.
        diagnosis &= evaluateStandardTly(in, comp, result);
        diagnosis &= evaluateStandardVeh(in, comp, result); // note that these are now automatically added to Properties result
        // evaluate device checks and vendor codes, if we know this type
        if (loggerid != null) {            
            // Every constant is compared with the reader name, so at most the one constant with
            // that name runs.
            for (EvaluateSystemType est : EvaluateSystemType.values()) {
                if (loggerid.equalsIgnoreCase(est.name())) {
                    diagnosis &= est.evaluate(in, comp, result);
                }
            }

            diagnosis &= evaluateVendorCodes(loggerid, in, comp, result);
        }
        // The overall verdict is stored under the key "result". It is passed only if every
        // completed check passed.
        result.setProperty("result", format(diagnosis));

        return result;
    }

    /**
     * String representation of a check result, allowing user to read result
     * easily
     *
     * @param result is true if a check was a success, or false otherwise
     * @return text rep of the diagnosis result
     * @see QaDiagnoser#DIAGNOSIS_PASSED
     * @see QaDiagnoser#DIAGNOSIS_FAILED
     */
    private static String format(boolean result) {
        return result ? DIAGNOSIS_PASSED : DIAGNOSIS_FAILED;
    }
}
