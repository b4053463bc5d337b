/*
 * Holds what is read from crp and cal files: site identifiers, generation text, effective time,
 * calibration vehicles with their runs, calibration and load factors, and the raw file. A
 * calibration vehicle must be added with addCalVehicle before its runs, because addRun looks up
 * the run list through the vehicle found by id. The average and standard deviation of the CW_SW
 * ratio are computed over one vehicle's runs, either for gross weight or for a single group.
 */
package org.solrinix.cal44;

import com.caldelin.wim.culway.CulwayCalibrationFactors;
import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.ixnovia.math.GeneralStats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Object representing the information in the crp and cal files.
 * Appears from name that it should just only contain information in the .crp files,<br>
 * but it currently handles data read from both the .cal and .crp files.
 */

public class CRPFile {

    public static final String CRP_EXTENSION = "crp";
    public static final String CAL_EXTENSION = "cal";
    private String ownerSiteId;
    private int siteId;
    private String generated;
    private long effective;
    // runs keyed by the calibration vehicle
    private HashMap<Vehicle, List<CRPRun>> crpRuns = new HashMap();
    private VehicleList calvehicles = new VehicleList();
    private CulwayCalibrationFactors calfactors = new CulwayCalibrationFactors();
    private CulwayLocationLoadFactors loadFactors = new CulwayLocationLoadFactors();
    private File rawFile;
    private boolean rawFileHasGroupThresholds;

    public String getOwnerSiteID() {
        return ownerSiteId;
    }

    public void setOwnerSiteID(String siteId) {
        this.ownerSiteId = siteId;
    }

    public int getSiteId() {
        return this.siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getGenerated() {
        return generated;
    }

    public void setGenerated(String generated) {
        this.generated = generated;
    }

    public long getEffective() {
        return effective;
    }

    public void setEffective(long effective) {
        this.effective = effective;
    }

    public static String getPreferredCalFileName(String crpFilename) {
        // Replaces everything after the last dot with cal, so a.crp becomes a.cal. With no dot,
        // lastIndexOf gives -1, the prefix is empty and the result is just cal.
        return crpFilename.substring(0, crpFilename.lastIndexOf(".") + 1) + CAL_EXTENSION;
    }

    public Vehicle getHeaviestVehicle() {
        // The >= comparison makes the last of several equally heavy vehicles win, and a vehicle of
        // mass 0 can still be chosen because max starts at 0.
        int result = -1;
        double max = 0.0d;
        for (int i = 0; i < calvehicles.size(); i++) {
            if (calvehicles.getVehicle(i).getMass() >= max) {
                max = calvehicles.getVehicle(i).getMass();
                result = i;
            }
        }
        return calvehicles.getVehicle(result);
    }

    public VehicleList getCalibrationVehicles() {
        return calvehicles;
    }

    public void addCalVehicle(Vehicle veh) {
        calvehicles.add(veh);
        // Adding a vehicle the map treats as an existing key replaces its run list with an empty
        // one, so earlier runs are dropped.
        crpRuns.put(veh, new ArrayList());
    }

    public void addRun(CRPRun run) {
        getRuns(run.vehId).add(run);
    }

    public List<CRPRun> getRuns(long vehId) {
        // HashMap.get returns null when the vehicle found for this id has no run list.
        Vehicle calvehicle = calvehicles.getVehicleById(vehId);
        return crpRuns.get(calvehicle);
    }

    public double[] getAverageStdDevGroupRatioCW_SW(long vehId, int groupIdOrGross) {
        List<CRPRun> runs = getRuns(vehId);
        double[] result = new double[2];
        double[] items = new double[runs.size()];
        for (int i = 0; i < runs.size(); i++) {
            CRPRun run = runs.get(i);
            // A negative group id selects the gross weight ratio; any other value indexes the
            // run's group weights.
            if (groupIdOrGross < 0) {
                items[i] = run.getGVMRatioCW_SW();
            } else {
                items[i] = run.groupWeight[groupIdOrGross].getRatioCW_SW();
            }
        }
        // The result is the average followed by the standard deviation, read from GeneralStats by
        // enum ordinal.
        double[] generalstats = GeneralStats.generalStats(items);
        result[0] = generalstats[GeneralStats.INDEX.AVG.ordinal()];
        result[1] = generalstats[GeneralStats.INDEX.STDDEV.ordinal()];
        return result;
    }

    public CulwayCalibrationFactors getCalfactors() {
        return calfactors;
    }

    public CulwayLocationLoadFactors getLoadFactors() {
        return loadFactors;
    }

    public void setLoadFactors(CulwayLocationLoadFactors loadFactors) {
        this.loadFactors = loadFactors;
    }

    public void setRawFile(File f) {
        this.rawFile = f;
    }

    public File getRawFile() {
        return this.rawFile;
    }

    public boolean rawFileHasGroupThresholds() {
        return this.rawFileHasGroupThresholds;
    }

    public void setRawFileHasGroupThresholds(boolean value) {
        this.rawFileHasGroupThresholds = value;
    }
}
