/*
 * Gathers the parsed record lines for one intersection, keeping its location and lists of arms,
 * streets and detectors, and converts them into a TrafficMonitoringStation. Each detector entry
 * becomes one logging position, and its description comes from a chain of lookups: detector arm
 * number, then arm record, then street name. Only location, detector, arm and street records are
 * kept by addInformation; the coordinate, feeder, signal group, phase and railway fields are not
 * set in this class.
 */
package com.caldelin.wim.scats;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This represents all the location information about an intersection.
 *
 */
class IntersectionSiteRec {

    public int intersectionId;

    public IntersectionSiteRec(int intersectionId) {
        this.intersectionId = intersectionId;
    }
    public LocationRecord locationRecord;
    private List<ArmRecord> arms = new ArrayList<ArmRecord>();

    public ArmRecord armRecord(int index) {
        return arms.get(index);
    }

    /**
     * Returns the first arm with this number and throws when there is none; toSite catches that
     * and continues.
     */
    public ArmRecord armRecordFromId(int armNumber) throws Exception {
        Iterator<ArmRecord> it = arms.iterator();
        while (it.hasNext()) {
            ArmRecord arm = it.next();
            if (arm.ArmNumber == armNumber) {
                return arm;
            }
        }
        throw new Exception("Arm not found: " + armNumber);
    }

    public int countArmRecords() {
        return arms.size();
    }
    private List<StreetRecord> streets = new ArrayList<StreetRecord>();

    public StreetRecord streetRecord(int index) {
        return streets.get(index);
    }

    /**
     * Each street record names two arm indexes; the name on the matching side is returned,
     * checking the first side before the second.
     */
    public String streetFromId(int streetNumber) throws Exception {
        Iterator<StreetRecord> it = streets.iterator();
        while (it.hasNext()) {
            StreetRecord street = it.next();
            if (street.Index_First_Street_Arm == streetNumber) {
                return street.First_street_name;
            } else if (street.Index_Second_Street_Arm == streetNumber) {
                return street.Second_street_name;
            }
        }
        throw new Exception("Street not found: " + streetNumber);

    }

    public int countStreetRecords() {
        return streets.size();
    }
    public CoordinatesRecord coordinatesRecord;
    private List<DetectorRecord> detectors = new ArrayList<DetectorRecord>();

    public DetectorRecord detectorRecord(int index) {
        return detectors.get(index);
    }

    public int countDetectorRecords() {
        return detectors.size();
    }
    public DetectorFeederRecord detectorFeederRecord;
    public SignalGroupRecord signalGroupRecord;
    public PhaseRecord phaseRecord;
    public RailwayLineRecord railwayLineRecord;

    /**
     * A later location record replaces an earlier one, while the list types accumulate; any other
     * record type is dropped.
     */
    public void addInformation(ScatsPcIntgrfRecord info) {
        if (info instanceof LocationRecord) {
            locationRecord = (LocationRecord) info;
        }
        if (info instanceof DetectorRecord) {
            detectors.add((DetectorRecord) info);
        }
        if (info instanceof ArmRecord) {
            arms.add((ArmRecord) info);
        }
        if (info instanceof StreetRecord) {
            streets.add((StreetRecord) info);
        }
    }

    /**
     * Zero-pads to five digits: 7 gives "00007" and 123 gives "00123"; ids of 10000 or more are
     * used as they stand.
     */
    private String getLoggerSiteId(int intId) {
        if (intId < 10) {
            return "0000" + intId;
        } else if (intId < 100) {
            return "000" + intId;
        } else if (intId < 1000) {
            return "00" + intId;
        } else if (intId < 10000) {
            return "0" + intId;
        } else {
            return "" + intId;
        }
    }

    public TrafficMonitoringStation toSite() {
        TrafficMonitoringStation result = new TrafficMonitoringStation(0);

        result.setClientID(getLoggerSiteId(intersectionId));
        result.setLoggerSiteId(result.getClientID());
        result.setVehicleClassifier("noclassifier");
        result.setDescription("TCS: " + intersectionId);

        if (locationRecord != null) {
            result.setDefaultPrimaryRegion(locationRecord.SuburbName);
        }

        // Counts across all detector records, so positions get ids 0, 1, 2, ... for the whole
        // intersection.
        int uniqueId = 0;
        for (int i = 0; i < countDetectorRecords(); i++) {
            DetectorRecord det = detectorRecord(i);
            for (int d = 0; d < det.size(); d++) {
                LoggingPosition lp = result.addPosition(uniqueId++, det.DetectorNumber(d), det.LaneNumber(d), null, null);

                try {
                    ArmRecord arm = armRecordFromId(det.ArmNumber(d));
                    // A street index of 0 means no street, so the position keeps no description.
                    if (arm.Street_name_index != 0) {

                        String streetName = streetFromId(arm.Street_name_index);
                        lp.setDescription(streetName);
                    }
                } catch (Exception ex) {
                    // A missing arm or street is only printed; the position stays in the station
                    // without a description.
                    System.out.println(intersectionId + " " + ex.getMessage());
                }
                // Every position gets the same speed value, whatever was looked up.
                lp.setSpeed(60.0);

            }
        }
        return result;

    }
}
