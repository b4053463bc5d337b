/*
 * Groups the monitored logging positions of one station into lane elements keyed by lane purpose
 * and main compass direction, so callers can ask whether, say, a mainline or an off-ramp heads a
 * given way and read its location ids. The constructor first fills all 24 slots, then sends each
 * monitored position through addLane and dirToStorageIndex into its slot. The has and get
 * accessors reuse the same index mapping. createStandardModel builds a synthetic station with one
 * position per purpose and direction, wraps it, and returns null if that fails.
 */
package com.wellalin.traffic.common;

/**
 * Helper class which sorts logging locations belonging to the same station into a more structured set.
 */
public class HighwayRampModel {

    private TrafficMonitoringStation station;

    public TrafficMonitoringStation getStation() {
        return station;
    }

    /**
     * Creates some standard models of highway ramps, e.g. for testing purposes.
     *
     * @param NS_or_EW true: northsouth. false: eastwest
     */
    public static HighwayRampModel createStandardModel(boolean NS_or_EW, boolean addOverpass) {

        int DIR_1 = NS_or_EW ? 1 : 3; //north or east: primary mainline direction
        int DIR_2 = NS_or_EW ? 5 : 7; //south or west: secondary mainline direction

        // Eight positions cover four purposes times two directions, in pairs with DIR_1 on even
        // and DIR_2 on odd indices; two more are sized in only for the overpass pair.
        TrafficMonitoringStation result = new TrafficMonitoringStation(addOverpass ? 10 : 8);

        result.getPosition(0).setMainFrontRamp(LanePurpose.mainlane);
        result.getPosition(0).setDirection(Compass.fromCode(DIR_1));

        result.getPosition(1).setMainFrontRamp(LanePurpose.mainlane);
        result.getPosition(1).setDirection(Compass.fromCode(DIR_2));

        result.getPosition(2).setMainFrontRamp(LanePurpose.frontage);
        result.getPosition(2).setDirection(Compass.fromCode(DIR_1));

        result.getPosition(3).setMainFrontRamp(LanePurpose.frontage);
        result.getPosition(3).setDirection(Compass.fromCode(DIR_2));

        result.getPosition(4).setMainFrontRamp(LanePurpose.rampon);
        result.getPosition(4).setDirection(Compass.fromCode(DIR_1));

        result.getPosition(5).setMainFrontRamp(LanePurpose.rampon);
        result.getPosition(5).setDirection(Compass.fromCode(DIR_2));

        result.getPosition(6).setMainFrontRamp(LanePurpose.rampoff);
        result.getPosition(6).setDirection(Compass.fromCode(DIR_1));

        result.getPosition(7).setMainFrontRamp(LanePurpose.rampoff);
        result.getPosition(7).setDirection(Compass.fromCode(DIR_2));

        if (addOverpass) {
            // The overpass takes the pair of codes the mainline did not use: 3 and 7 when the
            // mainline has 1 and 5, and 1 and 5 otherwise.
            int DIR_3 = NS_or_EW ? 3 : 1; //East or North
            int DIR_4 = NS_or_EW ? 7 : 5; //West or South
            result.getPosition(8).setMainFrontRamp(LanePurpose.pass);
            result.getPosition(8).setDirection(Compass.fromCode(DIR_3));
            result.getPosition(9).setMainFrontRamp(LanePurpose.pass);
            result.getPosition(9).setDirection(Compass.fromCode(DIR_4));
        }

        // Any exception from the constructor, such as a ninth id landing in one lane element,
        // becomes a null model, so callers must null-check.
        try {
            return new HighwayRampModel(result);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * container box for the loggingLocation ids belonging to a particular highway construction element.
     */
    public class HighwayRoadLaneElement {

        public int dirFrom;
        public int dirTo;

        /**
         * Only indices below this count hold ids, and every has method tests it against zero.
         */
        private int numberOfLocIds = 0;

        public int numberOfLocIds() {
            return numberOfLocIds;
        }

        /**
         * Indices from numberOfLocIds up to 7 return the default 0 rather than failing.
         */
        public int getLocId(int index) {
            return locIds[index];
        }

        /**
         * Fixed capacity of eight; addLocId does no bound check, so a ninth id throws
         * ArrayIndexOutOfBoundsException.
         */
        private int[] locIds = new int[8];

        public void addLocId(int value) {
            locIds[numberOfLocIds] = value;
            numberOfLocIds++;
        }
    }

    public class HighwayFrontageRoad extends HighwayRoadLaneElement {

        public boolean isSingleDirection() {
            return true;
        }
    }

    /**
     * Six blocks of four slots, one block per lane purpose index 0-5, so the largest index
     * dirToStorageIndex returns is 23.
     */
    private HighwayRoadLaneElement[] laneStorage = new HighwayRoadLaneElement[4 + 4 + 8 + 8];

    /**
     * Private helper function, adds a location id to the lane element matching the lane purpose
     * and the to-direction.
     */
    private void addLane(LanePurpose lp, int dirFrom, int dirTo, int locId) throws Exception {

        // Only purpose and to-direction choose the slot, so positions sharing both collect their
        // ids in one element.
        int storageIndex = dirToStorageIndex(lp, dirTo);
        HighwayRoadLaneElement lane = laneStorage[storageIndex];

        lane.addLocId(locId);
    }

    public HighwayRampModel(TrafficMonitoringStation station) throws Exception {

        //populate the storage with empty elements
        for (int i = 0; i < laneStorage.length; i++) {
            // Slots 4-7 get the frontage subtype so that the cast in getFrontageRoad succeeds.
            if (i >= 4 && i <= 7) {
                laneStorage[i] = new HighwayFrontageRoad();
            } else {
                laneStorage[i] = new HighwayRoadLaneElement();
            }
        }

        LoggingPositionList list = station.getLoggingPositions();
        for (int i = 0; i < list.size(); i++) {
            LoggingPosition lp = list.getPosition(i);
            // Unmonitored positions are skipped, so a lane served only by them reports false from
            // its has method.
            if (lp.isMonitored()) {
                // The direction string is parsed as an integer compass code; a non-numeric value
                // throws NumberFormatException and the model is not built.
                addLane(lp.getMFR(), -1, Integer.parseInt(lp.getDirectionFrom()), lp.getId());
            }
        }

        this.station = station;
    }

    /**
     * Each lane purpose occupies a block of four storage slots, one per main compass point:
     * mainline 0-3, frontage road 4-7, then further blocks of four by lane purpose index.
     */
    private int dirToStorageIndex(LanePurpose lp, int compassDirToCode) {
        int lanePurpose = lp.getIndex();
        // Main compass points 1, 3, 5, 7 map to 0, 1, 2, 3; for example 5 gives (5+1)/2-1 = 2.
        int compassDir = (Compass.getMainCompassPoint(compassDirToCode) + 1) / 2 - 1;

        switch (lanePurpose) {
            case 0:
                return compassDir;
            case 1:
                return compassDir + 4;
            case 2:
                return compassDir + 8;
            case 3:
                return compassDir + 12;
            case 4:
                return compassDir + 16;
            case 5:
                return compassDir + 20;
            // With -1 the array access in getLaneElement or addLane throws
            // ArrayIndexOutOfBoundsException.
            default:
                return -1;
        }
    }

    private HighwayRoadLaneElement getLaneElement(LanePurpose lanePurpose, int compassDirToCode) {
        return laneStorage[dirToStorageIndex(lanePurpose, compassDirToCode)];
    }

    //MAINLINE
    public boolean hasMainline(int toDirCode) {
        // Every slot is pre-filled, so this never meets null and only asks whether any monitored
        // position landed there.
        return getLaneElement(LanePurpose.mainlane, toDirCode).numberOfLocIds() > 0;
    }

    public HighwayRoadLaneElement getMainline(int toDirCode) {
        return getLaneElement(LanePurpose.mainlane, toDirCode);
    }

    //FRONTAGE
    public boolean hasFrontageRoad(int toDirCode) {
        return getLaneElement(LanePurpose.frontage, toDirCode).numberOfLocIds() > 0;
    }

    public HighwayFrontageRoad getFrontageRoad(int toDirCode) {
        // If LanePurpose.frontage has index 1, its slots are 4-7, which the constructor fills with
        // HighwayFrontageRoad.
        return (HighwayFrontageRoad) (getLaneElement(LanePurpose.frontage, toDirCode));
    }

    //RAMPON
    public boolean hasRampOn(int toDirCode) {
        return getLaneElement(LanePurpose.rampon, toDirCode).numberOfLocIds() > 0;
    }

    public HighwayRoadLaneElement getRampOn(int toDirCode) {
        return getLaneElement(LanePurpose.rampon, toDirCode);
    }

    //RAMPOFF
    public boolean hasRampOff(int toDirCode) {
        return getLaneElement(LanePurpose.rampoff, toDirCode).numberOfLocIds() > 0;
    }

    public HighwayRoadLaneElement getRampOff(int toDirCode) {
        return getLaneElement(LanePurpose.rampoff, toDirCode);
    }

    //OVERPASS
    public boolean hasOverpass(int toDirCode) {
        return getLaneElement(LanePurpose.pass, toDirCode).numberOfLocIds() > 0;
    }

    public HighwayRoadLaneElement getOverpass(int toDirCode) {
        return getLaneElement(LanePurpose.pass, toDirCode);
    }
}
