/*
 * Checks each vehicle record against per-class limits and marks it with the first failing quality
 * rule, while keeping running totals for each rule and for pluggable system checks. doInit must
 * run first: it builds the class limits from station settings (with classifier overrides when USA
 * checks apply), initialises the system checks, and only then creates the ERRORS_ALL counters.
 * doFilter calls runVehicleChecks, which clears the per-vehicle flags, sets flags for speed, axle,
 * mass, wheelbase and system checks, and returns the lowest flagged index. doClose forwards the
 * accumulated totals as properties keyed by rule tag or system check id.
 */
package com.wellalin.traffic.qa;

import bias.security.User;

import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.wellalin.traffic.WimnetDictionary;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.CollisionMonitor;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RecordedDataTypes;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleIOException;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

import java.util.ArrayList;

/**
 * Quality Assurance Component
 *
 */

public class QaStandardVehCheck extends VehicleFilter {

    // Interface that standard errors are combined with
    public static interface QCSystemVehicleChecks {

        /**
         * Called from doInit before numberOfSystemVehicleChecks, so an implementation can size its
         * checks from the station here.
         */
        void doInit(TrafficMonitoringStation s) throws Exception;

        // Returns number of additional system errors and whether they had
        // errors or not
        boolean[] systemVehicleChecks(Vehicle veh);

        /**
         * Sets how many system slots follow the standard rules in the error counters, and how many
         * totals doClose forwards.
         */
        int numberOfSystemVehicleChecks();

        /**
         * The id of the returned entry is the property name under which doClose forwards that
         * check's total.
         */
        NameDescriptionInterface systemVehicleCheck(int index);

        /**
         * May return null; null entries in the array are skipped when forwarded.
         */
        WimnetProperty[] getOtherSystemVehicleProperties();

    }

    // Default implementation - no outputs other than the standard
    private QCSystemVehicleChecks systemLevelQA = new DefaultQCSystemVehicleChecks();

    /**
     * Leaves decoderDataTypes null and both checkUSA and checkAus true, so every check family
     * stays on until setCheckTypes is called.
     */
    public QaStandardVehCheck() {
        // Do not assume anything about the checks - setup default behaviour as
        // required
        super();
    }

    /**
     * Passes null data types and a null system checker, so checks depend only on the station flags
     * and the default system checks are kept.
     */
    public QaStandardVehCheck(final boolean stationAllowsMass, final boolean stationAllowsSpeed, boolean checkUSA_or_Aus) {
        setCheckTypes(null, stationAllowsMass, stationAllowsSpeed, checkUSA_or_Aus, null);
    }

    /**
     * doInit reads these settings and initialises the system checker, so they should be set before
     * it runs. A null systemQC keeps the current checker rather than clearing it.
     */
    public void setCheckTypes(final RecordedDataTypes dDataTypes, boolean stationAllowsMass, boolean stationAllowsSpeed, boolean checkUSA_or_Aus, QCSystemVehicleChecks systemQC) {
        decoderDataTypes = dDataTypes;
        this.stationAllowsMass = stationAllowsMass;
        this.stationAllowsSpeed = stationAllowsSpeed;

        this.checkUSA = checkUSA_or_Aus;
        // After this call the two regions are exclusive: true enables the USA checks (minimum axle
        // mass, classifier limits), false enables the Australian group mass checks.
        this.checkAus = !checkUSA_or_Aus;

        if (systemQC != null) {
            systemLevelQA = systemQC;
        }

    }

    @Override
    public final boolean doFilter(Vehicle aVeh) throws Exception {
        // -1 means no rule failed; otherwise this is the index into ERRORS_ALL of the first
        // failing rule.
        final int checkId = runVehicleChecks(aVeh);
        if (checkId > -1) {
            final VehicleIOException vioe = new VehicleIOException(WimnetException.TrafficServerExceptionType.VEHIO_QA_ERROR, aVeh, ERRORS_ALL.getCauses());
            // The QA code is the index plus one so that 0 stays free for a clean vehicle; e.g.
            // index 0 gives code 1. The exception object serves here only to turn the cause flags
            // into extra info.
            aVeh.setQA(checkId + 1, vioe.getExtraInfo());
            // isStandardOrSystemTest is true for standard rules, so the tag is set only for system
            // checks.
            if (!ERRORS_ALL.isStandardOrSystemTest(checkId)) {
                // Wellalin tags for system checks start at 1: the first system check (index
                // NUMBER_OF_STANDARD_QA_TESTS) gives tag 1.
                aVeh.setTransmetrictag(checkId - ERRORS_ALL.NUMBER_OF_STANDARD_QA_TESTS + 1);
            }
        } else {
            aVeh.setQA(0, null);
        }
        // Returns true in every case; failures are recorded on the vehicle, not through the return
        // value.
        return true;
    }

    // ================= FAULT DETECTION ===================================

    private final int[] COUNT_NUMBER_VEHICLES_WITH_AXLES = new int[20];

    /**
     * Load factor tables for group mass limits, loaded in doInit only when mass checks are on; the
     * group mass checks that read it run under the same condition.
     */
    private CulwayLocationLoadFactors cllf;

    /**
     * Shared across vehicles, so its state carries from one record to the next within a run.
     */
    private final CollisionMonitor collisionMonitor = TrafficMath.newCollisionMonitor();

    /**
     * Limits indexed by vehicle class; doInit fills all 100 entries.
     */
    private final VehClassLimit[] vcLimits = new VehClassLimit[100];
    /**
     * Scales the tare mass from cllf into the minimum group mass; set from the station in doInit.
     */
    private double tarefractionforminmass;
    /**
     * Time of the previous vehicle, used by the sequence check.
     */
    private long lastTime = 0;

    /**
     * Per-class thresholds read by runVehicleChecks; doInit fills defaults and, for USA checks,
     * may override axle count, wheelbase and validity from the classifier.
     */
    class VehClassLimit {
        public int minaxlenumber;
        public int maxaxlenumber;
        public double minwheelbase;
        public double maxwheelbase;
        /**
         * When false, runVehicleChecks reports ERRORCLASS and skips every other check.
         */
        public boolean isValidClass = true;

        public double speedupperlimit;
        public double speedlowerlimit;
        public double axlelengthlowerlimit;
        public double axlelengthupperlimit;
        public double maxaxlemassTonnes;
        public double minaxlemassTonnes;
    }

    /**
     * One counter per rule: standard rules take indices 0 to NUMBER_OF_STANDARD_QA_TESTS - 1 and
     * system checks follow, so a standard rule always wins the first-error search in
     * runVehicleChecks. CAUSE is per vehicle and cleared by resetCause; TOTALERRORS accumulates
     * over the run.
     */
    class ErrCount {
        public final ErrCountByError[] err;
        public final int NUMBER_OF_STANDARD_QA_TESTS;

        public ErrCount(int numberOfStdErrors, int numSysError) {
            NUMBER_OF_STANDARD_QA_TESTS = numberOfStdErrors;
            err = new ErrCountByError[numberOfStdErrors + numSysError];
            for (int i = 0; i < err.length; i++) {
                err[i] = new ErrCountByError();
            }
        }

        public ErrCountByError getStdErr(FileQCRule test) {
            return err[test.getIndex()];
        }

        public ErrCountByError getSystemErr(int index) {
            return err[NUMBER_OF_STANDARD_QA_TESTS + index];
        }

        public boolean[] getCauses() {
            boolean[] result = new boolean[err.length];
            for (int i = 0; i < err.length; i++) {
                result[i] = err[i].CAUSE;
            }
            return result;
        }

        public void resetCause() {
            for (int i = 0; i < err.length; i++) {
                err[i].CAUSE = false;
            }
        }

        /**
         * Flags and counts at once; used where a rule is tested only once per vehicle.
         */
        public void addToTotal(FileQCRule rule) {
            err[rule.getIndex()].CAUSE = true;
            err[rule.getIndex()].TOTALERRORS++;
        }

        /**
         * Overwrites one system flag per array entry; a shorter array leaves the remaining flags
         * as resetCause left them, while a longer one would index past err.
         */
        public void addSystemChecksToTotal(final boolean[] CAUSE_SYSTEM) {
            for (int i = 0; i < CAUSE_SYSTEM.length; i++) {
                final ErrCountByError se = getSystemErr(i);
                se.CAUSE = CAUSE_SYSTEM[i];
                if (se.CAUSE) {
                    se.TOTALERRORS++;
                }
            }
        }

        /**
         * Flags without counting, for rules tested in a loop; the caller then increments the total
         * once, so a vehicle counts once however many axles or groups fail.
         */
        public void setOn(FileQCRule rule) {
            err[rule.getIndex()].CAUSE = true;
        }

        public boolean isStandardOrSystemTest(int index) {
            return index < NUMBER_OF_STANDARD_QA_TESTS;
        }
    }

    class ErrCountByError {
        int TOTALERRORS;
        boolean CAUSE;
    }

    /**
     * Created at the end of doInit and null until then, so doFilter, doClose and getErrorCount
     * need doInit first.
     */
    public ErrCount ERRORS_ALL;

    /**
     * Tolerance, in vehicle time units, before a backward step in time counts as a sequence error.
     */
    public static final long SEQUENCE_DELAY = 1000;

    // Get minimum mass limit for vehicle class with axlenum axles
    private double getGroupQAMass_Min(int groupNum, int axleNum) {

        // Group numbers clamp to 1..3 and axle counts to 1..4 before the table lookup; e.g. the
        // fifth group with 6 axles reads group index 2 with 4 axles. The tare found is scaled by
        // tarefractionforminmass, so a fraction of 0.5 and a tare of 6 give 3.
        if ((groupNum > 2)) {
            groupNum = 3;
        } else if (groupNum < 1) {
            groupNum = 1;
        }

        if ((axleNum > 4)) {
            axleNum = 4;
        } else if (axleNum < 1) {
            axleNum = 1;
        }

        return (tarefractionforminmass * cllf.getGroup(groupNum - 1).getTare(axleNum));
    }

    // Get maximum mass limit for vehicle class with axlenum axles
    private double getGroupQAMass_Max(int groupNum, int axleNum) {

        // Same clamping as the minimum, but the table threshold is returned unscaled.
        if ((groupNum > 3)) {
            groupNum = 3;
        } else if (groupNum < 1) {
            groupNum = 1;
        }

        if ((axleNum > 4)) {
            axleNum = 4;
        } else if (axleNum < 1) {
            axleNum = 1;
        }

        return cllf.getGroup(groupNum - 1).getThreshold(axleNum);
    }

    private boolean checkMasses() {
        // The station setting comes first; otherwise the decoder's weight flag decides, and with
        // no decoder info mass is assumed present.
        if (!stationAllowsMass) {
            return false;
        } else if (decoderDataTypes != null) {
            return decoderDataTypes.hasWeight;
        } else {
            return true;
        }
    }

    /**
     * Axle count checks only apply when the decoder records vehicle-by-vehicle
     * axles.
     */
    private boolean addAxleChecks() {
        if (decoderDataTypes != null) {

            return decoderDataTypes.hasVBVAxles();
        }
        // With no decoder data types the axle count checks apply.
        return true;
    }

    private boolean stationAllowsMass = true;

    private boolean stationAllowsSpeed = true;

    private boolean checkSpeeds() {
        // Same precedence as checkMasses, using the speed flags.
        if (!stationAllowsSpeed) {
            return false;
        }
        if (decoderDataTypes != null) {

            return decoderDataTypes.hasSpeed;
        } else {
            return true;
        }
    }

    /**
     * Both start true; setCheckTypes makes them opposite.
     */
    private boolean checkUSA = true;
    private boolean checkAus = true;

    private RecordedDataTypes decoderDataTypes;

    private int runVehicleChecks(final Vehicle vehicle) {

        // Clears only the per-vehicle flags; totals from earlier vehicles stay.
        ERRORS_ALL.resetCause();

        // Sanity check:
        int vehClass = vehicle.getVehicleClass();

        // An out-of-range class falls back to the limits of class 0.
        if ((vehClass < 0) || (vehClass >= vcLimits.length)) {
            vehClass = 0;
        }

        final QaStandardVehCheck.VehClassLimit LIMIT = vcLimits[vehClass];

        // An invalid class returns at once, so no other rule is flagged, and lastTime and the axle
        // histogram are not updated for this vehicle.
        if (!LIMIT.isValidClass) {
            ERRORS_ALL.addToTotal(FileQCRule.ERRORCLASS);
            return FileQCRule.ERRORCLASS.getIndex();
        }

        // Status values 1, 2 and 3 map to DECONCAT, CONCAT and SHRINK; any other value adds
        // nothing.
        switch (vehicle.getConcatenationStatus()) {
        case 1:
            ERRORS_ALL.addToTotal(FileQCRule.DECONCAT);
            break;
        case 2:
            ERRORS_ALL.addToTotal(FileQCRule.CONCAT);
            break;
        case 3:
            ERRORS_ALL.addToTotal(FileQCRule.SHRINK);
            break;
        default:
            break;
        }

        // A vehicle is out of sequence only if it is more than SEQUENCE_DELAY earlier than the
        // previous one; e.g. with lastTime 5000, time 3999 is flagged but 4000 is not. lastTime is
        // updated even for a flagged vehicle.
        if (vehicle.getTime() + SEQUENCE_DELAY < lastTime) {
            ERRORS_ALL.addToTotal(FileQCRule.TIMESEQUENCE);
        }
        lastTime = vehicle.getTime();

        // Speed check
        if (checkSpeeds()) {
            // Only positive speeds feed the collision monitor, together with whether the vehicle
            // is non-commercial.
            if (vehicle.getSpeed() > 0) {
                // Collision monitor may be used to flag larger collision events;
                collisionMonitor.assess(vehicle.getSpeed(), vehicle.getTime(), ! vehicle.isCommercial());
            }

            // a detected collision is counted as a speed error

            if ((LIMIT.speedupperlimit > 0) && (vehicle.getSpeed() > LIMIT.speedupperlimit)) {
                // At most one of overspeed, underspeed or collision is counted per vehicle; an
                // upper limit of 0 turns overspeed off, and a collision is also counted as
                // OVERSPEED.
                ERRORS_ALL.addToTotal(FileQCRule.OVERSPEED);

            } else if (vehicle.getSpeed() < LIMIT.speedlowerlimit) {
                ERRORS_ALL.addToTotal(FileQCRule.UNDERSPEED);
            } else if (collisionMonitor.collisionDetected()) {
                ERRORS_ALL.addToTotal(FileQCRule.OVERSPEED);
            }

        }

        // Axle spacing checks
        if (vehicle.hasAxleInfo() && ((vehicle.wheelBase() != 0) || vehicle.isCommercial())) {

            // Spacings are read from axle index 1 onward; index 0 is not checked.
            for (int i = 1; i < vehicle.numberOfAxles(); i++) {

                try {
                    // Check axle lengths...
                    double spc = vehicle.getAxle(i).getSpacing();

                    // (the set on is inside a try/catch block in case of exceptions)
                    if (spc < LIMIT.axlelengthlowerlimit) {
                        ERRORS_ALL.setOn(FileQCRule.UNDERAXLELENGTH);
                    }
                    if (spc > LIMIT.axlelengthupperlimit) {
                        ERRORS_ALL.setOn(FileQCRule.OVERAXLELENGTH);
                    }

                } catch (Exception e) {
                }

            }

        }

        // Axle length errors are counted once per vehicle, not once per axle
        if (ERRORS_ALL.getStdErr(FileQCRule.OVERAXLELENGTH).CAUSE) {
            ERRORS_ALL.getStdErr(FileQCRule.OVERAXLELENGTH).TOTALERRORS++;
        }

        if (ERRORS_ALL.getStdErr(FileQCRule.UNDERAXLELENGTH).CAUSE) {
            ERRORS_ALL.getStdErr(FileQCRule.UNDERAXLELENGTH).TOTALERRORS++;
        }

        // Only concerned about checking masses for commercial vehicles,
        // If not commercial, we do not care.

        if ((checkMasses()) && (vehicle.isCommercial())) {

            if (checkAus) {
                // Aus Only group tests...
                // group mass
                int i;
                for (i = 0; i < vehicle.numberOfGroups(); i++) {
                    // Group numbers passed are 1-based, so the first group reads row 0 of the load
                    // factors.
                    if (vehicle.getGroup(i).getMass() > getGroupQAMass_Max(i + 1, vehicle.getGroup(i).numberOfAxles())) {
                        ERRORS_ALL.setOn(FileQCRule.OVERGROUPMASS);
                    }
                    // The underload test is inclusive (<=)
                    if (vehicle.getGroup(i).getMass() <= getGroupQAMass_Min(i + 1, vehicle.getGroup(i).numberOfAxles())) {
                        ERRORS_ALL.setOn(FileQCRule.UNDERGROUPMASS);
                    }
                }

                if (ERRORS_ALL.getStdErr(FileQCRule.OVERGROUPMASS).CAUSE) {
                    ERRORS_ALL.getStdErr(FileQCRule.OVERGROUPMASS).TOTALERRORS++;
                }

                if (ERRORS_ALL.getStdErr(FileQCRule.UNDERGROUPMASS).CAUSE) {
                    ERRORS_ALL.getStdErr(FileQCRule.UNDERGROUPMASS).TOTALERRORS++;
                }
            }

            // End of Aus checks
            // USA checks: axle mass - max
            // Aus checks: axle mass - max
            int i;
            // Maximum axle mass applies in both regions, minimum axle mass only when checkUSA is
            // set; both compare against limits in tonnes.
            for (i = 0; i < vehicle.numberOfAxles(); i++) {

                if (vehicle.getAxle(i).getMass() > LIMIT.maxaxlemassTonnes) {
                    ERRORS_ALL.setOn(FileQCRule.MAXAXLEWEIGHT);
                }
                // USA checks: axle mass - min weight
                if (checkUSA) {
                    if (vehicle.getAxle(i).getMass() < LIMIT.minaxlemassTonnes) {
                        ERRORS_ALL.setOn(FileQCRule.MINAXLEWEIGHT);
                    }
                }
            }

            if (ERRORS_ALL.getStdErr(FileQCRule.MAXAXLEWEIGHT).CAUSE) {
                ERRORS_ALL.getStdErr(FileQCRule.MAXAXLEWEIGHT).TOTALERRORS++;
            }
            if (checkUSA) {
                if (ERRORS_ALL.getStdErr(FileQCRule.MINAXLEWEIGHT).CAUSE) {
                    ERRORS_ALL.getStdErr(FileQCRule.MINAXLEWEIGHT).TOTALERRORS++;
                }

            }
        }

        // Axle and wheelbase check

        int naxles = vehicle.numberOfAxles();

        // Counts of 19 or more axles share the last of 20 buckets; e.g. 25 axles lands in bucket
        // 19, and a vehicle with no axles lands in bucket 0.
        if (naxles >= COUNT_NUMBER_VEHICLES_WITH_AXLES.length) {
            naxles = COUNT_NUMBER_VEHICLES_WITH_AXLES.length - 1;
        }

        COUNT_NUMBER_VEHICLES_WITH_AXLES[naxles]++;

        // Axle count and wheelbase rules are each tested once, so they count directly with
        // addToTotal.
        if (addAxleChecks()) {
            if (vehicle.numberOfAxles() < LIMIT.minaxlenumber) {
                ERRORS_ALL.addToTotal(FileQCRule.MINAXLE);
            }

            if (vehicle.numberOfAxles() > LIMIT.maxaxlenumber) {
                ERRORS_ALL.addToTotal(FileQCRule.MAXAXLE);
            }
        }

        // Wheelbase limits apply whether or not the vehicle has axle info.
        if (vehicle.wheelBase() > LIMIT.maxwheelbase) {
            ERRORS_ALL.addToTotal(FileQCRule.WHEELBASEMAX);
        }

        if (vehicle.wheelBase() < LIMIT.minwheelbase) {
            ERRORS_ALL.addToTotal(FileQCRule.WHEELBASEMIN);
        }

        // A null result skips the system checks, leaving their flags as resetCause left them.
        final boolean[] CAUSE_SYSTEM = systemLevelQA.systemVehicleChecks(vehicle);

        if (CAUSE_SYSTEM != null) {
            ERRORS_ALL.addSystemChecksToTotal(CAUSE_SYSTEM);
        }

        // The first error found is reported
        for (int i = 0; i < ERRORS_ALL.err.length; i++) {
            if (ERRORS_ALL.err[i].CAUSE) {
                return i;
            }
        }

        // No flag was set for this vehicle.
        return -1;
    }

    @Override
    public final void doInit() throws Exception {

        final TrafficMonitoringStation station = getSite();

        if (checkMasses()) {
            // Only loaded when mass is checked; the group mass lookups run under the same
            // condition.
            cllf = station.getLoadFactors();
        }

        // The first vehicle of a run is compared against time 0.
        lastTime = 0;

        double speed = 0;

        // A single-position station uses its only position; otherwise the position matching
        // getLocId supplies the nominal speed.
        if (station.size() == 1) {
            speed = station.getPosition(0).getSpeed();
        } else {
            speed = station.getPositionById(getLocId()).getSpeed();
        }

        // The region flag !checkUSA is passed to every benchmark lookup below.
        final double maxDefaultAxleWeightKg = QCBenchmarkParamEnum.maxaxlemass.getValue(station, !checkUSA);

        // Every class gets defaults first, so a class the classifier leaves undefined stays valid
        // with station-wide limits.
        for (int vehClass = 0; vehClass < vcLimits.length; vehClass++) {
            vcLimits[vehClass] = new VehClassLimit();

            // static default values
            // note the classifier may reset the values over this range...
            vcLimits[vehClass].minaxlenumber = station.getMinAxleCount();
            vcLimits[vehClass].maxaxlenumber = station.getMaxAxleCount(16);

            // Default wheelbase limits: up to the maximum axle count times the maximum axle spacing
            vcLimits[vehClass].minwheelbase = 0;
            // The maximum axle count times the benchmark default maximum spacing; e.g. 10 axles
            // and a spacing of 5 give 50.
            vcLimits[vehClass].maxwheelbase = station.getMaxAxleCount(16) * (QCBenchmarkParamEnum.maxaxlelength.getBenchmarkDefaultValue(true).doubleValue());

            // The nominal speed raised by the station's upper range fraction; e.g. 100 with 0.2
            // gives 120. The lower limit is fixed at 10.
            vcLimits[vehClass].speedupperlimit = speed * (1 + station.getSpeedRangeUpper());
            vcLimits[vehClass].speedlowerlimit = 10;

            vcLimits[vehClass].axlelengthupperlimit = QCBenchmarkParamEnum.maxaxlelength.getValue(station, !checkUSA);
            vcLimits[vehClass].axlelengthlowerlimit = QCBenchmarkParamEnum.minaxlelength.getValue(station, !checkUSA);

            // axle mass limits converted from kg to tonnes
            vcLimits[vehClass].maxaxlemassTonnes = maxDefaultAxleWeightKg / 1000;
            vcLimits[vehClass].minaxlemassTonnes = (QCBenchmarkParamEnum.minaxlemass.getValue(station, !checkUSA) / 1000);

        }

        if (checkUSA) {

            final VehicleClassifier vc = WimnetWebHelper.getWimnetService()
                    .getUDVCQuery().getClassifier(station.getVehicleClassifier());

            // Classes run from 0 to the classifier's maximum inclusive and index vcLimits
            // directly, so they must stay below 100.
            for (int vehClass = 0; vehClass < vc.getMaximum() + 1; vehClass++) {
                final VehicleClassification vehC = vc.getVehicleClassRecord(vehClass);

                if (vehC != null) // i.e, if it exists..
                {
                    final int[] mma = vehC.getMinMaxAxles();
                    final double[] mmw = vehC.getMinMaxWheelbase();

                    // Classifier error classes become invalid, so runVehicleChecks reports
                    // ERRORCLASS for them.
                    vcLimits[vehClass].isValidClass = !vehC.isError();
                    vcLimits[vehClass].minaxlenumber = mma[0];
                    vcLimits[vehClass].maxaxlenumber = mma[1];
                    vcLimits[vehClass].minwheelbase = mmw[0];
                    vcLimits[vehClass].maxwheelbase = mmw[1];
                    vcLimits[vehClass].maxaxlemassTonnes = maxDefaultAxleWeightKg / 1000;

                }

            }

        }

        tarefractionforminmass = station.getTareFractionForMinMass();
        // System checks are initialised before ERRORS_ALL is sized, because their count can depend
        // on the station; QaVehicleStatusChecks only loads its codes in doInit.
        systemLevelQA.doInit(station);
        ERRORS_ALL = new ErrCount(FileQCRule.values().length, systemLevelQA.numberOfSystemVehicleChecks());
    }

    public int getErrorCount(FileQCRule rule) {

        return ERRORS_ALL.err[rule.ordinal()].TOTALERRORS;
    }

    public int getCountOfVehiclesWithAtLeastAxles(int minAxles) {
        int result = 0;
        // Sums the buckets from minAxles up to, but not including, the last bucket.
        for (int i = minAxles; i < (COUNT_NUMBER_VEHICLES_WITH_AXLES.length - 1); i++) {
            result += COUNT_NUMBER_VEHICLES_WITH_AXLES[i];
        }
        return result;
    }

    public int getCountOfVehiclesWithAtMostAxles(int maxAxles) {
        int result = 0;
        // Sums the buckets from maxAxles down to 0; maxAxles must be below 20 to stay inside the
        // array.
        for (int i = maxAxles; i >= 0; i--) {
            result += COUNT_NUMBER_VEHICLES_WITH_AXLES[i];
        }
        return result;
    }

    @Override
    public final void doClose() throws Exception {
        // The mass and speed enable states are forwarded inverted, as ignore flags.
        super.forwardProperty("qa.obs.ignoremass", !checkMasses());
        super.forwardProperty("qa.obs.ignorespeed", !checkSpeeds());
        for (FileQCRule QA : FileQCRule.values()) {
            // Only rules marked isUsed are forwarded, the same set that getDefinitions describes.
            if (QA.isUsed) {
                forwardProperty(QA.qcTag, ERRORS_ALL.getStdErr(QA).TOTALERRORS);
            }
        }

        for (int i = 0; i < systemLevelQA.numberOfSystemVehicleChecks(); i++) {
            forwardProperty(systemLevelQA.systemVehicleCheck(i).getId(), ERRORS_ALL.getSystemErr(i).TOTALERRORS);
        }

        final WimnetProperty[] otherProps = systemLevelQA.getOtherSystemVehicleProperties();
        if (otherProps != null) {
            for (int i = 0; i < otherProps.length; i++) {
                // Null entries are skipped.
                if (otherProps[i] != null) {
                    forward(otherProps[i]);
                }
            }
        }
    }

    /**
     * Returns the dictionary text for each used rule's tag as seen by the given user, in
     * FileQCRule order.
     */
    public static String[] getDefinitions(User user) throws Exception {

        final WimnetDictionary dict = WimnetWebHelper.getWimnetService().getDictionary();

        final ArrayList<String> res = new ArrayList<>();
        for (FileQCRule QA : FileQCRule.values()) {
            if (QA.isUsed) {
                res.add(dict.lookup(user, QA.qcTag));
            }
        }

        final String[] result = new String[res.size()];
        res.toArray(result);
        return result;

    }

}
