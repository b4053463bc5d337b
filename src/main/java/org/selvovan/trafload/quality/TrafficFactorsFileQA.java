/*
 * Checks a traffic factors file against per-class bounds and collects a warning for each value
 * found outside them. test runs the monthly factor checks first, then the class distribution,
 * hours 8 and 17, and axles per class, and every check adds to one shared warning list. Vehicle
 * classes 4 to 13 sit at positions 0 to 9 in the file's arrays and at their own class number in
 * boundaries. Each warning records the stored file it concerns, the issue text, a field label and
 * a value.
 */
package org.selvovan.trafload.quality;

import com.caldelin.wim.fhwa.FHWAClassifier;
import com.wellalin.traffic.mepdg.StoredFilesEnum;

import org.selvovan.trafload.TrafficFactorsFile;
import org.selvovan.trafload.TrafloadUtils;

public class TrafficFactorsFileQA {

    /**
     * Hours 8 and 17 get a warning when their fraction of truck traffic is below this value, which
     * is 0.005, or half a percent.
     */
    double MIN_PH_HOURLY_FRACTION = 0.005;

    // indexed by vehicle class, only classes 4 to 13 are filled
    private ClassBoundary[] boundaries = new ClassBoundary[14];

    /**
     * Bounds for one vehicle class: upper and lower class distribution fraction, allowed absolute
     * difference in axles per vehicle, and lower and upper monthly factor.
     */
    public class ClassBoundary {
        double classDistHigh;
        double classDistLow;
        double axles_tolerance;
        double minMonth;
        double maxMonth;

        public ClassBoundary(double classDistHigh, double classDistLow, double axles_tolerance, double minMonth, double maxMonth) {
            this.classDistHigh = classDistHigh;
            this.classDistLow = classDistLow;
            this.axles_tolerance = axles_tolerance;
            this.minMonth = minMonth;
            this.maxMonth = maxMonth;
        }
    }
 
    private String MONTHLY_HIGH = "Monthly class factor is too high";
    private String MONTHLY_LOW = "Monthly class factor is too low";
    private String MONTHLY_TOTAL_NO_TRAFFIC = "No traffic recorded";
    private String CLASS_DIST_HIGH = "Classification percentage too high";
    private String CLASS_DIST_LOW = "Classification percentage too low";
    private String HOUR_DIST_LOW = "Hourly distribution percentage too low";
    private String AXLES_PER_GROUP = "Sum of axles for class incorrect";

    public TrafficFactorsFileQA() {
        // Arguments are high class fraction, low class fraction, axle tolerance, min month and max
        // month, so class 4 warns above 0.2 or below 0.01. A low bound of 0 can fire only for a
        // negative fraction, because the low check is a strict less-than.
        boundaries[4] = new ClassBoundary(0.2, 0.01, 0.1, 0.3, 3);
        boundaries[5] = new ClassBoundary(0.9, 0.01, 0.1, 0.3, 3);
        boundaries[6] = new ClassBoundary(0.3, 0.01, 0.1, 0.3, 3);
        boundaries[7] = new ClassBoundary(0.3, 0, 1, 0.3, 3);
        boundaries[8] = new ClassBoundary(0.3, 0.01, 1, 0.3, 3);
        boundaries[9] = new ClassBoundary(0.9, 0.01, 0.2, 0.3, 3);
        boundaries[10] = new ClassBoundary(0.3, 0, 0.3, 0.3, 3);
        boundaries[11] = new ClassBoundary(0.3, 0, 2, 0.3, 3);
        boundaries[12] = new ClassBoundary(0.3, 0, 2, 0.3, 3);
        boundaries[13] = new ClassBoundary(0.3, 0, 5, 0.3, 3);
    }
        
    /**
     * Each call creates a classifier for vehicle codes and axle counts. The completeness pass runs
     * first, so monthly warnings come before the others in the list.
     */
    public TrafficFactorsFileWarningList test(TrafficFactorsFile file) {
        TrafficFactorsFileWarningList result = new TrafficFactorsFileWarningList();
        FHWAClassifier vc = new FHWAClassifier();

        testCompleteness(file, result, vc);
        testReasonableness(file, result, vc);

        return result;
    }

    private void testCompleteness(TrafficFactorsFile file, TrafficFactorsFileWarningList result, FHWAClassifier vc) {
        double[] monthlyTotals = file.getMonthlyAdjustmentFactors().monthlyTotals();

        double[][] monthlyFractions = file.getMonthlyAdjustmentFactors().getFractions();
        for (int month = 0; month < 12; month++) {
            // A month with a zero total gets one no-traffic warning with value 0, and none of its
            // class factors are checked.
            if (monthlyTotals[month] == 0)
                addWarning(StoredFilesEnum.MAF_HTML, MONTHLY_TOTAL_NO_TRAFFIC, TrafloadUtils.months[month], 0, result);
            else
                for (int vehclass = 4; vehclass < 14; vehclass++) {
                    // Column 0 holds class 4, so class 13 is read from column 9.
                    double factor = monthlyFractions[month][vehclass - 4];
                    if (factor > boundaries[vehclass].maxMonth)
                        addWarning(StoredFilesEnum.MAF_HTML, MONTHLY_HIGH, TrafloadUtils.months[month] + "," + toVehClass(vc, vehclass), factor, result);
                    // Zero factors are exempt from the low check. With minMonth 0.3, a factor of
                    // 0.2 warns low, but 0 does not.
                    if (factor > 0 && factor < boundaries[vehclass].minMonth)
                        addWarning(StoredFilesEnum.MAF_HTML, MONTHLY_LOW, TrafloadUtils.months[month] + "," + toVehClass(vc, vehclass), factor, result);
                }
        }
    }

    private String toVehClass(FHWAClassifier vc, int vehclass) {
        // Produces a label such as "Class 9 (" followed by the classifier's code and ")", used as
        // the warning field name.
        return "Class " + vehclass + " (" + vc.getVehicleCode(vehclass) + ")";
    }

    private void testReasonableness(TrafficFactorsFile file, TrafficFactorsFileWarningList result, FHWAClassifier vc) {
        // Bounds are compared with the raw fraction, but the warning reports it times 100. For
        // class 9, 0.95 exceeds 0.9 and is reported as 95.
        double[] fractions = file.getVehicleClassDistribution().getClassFractions(1);

        for (int vehclass = 4; vehclass < 14; vehclass++) {
            if (fractions[vehclass - 4] < boundaries[vehclass].classDistLow) {
                addWarning(StoredFilesEnum.VCD_HTML, CLASS_DIST_LOW, toVehClass(vc, vehclass), fractions[vehclass - 4] * 100, result);
            }
            if (fractions[vehclass - 4] > boundaries[vehclass].classDistHigh) {
                addWarning(StoredFilesEnum.VCD_HTML, CLASS_DIST_HIGH, toVehClass(vc, vehclass), fractions[vehclass - 4] * 100, result);
            }
        }

        fractions = file.getHourlyTruckDistribution().getFractions();
        // Only hours 8 and 17 are checked, and the warning carries the threshold rather than the
        // hour's fraction.
        if (fractions[8] < MIN_PH_HOURLY_FRACTION) {
            addWarning(StoredFilesEnum.HDF_HTML, HOUR_DIST_LOW, "Hour 8", MIN_PH_HOURLY_FRACTION, result);
        }
        if (fractions[17] < MIN_PH_HOURLY_FRACTION) {
            addWarning(StoredFilesEnum.HDF_HTML, HOUR_DIST_LOW, "Hour 17", MIN_PH_HOURLY_FRACTION, result);
        }

        double[] apv = file.getVehicleClassDistribution().getAxlesPerClass();
        for (int vehClass = 4; vehClass < 14; vehClass++) {
            double actualValue = apv[vehClass - 4];
            // Classes with no positive axle count are skipped. Otherwise the count is compared
            // with the classifier's expected value: with tolerance 0.1, an actual 4.15 against an
            // expected 4 differs by 0.15 and warns.
            if (actualValue > 0) {
                double expectedvalue = vc.axlesPerVehicle(vehClass);
                double diff = Math.abs(actualValue - expectedvalue);
                double tolerance = boundaries[vehClass].axles_tolerance;
                if (diff > tolerance)
                    addWarning(StoredFilesEnum.APT_HTML, AXLES_PER_GROUP, toVehClass(vc, vehClass), actualValue, result);
            }
        }
    }

    private void addWarning(StoredFilesEnum dataObject, String issue, String fieldName, double fieldValue, TrafficFactorsFileWarningList result) {
        TrafficFactorsFileWarning warning = new TrafficFactorsFileWarning(dataObject, issue, fieldName, fieldValue);
        result.add(warning);
    }
    
}
